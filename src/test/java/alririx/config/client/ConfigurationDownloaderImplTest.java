/*
 * Tests the configuration downloader against a local HTTP server. Before each test a server starts
 * on the loopback address and a free port. Each test sets the status and body that the server's
 * handler will send back. The handler records the request headers and the decoded device id so the
 * test can check them afterwards. After each test the server is stopped and the two system
 * properties the tests use are cleared.
 */
package alririx.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigurationDownloaderImplTest {

    private HttpServer server;

    private String baseUrl;

    /**
     * Volatile because the test thread writes these fields and the server's handler thread reads
     * or writes them.
     */
    private volatile int status;

    private volatile String body;

    private volatile Headers requestHeaders;

    private volatile String requestedDevice;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/config", exchange -> {
            requestHeaders = exchange.getRequestHeaders();
            // Takes the raw query and drops its leading "device=", so it expects that parameter to
            // come first. Decoding gives back the original id: "front desk&1" only survives intact
            // if the client encoded it.
            requestedDevice = URLDecoder.decode(
                    exchange.getRequestURI().getRawQuery().substring("device=".length()), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sends a fixed Content-Length, which must happen before anything is written to the
            // body stream.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        // Clears the properties so later tests neither inherit a token nor pick up this test's
        // base URL.
        System.clearProperty("ocms.idToken");
        System.clearProperty("alririx.config.baseUrl");
    }

    @Test
    void downloadsConfigWithIdTokenWhenThereIsOne() throws IOException {
        // The no-argument constructor reaches the local server only through this property.
        System.setProperty("alririx.config.baseUrl", baseUrl);
        System.setProperty("ocms.idToken", "token-1");
        ConfigurationDownloader downloader = new ConfigurationDownloaderImpl();
        status = 200;
        body = "{\"vendor\": \"acme\", \"xmlFile\": \"<JposEntries/>\"}";

        AlriRixConfig config = downloader.downloadAlriRixConfig("front desk&1");

        assertEquals("front desk&1", config.getDevice());
        assertEquals("acme", config.getVendor());
        assertEquals("<JposEntries/>", config.getXmlFile());
        assertEquals("front desk&1", requestedDevice);
        assertEquals("Bearer token-1", requestHeaders.getFirst("Authorization"));
        assertEquals("true", requestHeaders.getFirst("Ignore-Domain-Check"));

        // The token is cleared after the downloader was built, and the next request carries no
        // Authorization header. So the token is read on each request.
        System.clearProperty("ocms.idToken");
        downloader.downloadAlriRixConfig("printer1");
        assertNull(requestHeaders.getFirst("Authorization"));
    }

    @Test
    void failsOnOtherStatusesAndBadJson() {
        ConfigurationDownloader downloader = new ConfigurationDownloaderImpl(baseUrl);
        String valid = "{\"vendor\": \"acme\", \"xmlFile\": \"<JposEntries/>\"}";
        status = 201;
        body = valid;
        assertThrows(IOException.class, () -> downloader.downloadAlriRixConfig("printer1"));

        status = 200;
        // Rejected bodies are a top-level array, a truncated object, a missing vendor, a missing
        // xmlFile, an object vendor, an array xmlFile and a null vendor.
        for (String bad : new String[] {
                "[" + valid + "]", "{\"vendor\": \"acme\"", "{\"xmlFile\": \"<JposEntries/>\"}",
                "{\"vendor\": \"acme\"}", "{\"vendor\": {}, \"xmlFile\": \"x\"}",
                "{\"vendor\": \"acme\", \"xmlFile\": [\"x\"]}", "{\"vendor\": null, \"xmlFile\": \"x\"}"}) {
            body = bad;
            assertThrows(IOException.class, () -> downloader.downloadAlriRixConfig("printer1"), bad);
        }
    }

    @Test
    void releasesConnectionOnOtherStatuses() throws Exception {
        // Uses a plain socket so the test can see whether the client closes the connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Integer> readAfterResponse = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = listener.accept()) {
                    socket.setSoTimeout(5000);
                    // Assumes the whole request arrives in one read of at most 8192 bytes.
                    socket.getInputStream().read(new byte[8192]);
                    socket.getOutputStream().write(
                            "HTTP/1.1 404 Not Found\r\nContent-Length: 2\r\n\r\nno".getBytes(StandardCharsets.US_ASCII));
                    // Gives -1 only when the client closes the connection after the 404. A timeout
                    // after 5000 ms or another error gives -2 instead.
                    return socket.getInputStream().read();
                } catch (IOException e) {
                    return -2;
                }
            });
            ConfigurationDownloader downloader = new ConfigurationDownloaderImpl("http://127.0.0.1:" + listener.getLocalPort());
            assertThrows(IOException.class, () -> downloader.downloadAlriRixConfig("printer1"));
            assertEquals(-1, readAfterResponse.get());
        }
    }

}
