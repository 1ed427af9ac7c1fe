/*
 * Runs a Spring Boot service that turns a posted field, condition and value into a query on the
 * Solr books core and returns the hits as an HTML table. main stores the Solr host and port in
 * static fields before the server starts. Each /search request opens its own client, escapes the
 * field and value, and builds a match or excluding query from the condition. It then renders seven
 * HTML-escaped fields per document, and any exception becomes a plain-text reply.
 */
package com.app;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
@SpringBootApplication
public class SolrController {

    /**
     * Set once in main before the application starts, then read by every request to build the Solr
     * URL.
     */
    static String host, port;

    public static void main(String... args) {
        // With no arguments these fall back to localhost and 8983, and a single argument sets only
        // the host.
        host = (args != null && args.length >= 1) ? args[0] : "localhost";
        port = (args != null && args.length >= 2) ? args[1] : "8983";
        SpringApplication.run(SolrController.class, args);
    }

    @PostMapping("/search")
    public String executeQuery(@RequestParam String column, @RequestParam String condition, @RequestParam String data) {
        System.out.println("# Query: " + column + ", " + condition + ", " + data);

        String urlString = "http://" + host + ":" + port + "/solr/books";
        // Try-with-resources closes the client at the end of each request, so requests never share
        // a connection.
        try (HttpSolrClient solr = new HttpSolrClient.Builder(urlString).build()) {
            solr.setParser(new XMLResponseParser());
            SolrQuery query = new SolrQuery();

            // Escaping backslashes Solr syntax characters, so a value such as a:b is matched
            // literally rather than parsed as a separate field clause.
            String field = ClientUtils.escapeQueryChars(column);
            String value = ClientUtils.escapeQueryChars(data);

            // Only equal and not-equal set the q parameter, and any other condition sends the
            // query without one.
            switch (condition) {
                case "equal": query.set("q", field + ":" + value);
                              break;
                // A leading minus excludes matches, so column title with data Dune becomes
                // -title:Dune.
                case "not-equal": query.set("q", "-" + field + ":" + value);
                                  break;
            }

            QueryResponse response = solr.query(query);
            SolrDocumentList docList = response.getResults();
            StringBuffer sb = new StringBuffer("");
            sb.append("<table class='table table-bordered table-hover table-responsive'><thead><tr class='table-info'>");
            sb.append("<th>BookID</th><th>Title</th><th>Authors</th><th>Average Rating</th><th>Language Code</th><th>Publication Date</th><th>Publisher</th>");
            sb.append("</tr></thead><tbody>");
            for (SolrDocument doc : docList) {
                sb.append("<tr>");
                // String.valueOf turns a missing field into the text null, and escaping keeps
                // stored text from being read as markup.
                sb.append("<td>" + HtmlUtils.htmlEscape(String.valueOf(doc.getFieldValue("bookID"))) + "</td>");
                sb.append("<td>" + HtmlUtils.htmlEscape(String.valueOf(doc.getFieldValue("title"))) + "</td>");
                sb.append("<td>" + HtmlUtils.htmlEscape(String.valueOf(doc.getFieldValue("authors"))) + "</td>");
                sb.append("<td>" + HtmlUtils.htmlEscape(String.valueOf(doc.getFieldValue("average_rating"))) + "</td>");
                sb.append("<td>" + HtmlUtils.htmlEscape(String.valueOf(doc.getFieldValue("language_code"))) + "</td>");
                sb.append("<td>" + HtmlUtils.htmlEscape(String.valueOf(doc.getFieldValue("publication_date"))) + "</td>");
                sb.append("<td>" + HtmlUtils.htmlEscape(String.valueOf(doc.getFieldValue("publisher"))) + "</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody></table>");

            return sb.toString();

        } catch (Exception ex) {
            // Failures come back as the response body text rather than as an HTTP error status.
            return "Exception: " + ex.getMessage();
        }
    }

}
