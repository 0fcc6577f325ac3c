// Stand-in for the service's server (https://app.example), which can't be had here: just the
// endpoint that PushTokenRegistrar calls. POST /api/push-token records the JSON body's token against
// the request's session cookie and prints what it recorded; a request without a cookie is refused.
// Start: java stubs/ServiceSite.java [port]  (port 0 takes a free one; the first line names it)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceSite {
    private static final Pattern FIELD = Pattern.compile("\"(token|platform)\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, String> tokensBySession = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/push-token", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = new HashMap<>();
            for (Matcher m = FIELD.matcher(body); m.find(); ) fields.put(m.group(1), m.group(2));
            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (cookie == null || cookie.isBlank()) {
                status = 401;
                System.out.println("refused: no session cookie");
            } else if (!fields.containsKey("token")) {
                status = 400;
            } else {
                tokensBySession.put(cookie, fields.get("token"));
                System.out.println("recorded token " + fields.get("token") + " platform "
                        + fields.get("platform") + " for session " + cookie);
                status = 204;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
    }
}
