/*
 * Exercises the manager from RequestFactory against a local server that echoes the method and
 * body, for example POST:{"a":1}, and answers 404 for /missing. await turns the asynchronous
 * callback into a blocking result so each verb's outcome can be asserted in turn.
 */
package com.mitazo.api.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitazo.api.IRequestCallBack;
import com.mitazo.api.IRequestManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RequestFactoryTest {
    private HttpServer server;
    private String base;
    /**
     * Used only through IRequestManager, so these tests hold for whatever implementation the
     * factory returns.
     */
    private final IRequestManager manager = RequestFactory.getRequestManager();

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the method and the body it got; /missing answers 404.
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + ":"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Completes the future with the body on success or with the Throwable on failure, so the
     * result's type shows which callback ran. get throws TimeoutException if neither arrives
     * within 10 seconds.
     */
    private static Object await(java.util.function.Consumer<IRequestCallBack> call) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        call.accept(new IRequestCallBack() {
            @Override
            public void onSuccess(String response) {
                result.complete(response);
            }

            @Override
            public void onFailure(Throwable e) {
                result.complete(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void eachVerbSendsItsMethodAndBodyAndGetsTheBodyText() throws Exception {
        // GET sends no body, so the echo ends right after the colon.
        assertEquals("GET:", await(cb -> manager.get(base + "/a", cb)));
        assertEquals("POST:{\"a\":1}", await(cb -> manager.post(base + "/a", "{\"a\":1}", cb)));
        assertEquals("PUT:x", await(cb -> manager.put(base + "/a", "x", cb)));
        assertEquals("DELETE:y", await(cb -> manager.delete(base + "/a", "y", cb)));
    }

    @Test
    public void httpErrorStatusAndRefusedConnectionGoToOnFailure() throws Exception {
        // The 404 still has a body, but it must be reported as an IOException instead of being
        // passed on as text.
        assertTrue(await(cb -> manager.get(base + "/missing", cb)) instanceof IOException);
        int closedPort;
        // Binding to port 0 and then closing the socket gives a port that has no listener at that
        // moment, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(await(cb -> manager.get("http://127.0.0.1:" + closedPort + "/", cb)) instanceof IOException);
    }
}
