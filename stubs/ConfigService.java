// Stand-in for the AlriRix configuration service, which can't be had here. Started as a single-file
// program: java stubs/ConfigService.java <port> <folder>. It listens on 127.0.0.1 and answers
// GET /api/v1/config?device=<url-encoded id> with the file <folder>/<id>.json, or 404 for a device
// the folder doesn't hold.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigService {

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/config", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = new byte[0];
            int status = 404;
            if (query != null && query.startsWith("device=")) {
                String device = URLDecoder.decode(query.substring("device=".length()), StandardCharsets.UTF_8);
                Path file = folder.resolve(device + ".json").normalize();
                if (folder.equals(file.getParent()) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    status = 200;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Configuration service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

}
