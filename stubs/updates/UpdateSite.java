// Stand-in for the update site that each plugin's checkForUpdates() asks: an HTTPS server on 127.0.0.1:443.
// GET /v2/project/<slug>/version lists the jars <name>-<version>.jar of the folder named on the command line,
// newest first, and GET /files/<file> serves each of them. Start it from the project's root:
// java -Djavax.net.ssl.keyStore=stubs/updates/keystore.jks -Djavax.net.ssl.keyStorePassword=changeit stubs/updates/UpdateSite.java <folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import javax.net.ssl.SSLContext;

public class UpdateSite {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        // The slug in the path is never read, so every project gets the same list of every jar;
        // the real endpoint returns only that project's versions, each with more fields than
        // version_number and files.
        server.createContext("/v2/project/", exchange -> {
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
            String[] jars = folder.list((dir, name) -> name.endsWith(".jar"));
            String body = Arrays.stream(jars == null ? new String[0] : jars)
                    .sorted((a, b) -> Arrays.compare(numbers(b), numbers(a)))
                    .map(name -> "{\"version_number\":\"" + version(name) + "\",\"files\":[{\"url\":\"" + base + name
                            + "\",\"filename\":\"" + name + "\"}]}")
                    .collect(Collectors.joining(",", "[", "]"));
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
            else send(exchange, 404, new byte[0]);
        });
        server.start();
        System.out.println("Update site serving " + folder.getAbsolutePath() + " on https://127.0.0.1:443");
    }

    private static String version(String fileName) {
        return fileName.substring(fileName.lastIndexOf('-') + 1, fileName.length() - ".jar".length());
    }

    private static int[] numbers(String fileName) {
        return Arrays.stream(version(fileName).split("\\D+")).mapToInt(Integer::parseInt).toArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
