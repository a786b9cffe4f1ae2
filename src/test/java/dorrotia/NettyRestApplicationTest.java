/*
 * Starts one real server on a free port for the whole class and checks it over HTTP/1.1, plus one
 * test that drives the handler directly through an EmbeddedChannel. Three entry points cover
 * reading path arguments, query and headers and echoing the body, a doMethodAlloc guard with
 * doCatch, and a constructor that throws. The expected outcomes are 405 for methods an entry point
 * does not override, 400 "Wrong path" for unknown routes, and 500 for failures during construction
 * or dispatch.
 */
package dorrotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorrotia.stuff.NettyRestServerHandler;
import dorrotia.stuff.abstraction.RestEntryPoint;
import dorrotia.stuff.abstraction.RestRequest;
import dorrotia.stuff.abstraction.RestResponse;
import dorrotia.stuff.rest_path.RestPathLinkedTree;

class NettyRestApplicationTest {

    public static class UserEntryPoint extends RestEntryPoint {
        public UserEntryPoint(RestRequest request, RestResponse response, NettyRestApplication application) {
            super(request, response, application);
        }

        @Override
        public void doGet() {
            response.getHeaders().setContentType("text/plain");
            response.writeAndClose("id=" + request.getPathArguments().get("id")
                    + " sort=" + request.getQuery().get("sort")
                    + " token=" + request.getHeaders().get("X-Token"), 200);
        }

        @Override
        public void doPost() {
            response.writeAndClose(request.getBody(), 201);
        }
    }

    public static class GuardedEntryPoint extends RestEntryPoint {
        /**
         * Static, so it is shared across tests, and volatile because a Netty worker thread writes
         * it while the test thread reads it.
         */
        static volatile boolean reachedGet = false;

        public GuardedEntryPoint(RestRequest request, RestResponse response, NettyRestApplication application) {
            super(request, response, application);
        }

        @Override
        public void doMethodAlloc() {
            // Answering here is expected to end dispatch, so doGet never runs for a request
            // without the header.
            if (!request.getHeaders().contains("X-Token")) {
                response.writeAndClose("Unauthorized", 401);
            }
        }

        @Override
        public void doGet() {
            reachedGet = true;
            // The test expects this exception to be routed to doCatch and become a 500 "caught
            // boom" response.
            throw new IllegalStateException("boom");
        }

        @Override
        public void doCatch(Throwable throwable) {
            response.writeAndClose("caught " + throwable.getMessage(), 500);
        }
    }

    public static class BrokenEntryPoint extends RestEntryPoint {
        public BrokenEntryPoint(RestRequest request, RestResponse response, NettyRestApplication application) {
            super(request, response, application);
            // Throws after super returns, so the instance is never usable; the test expects 500
            // "Internal server error".
            throw new IllegalStateException("cannot start");
        }
    }

    /**
     * Forced to HTTP/1.1 so the client makes no HTTP/2 upgrade attempt against a server that
     * installs only an HTTP/1.x codec.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Binding port 0 lets the operating system pick a free port; the socket is closed at once
        // so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        NettyRestApplication application = new NettyRestApplication();
        assertTrue(application.addRouting("/users/{id}", UserEntryPoint.class));
        assertTrue(application.addRouting("/guarded", GuardedEntryPoint.class));
        assertTrue(application.addRouting("/broken", BrokenEntryPoint.class));
        // run blocks until the channel closes, so it runs on a daemon thread that does not keep
        // the JVM alive after the tests.
        Thread server = new Thread(() -> {
            try {
                application.run(port);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setDaemon(true);
        server.start();
        // Polls every 100 ms until the server accepts a connection; after more than 100 failed
        // tries, roughly ten seconds, the last IOException is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * headers are alternating name and value pairs, for example "X-Token", "t1"; a null body sends
     * no body at all.
     */
    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            builder.headers(headers);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void getOnParameterRouteSeesPathArgumentQueryAndHeader() throws Exception {
        HttpResponse<String> response = send("GET", "/users/42?sort=asc", null, "X-Token", "t1");
        assertEquals(200, response.statusCode());
        assertEquals("id=42 sort=asc token=t1", response.body());
        assertEquals("text/plain", response.headers().firstValue("Content-Type").orElse(null));
    }

    @Test
    void postBodyInSeveralChunksArrivesWhole() throws Exception {
        // 16 characters times 4096 is 65536 bytes, well above the codec's default chunk size, so
        // the body reaches the handler in several content parts.
        String body = "0123456789abcdef".repeat(4096);
        HttpResponse<String> response = send("POST", "/users/7", body);
        assertEquals(201, response.statusCode());
        assertEquals(body, response.body());
    }

    @Test
    void characterSplitAcrossChunksArrivesWholeAndChunksAreReleased() {
        RestPathLinkedTree tree = new RestPathLinkedTree();
        tree.addRouting("/users/{id}", UserEntryPoint.class);
        EmbeddedChannel channel = new EmbeddedChannel(new NettyRestServerHandler(tree, new NettyRestApplication()));
        // "a€b" is five bytes in UTF-8: 'a', three bytes for the euro sign, then 'b'. Splitting
        // after byte 2 cuts the euro sign across the two chunks, so the handler must decode the
        // bytes together and not chunk by chunk.
        byte[] bytes = "a\u20acb".getBytes(StandardCharsets.UTF_8);
        ByteBuf first = Unpooled.wrappedBuffer(bytes, 0, 2);
        ByteBuf last = Unpooled.wrappedBuffer(bytes, 2, bytes.length - 2);
        channel.writeInbound(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/users/7"));
        channel.writeInbound(new DefaultHttpContent(first));
        channel.writeInbound(new DefaultLastHttpContent(last));
        FullHttpResponse response = channel.readOutbound();
        assertEquals("a\u20acb", response.content().toString(StandardCharsets.UTF_8));
        // A reference count of zero shows that the handler released both inbound content buffers.
        assertEquals(0, first.refCnt());
        assertEquals(0, last.refCnt());
    }

    @Test
    void methodsNotOverriddenAnswer405() throws Exception {
        // UserEntryPoint overrides only doGet and doPost, so both of these methods should fall
        // through to the 405 answer.
        for (String method : new String[] {"PUT", "PATCH"}) {
            HttpResponse<String> response = send(method, "/users/7", "x");
            assertEquals(405, response.statusCode(), method);
            assertEquals("Method not allowed", response.body());
        }
    }

    @Test
    void unknownPathAndFailingConstructorAnswerErrors() throws Exception {
        HttpResponse<String> unknown = send("GET", "/no/such/route", null);
        assertEquals(400, unknown.statusCode());
        assertEquals("Wrong path", unknown.body());

        HttpResponse<String> broken = send("GET", "/broken", null);
        assertEquals(500, broken.statusCode());
        assertEquals("Internal server error", broken.body());
    }

    @Test
    void methodAllocThatAnswersStopsDispatchAndThrownExceptionReachesDoCatch() throws Exception {
        // Order matters: reachedGet must still be false after the refused request and is set only
        // by the second request, which carries the token.
        HttpResponse<String> refused = send("GET", "/guarded", null);
        assertEquals(401, refused.statusCode());
        assertEquals("Unauthorized", refused.body());
        assertFalse(GuardedEntryPoint.reachedGet);

        HttpResponse<String> failed = send("GET", "/guarded", null, "X-Token", "t1");
        assertTrue(GuardedEntryPoint.reachedGet);
        assertEquals(500, failed.statusCode());
        assertEquals("caught boom", failed.body());
    }
}
