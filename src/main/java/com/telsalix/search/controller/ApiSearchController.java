/*
 * Serves a POST endpoint that turns a RawSearchFilter read from the request into one Elasticsearch
 * search and returns the response as JSON. raw maps checked failures to HSException or
 * HSRequestException. rawSearch builds the request in steps: an optional head-revision collapse
 * with a distinct-file count, hit tracking, sorts, paging, the permission-restricted query from
 * AbstractController.getPermissions, and source filtering. The only shared state is the logger,
 * and each call builds its own request and ElasticSearch instance.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.FieldSort;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.aggregations.CardinalityAggregation;
import co.elastic.clients.elasticsearch._types.mapping.FieldType;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.FieldCollapse;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.SourceFilter;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.QueryException;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiSearchController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiSearchController.class);

    @OpenApi(
            summary = "Raw search endpoint used by Swarm.",
            description = "Fetches results using provided filters and parameters. Supports x-auth and bearer " +
                    "token. Users, admins and super users can search.",
            operationId = "swarm",
            path = "/search/raw",
            security = { @OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth") },
            versions = {"v1"},
            methods = HttpMethod.POST,
            requestBody = @OpenApiRequestBody(
                    description = "RawSearchFilter",
                    content = @OpenApiContent(from = RawSearchFilter.class)
            ),
            tags = {"Swarm search"},
            responses = {
                    @OpenApiResponse(
                            status = "200",
                            description = "Search results as returned by Elasticsearch."
                    ),
                    @OpenApiResponse(
                            status = "401",
                            content = @OpenApiContent(
                                    from = ReturnModel.class
                            )
                    )
            }
    )
    public static void routes() {
        LOGGER.info("Loading ApiSearchController (v1).");

        // The version is fixed in this path, so this route answers only under v1, and access is
        // limited to the roles in Role.USER_PLUS().
        ApiBuilder.path("api/v1/search/raw", () -> {
            ApiBuilder.post(ApiSearchController::raw, Role.USER_PLUS());
        });
    }

    /**
     * Uses the RawSearchFilter and runs a query against Elastic
     */
    private static void raw(Context ctx) throws HSException {
        // Perforce and I/O failures become HSException, while Elasticsearch rejections and
        // query-building errors become HSRequestException; HSElasticException from rawSearch is
        // not caught here and passes through unchanged.
        try {
            ctx.json(rawSearch(ctx));
        } catch (IOException | P4JavaException e) {
            throw new HSException(e);
        } catch (ElasticsearchException | QueryException e) {
            throw new HSRequestException(e);
        }
    }

    private static String rawSearch(Context ctx) throws P4JavaException,
            QueryException, IOException, HSElasticException {
        RawSearchFilter filter = ValidateParams.getRawSearchFilter(ctx);
        String query = filter.getQuery();
        int size = filter.getSize();
        int from = filter.getFrom();

        List<SortOrderInfo> sortList = filter.getSortList();
        boolean headrev = filter.isHeadRev();
        String type = filter.getType();
        String collapseField = filter.getCollapseField();
        String aggsField = filter.getAggsField();
        int trackTotalHits = ServiceConfiguration.getTrackTotalHits();

        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        // Collapsing keeps one hit per value of collapseField and applies only when head revisions
        // are requested on revision or content searches; because headrev is tested first, type is
        // read only when headrev is true.
        if (headrev && (type.equals("revision") || type.equals("content"))) {
            FieldCollapse fieldCollapse = FieldCollapse.of(c -> c.field(collapseField));
            searchRequestBuilder.collapse(fieldCollapse);

            // Counts distinct depot files, since collapsing alone does not give the total hits
            CardinalityAggregation cardinality =  CardinalityAggregation.of(c -> c
                    .field("depotFile.keyword")
                    .precisionThreshold(trackTotalHits)
            );
            // The distinct count appears in the response under the name given by aggsField, and
            // its precision threshold reuses trackTotalHits, so the file count and the hit count
            // share one limit, e.g. 10000.
            searchRequestBuilder.aggregations(aggsField, cardinality._toAggregation());
        }

        // Count the total number of hits exactly up to the configured limit; every match is still
        // collected, sorted and paged
        searchRequestBuilder.trackTotalHits(t -> t.count(trackTotalHits));

        // Sorts are added in list order, so the first entry is the primary key and later entries
        // only break ties.
        for (SortOrderInfo sortOrderInfo : sortList ) {
            FieldSort.Builder sortBuilder = new FieldSort.Builder();
            sortBuilder.field(sortOrderInfo.getField());
            sortBuilder.order(sortOrderInfo.getOrder());
            String unmappedType = sortOrderInfo.getUnmappedType();

            // An unmapped type lets the sort run on indices that lack the field; the string must
            // match a FieldType constant name exactly, or valueOf throws IllegalArgumentException.
            if (!unmappedType.isEmpty()) {
                FieldType fieldType = FieldType.valueOf(sortOrderInfo.getUnmappedType());
                sortBuilder.unmappedType(fieldType);
            }
            searchRequestBuilder.sort(SortOptions.of(s -> s.field(sortBuilder.build())));
        }

        // from is an offset into the sorted hits, so from 20 with size 10 returns hits 21 to 30.
        searchRequestBuilder.from(from);
        searchRequestBuilder.size(size);

        // Permissions are fetched on every request: when they are not required, the filter is
        // built with no protection entries; otherwise the user's Perforce protections are read
        // over a connection from the request's session.
        ElasticPermissionFilter permissionFilter = getPermissions(ctx);
        BoolQuery.Builder queryBuilder = permissionFilter.filter(query);

        searchRequestBuilder.query(queryBuilder.build()._toQuery());

        // Excluding content from _source keeps extracted text out of each returned hit, while the
        // query can still match on that field.
        SourceFilter sourceFilter = SourceFilter.of(s -> s.excludes("content"));
        SourceConfig config = SourceConfig.of(ss -> ss.filter(sourceFilter));

        searchRequestBuilder.source(config);

        ElasticSearch elasticSearch = new ElasticSearch();
        SearchResponse<Object> results = elasticSearch.search(searchRequestBuilder);

        LOGGER.debug("Found (next) results: " + results.toString());

        // The whole SearchResponse, including hits, totals and any aggregation, is serialized with
        // a Jackson-backed mapper, so callers receive Elasticsearch's own response shape.
        return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
    }

}
