package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;

import com.google.gson.Gson;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticQueryHelper;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.QueryException;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.legacy.DetailedModel;
import com.telsalix.search.model.legacy.SimpleModel;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search for files in Helix Core depot.
 */
public class LegacySearchController extends AbstractController {

    // setup logging for use within class
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacySearchController.class);

    /**
     * Define routes for crud operations.
     */
    public static void routes() {
        LOGGER.info("Loading LegacySearchController.");

        // CLI: curl http://localhost:1601/api/search
        ApiBuilder.path("api/search", () -> {
            ApiBuilder.head(LegacySearchController::exists, Role.LEGACY_PLUS());
            ApiBuilder.get(LegacySearchController::search, Role.LEGACY_PLUS());
            ApiBuilder.post(LegacySearchController::search, Role.LEGACY_PLUS());
        });

        // Legacy search
        ApiBuilder.path("/api/auth-search", () -> {
            ApiBuilder.head(LegacySearchController::exists, Role.LEGACY_PLUS());
            ApiBuilder.get(LegacySearchController::search, Role.LEGACY_PLUS());
            ApiBuilder.post(LegacySearchController::search, Role.LEGACY_PLUS());
        });
    }

    // #####################################################################
    // private methods
    // #####################################################################

    /**
     * HTTP HEAD method - for when service needs to be tested.
     * 
     * @param ctx The Javalin Context object provides access to HTTP request and
     *            response properties.
     */
    private static void exists(Context ctx) {
        ctx.json(ReturnModel.ok());
    }

    /**
     * Handles GET and POST alike. POST reads the filter from a JSON body. GET builds it from the
     * query string, where startRow and rowCount must parse as integers or the request fails.
     */
    private static void search(Context ctx) throws IOException, P4JavaException, QueryException, HSElasticException {
        // for legacy search requests
        LegacySearchFilter filter;

        // The method check is needed because GET has no body to parse and POST criteria are not
        // read from the query string.
        if (ctx.method().equals(HandlerType.POST)) {
            String strJson = ctx.body();
            filter = new Gson().fromJson(strJson, LegacySearchFilter.class);
            // an empty body parses to null: search with the defaults, as an empty JSON object would
            if (filter == null) {
                filter = new LegacySearchFilter();
            }
        } else {
            // GET requests pass their criteria in the query string
            Map<String, String> params = new HashMap<>();
            // Only one value is kept per key, so a repeated query parameter contributes a single
            // value.
            for (String key : ctx.queryParamMap().keySet()) {
                params.put(key, ctx.queryParam(key));
            }
            filter = new LegacySearchFilter(params);
        }

        // STEP 1: get query from request
        String searchKey = filter.getQuery();
        // A POST body may carry queryRaw instead of query. GET never sets queryRaw, so searchKey
        // stays null when query is absent.
        if (searchKey == null) {
            searchKey = filter.getQueryRaw();
        }

        // used to define paging of results
        int from = filter.getStartRow();
        // from and size go straight to the search request unchecked. On a POST that omits them
        // they default to 0, giving a zero-sized page.
        int size = filter.getRowCount();

        // STEP 2: apply user's permissions to be added to search query
        ElasticPermissionFilter permissionFilter = getPermissions(ctx);

        // STEP 3: define base elastic query with search key
        String jsonQuery = ElasticQueryHelper.getSearchQuery("content", searchKey);

        // STEP 4: combine query body with permission clauses to filter out unauthorized
        // paths
        BoolQuery.Builder queryBuilder = permissionFilter.filter(jsonQuery);

        // STEP 5: addAll advanced filters
        BoolQuery.Builder advQuery = getAdvancedQuery(queryBuilder, filter);

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.from(from);
        searchRequestBuilder.size(size);
        searchRequestBuilder.query(advQuery.build()._toQuery());
        LOGGER.info(searchRequestBuilder.toString());

        // STEP 6: get results
        ElasticSearch elasticSearch = new ElasticSearch();

        SearchResponse searchResponse = elasticSearch.searchContent(searchRequestBuilder);
        LOGGER.info("Found results: " + searchResponse.toString());

        // STEP 7: reply with results
        // handle results as legacy response

        try {
            // A null format from a JSON body that sets it to null falls through to the simple
            // model.
            if (LegacySearchFilter.ResultFormat.DETAILED.equals(filter.getResultFormat())) {
                // DetailedModel receives the page offset as well as the response. SimpleModel is
                // built from the response alone.
                DetailedModel detailedModel = new DetailedModel(searchResponse, from);
                ctx.json(detailedModel.toJson());
            } else {
                SimpleModel simpleModel = new SimpleModel(searchResponse);
                ctx.json(simpleModel.toJson());
            }
        } catch (Exception e) {
            // Any failure while building or writing the reply is rethrown as P4JavaException.
            throw new P4JavaException(e);
        }
    }

    /**
     * Adds advanced parameters to a query builder for searching for file content in
     * Elasticsearch.
     * 
     * @param queryBuilder         The builder to add the advanced filters to
     * @param legacySearchFilter The paths and params to add as advanced filters
     */
    private static BoolQuery.Builder getAdvancedQuery(BoolQuery.Builder queryBuilder, LegacySearchFilter legacySearchFilter) {
        // A set, so a depotFile value given twice adds only one path clause.
        Set<String> effectivePaths = new HashSet<>();

        ArrayList<LegacySearchField> searchFields = legacySearchFilter.getSearchFields();

        // add any search fields
        for (LegacySearchField searchField : searchFields) {
            String field = searchField.getField();
            String value = searchField.getValue();
            // A depotFile field is collected as a path rather than a term query. Any such field
            // replaces the filter's own paths entirely.
            if ("depotFile".equals(field)) {
                effectivePaths.add(value);
            } else {
                // Every other field becomes an exact term match that all results must satisfy.
                Query termQuery = QueryBuilders.term((t) -> t.field(field).value(value));
                queryBuilder.must(termQuery);
            }
        }
        // The filter's paths are used only when no depotFile search field was supplied.
        if (effectivePaths.isEmpty()) {
            effectivePaths.addAll(legacySearchFilter.getPaths());
        }

        // add paths
        BoolQuery.Builder pathsQuery = new BoolQuery.Builder();
        for (String depotPath : effectivePaths) {
            // Each path is a should clause of one must clause, so a document matches any one of
            // the paths (no paths: any document). A phrase keeps the path's segments together and
            // in order (a plain match would accept any document sharing one segment, such as
            // "depot").
            Query depotFileQuery = QueryBuilders.matchPhrase((m) -> m.field("depotFile").query(depotPath));
            pathsQuery.should(depotFileQuery);
        }
        queryBuilder.must(pathsQuery.build()._toQuery());

        return queryBuilder;
    }

}
