/*
 * Runs each job end to end. startAll launches the Vtiger and Asterisk stubs as child processes,
 * and starts the webapp (through ServerRunner) and a FastAGI server inside this JVM; it then waits
 * until all four ports accept connections. Tests drive the programs in two ways: by posting the
 * /agicallback form directly, as EventBroker would, or by typing a call into the Asterisk stub's
 * standard input. They then check the lines the stubs print, the row in the SQLite call table and
 * this process's open file descriptors. Since the database persists across runs, uniqueIds are
 * prefixed with the run's start time.
 */
package com.vtiger.apps.asterisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.asteriskjava.fastagi.DefaultAgiServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vtiger.apps.asterisk.agi.common.AgiResponseParser;
import com.vtiger.apps.asterisk.webapp.helpers.ConnectorConfig;
import com.vtiger.apps.asterisk.webapp.helpers.ServerRunner;

/**
 * The jobs of shared/JOBS.md, with both programs started as their starts do (in target/, with the
 * shipped settings) and the stand-ins of stubs/ as processes for Vtiger and Asterisk.
 */
public class ConnectorJobsTest {
    /**
     * Read once in startAll; the stubs are given their ports, credentials and key from these same
     * shipped settings, so both sides agree.
     */
    static Properties settings;
    static String webapp;
    static Process vtiger, asterisk;
    /**
     * Every line a stub prints, with stderr merged, is appended by its reader thread. The lists
     * are synchronized, but iterating them still needs the list's lock, which await, count and
     * agiCommand take.
     */
    static final List<String> vtigerLines = Collections.synchronizedList(new ArrayList<>());
    static final List<String> asteriskLines = Collections.synchronizedList(new ArrayList<>());
    static DefaultAgiServer agiServer;
    static final HttpClient http = HttpClient.newHttpClient();
    /** Unique ids of this run, as the database outlives it. */
    static final String run = Long.toString(System.currentTimeMillis());

    @BeforeClass
    public static void startAll() throws Exception {
        settings = ConnectorConfig.getInstance().getProperties();
        String key = settings.getProperty("VtigerSecretKey");
        // The port is taken from VtigerURL; a URL without an explicit port gives -1 here, and "-1"
        // is what the stub would then receive.
        String vtigerPort = "" + URI.create(settings.getProperty("VtigerURL")).getPort();
        // The later jobs expect extension 5551234 to be dialled as SIP/101, and 5550000 as SIP/102
        // with caller id +15550100. A number with no mapping, such as 5559999, is expected to be
        // hung up.
        vtiger = stub(vtigerLines, "VtigerStub.java", vtigerPort,
                key, "5551234=SIP/101", "5550000=SIP/102/+15550100");
        // Arguments are the manager port, user, secret and the AGI URL to call. That URL carries
        // the secret key and points at the FastAGI port 4573 on which agiServer listens.
        asterisk = stub(asteriskLines, "AsteriskStub.java", settings.getProperty("AsteriskServerPort"),
                settings.getProperty("AsteriskUsername"), settings.getProperty("AsteriskPassword"),
                "agi://127.0.0.1:4573/com.vtiger.apps.asterisk.agi.actions.IncomingCall?key=" + key);
        // ServerRunner and the AGI server run on daemon threads so that startAll can carry on and
        // the JVM can still exit when the tests end.
        daemon(() -> ServerRunner.main(new String[0]));
        agiServer = new DefaultAgiServer();
        daemon(() -> agiServer.startup());
        webapp = "http://127.0.0.1:" + settings.getProperty("ServerPort");
        // All four listeners must accept before any test runs. Each port gets its own wait of up
        // to 30 seconds, so the order of the loop does not matter.
        for (String port : new String[] { settings.getProperty("ServerPort"), "4573",
                settings.getProperty("AsteriskServerPort"), vtigerPort }) {
            awaitPort(Integer.parseInt(port));
        }
    }

    @AfterClass
    public static void stopAll() {
        agiServer.shutdown();
        vtiger.destroy();
        asterisk.destroy();
    }

    interface Task {
        void run() throws Exception;
    }

    /**
     * An exception inside the task is only printed. A start that fails therefore shows up later,
     * as an awaitPort timeout or a missing line.
     */
    static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * args[0] is a single source file under ../stubs, relative to the working directory, and it is
     * launched by the java binary of this JVM. The remaining args become the stub's own arguments.
     * Merging stderr means compile errors of the stub also land in the lines list.
     */
    static Process stub(List<String> lines, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/" + args[0]));
        command.addAll(List.of(args).subList(1, args.length));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        daemon(() -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        });
        return process;
    }

    /**
     * Makes up to 300 tries 100 ms apart, about 30 seconds. A connection that succeeds proves
     * something is listening, and it is closed at once.
     */
    static void awaitPort(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }

    /** The first line that matches, waiting up to 20 seconds for it. */
    static String await(List<String> lines, Predicate<String> match) throws InterruptedException {
        // Each pass rescans the whole list from the start, so a line printed before the call also
        // matches. That is why callers match on ids or caller numbers used only once.
        for (int i = 0; i < 200; i++) {
            synchronized (lines) {
                for (String line : lines) {
                    if (match.test(line)) return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such line among " + lines.size() + " lines");
    }

    static String vtigerPost(String callstatus, String callUUID) throws InterruptedException {
        // Matches the line the Vtiger stub prints for each post it receives. The space after the
        // status stops one status from matching a longer one that starts the same way. The line is
        // returned so that callers can check its other fields.
        return await(vtigerLines, l -> l.startsWith("POST callstatus=" + callstatus + " ") && l.contains("callUUID=" + callUUID));
    }

    static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(webapp + pathAndQuery)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts key, value, key, value ... to /agicallback, as EventBroker does, and returns the body. */
    static String post(String... pairs) throws Exception {
        // pairs must have an even length, or pairs[i + 1] throws. Only values are URL-encoded, and
        // trim drops the newline the webapp may print after its reply.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(webapp + "/agicallback"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body().trim();
    }

    /** An incoming call's AgiEvent, with the fields of IncomingCall; returns the callUUID in the reply. */
    static String agiEvent(String caller, String uniqueId, String extension) throws Exception {
        // The requestUrl carries the secret key, as the real AGI request would. The reply is read
        // for its callUUID tag, and "" comes back when the tag is absent.
        String reply = post("event", "AgiEvent", "callerId", caller, "callerIdName", caller, "callerIdNumber", caller,
                "type", "SIP", "context", "from-external", "channel", "SIP/" + caller + "-1", "uniqueId", uniqueId,
                "requestUrl", "agi://127.0.0.1/IncomingCall?key=" + settings.getProperty("VtigerSecretKey"), "extension", extension);
        return AgiResponseParser.getValue(reply, "callUUID");
    }

    static String column(String sql, String value) throws Exception {
        // Opens the database file under AsteriskAppDBPath on every call, and try-with-resources
        // closes it. The result is the first column of the first row, or null when no row matches.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + settings.getProperty("AsteriskAppDBPath") + "/VtigerAsteriskWebapp.db")) {
            PreparedStatement statement = db.prepareStatement(sql);
            statement.setString(1, value);
            ResultSet row = statement.executeQuery();
            return row.next() ? row.getString(1) : null;
        }
    }

    /** Makes a call through the Asterisk stand-in and waits for its end; returns its uniqueid. */
    static String call(String caller, String extension) throws Exception {
        // The Asterisk stub reads "call CALLER EXTENSION" from its stdin; anything after the
        // extension (such as "hangup") passes through as typed.
        OutputStream in = asterisk.getOutputStream();
        in.write(("call " + caller + " " + extension + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        // The start line looks like "call SIP/200-00000001 uniqueid 1234.1 to 5551234", so split("
        // ") gives the channel at [1] and the uniqueid at [3]. The trailing "-" in the prefix
        // keeps caller 20 from matching caller 200.
        String started = await(asteriskLines, l -> l.startsWith("call SIP/" + caller + "-") && l.contains(" uniqueid "));
        String channel = started.split(" ")[1];
        // "ended" is printed once the AGI server closes the socket. Every AGI line of the call is
        // printed before that, so agiCommand can check them afterwards without waiting.
        await(asteriskLines, l -> l.equals("call " + channel + " ended"));
        return started.split(" ")[3];
    }

    /** Waits up to 20 seconds for the Asterisk stand-in to have printed at least count logoffs; returns how many it has. */
    static long logoffs(long count) throws InterruptedException {
        long seen = 0;
        // The count is taken before any sleep, so logoffs(0) returns the current count at once;
        // tests use that as their baseline.
        for (int i = 0; i < 200 && (seen = count(asteriskLines, "Logoff")) < count; i++) {
            Thread.sleep(100);
        }
        return seen;
    }

    static long count(List<String> lines, String line) {
        synchronized (lines) {
            return lines.stream().filter(line::equals).count();
        }
    }

    /** Waits up to 20 seconds for this process, which runs both programs, to hold at most atMost files whose target contains name. */
    static long openFiles(String name, long atMost) throws Exception {
        // /proc/self/fd exists only on Linux. Each descriptor links to a target such as
        // "socket:[12345]" or a file path, and a descriptor that closes while being read is
        // skipped. With atMost = Long.MAX_VALUE the first count returns at once, which gives a
        // baseline. Otherwise the count is retaken every 100 ms, up to 200 retries, and the last
        // count is returned.
        for (int i = 0; ; i++) {
            long open;
            try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
                open = fds.filter(fd -> {
                    try {
                        return Files.readSymbolicLink(fd).toString().contains(name);
                    } catch (IOException e) {
                        return false;
                    }
                }).count();
            }
            if (open <= atMost || i == 200) return open;
            Thread.sleep(100);
        }
    }

    /**
     * Does not wait: it relies on call having already seen the call end. The ": " prefix matches
     * the command at the start of the printed AGI text.
     */
    static boolean agiCommand(String caller, String command) {
        synchronized (asteriskLines) {
            return asteriskLines.stream().anyMatch(l -> l.startsWith("AGI SIP/" + caller + "-") && l.contains(": " + command));
        }
    }

    @Test
    public void job1_theWebappServesItsThreeEndpoints() throws Exception {
        // Any status but 404 passes, even an error status, since only the routing of the three
        // paths is checked.
        for (String path : new String[] { "/agicallback?event=NewChannelEvent", "/recording?id=none", "/makecall?secret=" }) {
            assertNotEquals(path, 404, get(path).statusCode());
        }
    }

    @Test
    public void job2_callEventsFillTheRowAndReachVtiger() throws Exception {
        // The callUUID is expected to be 32 characters and to be stored as uid of the row whose
        // srcuid is this uniqueId.
        String callUUID = agiEvent("300", run + "2000.1", "5551234");
        // Baselines are taken after the first event, so any sockets or database handles that stay
        // open are counted from the second event on.
        long sockets = openFiles("socket:", Long.MAX_VALUE), databases = openFiles("VtigerAsteriskWebapp.db", Long.MAX_VALUE);
        assertEquals(32, callUUID.length());
        assertEquals(callUUID, column("SELECT uid FROM vtiger_webapp_asterisk WHERE srcuid = ?", run + "2000.1"));
        vtigerPost("StartApp", callUUID);

        post("event", "DialEvent", "dialstatus", "null", "srcuniqueid", run + "2000.1", "destuniqueid", run + "2000.2",
                "destination", "SIP/101-2", "callerid", "300");
        assertEquals(run + "2000.2", column("SELECT destuid FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));
        post("event", "BridgeEvent", "uniqueid1", run + "2000.1", "uniqueid2", run + "2000.2", "callerid1", "300",
                "callerid2", "101", "bridgestate", "Link");
        vtigerPost("DialAnswer", callUUID);
        post("event", "HangupEvent", "uniqueid", run + "2000.2", "causetxt", "Normal Clearing");
        // A hangup after a Link bridge carries no HangupCause. The unbridged case in the next test
        // shows the opposite.
        assertFalse(vtigerPost("Hangup", callUUID).contains("HangupCause"));
        post("event", "CdrEvent", "uniqueid", run + "2000.1", "channel", "SIP/300-1", "starttime", "2026-01-01 10:00:00",
                "endtime", "2026-01-01 10:01:00", "duration", "60", "src", "300", "destination", "5551234");
        vtigerPost("EndCall", callUUID);

        assertEquals("Link", column("SELECT bridged FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));
        assertEquals("Normal Clearing", column("SELECT callcause FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));
        assertEquals("2026-01-01 10:01:00", column("SELECT endtime FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));
        assertEquals("5551234", column("SELECT to_number FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));

        // The posts to Vtiger and the callUUID looked up for a reply with a Number keep nothing open.
        agiEvent("300", run + "2000.3", "5551234");
        // openFiles waits until the count has fallen back to the baseline, or 20 seconds have
        // passed, and the assertion then checks the result.
        assertTrue(openFiles("socket:", sockets) <= sockets);
        assertTrue(openFiles("VtigerAsteriskWebapp.db", databases) <= databases);
    }

    @Test
    public void job2_aNormalClearingHangupOfAnUnbridgedCallIsNoAnswer() throws Exception {
        String callUUID = agiEvent("301", run + "2001.1", "5551234");
        post("event", "HangupEvent", "uniqueid", run + "2001.1", "causetxt", "Normal Clearing");
        assertTrue(vtigerPost("Hangup", callUUID).contains("HangupCause=NO ANSWER"));
    }

    @Test
    public void job3_aRecordingIsServedByCallUUIDAndAnUnknownIdRefused() throws Exception {
        String callUUID = agiEvent("302", run + "2002.1", "5551234");
        // The test writes the audio where a Monitor recording would land:
        // StorageDir/<callUUID>.wav. The RecordEvent then names that directory with a trailing
        // slash.
        Path wav = Paths.get(settings.getProperty("StorageDir"), callUUID + ".wav");
        Files.createDirectories(wav.getParent());
        byte[] audio = "RIFF....WAVEfmt recorded call".getBytes(StandardCharsets.US_ASCII);
        Files.write(wav, audio);
        post("event", "RecordEvent", "recordingurl", settings.getProperty("StorageDir") + "/", "callUUID", callUUID);
        assertTrue(vtigerPost("Record", callUUID).contains("recordinglink=" + webapp + "/recording?id=" + callUUID));

        HttpResponse<byte[]> download = http.send(HttpRequest.newBuilder(URI.create(webapp + "/recording?id=" + callUUID)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, download.statusCode());
        assertArrayEquals(audio, download.body());
        // An id with no recording may give any status except 200.
        assertNotEquals(200, get("/recording?id=0123456789abcdef").statusCode());
    }

    @Test
    public void job4_clickToCallOriginatesOnlyWithTheSecretKey() throws Exception {
        String query = "/makecall?from=105&to=5557777&context=from-internal&secret=";
        // The logoff baseline is taken before the clicks, since earlier jobs also log in to the
        // manager interface.
        long logoffs = logoffs(0);
        assertEquals("Authentication Failure", get(query + "wrong").body().trim());
        // extensionprotocol=PJSIP changes the channel to PJSIP/105, as the expected Originate line
        // shows. The "to" number also becomes the callerid.
        assertEquals("Success", get(query + settings.getProperty("VtigerSecretKey") + "&extensionprotocol=PJSIP").body().trim());
        String originate = await(asteriskLines, l -> l.startsWith("Originate ") && l.contains("callerid=5557777"));
        assertEquals("Originate channel=PJSIP/105 context=from-internal exten=5557777 priority=1 callerid=5557777 -> Success", originate);
        // Exactly one more Logoff than before: the originating connection ends with a Logoff.
        assertEquals(logoffs + 1, logoffs(logoffs + 1));
        synchronized (asteriskLines) {
            // Only one Originate with this number was printed, even though the wrong-secret
            // request used the same query.
            assertEquals(1, asteriskLines.stream().filter(l -> l.contains("callerid=5557777")).count());
        }
    }

    @Test
    public void job5_anIncomingCallIsAnsweredRecordedAndDialled() throws Exception {
        String uniqueId = call("200", "5551234");
        String callUUID = column("SELECT uid FROM vtiger_webapp_asterisk WHERE srcuid = ?", uniqueId);
        assertNotNull(callUUID);
        assertTrue(agiCommand("200", "ANSWER"));
        // The Monitor options are "wav,<dir>/<callUUID>,m", and the stub turns them into
        // <dir>/<callUUID>.wav. The check below requires more than 44 bytes, which is more than a
        // bare PCM WAV header.
        assertTrue(agiCommand("200", "EXEC \"Monitor\" \"wav," + settings.getProperty("StorageDir") + "/" + callUUID + ",m\""));
        assertTrue(agiCommand("200", "EXEC \"Dial\" \"SIP/101, 60\""));
        assertFalse(agiCommand("200", "HANGUP"));
        vtigerPost("StartApp", callUUID);
        assertTrue(vtigerPost("Record", callUUID).contains("recordinglink=" + webapp + "/recording?id=" + callUUID));
        assertTrue(Files.size(Paths.get(settings.getProperty("StorageDir"), callUUID + ".wav")) > 44);

        // 5559999 has no mapping in the Vtiger stub, so the call is expected to be hung up without
        // any EXEC.
        call("201", "5559999");
        assertTrue(agiCommand("201", "HANGUP"));
        assertFalse(agiCommand("201", "EXEC"));
    }

    @Test
    public void job5_aCallerWhoHangsUpIsStillLoggedOffTheManagerInterface() throws Exception {
        long logoffs = logoffs(0);
        // With the trailing "hangup", the stub answers every command after ANSWER with 511. The
        // manager connection is still expected to end in one more Logoff.
        call("205", "5559999 hangup");
        assertTrue(agiCommand("205", "HANGUP"));
        assertEquals(logoffs + 1, logoffs(logoffs + 1));
    }

    @Test
    public void job5_anOutboundRouteSetsTheCallerId() throws Exception {
        call("203", "5550000");
        // The caller id comes from the third part of the 5550000 mapping given to the Vtiger stub.
        assertTrue(agiCommand("203", "SET CALLERID \"+15550100\""));
        assertTrue(agiCommand("203", "EXEC \"Dial\" \"SIP/102, 60\""));
    }

    @Test
    public void job6_theCallsManagerEventsReachTheWebapp() throws Exception {
        // Unlike job2, nothing here is posted by the test. The Dial, Bridge, Hangup and Cdr events
        // are raised by the Asterisk stub's manager interface, and the webapp has to fill the row
        // from them.
        String uniqueId = call("204", "5551234");
        String callUUID = column("SELECT uid FROM vtiger_webapp_asterisk WHERE srcuid = ?", uniqueId);
        vtigerPost("DialAnswer", callUUID);
        vtigerPost("Hangup", callUUID);
        vtigerPost("EndCall", callUUID);
        assertEquals("Link", column("SELECT bridged FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));
        assertEquals("Normal Clearing", column("SELECT callcause FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));
        assertNotNull(column("SELECT destuid FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));
        assertNotNull(column("SELECT endtime FROM vtiger_webapp_asterisk WHERE uid = ?", callUUID));
    }
}
