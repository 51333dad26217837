/*
 * Exposes two POST endpoints that take a raw Elasticsearch search body and return the
 * Elasticsearch response serialized as JSON. For raw, the body is parsed twice. The first parse
 * pulls out its query, which is rebuilt through the caller's permission filter. The second keeps
 * every other request field while the filtered query replaces the original. For stats, the body is
 * sent without permission filtering against every monthly stats index under the configured base
 * index, and each hit's source is trimmed to four fields. Each handler maps the checked failures
 * of its search helper onto the service's own exception types.
 */
package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.query_dsl.BoolQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.SourceConfig;
import co.elastic.clients.elasticsearch.core.search.SourceFilter;
import co.elastic.clients.json.JsonpMappingException;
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
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AbstractController for getPermissions; all handlers are static and are reached only
 * through the routes registered in routes().
 */
public class RawSearchController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(RawSearchController.class);


    /**
     * These annotations only document the endpoints; the paths actually served are the api/v1.1
     * and api/v1.2 prefixes set up in routes().
     */
    @OpenApis({@OpenApi(summary = "Get results for raw Elasticsearch query",
            description = "Gets results using raw Elasticsearch query. Also used by Helix Search web application.<br/>" +
                    "All users, admins, and super users can perform a search.<br/>" +
                    "This API endpoint supports X-Auth-Token and bearer authentication.",
            operationId = "raw1",
            path = "/search/raw",
            security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
            versions = {"v1.1", "v1.2"},
            methods = {HttpMethod.POST},
            requestBody = @OpenApiRequestBody(description = ("Raw Elasticsearch query. For example: <br/><pre>" +
                    "{<br/>" +
                    "  \"query\":{<br/>" +
                    "    \"bool\":{<br/>" +
                    "      \"must\":{<br/>" +
                    "        \"multi_match\":{<br/>" +
                    "          \"query\":\"p4\"<br/>" +
                    "        }<br/>" +
                    "      },<br/>" +
                    "      \"filter\":{<br/>" +
                    "        \"term\":{<br/>" +
                    "          \"type\":\"change\"<br/>" +
                    "        }<br/>" +
                    "      }<br/>" +
                    "    }<br/>" +
                    "  },<br/>" +
                    "  \"size\":15,<br/>" +
                    "  \"from\":0,<br/>" +
                    "  \"sort\":[{<br/>" +
                    "    \"rev\":{<br/>" +
                    "      \"order\":\"desc\"<br/>" +
                    "    }<br/>" +
                    "  }]<br/>" +
                    "}</pre>"), content = @OpenApiContent(from = String.class)),
            tags = "Raw search",
            responses = {@OpenApiResponse(status = "200", description = ("Returns search results as returned by Elasticsearch. For example:<br/><pre>" +
                    "{<br/>" +
                    "  \"took\": 174,<br/>" +
                    "  \"timed_out\": false,<br/>" +
                    "  \"_shards\": {<br/>" +
                    "    \"failed\": 0.0,<br/>" +
                    "    \"successful\": 1.0,<br/>" +
                    "    \"total\": 1.0,<br/>" +
                    "    \"skipped\": 0.0<br/>" +
                    "  },<br/>" +
                    "  \"hits\": {<br/>" +
                    "    \"total\": {<br/>" +
                    "      \"relation\": \"eq\",<br/>" +
                    "      \"value\": 847<br/>" +
                    "    },<br/>" +
                    "    \"hits\": [<br/>" +
                    "      {<br/>" +
                    "        \"_index\": \"perforce1\",<br/>" +
                    "        \"_id\": \"change-917081\",<br/>" +
                    "        \"_score\": null,<br/>" +
                    "        \"_source\": {<br/>" +
                    "          \"type\": \"change\",<br/>" +
                    "          \"change\": 917081,<br/>" +
                    "          \"date\": 1179756208000,<br/>" +
                    "          \"client\": \"jsmith-ws\",<br/>" +
                    "          \"user\": \"jsmith\",<br/>" +
                    "          \"restricted\": false,<br/>" +
                    "          \"description\": \"Add P4Perl 3.5943 sources to depot as basis for the first\n" +
                    "productized version of P4Perl.\n" +
                    "<br/>" +
                    "          \"depotFile\": \"//depot/main/p4-perl/...\",<br/>" +
                    "          \"indexDate\": 0<br/>" +
                    "        },<br/>" +
                    "        \"sort\": [<br/>" +
                    "          -9223372036854775808<br/>" +
                    "        ]<br/>" +
                    "      }, ......" +
                    "    ],<br/>" +
                    "    \"max_score\": null<br/>" +
                    "  },<br/>" +
                    "  \"terminated_early\": false<br/>" +
                    "}</pre>")),
                    @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))}),
            @OpenApi(summary = "Get results from stats index",
                    description = "Gets results using raw Elasticsearch query from stats index.<br/>" +
                            "All users, admins, and super users can perform a search.<br/>" +
                            "This API endpoint supports X-Auth-Token and bearer authentication.",
                    operationId = "stats1",
                    path = "/search/stats",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1.1", "v1.2"},
                    methods = {HttpMethod.POST},
                    requestBody = @OpenApiRequestBody(description = ("Raw Elasticsearch query. For example:<br/><pre>" +
                            "{<br/>" +
                            "  \"query\": {<br/>" +
                            "    \"match\": {<br/>" +
                            "      \"event\": \"P4_DOWNLOAD\"<br/>" +
                            "    }<br/>" +
                            "  }<br/>" +
                            "}</pre>"), content = @OpenApiContent(from = String.class)),
                    tags = "Raw search",
                    responses = {@OpenApiResponse(status = "200", description = ("Returns search results as returned by Elasticsearch. For example:<br/><pre>" +
                            "{<br/>" +
                            "  \"took\": 9,<br/>" +
                            "  \"timed_out\": false,<br/>" +
                            "  \"_shards\": {<br/>" +
                            "    \"failed\": 0.0,<br/>" +
                            "    \"successful\": 2.0,<br/>" +
                            "    \"total\": 2.0,<br/>" +
                            "    \"skipped\": 0.0<br/>" +
                            "  },<br/>" +
                            "  \"hits\": {<br/>" +
                            "    \"total\": {<br/>" +
                            "      \"relation\": \"eq\",<br/>" +
                            "      \"value\": 3<br/>" +
                            "    },<br/>" +
                            "    \"hits\": [<br/>" +
                            "      {<br/>" +
                            "        \"_index\": \"perforce1-stats-2023-03\",<br/>" +
                            "        \"_id\": \"stats-df24f7a4-7b10-4ffd-9244-269a81e1692f\",<br/>" +
                            "        \"_score\": 0.2876821,<br/>" +
                            "        \"_source\": {<br/>" +
                            "          \"date\": 1678291446701,<br/>" +
                            "          \"repoType\": \"MAVEN\",<br/>" +
                            "          \"repoName\": \"sample-maven\",<br/>" +
                            "          \"event\": \"P4_DOWNLOAD\"<br/>" +
                            "        }<br/>" +
                            "      }, .... <br/>" +
                            "    ],<br/>" +
                            "    \"max_score\": 0.2876821<br/>" +
                            "  }<br/>" +
                            "}</pre>")),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    })})
    public static void routes() {
        LOGGER.info("Loading RawSearchController.");
        // setup routes for API path
        ApiBuilder.path("api/v1.1/search", () -> {
            // Each version prefix registers both handlers with Role.USER_PLUS(); the v1.2 block
            // below repeats these exactly, so a routing change to one version must be mirrored in
            // the other.
            ApiBuilder.post("raw", RawSearchController::raw, Role.USER_PLUS());
            ApiBuilder.post("stats", RawSearchController::stats, Role.USER_PLUS());
        });
        ApiBuilder.path("api/v1.2/search", () -> {
            ApiBuilder.post("raw", RawSearchController::raw, Role.USER_PLUS());
            ApiBuilder.post("stats", RawSearchController::stats, Role.USER_PLUS());
        });

    }

    /**
     * I/O and P4Java failures become HSException, Elasticsearch errors become HSRequestException,
     * and a QueryException is wrapped in a new QueryException so it still propagates under its own
     * type.
     */
    private static void raw(Context ctx) throws HSException, QueryException {
        try {
            String hits = rawElasticSearch(ctx);
            ctx.json(hits);
        } catch (IOException | P4JavaException e) {
            throw new HSException(e);
        } catch (ElasticsearchException e) {
            throw new HSRequestException(e);
        } catch (QueryException qe) {
            throw new QueryException(qe);
        }
    }

    /**
     * Same flow as raw for the stats indexes, but here a QueryException is mapped to
     * HSRequestException together with Elasticsearch errors instead of being rethrown as itself.
     */
    private static void stats(Context ctx) throws HSException {
        try {
            String hits = statsElasticSearch(ctx);
            ctx.json(hits);
        } catch (IOException e) {
            throw new HSException(e);
        } catch (ElasticsearchException | QueryException e) {
            throw new HSRequestException(e);
        }
    }

    private static String rawElasticSearch(Context ctx) throws JsonpMappingException, HSElasticException, P4JavaException, QueryException, IOException, HSRequestException {
        // Take query from a search to just get the parsed Query object
        String rawQuery = ctx.body();
        // This first builder exists only to parse the body so its query clause can be read; the
        // request it builds is discarded afterwards.
        SearchRequest.Builder tempRequestBuilder = new SearchRequest.Builder();
        tempRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));
        SearchRequest tempRequest = tempRequestBuilder.build();
        Query queryPart = tempRequest.query();
        // A body without a query clause, such as {"size":10}, yields null here and is rejected
        // before any permission filtering or search.
        if (queryPart == null)
            throw new HSRequestException("No query found");
        // The query's string form carries a "Query: " prefix before its JSON; stripping it leaves
        // the plain JSON text that the permission filter takes.
        String jsonQueryStr = StringUtils.substringAfter(queryPart.toString(), "Query: ");

        // Filter by permissions
        ElasticPermissionFilter permissionFilter = getPermissions(ctx);
        // getPermissions comes from AbstractController and works from the caller in ctx; filter
        // builds a bool query around the client's query JSON together with that caller's
        // permissions.
        BoolQuery.Builder queryWithFilters = permissionFilter.filter(jsonQueryStr);

        // build() completes the bool query so it can be turned into the request's top-level query
        // below.
        BoolQuery finalInnerQuery = queryWithFilters.build();

        // Replace the query in the client's query string
        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        // The body is parsed again into a fresh builder so size, from, sort and any other client
        // fields carry over unchanged.
        searchRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));
        // Setting the query after withJson replaces the unfiltered query read from the body; with
        // these two calls in the reverse order, the body's own query would overwrite the filtered
        // one.
        searchRequestBuilder.query(finalInnerQuery._toQuery());

        int trackTotalHits = ServiceConfiguration.getTrackTotalHits();
        // Because this is also set after withJson, any track_total_hits the client sent is
        // replaced by the configured count.
        searchRequestBuilder.trackTotalHits(t -> t.count(trackTotalHits));

        ElasticSearch es = new ElasticSearch();
        // The default ElasticSearch instance is used here, unlike stats, which names an explicit
        // index pattern.
        SearchResponse<Object> results = es.search(searchRequestBuilder);
        // The whole SearchResponse, including took, _shards and hits, is serialized with a
        // Jackson-backed mapper.
        return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
    }

    private static String statsElasticSearch(Context ctx) throws IOException, QueryException, HSElasticException {
        String rawQuery = ctx.body();
        SearchRequest.Builder searchRequestBuilder = new SearchRequest.Builder();
        searchRequestBuilder.withJson(IOUtils.toInputStream(rawQuery, StandardCharsets.UTF_8));
        // Only these four source fields come back for each hit; because source is set after
        // withJson, any _source setting in the body is replaced.
        String[] includeSource = {"repoName", "date", "repoType", "event"};
        SourceFilter sourceFilter = SourceFilter.of(s -> s.includes(Arrays.asList(includeSource)));
        SourceConfig config = SourceConfig.of(ss -> ss.filter(sourceFilter));
        searchRequestBuilder.source(config); // filter/exclude _source fields

        String baseIndex = ServiceConfiguration.getIndex();
        // A base index of "docs" gives "docs-stats-*", matching every monthly index that
        // StatisticsController.getIndex names as base-stats-yyyy-MM.
        String indexPattern = baseIndex + "-stats-*";
        // Passing the pattern makes a single search cover all stats months at once.
        ElasticSearch elasticSearch = new ElasticSearch(indexPattern);
        SearchResponse<Object> results = elasticSearch.search(searchRequestBuilder);
        LOGGER.debug("Results: " + results.toString());

        return JsonpUtils.toJsonString(results, new JacksonJsonpMapper());
    }

}
