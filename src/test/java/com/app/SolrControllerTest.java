/*
 * Integration test that runs a Solr server as a separate Maven process, fills its books core from
 * a CSV file and then drives the application's /search endpoint through form posts, checking the
 * HTML returned. The Solr host and a free port are written into SolrController's static fields
 * once for the whole class, so every test talks to the same server. The process is started and
 * loaded before any test and destroyed after all of them.
 */
package com.app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import com.sun.management.UnixOperatingSystemMXBean;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.LinkedMultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SolrControllerTest {

    static Process solr;

    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void startSolr() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket closes at the end of the block
        // so Solr can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            SolrController.port = String.valueOf(socket.getLocalPort());
        }
        SolrController.host = "localhost";
        // All Solr output goes to target/solr.log, which the startup assertion points to on
        // failure.
        solr = new ProcessBuilder("mvn", "-B", "-f", "stubs/solr/pom.xml", "compile", "exec:java",
                "-Dexec.mainClass=stubs.SolrServer", "-Dexec.args=" + SolrController.port)
                .redirectErrorStream(true).redirectOutput(new File("target/solr.log")).start();
        String core = "http://localhost:" + SolrController.port + "/solr/books";
        HttpClient http = HttpClient.newHttpClient();
        // Polls once a second, failing after 600 tries or as soon as the process exits; an
        // IOException just means Solr is not listening yet.
        for (int i = 0; ; i++) {
            assertTrue(solr.isAlive() && i < 600, "Solr did not start; see target/solr.log");
            try {
                if (http.send(HttpRequest.newBuilder(URI.create(core + "/select?q=*:*")).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode() == 200) break;
            } catch (IOException notYet) { }
            Thread.sleep(1000);
        }
        // commit=true makes the loaded rows searchable before the first test runs.
        HttpRequest load = HttpRequest.newBuilder(URI.create(core + "/update?commit=true"))
                .header("Content-Type", "application/csv")
                .POST(HttpRequest.BodyPublishers.ofFile(Path.of("solr/books.csv"))).build();
        assertEquals(200, http.send(load, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @AfterAll
    static void stopSolr() {
        // Children are destroyed first, since destroying the parent alone may leave them running.
        solr.descendants().forEach(ProcessHandle::destroy);
        solr.destroy();
    }

    String search(String condition, String data) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("column", "title");
        form.add("condition", condition);
        form.add("data", data);
        return rest.postForObject("/search", form, String.class);
    }

    @Test
    void equalFindsOnlyThatBook() {
        String page = search("equal", "Star Wars: A New Hope");
        assertTrue(page.contains("<td>Star Wars: A New Hope</td>"));
        // Splitting on "<tr>" gives one more piece than there are rows, so a single row yields 2
        // pieces and a count of 1.
        assertEquals(1, page.split("<tr>").length - 1);
    }

    @Test
    void notEqualFindsEveryOtherBook() {
        String page = search("not-equal", "Star Wars: A New Hope");
        assertFalse(page.contains("Star Wars"));
        assertEquals(4, page.split("<tr>").length - 1);
    }

    @Test
    void searchesLeaveNoConnectionOpen() {
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        search("equal", "Dune");
        // The warm-up search above comes first so descriptors opened once are already in the
        // baseline; 20 more searches must add fewer than 10.
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) search("equal", "Dune");
        assertTrue(os.getOpenFileDescriptorCount() < before + 10);
    }

    @Test
    void solrErrorIsAnsweredAsText() {
        // An empty value is expected to make Solr fail, and the error reaches the caller as text.
        assertTrue(search("equal", "").startsWith("Exception: "));
    }

}
