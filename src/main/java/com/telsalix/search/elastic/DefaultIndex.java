package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ErrorCause;
import co.elastic.clients.elasticsearch._types.Result;
import co.elastic.clients.elasticsearch._types.ShardFailure;
import co.elastic.clients.elasticsearch._types.ShardStatistics;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.IndexRequest;
import co.elastic.clients.elasticsearch.core.IndexResponse;
import co.elastic.clients.elasticsearch.indices.CreateIndexRequest;
import co.elastic.clients.elasticsearch.indices.CreateIndexResponse;
import co.elastic.clients.elasticsearch.indices.IndexSettings;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.transport.endpoints.BooleanResponse;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.ApiIndexController;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.IDataModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describes the interface for adding data to an index and getting information
 * about the index and its configuration.
 */
public abstract class DefaultIndex implements Index {

    /*
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultIndex.class);

    /*
     * Settings and mapping optionally stored in JAR, overwritten by
     * customer-supplied settings/mapping JSON on the file system
     */
    private static final String LOCAL_SETTINGS = "settings.json";
    private static final String LOCAL_MAPPING = "mapping.json";

    /*
     * Each inheriting class instantiates an index with a name
     */
    private final String index;

    /*
     * Settings and mapping describe configuration of the index
     */
    private final InputStream mapping;
    private final InputStream settings;

    /**
     * The constructor takes the index name, and returns successfully if the
     * index already exists, or initiates its creation
     * 
     * @param index    the name of the index
     * @throws IOException
     * @throws HSElasticException 
     */
    public DefaultIndex(String index) throws IOException, HSElasticException {
        this.index = index;

        // Settings and mapping are resolved before the client check, so both streams exist even
        // when no connection is available and index creation is skipped; both are closed before
        // the constructor returns normally.
        settings = getSettings("com.telsalix.search.settings", LOCAL_SETTINGS);
        mapping = getSettings("com.telsalix.search.mapping", LOCAL_MAPPING);

        // Without a client the constructor returns early and leaves the index unverified and
        // uncreated; no exception reaches the caller.
        if (getClient() == null) {
            LOGGER.error("No connection to Elastic - Java API client is null.");
            IOUtils.closeQuietly(settings, mapping);
            return;
        }

        if (hasIndex()) {
            LOGGER.info("...index '" + index + "' already configured.");
        } else {
            LOGGER.info("...creating index '" + index + "'...");
            // A create that is not acknowledged logs nothing here; the constructor still completes
            // normally.
            if (createIndex()) {
                LOGGER.info("...SUCCESS");
            }
        }        
        IOUtils.closeQuietly(settings, mapping);
    }

    /**
     * Builds the document id for the given model.
     * 
     * @param model
     *            <expects IDataModel>
     * @return the document id
     * @throws HSRequestException 
     */
    public abstract String formatId(IDataModel model) throws HSRequestException;
    
    /**
     * Refreshes the search client.
     * @throws HSElasticException
     * @throws IOException 
     */
    public static void refresh() throws HSElasticException, IOException {
        // The low-level client is rebuilt first so that the controller refresh that follows sees
        // the new connection.
        ElasticRestClient.refresh();
        ApiIndexController.refresh();
    }

    /**
     * Prefers settings or mappings stored in properties or environment variables over an internal resource.
     */
    private InputStream getSettings(String id, String defaultPath) throws IOException {
        // A system property wins over an environment variable of the same name, and either wins
        // over the classpath resource.
        String file = System.getProperty(id);
        if (file == null) {
            file = System.getenv(id);
        }
        // A configured path that does not exist falls back silently to the classpath resource
        // instead of failing.
        if (file != null && (new File(file)).exists()) {
            // The file is read fully into memory, so the stream needs no file handle to be closed
            // later.
            return new ByteArrayInputStream(Files.readAllBytes(Paths.get(file)));
        }
        ClassLoader classLoader = getClass().getClassLoader();
        // Returns null when the resource is missing from the classpath; createIndex would then
        // have no JSON to read.
        return classLoader.getResourceAsStream(defaultPath);
    }
    
    /**
     * Returns true if the index already exists.
     * 
     * @return a boolean true if the index already exists
     * @throws HSElasticException 
     * @throws IOException
     */
    private boolean hasIndex() throws IOException, HSElasticException {
        BooleanResponse response =this.getClient().indices().exists((b) -> {
            // local(false) asks the master node rather than the local cluster state, so the answer
            // reflects the whole cluster.
            return b.index(index).local(false);
        });
        return response.value();
    }

    /**
     * Creates the index.
     * 
     * @return true if the creation of the index and its mapping was acknowledged
     * @throws HSElasticException 
     * @throws IOException
     */
    private boolean createIndex() throws IOException, HSElasticException {
        // Each stream is read once here; the constructor calls createIndex at most once, so the
        // streams are never reread.
        TypeMapping typeMappings = TypeMapping.of(b -> b.withJson(mapping));
        IndexSettings indexSettings = IndexSettings.of(b -> b.withJson(settings));
        CreateIndexResponse createResponse = this.getClient().indices()
                .create(new CreateIndexRequest.Builder()
                        .index(index)
                        .settings(indexSettings)
                        .mappings(typeMappings)
                        .build());
        return createResponse.acknowledged();
    }

    /**
     * Indexes the data of the given model.
     * 
     * @param model
     *      an object that implements IDataModel
     * @throws IOException 
     * @throws HSRequestException 
     * @throws HSElasticException 
     */
    @Override
    public void indexData(IDataModel model) throws IOException, HSRequestException, HSElasticException {
        // The id from formatId makes a repeat of the same model overwrite the existing document
        // instead of adding a duplicate.
        String modelId = formatId(model);
        LOGGER.debug("Index Data ID: " + modelId);
        // toJson is called twice, once for logging and once for the request body.
        LOGGER.debug(model.toJson());
        IndexRequest<JsonData> indexRequest = IndexRequest.of(i -> i
                .index(index)
                .id(modelId)
                .withJson(new StringReader(model.toJson()))
                );
        try {
            IndexResponse indexResponse = this.getClient().index(indexRequest);
            Result result = indexResponse.result();
            LOGGER.info("Index:" + modelId + " " + result);
            ShardStatistics shardStats = indexResponse.shards();
            // Only logs a partial shard write; the call still returns normally.
            if (!shardStats.total().equals(shardStats.successful())) {
                LOGGER.warn("Not all shards were successful.");
            }
            if (shardStats.failed().intValue() > 0) {
                for (ShardFailure failure : shardStats.failures()) {
                    ErrorCause reason = failure.reason();
                    LOGGER.error("shard failed: " + reason);
                }
            }
        } catch (IOException e) {
            LOGGER.error("Index failed: " + e.getLocalizedMessage());
            throw e;
        }
    }
    
    /**
     * Documents are sent in bulk requests, partitioned by the configured
     * bulk size.
     * 
     * @param models
     *      Whatever has implemented IDataModel.
     * @throws HSRequestException 
     * @throws HSElasticException 
     * @throws IOException 
     */
    @Override
    public void bulkIndex(List<IDataModel> models) throws IOException, HSRequestException, HSElasticException {
        int bulkSize = ServiceConfiguration.getBulkSize();
        // Example: 2,500 models with a bulk size of 1,000 give three requests of 1,000, 1,000 and
        // 500. A bulk size of zero or less makes ListUtils.partition throw
        // IllegalArgumentException.
        List<List<IDataModel>> partitions = ListUtils.partition(models, bulkSize);
        for (List<IDataModel> partition : partitions) {
            BulkRequest.Builder br = new BulkRequest.Builder();
            for (IDataModel model : partition) {
                addModelToBulkRequest(model, br);
            }
            LOGGER.debug("Going to bulk index size: " + partition.size());
            // Errors on individual items inside a bulk response are not checked; they appear only
            // in the logged result.
            BulkResponse result = this.getClient().bulk(br.build());
            LOGGER.info("Bulk Index result: " + result);
        }
    }

    private void addModelToBulkRequest(IDataModel model, BulkRequest.Builder br) throws HSRequestException {
        String modelId = formatId(model);
        LOGGER.debug("Bulk Index: " + modelId);
        br.operations(op -> op
                .index(idx -> idx
                    .index(index)
                    .id(modelId)
                    .document(model)));
    }

    /**
     * @return the index.
     */
    public String getIndex() {
        return index;
    }

    /*
     * @return the Elasticsearch Java API client
     */
    public ElasticsearchClient getClient() throws HSElasticException {
        return ElasticRestClient.getEsClient();
    }
    
}
