/*
 * Exercises HttpTransport.fetch against a JDK HttpServer on a free local port. It covers GET
 * queries and headers, gzip and deflate replies, POST bodies with and without compression, the
 * failures that give null, and that every call closes its socket. The handler echoes what it
 * received as JSON, so the tests read it back through the Reply model.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {
    /**
     * A minimal JsonModel that fetch builds through its public JSONObject constructor; it keeps
     * the parsed reply for the assertions.
     */
    public static class Reply extends JsonModel {
        final JSONObject json;

        public Reply(JSONObject json) {
            this.json = json;
        }
    }

    private HttpServer server;
    private String base;

    /**
     * /echo answers what a GET sent, /gzip and /deflate answer compressed, /form answers the POST
     * body it read, /text answers no JSON; other paths answer 404.
     */
    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, and base is built from the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[]{"/echo", "/gzip", "/deflate", "/form", "/text"}) {
            // One handler serves all five paths and branches on the path inside.
            server.createContext(path, this::handle);
        }
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // A request marked deflate is inflated before it is read. Its reply is then deflated as
        // well, so a compressed POST gets a compressed answer.
        boolean deflated = "deflate".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        InputStream in = exchange.getRequestBody();
        String body = new String(StreamUtils.readBytes(deflated ? new InflaterInputStream(in) : in),
                StandardCharsets.UTF_8);
        // The default reply echoes the raw, undecoded query and the X-Test header. With no such
        // header it holds the text null.
        String reply = "{\"query\":\"" + exchange.getRequestURI().getRawQuery() + "\",\"header\":\""
                + exchange.getRequestHeaders().getFirst("X-Test") + "\"}";
        if (path.equals("/form")) {
            // A plain body is URL-decoded from just after its first '='. If there is no '=',
            // indexOf gives -1, so the whole body is decoded. A deflated body is taken as it is.
            // JSONObject.quote turns the result into a JSON string, which the tests parse again.
            reply = JSONObject.quote(deflated ? body : URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8"));
            reply = "{\"got\":" + reply + "}";
        } else if (path.equals("/text")) {
            reply = "not json";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = bytes;
        if (path.equals("/gzip")) {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            out = new GZIPOutputStream(bytes);
        } else if (path.equals("/deflate") || deflated) {
            exchange.getResponseHeaders().add("Content-Encoding", "deflate");
            out = new DeflaterOutputStream(bytes);
        }
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        // Closing the compressing stream writes its trailer into bytes before the size is taken as
        // the Content-Length.
        out.close();
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    private static Request request(String type, String url) throws Exception {
        // The value "a b" contains a space, so the assertions can see how each path encoded it.
        return new Request(type, url, new JSONObject().put("q", "a b"));
    }

    @Test
    public void getSendsParamsAndHeadersAndBuildsModel() throws Exception {
        HttpTransport transport = new HttpTransport().setHeaders(Collections.singletonMap("X-Test", "yes"));
        Reply reply = transport.fetch(request(Request.TYPE_GET, base + "/echo"), Reply.class);
        // URLEncoder sends the space as '+', and the handler returns the raw query, so "q=a+b"
        // comes back unchanged.
        assertEquals("q=a+b", reply.json.getString("query"));
        assertEquals("yes", reply.json.getString("header"));
    }

    @Test
    public void compressedRepliesAreRead() throws Exception {
        assertEquals("q=a+b", new HttpTransport().fetch(request(Request.TYPE_GET, base + "/gzip"), Reply.class)
                .json.getString("query"));
        assertEquals("q=a+b", new HttpTransport().fetch(request(Request.TYPE_GET, base + "/deflate"), Reply.class)
                .json.getString("query"));
    }

    @Test
    public void postSendsJsonBody() throws Exception {
        Reply reply = new HttpTransport().fetch(request(Request.TYPE_POST, base + "/form"), Reply.class);
        // The handler wraps the body in got as a string, so that string is parsed again to reach
        // q.
        assertEquals("a b", new JSONObject(reply.json.getString("got")).getString("q"));

        HttpTransport gzipping = new HttpTransport() {
            @Override
            public boolean shouldGzip() {
                return true;
            }
        };
        reply = gzipping.fetch(request(Request.TYPE_POST, base + "/form"), Reply.class);
        // Overriding shouldGzip to true switches on the compressed POST; the check only needs the
        // JSON params to end the body that the handler read.
        assertTrue(reply.json.getString("got").endsWith("{\"q\":\"a b\"}"));
    }

    @Test
    public void unknownTypeThrowsAndFailedRequestGivesNull() throws Exception {
        try {
            // PUT is neither of the type constants, so fetch has to throw rather than return.
            new HttpTransport().fetch(request("PUT", base + "/echo"), Reply.class);
            fail("PUT was taken");
        } catch (RuntimeException expected) {
        }
        // A 404 on GET or on POST, and a reply from /text that is not JSON, all give null instead
        // of an exception.
        assertNull(new HttpTransport().fetch(request(Request.TYPE_GET, base + "/missing"), Reply.class));
        assertNull(new HttpTransport().fetch(request(Request.TYPE_POST, base + "/missing"), Reply.class));
        assertNull(new HttpTransport().fetch(request(Request.TYPE_GET, base + "/text"), Reply.class));
    }

    @Test
    public void eachCallClosesItsConnection() throws Exception {
        // A raw socket with a backlog of 1 and a hand-written reply let the test see exactly when
        // the client closes its connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + listener.getLocalPort() + "/busy";
            for (String type : new String[]{Request.TYPE_GET, Request.TYPE_POST}) {
                Thread call = new Thread(() -> {
                    try {
                        new HttpTransport().fetch(request(type, url), Reply.class);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                call.start();
                try (Socket socket = listener.accept()) {
                    // Sends a 503 with a two-byte body, then reads until the client closes, which
                    // shows up as -1 or a SocketException.
                    socket.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 2\r\n\r\n{}"
                            .getBytes(StandardCharsets.UTF_8));
                    // If five seconds pass without a close, the connection counts as left open.
                    socket.setSoTimeout(5000);
                    try {
                        while (socket.getInputStream().read() != -1) {
                        }
                    } catch (SocketTimeoutException e) {
                        fail(type + " left its connection open");
                    } catch (SocketException closed) {
                    }
                }
                // Joining before the next type stops the two calls from racing for the single
                // accept.
                call.join();
            }
        }
    }
}
