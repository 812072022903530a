// Stand-in for the own-ads config server behind AdsAdapter's OWN_ADS_URL, which is an ad server and
// is not rebuilt: an HTTPS server on 127.0.0.1:443 (the build maps adserver.example there) that
// answers /api/check_ads with the config it is given and /picture.png with the picture it is given.
// Its key is the self-signed one that the build makes with keytool (-Dadserver.keystore).
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdsConfigServer implements AutoCloseable {
    public static final String PICTURE_URL = "https://adserver.example/picture.png";

    private final HttpsServer server;

    public AdsConfigServer(String config, byte[] picture) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("adserver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/check_ads",
                exchange -> answer(exchange, "application/json", config.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/picture.png", exchange -> answer(exchange, "image/png", picture));
        server.start();
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
