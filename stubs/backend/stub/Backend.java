// Stand-in for the app's backend (provider.example, domains-service.example, client.example and
// the client domains of the data): an HTTPS server on 127.0.0.1:443 that answers from the data
// files in stubs/data. The build's hosts file (stubs/hosts) and trust store point the JVM at it.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    private static final Path DATA = Paths.get("stubs", "data");

    /**
     * Starts the server once per JVM; a later call finds the port taken and returns. Called once
     * Robolectric has put Conscrypt first: a SunJSSE context resets every connection there.
     */
    public static void start() throws Exception {
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Map<String, String> domains = clientDomains();
        boolean clientHost = host.equals("client.example") || domains.containsValue(host);
        byte[] body = null;
        if (host.equals("provider.example") && path.equals("/webservice/dominiosclientes.php")) {
            String domain = domains.getOrDefault(query.replace("id_cliente=", ""), "");
            body = ("{\"message\":\"" + domain + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if (host.equals("domains-service.example") && path.equals("/webservice/dominios_app.dat")) {
            body = Files.readAllBytes(DATA.resolve("dominios_app.dat"));
        } else if (clientHost && path.equals("/.well-known/deeplink-exceptions.json")) {
            body = Files.readAllBytes(DATA.resolve("deeplink-exceptions.json"));
        } else if (clientHost && path.equals("/panel/ajax.php") && query.equals("idAcc=getActiveLanguageCodes")) {
            body = Files.readAllBytes(DATA.resolve("language-codes.json"));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Client id to domain, one "id domain" pair a line. */
    private static Map<String, String> clientDomains() throws IOException {
        Map<String, String> domains = new HashMap<>();
        List<String> lines = Files.readAllLines(DATA.resolve("dominiosclientes.txt"));
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) {
                domains.put(parts[0], parts[1]);
            }
        }
        return domains;
    }
}
