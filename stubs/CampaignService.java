package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the campaign service (cloud.example/service/1/), which can't be had here.
 * On 127.0.0.1: /service/1/?...cmd=interstitial answers with the folder's campaigns.json,
 * any other path with the folder's file of that name (the pictures); 404 for what isn't there.
 * The SDK's requests reach it through the JVM's http.proxyHost/http.proxyPort.
 */
public class CampaignService {
    public static HttpServer start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        File file = path.equals("/service/1/") && query != null && query.contains("cmd=interstitial")
                ? new File(folder, "campaigns.json") : new File(folder, new File(path).getName());
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null)
                out.write(body);
        }
    }
}
