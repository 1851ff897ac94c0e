/*
 * Stand-in for the update server at the fixed address in Contacts, which can't be had here.
 * A single-file program: java stubs/UpdateServer.java <port> <version> <flag> <content>
 * It listens on 127.0.0.1 and answers
 * GET /dataSystem/interface/httpClient/dataContent?type=getVersion in the form that
 * MainActivity.parseJson reads; any other type gets success "0".
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String base = "http://127.0.0.1:" + port;
        String info = "{\"id\":\"1\",\"version\":" + quote(args[1]) + ",\"flag\":" + Integer.parseInt(args[2])
                + ",\"content\":" + quote(args[3]) + ",\"downloadUrl\":" + quote(base + "/app.apk") + "}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dataSystem/interface/httpClient/dataContent", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String answer = "type=getVersion".equals(query)
                    ? "{\"success\":\"1\",\"message\":\"ok\",\"info\":" + info + "}"
                    : "{\"success\":\"0\",\"message\":\"unknown type\"}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("update server on " + base + ", version " + args[1] + ", flag " + args[2]);
    }
}
