/*
 * Tests HttpRequest against a local com.sun.net.httpserver server that is started on a free port
 * before each test and stopped after it. The server has three routes: one that records the headers
 * and body it receives and answers a fixed JSON reply, one that always answers 404, and one that
 * streams 200,000 seeded random bytes. Each test starts a request and then attaches a Recorder as
 * its listener. It then waits until a response or an error has arrived. Recorder asserts that
 * every callback runs on the main looper and records what it receives, so the assertions can check
 * the results afterwards.
 */
package webutil.hesc.com.request;

import static com.lorvavex.app.bsai.StandinTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/** The HTTP helper every backend call and the update download go through, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private static final String REPLY = "{\"code\":\"0\",\"msg\":\"成功\"}";
    /**
     * Filled in startServer from a fixed seed, so the download has the same content on every run.
     */
    private final byte[] apk = new byte[200_000];
    /**
     * The server's handler threads write this map and the test thread reads it, so it needs to be
     * concurrent.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        new Random(7).nextBytes(apk);
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", ex -> {
            seen.put("loginToken", ex.getRequestHeaders().getFirst("loginToken"));
            seen.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
            seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = REPLY.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/missing", ex -> {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.createContext("/apk", ex -> {
            // The declared length lets the client know the total size, which onDownLoad must
            // report as 200,000.
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) {
                // Each 16384-byte slice is flushed separately so the client sees several progress
                // steps: 200,000 bytes go out as 12 full slices (196,608 bytes) and a final one of
                // 3,392.
                for (int i = 0; i < apk.length; i += 16384) {
                    out.write(apk, i, Math.min(16384, apk.length - i));
                    out.flush();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Records what reaches the listener, and that each call came on the main thread. */
    private static class Recorder implements HttpRequest.OnResponseLister<Object> {
        final List<Object> responses = new ArrayList<>();
        final List<Object> errors = new ArrayList<>();
        final List<Float> progress = new ArrayList<>();
        long total;
        /**
         * Stays -1 until a File reaches onResponse; the value recorded at that moment shows
         * whether the file was already complete when the callback ran.
         */
        long fileLengthAtResponse = -1;

        private void onMain() {
            assertTrue("callback off the main thread", Looper.myLooper() == Looper.getMainLooper());
        }

        @Override
        public void onResponse(Object o) {
            onMain();
            responses.add(o);
            if (o instanceof File) {
                fileLengthAtResponse = ((File) o).length();
            }
        }

        @Override
        public void onError(Object errorMsg) {
            onMain();
            errors.add(errorMsg);
        }

        @Override
        public void onDownLoad(float p, long t) {
            onMain();
            progress.add(p);
            total = t;
        }
    }

    @Test
    public void jsonPostCarriesHeadersAndBodyAndErrorStatusReachesOnError() {
        // A LinkedHashMap keeps the insertion order, so the JSON body can be compared as an exact
        // string at the end of this block.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("updateTime", 1715333400000L);
        body.put("state", "11");
        HttpRequest request = new HttpRequest();
        request.requestWebOfJson_UTF(base + "/json", body, Map.of("loginToken", "tok1"));
        Recorder ok = new Recorder();
        // The listener is attached only after the request has started, and the assertions expect
        // the result to reach it anyway.
        request.setOnResponseLister(ok);
        waitFor(() -> !ok.responses.isEmpty() || !ok.errors.isEmpty());
        assertEquals(List.of(REPLY), ok.responses);
        assertEquals("tok1", seen.get("loginToken"));
        assertEquals("application/json; charset=UTF-8", seen.get("type"));
        assertEquals("{\"updateTime\":1715333400000,\"state\":\"11\"}", seen.get("body"));

        HttpRequest failing = new HttpRequest();
        // Null is passed for the headers, and the request must still run and report the 404 once
        // through onError.
        failing.requestWebOfJson_UTF(base + "/missing", body, null);
        Recorder error = new Recorder();
        failing.setOnResponseLister(error);
        waitFor(() -> !error.responses.isEmpty() || !error.errors.isEmpty());
        assertEquals(1, error.errors.size());
        assertTrue(error.responses.isEmpty());
    }

    @Test
    public void downloadReportsProgressThenTheWholeFile() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl");
        HttpRequest request = new HttpRequest();
        // The dl subfolder is not created by the test before this call.
        request.downLoadFile(base + "/apk", dir.getPath(), "basitemp.apk");
        Recorder r = new Recorder();
        request.setOnResponseLister(r);
        waitFor(() -> !r.responses.isEmpty() || !r.errors.isEmpty());

        assertTrue(r.errors.isEmpty());
        // Several progress values are required, which the sliced sending above makes possible.
        assertTrue(r.progress.size() > 1);
        float last = 0;
        for (float p : r.progress) {
            // Progress may not go backwards and never reaches 1.0; completion is signalled only by
            // onResponse delivering the File.
            assertTrue("progress " + p, p >= last && p < 1.0f);
            last = p;
        }
        // The total passed to onDownLoad must equal the Content-Length the server declared.
        assertEquals(apk.length, r.total);
        File file = (File) r.responses.get(0);
        assertEquals(new File(dir, "basitemp.apk"), file);
        assertEquals(apk.length, r.fileLengthAtResponse);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }
}
