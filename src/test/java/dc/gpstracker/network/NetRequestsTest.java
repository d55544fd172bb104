/*
 * Robolectric tests of NetRequests against a real HTTP server on loopback, started before each
 * test and stopped after it. The server's handler records the latest request in seen: its method,
 * raw query, Content-Type, User-Agent, X-Token header and body. It answers with a small PNG for
 * the path /img and with the text ok for any other path. Each test sends one request, waits until
 * the success callback fills reply[0] or an image appears, and then compares what the server saw
 * with what NetRequests is expected to send.
 */
package dc.gpstracker.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;

import dc.gpstracker.TestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetRequestsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A concurrent map, because the handler writes to it on the server's thread while the test
     * thread reads it; each request overwrites the previous values.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Holds the body passed to the success callback; it stays null until a reply arrives, which is
     * what awaitReply polls for.
     */
    private final String[] reply = new String[1];
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws IOException {
        // Port 0 asks the system for any free port; the port actually chosen is read back at the
        // end of this method to build url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            // String.valueOf turns a missing query or header into the text null, which
            // postSendsForm compares against.
            seen.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
            seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            seen.put("agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            seen.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only the exact path /img gets the PNG; the base url and any other path get ok.
            byte[] body = exchange.getRequestURI().getPath().equals("/img") ? png() : "ok".getBytes();
            // The declared length is the body's byte count, so the reply has a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3 by 2 RGB image; imageRequestFillsImageView checks the width of 3 to confirm that the
        // bitmap was decoded from this reply.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private void awaitReply() throws InterruptedException {
        TestSupport.waitFor(() -> reply[0] != null);
        assertEquals("ok", reply[0]);
    }

    @Test
    public void getPutsDataInQueryWithAgent() throws Exception {
        // did 3 is stored in app_shared_prefs first, and the User-Agent must end with it; the JSON
        // test stores nothing and expects did 0.
        app.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit().putInt("did", 3).commit();
        new NetRequests(app).customRequest(url, Collections.singletonMap("q", "a b"), r -> reply[0] = r, null, Request.Method.GET);
        awaitReply();
        assertEquals("GET", seen.get("method"));
        // For GET, the map goes into the query string and the space becomes %20; the POST form
        // below encodes it as + instead.
        assertEquals("q=a%20b", seen.get("query"));
        assertTrue(seen.get("agent"), seen.get("agent").contains("App name: dc.gpstracker;"));
        assertTrue(seen.get("agent"), seen.get("agent").endsWith("; did: 3;"));
    }

    @Test
    public void postSendsForm() throws Exception {
        new NetRequests(app).customRequest(url, Collections.singletonMap("a", "1 2"), r -> reply[0] = r, null, Request.Method.POST);
        awaitReply();
        assertEquals("POST", seen.get("method"));
        // The POST puts nothing in the URL, so getRawQuery was null and was recorded as the text
        // null.
        assertEquals("null", seen.get("query"));
        assertTrue(seen.get("type").startsWith("application/x-www-form-urlencoded"));
        // Only the start of the body is fixed here: the pair a=1+2, with the space form-encoded.
        assertTrue(seen.get("body").startsWith("a=1+2"));
    }

    @Test
    public void jsonPostSendsBodyAndCustomHeaders() throws Exception {
        new NetRequests(app).customJsonRequest(url, new JSONObject("{\"k\":\"v\"}"), Collections.singletonMap("X-Token", "t"),
                r -> reply[0] = r, null);
        awaitReply();
        assertEquals("POST", seen.get("method"));
        assertEquals("application/json; charset=utf-8", seen.get("type"));
        assertEquals("{\"k\":\"v\"}", seen.get("body"));
        assertEquals("t", seen.get("token"));
        // This test stores no did, so the agent ends with did 0.
        assertTrue(seen.get("agent").endsWith("; did: 0;"));
    }

    @Test
    public void imageRequestFillsImageView() throws Exception {
        ImageView view = new ImageView(app);
        new NetRequests(app).imageRequest(url + "img", view);
        // The image arrives asynchronously, so the test polls for a drawable instead of checking
        // right after the call.
        TestSupport.waitFor(() -> view.getDrawable() != null);
        assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void invalidResponseTextGivesEmptyObject() {
        // Text that is not JSON gives an empty JSONObject rather than an exception.
        assertEquals(0, NetRequests.responseToJson("<html>").length());
    }
}
