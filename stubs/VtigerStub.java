/*
 * Stand-in for Vtiger CRM's PBXManager callback, which can't be had here. Not Vtiger: it only
 * answers the posts that the webapp's VtigerClient sends to
 * <VtigerURL>/modules/PBXManager/callbacks/PBXManager.php, and prints each of them as one line.
 *
 * Run: java stubs/VtigerStub.java PORT SECRETKEY [EXTENSION=TECH/RESOURCE[/CALLERID] ...]
 * A StartApp post (an incoming call) is answered with the XML that IncomingCall reads:
 * Authentication is Success when the post's requestUrl carries SECRETKEY; the post's extension
 * picks the route, whose TECH/RESOURCE is the number to dial and whose CALLERID makes the call
 * Outbound. Every other post gets a short reply without a Number.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VtigerStub {
    static String secretKey;
    static final Map<String, String[]> routes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        secretKey = args[1];
        for (int i = 2; i < args.length; i++) {
            String[] route = args[i].split("=", 2);
            routes.put(route[0], route[1].split("/", 3));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/modules/PBXManager/callbacks/PBXManager.php", VtigerStub::callback);
        server.start();
        System.out.println("Vtiger stand-in on port " + port + ", routes " + routes.keySet());
    }

    static void callback(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty()) continue;
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println("POST callstatus=" + fields.get("callstatus") + " " + fields);
        System.out.flush();

        String reply;
        if ("StartApp".equals(fields.get("callstatus"))) {
            String requestUrl = fields.getOrDefault("requestUrl", "");
            String[] route = routes.get(fields.get("extension"));
            boolean outbound = route != null && route.length > 2;
            reply = "<Response><Authentication>"
                    + (requestUrl.contains(secretKey) ? "Success" : "Failure") + "</Authentication>"
                    + "<ConfiguredNumber>" + (route == null ? "empty" : fields.get("extension")) + "</ConfiguredNumber>"
                    + "<Number>" + (route == null ? "" : route[0] + "/" + route[1]) + "</Number>"
                    + "<Direction>" + (outbound ? "Outbound" : "Inbound") + "</Direction>"
                    + "<OutboundCallerid>" + (outbound ? route[2] : "") + "</OutboundCallerid></Response>";
        } else {
            // Unlike Vtiger, which records each call event it is posted, this stub keeps nothing;
            // it only prints the post and echoes its callstatus back.
            reply = "<Response><Status>" + fields.get("callstatus") + " received</Status></Response>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
