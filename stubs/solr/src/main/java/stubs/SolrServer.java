package stubs;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

// Stands in for Solr's own start script: runs the real Solr, in an embedded Jetty, on the home solr/.
public class SolrServer {

    public static void main(String... args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new JettySolrRunner("solr", JettyConfig.builder().setPort(port).build()).start();
        Thread.currentThread().join();
    }

}
