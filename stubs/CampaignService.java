/*
 * Serves the campaign files from an HTTPS server on a free local port, and points the JVM's HTTPS
 * proxy at a local tunnel that reads each CONNECT target but ignores it, so HTTPS requests that
 * follow those proxy properties all reach that server. The default socket factory trusts only the
 * certificate keytool makes, so HttpsURLConnection here rejects any other server's certificate.
 * The proxy and tunnel threads are daemons, and nothing stops the server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the campaign service (https://cloud.example/service/1/), which can't be had here.
 * On 127.0.0.1, over TLS with a certificate for cloud.example that keytool makes at start and that this JVM's
 * HttpsURLConnection trusts: /service/1/?...cmd=interstitial answers with the folder's campaigns.json,
 * any other path with the folder's file of that name (the pictures); 404 for what isn't there.
 * The SDK's requests reach it through the JVM's https.proxyHost/https.proxyPort, a proxy that tunnels to it.
 */
public class CampaignService {
    public static HttpsServer start(File folder) throws IOException, GeneralSecurityException, InterruptedException {
        char[] password = "campaigns".toCharArray();
        File keyFile = File.createTempFile("campaigns", ".p12");
        keyFile.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyFile.getPath(),
                "-storepass", "campaigns", "-alias", "cloud", "-keyalg", "RSA", "-dname", "CN=cloud.example",
                "-ext", "SAN=dns:cloud.example", "-validity", "2").inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();

        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true)
                tunnel(proxy.accept(), server.getAddress().getPort());
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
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

    /** Answers the client's CONNECT, then carries the bytes both ways between it and the server. */
    private static void tunnel(Socket client, int port) throws IOException {
        InputStream in = client.getInputStream();
        for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) != -1; )
            last = last << 8 | c;
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
        daemon(() -> {
            in.transferTo(server.getOutputStream());
            server.shutdownOutput();
        });
        daemon(() -> {
            try (client; server) {
                server.getInputStream().transferTo(client.getOutputStream());
            }
        });
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
