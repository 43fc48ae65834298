package com.dorrizo.sil.lang.routines;

import static com.dorrizo.sil.lang.SilScripts.UTF8;
import static com.dorrizo.sil.lang.SilScripts.run;
import static com.dorrizo.sil.lang.SilScripts.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * httpGet, httpPost, saveURLToFile against a JDK HTTP server on 127.0.0.1; no configuration needed.
 */
public class HttpRoutinesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;

    /** Each request as "METHOD uri header body". */
    private final List<String> requests = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // A GET has an empty body, so its recorded line ends in a space.
                String body = IOUtils.toString(ex.getRequestBody(), UTF8);
                // X-Token is recorded as null when a request did not send it, as with the save.
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Token") + " " + body);
                byte[] reply = ("page " + ex.getRequestURI().getPath()).getBytes(UTF8);
                // The announced length matches the bytes written; /broken gets 500 with the same
                // kind of body.
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/broken") ? 500 : 200, reply.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops without delay so the next test binds its own server.
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void getsPostsAndSavesAUrlToAFile() throws Exception {
        File saved = new File(tmp.getRoot(), "saved.txt");
        // httpGet and httpPost return the status and saveURLToFile returns true; headers are name,
        // value pairs, and the post form is sent as name=value pairs joined by &, with spaces as
        // +.
        assertEquals(Arrays.asList("200", "200", "true"), run(write(tmp.getRoot(), "http.sil",
                "string[] headers = {\"X-Token\", \"abc\"};",
                "return httpGet(argv[0] + \"/items?q=sil\", headers),",
                "  httpPost(argv[0] + \"/items\", headers, {\"name\", \"Jane Doe\", \"age\", \"41\"}),",
                "  saveURLToFile(argv[0] + \"/report\", argv[1]);"), url(), saved.getAbsolutePath()));
        // Requests are recorded in arrival order, which follows the script's order.
        assertEquals(Arrays.asList("GET /items?q=sil abc ", "POST /items abc name=Jane+Doe&age=41", "GET /report null "), requests);
        assertEquals("page /report", FileUtils.readFileToString(saved, UTF8));
    }

    @Test
    public void anErrorStatusIsReturnedOrFailsTheSave() throws Exception {
        File saved = new File(tmp.getRoot(), "saved.txt");
        // A 500 still returns the status from httpGet and httpPost, while the save returns false.
        assertEquals(Arrays.asList("500", "500", "false"), run(write(tmp.getRoot(), "broken.sil",
                "string[] none;",
                "return httpGet(argv[0] + \"/broken\", none), httpPost(argv[0] + \"/broken\", none, none), saveURLToFile(argv[0] + \"/broken\", argv[1]);"),
                url(), saved.getAbsolutePath()));
        // A failed save leaves no file behind.
        assertFalse(saved.exists());
    }
}
