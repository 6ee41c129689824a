/*
 * Tests how ApiClient turns answers into results or exceptions. The loopback HttpServer listens on
 * a free port and answers every request with the status and body last set by answer. A request
 * counter shows whether a call reached the network at all.
 */
package com.weldanix.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** How answers become results or errors, against a loopback server that gives one fixed answer. */
class ApiClientTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * These are volatile because answer sets them on the test thread while the server's handler
     * threads read them.
     */
    private volatile int status;
    private volatile String body;

    @BeforeEach
    void startServer() throws Exception {
        // Called before each test, though the clients built here talk only to the local server
        // below.
        StandInServices.start();
        // Port 0 lets the system pick a free port, which client() reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The response length comes from the UTF-8 bytes, and closing the exchange ends the
            // response.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void errorAnswersBecomeApiExceptionsWithTheirMessageOrStatus() {
        answer(409, "{\"message\":\"That email address already has a Voxel account.\"}");
        ApiException withMessage = assertThrows(ApiException.class, () -> client().manifest());
        assertEquals("That email address already has a Voxel account.", withMessage.getMessage());
        assertEquals(409, withMessage.statusCode());

        // A body that is not JSON makes the message fall back to one built from the status code.
        answer(502, "<html>Bad gateway</html>");
        ApiException withoutJson = assertThrows(ApiException.class, () -> client().manifest());
        assertEquals("Voxel services returned HTTP 502.", withoutJson.getMessage());
        assertEquals(502, withoutJson.statusCode());
    }

    @Test
    void aSuccessfulAnswerThatIsNotJsonIsUnreadable() {
        // A 200 whose body Json.parseObject refuses still becomes an ApiException, not an
        // IllegalArgumentException.
        answer(200, "<html>Welcome</html>");
        ApiException unreadable = assertThrows(ApiException.class, () -> client().manifest());
        assertEquals("Voxel services returned an unreadable response.", unreadable.getMessage());
    }

    @Test
    void anAuthenticatedCallWithoutATokenFailsBeforeAnyRequest() {
        // A successful answer is ready, so a request count of zero shows that both calls failed
        // locally before sending.
        answer(200, "{}");
        ApiException missing = assertThrows(ApiException.class, () -> client().changeUsername("someone"));
        assertEquals(401, missing.statusCode());
        // The 401 here requires the token check to happen before the null path is used.
        assertEquals(401, assertThrows(ApiException.class, () -> client().uploadSkin(null)).statusCode());
        assertEquals(0, requests.get());
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    private ApiClient client() {
        // Each call builds a new client that the tests never sign in, which the 401 checks above
        // depend on.
        return new ApiClient(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/"));
    }
}
