package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up a connection with ElasticSearch.
 */
public class ElasticRestClient {
    
    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticRestClient.class);
    
    /**
     * Defines the instance of this singleton class.
     */
    private static volatile ElasticRestClient instance = null;

    /**
     * The low-level REST client and the Java API client built on it.
     */
    private final RestClient lowLevelClient;
    private final ElasticsearchClient esClient;
    
    /**
     * Create an instance of the client.
     * 
     * @return an instance of ElasticRestClient
     * @throws HSElasticException 
     */
    public static synchronized ElasticRestClient getInstance() throws HSElasticException {
        // The lazy check is synchronized with refresh, so concurrent first calls build one client.
        if (instance == null) {
            instance = new ElasticRestClient();
        }
        return instance;
    }
    
    /**
     * Restarts the client.
     * @throws HSElasticException 
     */
    public static synchronized void refresh() throws HSElasticException {
        // Replaces the instance without closing the previous low-level client.
        instance = new ElasticRestClient();
    }

    /**
     * Attempts to connect to Elastic.
     * @throws HSElasticException 
     */
    private ElasticRestClient() throws HSElasticException {
        LOGGER.info("Creating connection to Elastic.");
        List<HttpHost> hosts = getHosts();

        /*
         * Optional basic authentication credentials
         */
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        String esUser = ServiceConfiguration.getElasticSearchUser();
        String esPass = ServiceConfiguration.getElasticSearchPass();
        // Credentials are set only when both the user and the password are non-empty; otherwise
        // requests go without authentication.
        if (!StringUtils.isEmpty(esUser) && !StringUtils.isEmpty(esPass)) {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(esUser, esPass);
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
        }
  
        /**
         * Start with a REST Low Level client, which the Java API client
         * uses as its transport.
         */
        RestClientBuilder builder = RestClient.builder(hosts.toArray(new HttpHost[0]));
        builder.setHttpClientConfigCallback((HttpAsyncClientBuilder httpClientBuilder) -> 
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
        
        /**
         * Failure listener used to reset instance.
         */
        builder.setFailureListener(new RestClient.FailureListener() {
            @Override
            public void onFailure(Node node) {
                LOGGER.warn("Failure detected on ElasticSearch REST Client; resetting connections.");
                // Clearing the instance makes the next getInstance build a new client and ping
                // again, which recovers after a node failure. Requests already in progress keep
                // the old client.
                instance = null;
            }
        });
        
        /**
         * Build the low level client and pass it to the Java client.
         */
        lowLevelClient = builder.build();
        ElasticsearchTransport transport = new RestClientTransport(lowLevelClient, new JacksonJsonpMapper());
        esClient = new ElasticsearchClient(transport);
        // The constructor pings and throws on failure, so an instance exists only after a
        // successful ping; a client that fails its ping is closed first.
        try {
            isUp(esClient);
        } catch (HSElasticException e) {
            IOUtils.closeQuietly(lowLevelClient);
            throw e;
        }
        LOGGER.info("... connected to Elastic host.");
    }
    
    /**
     * @return the low-level client.
     * @throws HSElasticException 
     */
    public static RestClient getLowLevelClient() throws HSElasticException {
        return ElasticRestClient.getInstance().lowLevelClient;
    }

    /**
     * @return the Java API client.
     * @throws HSElasticException 
     */
    public static ElasticsearchClient getEsClient() throws HSElasticException {
        return ElasticRestClient.getInstance().esClient;
    }
    
    /**
     * Test for connection.
     * 
     * @return true if ElasticSearch responds to ping.
     */
    public static boolean isUp() {
        try {
            isUp(getEsClient());
            return true;
        } catch (HSElasticException e) {
            return false;
        }
    }
    
    /**
     * Tests whether the Java API client is active.  Throws an exception when not.
     * 
     * @param esClient
     * @throws HSElasticException 
     */
    private static void isUp(ElasticsearchClient esClient) throws HSElasticException {
        try {
            // A false ping and an exception both end up as HSElasticException, so callers handle a
            // single failure type.
            if (!esClient.ping().value()) {
                throw new HSElasticException("Elastic Ping failed");
            }
        } catch (Exception e) {
            throw new HSElasticException(e);
        }
        LOGGER.info("Ping: ElasticSearch is up.");
    }

    public boolean hasPlugin(String plugin) {
        try {
            Request request = new Request("GET", "/_cat/plugins");
            Response response = ElasticRestClient.getLowLevelClient().performRequest(request);
            HttpEntity entity = response.getEntity();
            String entityString = EntityUtils.toString(entity);
            // A plain substring test on the _cat/plugins text output; any plugin whose name
            // contains this string also matches.
            return entityString.contains(plugin);
        } catch (IOException | HSElasticException e) {
            LOGGER.warn("Unable to find ElasticSearch plugin: " + plugin, e);
            return false;
        }
    }
    
    /**
     * Parse a single URL or a comma-separated list of URLs; invalid entries
     * are skipped.
     * 
     * @return list of HTTP hosts.
     */
    private static List<HttpHost> getHosts() {
        String hostString = ServiceConfiguration.getElasticHosts();
        String[] hostArray = hostString.split(",");
        List<HttpHost> hosts = new ArrayList<>();
        for (String host : hostArray) {
            try {
                hosts.add(HttpHost.create(host));
            } catch (Exception e) {}
        }
        return hosts;
    }
    
    /**
     * Reads the ElasticSearch version from the first configured host.
     * 
     * @return the version, or null if no host is configured.
     */
    public static ComparableVersion getVersion() {
        List<HttpHost> hosts = getHosts();
        if (hosts.isEmpty()) {
            return null;
        }
        // Only the first parsed host is asked; the other hosts are not consulted.
        String url = hosts.get(0).toString();
        String user = ServiceConfiguration.getElasticSearchUser();
        String pass = ServiceConfiguration.getElasticSearchPass();
        // Unlike the main client, this sends basic auth even when the user or the password is
        // empty.
        HttpResponse<JsonNode> json = Unirest.get(url).basicAuth(user, pass).asJson();
        // Reads version.number from the root endpoint's JSON; a response without that field
        // throws.
        String version = json.getBody().getObject().getJSONObject("version").getString("number");
        return new ComparableVersion(version);
    }

}
