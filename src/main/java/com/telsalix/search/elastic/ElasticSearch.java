/*
 * Wraps an Elasticsearch client to search, partially update and delete documents in a main index
 * and a companion index whose name is the main name plus "-head". Document ids are a type prefix
 * joined to a change number, or to a depot file and revision, e.g. depotFile "x" and rev "3" give
 * "asset-x#3", while the head index stores one asset per file as "asset-x#head". The head methods
 * read the stored "rev" of that head document before writing. purgeAndReindexHeadAsset refills the
 * head document from the highest revision that searchHeadAsset finds in the main index.
 */
package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.FieldSort;
import co.elastic.clients.elasticsearch._types.Refresh;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.BulkRequest;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.DeleteByQueryRequest;
import co.elastic.clients.elasticsearch.core.DeleteByQueryResponse;
import co.elastic.clients.elasticsearch.core.DeleteRequest;
import co.elastic.clients.elasticsearch.core.DeleteResponse;
import co.elastic.clients.elasticsearch.core.GetResponse;
import co.elastic.clients.elasticsearch.core.IndexRequest;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.UpdateRequest;
import co.elastic.clients.elasticsearch.core.UpdateResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.JsonpMapper;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.PartialContentModel;

import jakarta.json.spi.JsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to manage data operations on the Elasticsearch server using the 
 * Elasticsearch client API. 
 */
public class ElasticSearch {
    private final static Logger LOGGER = LoggerFactory.getLogger(ElasticSearch.class);
    /**
     * Main index name. Searches, updates and purges go here unless a method takes an explicit
     * index argument.
     */
    private final String index;
    /**
     * Always the main name plus "-head". Only updateHeadAsset and purgeAndReindexHeadAsset use it.
     */
    private final String headIndex;
    /**
     * Client used by every call. The test constructor injects it instead of taking it from
     * ElasticRestClient.
     */
    private final ElasticsearchClient esClient;

    /**
     * Takes the index name from ServiceConfiguration and the client from
     * ElasticRestClient.getEsClient().
     */
    public ElasticSearch() throws HSElasticException {
    	this.index = ServiceConfiguration.getIndex();
    	this.headIndex = this.index + "-head";
    	this.esClient = ElasticRestClient.getEsClient();
    }
    
    /**
     * Same as the default constructor, but with a caller-chosen main index. The head index name
     * follows from it.
     */
    public ElasticSearch(String index) throws HSElasticException {
    	this.index = index;
    	this.headIndex = this.index + "-head";
    	this.esClient = ElasticRestClient.getEsClient();
    }
    
    // Used for junit tests
    public ElasticSearch(ElasticsearchClient mockedClient) {
    	// The index name still comes from configuration, so configuration must be readable even
    	// when a client is injected.
    	this.index = ServiceConfiguration.getIndex();
    	this.headIndex = this.index + "-head";
    	this.esClient = mockedClient;
    }
    
	/**
	 * Execute a search query against the Elasticsearch server.
	 */
    public SearchResponse<Object> search(SearchRequest.Builder searchRequestBuilder) throws IOException {
    	// This replaces any index the caller set on the builder, so searches always hit the main
    	// index. The caller's builder is changed in place.
    	searchRequestBuilder.index(index);
    	final SearchRequest searchRequest = searchRequestBuilder.build();
    	LOGGER.info("Final search request: " + searchRequest.toString());
    	return esClient.search(searchRequest, Object.class);
    }
    
    /**
     * Like search, but hit sources are deserialized as ContentModel and the request is not logged.
     */
    public SearchResponse searchContent(SearchRequest.Builder searchRequestBuilder) throws IOException {
    	searchRequestBuilder.index(index);
    	final SearchRequest searchRequest = searchRequestBuilder.build();
    	return esClient.search(searchRequest, ContentModel.class);
    }
    
    /**
     * The index is a parameter, so this reads from either the main or the head index. Callers
     * check found() before using source(), which is empty for a missing id.
     */
    public GetResponse<ObjectNode> getAssetById(String index, String id) throws IOException {
        LOGGER.debug("getDocument: " + index + ": " + id);
        return esClient.get(g -> g
                .index(index)
                .id(id),
                ObjectNode.class
        );
    }
    
    /**
     * Returns the main-index hit with the highest "rev" among documents of type "asset" whose
     * depotFile.keyword exactly equals depotFile, or null if there is none.
     */
    private Hit<ObjectNode> searchHeadAsset(String depotFile) throws IOException {
        BoolQuery.Builder boolQuery = QueryBuilders
	     		.bool()
	     		.must(QueryBuilders.term(t1 -> t1.field("depotFile.keyword").value(depotFile)))
	     		.must(QueryBuilders.term(t2 -> t2.field("type").value("asset")));
        FieldSort.Builder sortBuilder = new FieldSort.Builder();
        // Sorting descending puts the top revision first. For revisions 1, 2 and 5, get(0) is the
        // hit with rev 5.
        sortBuilder.field("rev").order(SortOrder.Desc);
        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.query(boolQuery.build()._toQuery());
        searchRequestBuilder.sort(SortOptions.of(s -> s.field(sortBuilder.build())));
        searchRequestBuilder.index(index);
        SearchResponse<ObjectNode> results = esClient.search(searchRequestBuilder.build(), ObjectNode.class);
        HitsMetadata<ObjectNode> hitsMetadata = results.hits();
        // A response may carry no total, so a null total is treated like zero hits.
        if ((hitsMetadata.total() != null) && (hitsMetadata.total().value() > 0)) {
        	return hitsMetadata.hits().get(0);
        }
        return null;
    }
    
	/**
	 * Update a change document in the Elasticsearch server using the change number.
	 */
    public UpdateResponse<ChangeModel> updateChange(int change, ChangeModel model) throws IOException {
    	LOGGER.info("updateChange: " + change);
    	// Change 42 gives the id "change-42".
    	String id = "change-" + change;
    	// A partial update: only the description and restricted flag are merged, and the call
    	// fails if the document does not exist.
    	Map<String, Object> doc = new HashMap<>();
    	doc.put("description", model.getDescription());
    	doc.put("restricted", model.isRestricted());
    	UpdateRequest<ChangeModel, Map<String, Object>> updateRequest = new UpdateRequest.Builder<ChangeModel, Map<String, Object>>()
    			.index(index)
    	        .id(id)
    	        .doc(doc)
    	        .build();
    	return esClient.update(updateRequest, ChangeModel.class);
    }
    
    public void updateAsset(String depotFile, String rev, PartialAssetModel assetModel) throws IOException {
    	// depotFile "x" and rev "3" give "asset-x#3". Only the main index is touched; the head
    	// copy needs updateHeadAsset.
    	String id = "asset-" + depotFile + "#" + rev;
    	updateElasticAsset(id, index, assetModel);
    }
    
    public void updateHeadAsset(String depotFile, String rev, PartialAssetModel model) throws IOException {
    	// Update the head index entry only if it exists and the revision is not older than it
    	final String assetId = "asset-" + depotFile + "#head";
    	// A missing head document is only logged, so this method never creates a head entry.
    	GetResponse<ObjectNode> headAsset = getAssetById(headIndex, assetId);
    	if (!headAsset.found()) {
    		LOGGER.warn("Asset does not exist: " + assetId);
    		return;
    	}
    	ObjectNode json = headAsset.source();
    	// The head rev is read from the stored "rev" field. A non-numeric rev argument makes
    	// Integer.parseInt throw NumberFormatException.
    	int headRev = json.get("rev").asInt();
    	int modelRev = Integer.parseInt(rev);
    	// Equal revisions still update. With head 4, rev "4" is applied and rev "3" is skipped;
    	// because the update is partial, unlisted head fields stay.
    	if (modelRev < headRev) {
    		LOGGER.warn("Model revision is older than head revision: " + model.getId());
    		return;
    	}
    	// The head document keeps its "#head" id and is updated in place in the head index.
    	updateElasticAsset(assetId, headIndex, model);
    }
    
    /**
     * Update an asset document in the given index of the Elasticsearch server using the document id.
     */
    private UpdateResponse<AssetModel> updateElasticAsset(String id, String indexToUpdate, PartialAssetModel model) throws IOException {
    	LOGGER.info("updateAsset: " + id);
    	// The model's toJson string is parsed with the client's own mapper into JsonData. The
    	// partial document is therefore sent exactly as toJson produced it, rather than
    	// re-serialized from the model's getters.
    	final JsonpMapper jsonpMapper = esClient._transport().jsonpMapper();
        final JsonProvider jsonProvider = jsonpMapper.jsonProvider();
        final InputStream input = IOUtils.toInputStream(model.toJson(), StandardCharsets.UTF_8);
        final JsonData jsonData = JsonData.from(jsonProvider.createParser(input), jsonpMapper);
    	UpdateRequest<AssetModel, JsonData> updateRequest =  new UpdateRequest.Builder<AssetModel, JsonData>()
    			.index(indexToUpdate)
    	        .id(id)
    	        .doc(jsonData)
    	        .build();
    	// Like updateChange, this is an update call, so it fails if the id does not exist in
    	// indexToUpdate.
    	return esClient.update(updateRequest, AssetModel.class);
    }
    
    public UpdateResponse<ContentModel> updateContent(String depotFile, String rev, PartialContentModel model) throws IOException {
    	// The id follows the asset pattern with a "content-" prefix. The model object itself is
    	// serialized as the partial document.
    	String id = "content-" + depotFile + "#" + rev;
    	LOGGER.info("updateContent: " + id);
    	UpdateRequest<ContentModel, PartialContentModel> updateRequest = new UpdateRequest.Builder<ContentModel, PartialContentModel>()
    			.index(index)
    	        .id(id)
    	        .doc(model)
    	        .build();
    	return esClient.update(updateRequest, ContentModel.class);
    }
    
    /**
     * The index parameter shadows the field, so the caller decides between the main and head
     * index.
     */
    public DeleteResponse deleteById(String index, String id) throws IOException {
    	LOGGER.info("deleteById: " + id);
    	DeleteRequest deleteRequest = DeleteRequest.of(d -> d.index(index).id(id));
    	return esClient.delete(deleteRequest);
    }
	
	/**
	 * Each purge method builds its id with the same prefix rules as the update methods and deletes
	 * it from the main index only. The head index is handled by purgeAndReindexHeadAsset.
	 */
	public DeleteResponse purgeChange(int change) throws IOException {
		final String id = "change-" + change;
		return deleteById(index, id);
	}
    
	public DeleteResponse purgeRevision(String depotFile, String rev) throws IOException {
		final String id = "revision-" + depotFile + "#" + rev;
		return deleteById(index, id);
	}
	
	public DeleteResponse purgeContent(String depotFile, String rev) throws IOException {
		final String id = "content-" + depotFile + "#" + rev;
		return deleteById(index, id);
	}
	
	public DeleteResponse purgeAsset(String depotFile, String rev) throws IOException {
		final String id = "asset-" + depotFile + "#" + rev;
		return deleteById(index, id);
	}
	
    /**
     * Ids use each spec's end revision; the head index is left untouched, and WaitFor makes the
     * deletions visible to searches before the call returns. An empty list sends nothing and
     * gives null.
     */
    public BulkResponse bulkPurgeAssets(List<IFileSpec> purgeList) throws IOException {    	
    	if (purgeList.isEmpty()) {
    		return null;
    	}
    	BulkRequest.Builder br = new BulkRequest.Builder();    	
    	for (IFileSpec spec : purgeList) {
    		String depotFile = spec.getDepotPathString();
    		// The spec's end revision becomes the "#rev" suffix, e.g. end revision 7 gives
    		// "asset-x#7".
    		String rev = String.valueOf(spec.getEndRevision());
    		final String id = "asset-" + depotFile + "#" + rev;
    		// Each spec adds one delete operation to a single bulk request. Per-item outcomes are
    		// reported inside the returned BulkResponse.
    		br.operations(op -> op
    			.delete(idx -> idx
    					.index(index)
    					.id(id)
    			)
    		);
    	}
    	LOGGER.info("Sending bulk delete requests...");
    	br.refresh(Refresh.WaitFor);
    	BulkResponse response = esClient.bulk(br.build());
    	LOGGER.info("BulkDelete response: " + response.toString());
    	return response;
    }
    	
	/**
	 * Purge revision entry in Elasticsearch if the revision is the head revision for the depotFile.
	 * If a lower revision exists, assign that revision as the head.
	 */
    public void purgeAndReindexHeadAsset(String depotFile, String rev) throws IOException {
    	// First, if the purging revision is the top revision for the depotFile, delete the head entry
    	final String assetId = "asset-" + depotFile + "#head";
    	// Without a head document there is nothing to purge or rebuild.
    	GetResponse<ObjectNode> headAsset = getAssetById(headIndex, assetId);
    	if (!headAsset.found()) {
    		LOGGER.warn("Purge - head asset does not exist: " + assetId);
    		return;
    	}
    	ObjectNode json = headAsset.source();
    	int headRev = json.get("rev").asInt();
    	int modelRev = Integer.parseInt(rev);
    	// Only an exact match continues. Purging an older revision leaves the current head
    	// untouched.
    	if (headRev != modelRev) {
    		LOGGER.warn("Purge - head revision does not match: " + assetId + "rev: " + rev);
    		return;
    	}
    	LOGGER.info("purgeHeadAsset: " + assetId + " rev: " + rev);
    	DeleteRequest request = DeleteRequest.of(d -> d.index(headIndex).id(assetId));
    	// The main-index document for rev has to be gone before this runs. Otherwise
    	// searchHeadAsset finds it again and writes it back as head.
    	esClient.delete(request);
    	
    	// Second, search for the highest revision remaining for the depotFile and set it as the head entry
    	Hit<ObjectNode> topRev = searchHeadAsset(depotFile);
    	// If no revision remains, the head entry stays deleted and the file has no head document.
    	if (topRev == null) {
    		LOGGER.warn("Purge - no revisions found: " + assetId);
    		return;
    	}
    	// The whole source of the top hit, including its rev, is copied under the "#head" id.
    	// Purging rev 5 with revisions 1 and 2 left makes rev 2 the head.
    	String source = topRev.source().toString();
    	IndexRequest<JsonData> indexRequest = IndexRequest.of(i -> i
                .index(headIndex)
                .id(assetId)
                .withJson(new StringReader(source))
        );
    	LOGGER.info("purgeHeadAsset: add head revision: " + assetId);
        esClient.index(indexRequest);
    }
    
     /**
	  * Delete the change document for the given change number using a delete-by-query request.
	  */ 
	public DeleteByQueryResponse purgeChangeQuery(String change) throws IOException {
		// Matches documents by their "type" and "change" fields rather than by id. The change
		// number is compared as a string term.
		BoolQuery boolQuery = BoolQuery.of(q -> q
		    .must(QueryBuilders.term(t1 -> t1.field("type").value("change")))
		    .must(QueryBuilders.term(t2 -> t2.field("change").value(change)))
		);
		
		DeleteByQueryRequest request = DeleteByQueryRequest.of(d -> d
			    .index(index)
			    .query(boolQuery._toQuery())
			    .refresh(true)
		);
		return esClient.deleteByQuery(request);
    }
}
