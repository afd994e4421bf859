/*
 * Stand-in for the Asterisk PBX, which can't be had here. Not Asterisk: no telephony, only the
 * two faces that the connector talks to.
 * - The manager interface (AMI) on MANAGERPORT: MD5 Challenge and Login with USER and SECRET,
 *   the version Command, Status, Originate (printed; Success with Channel, Context and Exten)
 *   and Logoff (printed). Events go to every logged-in connection.
 * - The FastAGI caller: each line "call CALLERID EXTENSION" on standard input opens a call to the
 *   AGI server named by AGIURL, as Asterisk's dialplan does for an incoming call. Each AGI command
 *   is printed and answered; EXEC Monitor writes <path>.wav, EXEC Dial raises the call's Dial,
 *   Bridge, Hangup and Cdr events on the manager interface, then replies after a short talk time.
 *   "call CALLERID EXTENSION hangup": the caller hangs up once answered, so every later command
 *   is answered 511, as on a dead channel.
 *
 * Run: java stubs/AsteriskStub.java MANAGERPORT USER SECRET AGIURL
 * e.g. AGIURL agi://127.0.0.1:4573/com.vtiger.apps.asterisk.agi.actions.IncomingCall?key=SECRETKEY
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AsteriskStub {
    static String user, secret, agiUrl;
    static final List<OutputStream> loggedIn = new CopyOnWriteArrayList<>();
    static final AtomicInteger counter = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int managerPort = Integer.parseInt(args[0]);
        user = args[1];
        secret = args[2];
        agiUrl = args[3];
        ServerSocket manager = new ServerSocket(managerPort);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = manager.accept();
                    new Thread(() -> serveManager(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Asterisk stand-in: manager interface on port " + managerPort + ", calls to " + agiUrl);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if ((words.length == 3 || words.length == 4 && words[3].equals("hangup")) && words[0].equals("call")) {
                new Thread(() -> call(words[1], words[2], words.length == 4)).start();
            } else if (!line.isBlank()) {
                System.out.println("usage: call CALLERID EXTENSION [hangup]");
            }
        }
        Thread.currentThread().join();
    }

    // ---- manager interface ----

    static void serveManager(Socket socket) {
        String challenge = null;
        boolean authenticated = false;
        OutputStream out = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
            send(out, "Asterisk Call Manager/1.1\r\n");
            Map<String, String> action;
            while ((action = readPacket(in)) != null) {
                String name = action.getOrDefault("action", "").toLowerCase();
                String id = action.containsKey("actionid") ? "ActionID: " + action.get("actionid") + "\r\n" : "";
                if (name.equals("challenge")) {
                    challenge = Long.toString(System.nanoTime() % 1000000000L);
                    send(out, "Response: Success\r\n" + id + "Challenge: " + challenge + "\r\n\r\n");
                } else if (name.equals("login")) {
                    String key = action.get("key");
                    authenticated = user.equals(action.get("username")) && (secret.equals(action.get("secret"))
                            || (challenge != null && md5(challenge + secret).equals(key)));
                    if (!authenticated) {
                        send(out, "Response: Error\r\n" + id + "Message: Authentication failed\r\n\r\n");
                        return;
                    }
                    send(out, "Response: Success\r\n" + id + "Message: Authentication accepted\r\n\r\n");
                    loggedIn.add(out);
                } else if (!authenticated) {
                    send(out, "Response: Error\r\n" + id + "Message: Permission denied\r\n\r\n");
                } else if (name.equals("command")) {
                    String command = action.getOrDefault("command", "");
                    // Only the version command gives output. Every other command gets the
                    // no-such-command text, whereas Asterisk runs any CLI command the manager user
                    // is permitted.
                    String output = command.equals("core show version") ? "Asterisk 11.0.0 stand-in"
                            : "No such command '" + command + "' (type 'core show help " + command + "' for help)";
                    send(out, "Response: Follows\r\nPrivilege: Command\r\n" + id + output + "\n--END COMMAND--\r\n\r\n");
                } else if (name.equals("status")) {
                    // Always reports zero channels, whereas Asterisk sends one Status event for
                    // each active channel before StatusComplete.
                    send(out, "Response: Success\r\n" + id + "Message: Channel status will follow\r\n\r\n"
                            + "Event: StatusComplete\r\n" + id + "Items: 0\r\n\r\n");
                } else if (name.equals("originate")) {
                    // Originate is only printed and answered: no call is placed and no channel
                    // events follow, unlike in Asterisk.
                    boolean complete = !action.getOrDefault("channel", "").isEmpty()
                            && !action.getOrDefault("context", "").isEmpty() && !action.getOrDefault("exten", "").isEmpty();
                    System.out.println("Originate channel=" + action.get("channel") + " context=" + action.get("context")
                            + " exten=" + action.get("exten") + " priority=" + action.get("priority")
                            + " callerid=" + action.get("callerid") + " -> " + (complete ? "Success" : "Error"));
                    send(out, complete ? "Response: Success\r\n" + id + "Message: Originate successfully queued\r\n\r\n"
                            : "Response: Error\r\n" + id + "Message: Originate failed\r\n\r\n");
                } else if (name.equals("logoff")) {
                    System.out.println("Logoff");
                    loggedIn.remove(out);
                    send(out, "Response: Goodbye\r\n" + id + "Message: Thanks for all the fish.\r\n\r\n");
                    return;
                } else {
                    send(out, "Response: Error\r\n" + id + "Message: Invalid/unknown command\r\n\r\n");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            loggedIn.remove(out);
        }
    }

    /** One packet: "Name: value" lines up to an empty line; names in lower case. Null at the end of input. */
    static Map<String, String> readPacket(BufferedReader in) throws IOException {
        Map<String, String> packet = new HashMap<>();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) {
                if (!packet.isEmpty()) return packet;
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                packet.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return null;
    }

    static void send(OutputStream out, String text) throws IOException {
        synchronized (out) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    static void raise(String event) {
        for (OutputStream out : loggedIn) {
            try {
                send(out, event + "\r\n");
            } catch (IOException e) {
                loggedIn.remove(out);
            }
        }
    }

    static String md5(String text) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- FastAGI caller ----

    static void call(String callerId, String extension, boolean hangsUp) {
        int n = counter.incrementAndGet();
        String channel = "SIP/" + callerId + "-" + String.format("%08x", n);
        String uniqueId = System.currentTimeMillis() / 1000 + "." + n;
        Date start = new Date();
        URI uri = URI.create(agiUrl);
        String script = uri.getRawPath().substring(1) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        try (Socket socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 4573 : uri.getPort())) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.print("agi_network: yes\nagi_network_script: " + script + "\nagi_request: " + agiUrl
                    + "\nagi_channel: " + channel + "\nagi_language: en\nagi_type: SIP\nagi_uniqueid: " + uniqueId
                    + "\nagi_version: 11.0.0\nagi_callerid: " + callerId + "\nagi_calleridname: " + callerId
                    + "\nagi_dnid: " + extension + "\nagi_context: from-external\nagi_extension: " + extension
                    + "\nagi_priority: 1\nagi_enhanced: 0.0\nagi_accountcode: \nagi_threadid: " + n + "\n\n");
            out.flush();
            System.out.println("call " + channel + " uniqueid " + uniqueId + " to " + extension);
            String command;
            boolean dead = false;
            while ((command = in.readLine()) != null) {
                System.out.println("AGI " + channel + ": " + command);
                // Any AGI command not handled below gets 200 result=0 and has no effect, whereas
                // Asterisk carries the command out.
                String reply = "200 result=0";
                if (dead) {
                    reply = "511 Command Not Permitted on a dead channel";
                } else if (command.startsWith("ANSWER")) {
                    dead = hangsUp;
                } else if (command.startsWith("EXEC")) {
                    String[] parts = command.split("\"");
                    String application = parts.length > 1 ? parts[1] : "";
                    String options = parts.length > 3 ? parts[3] : "";
                    if (application.equals("Monitor")) {
                        String[] monitor = options.split(",");
                        // The options are read as format,path, and the trailing mix flag is
                        // ignored. The file always holds the fixed tone from writeWav, not audio
                        // from the call.
                        writeWav(new File(monitor[1] + "." + monitor[0]));
                    } else if (application.equals("Dial")) {
                        dial(channel, uniqueId, callerId, extension, options, start);
                    }
                } else if (command.startsWith("HANGUP") || command.startsWith("SET CALLERID")) {
                    reply = "200 result=1";
                }
                out.print(reply + "\n");
                out.flush();
            }
            System.out.println("call " + channel + " ended");
        } catch (Exception e) {
            System.out.println("call " + channel + " failed: " + e);
        }
    }

    static void dial(String channel, String uniqueId, String callerId, String extension, String options, Date start)
            throws InterruptedException {
        // Only the target before the first comma is used, so the dial timeout is ignored. The call
        // is always answered at once: Dial, Bridge, Hangup and Cdr events are raised back to back,
        // with no ringing, busy or no-answer outcome, unlike a real Dial.
        String target = options.split(",")[0].trim();
        int n = counter.incrementAndGet();
        String destChannel = target + "-" + String.format("%08x", n);
        String destUniqueId = System.currentTimeMillis() / 1000 + "." + n;
        String destNumber = target.substring(target.indexOf('/') + 1);
        raise("Event: Dial\r\nPrivilege: call,all\r\nSubEvent: Begin\r\nChannel: " + channel + "\r\nDestination: "
                + destChannel + "\r\nCallerIDNum: " + callerId + "\r\nCallerIDName: " + callerId + "\r\nUniqueID: "
                + uniqueId + "\r\nDestUniqueID: " + destUniqueId + "\r\nDialstring: " + destNumber + "\r\n");
        Date answer = new Date();
        raise("Event: Bridge\r\nPrivilege: call,all\r\nBridgestate: Link\r\nBridgetype: core\r\nChannel1: " + channel
                + "\r\nChannel2: " + destChannel + "\r\nUniqueid1: " + uniqueId + "\r\nUniqueid2: " + destUniqueId
                + "\r\nCallerID1: " + callerId + "\r\nCallerID2: " + destNumber + "\r\n");
        raise("Event: Hangup\r\nPrivilege: call,all\r\nChannel: " + destChannel + "\r\nUniqueid: " + destUniqueId
                + "\r\nCallerIDNum: " + destNumber + "\r\nCause: 16\r\nCause-txt: Normal Clearing\r\n");
        Date end = new Date();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        raise("Event: Cdr\r\nPrivilege: cdr,all\r\nSource: " + callerId + "\r\nDestination: " + extension
                + "\r\nDestinationContext: from-external\r\nCallerID: " + callerId + "\r\nChannel: " + channel
                + "\r\nDestinationChannel: " + destChannel + "\r\nLastApplication: Dial\r\nLastData: " + options
                + "\r\nStartTime: " + time.format(start) + "\r\nAnswerTime: " + time.format(answer) + "\r\nEndTime: "
                + time.format(end) + "\r\nDuration: " + (end.getTime() - start.getTime()) / 1000
                + "\r\nBillableSeconds: " + (end.getTime() - answer.getTime()) / 1000
                + "\r\nDisposition: ANSWERED\r\nAMAFlags: DOCUMENTATION\r\nUniqueID: " + uniqueId + "\r\n");
        Thread.sleep(1500); // talk time
    }

    /** Half a second of a 440 Hz tone: 8 kHz, 16-bit, mono PCM. */
    static void writeWav(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        int samples = 4000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000))));
            }
        }
        System.out.println("recording " + file.getPath());
    }
}
