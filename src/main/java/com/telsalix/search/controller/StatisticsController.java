/*
 * Accepts admin-level PUT requests that store either one statistics record or a batch of them in
 * Elasticsearch, then replies with ReturnModel.ok(). Each handler validates the request body
 * through ValidateParams and then asks getIndex for the index named after the current month. The
 * StatisticsIndex lives in a static field shared by all requests and is replaced only when the
 * computed name differs from the cached one's. That comparison is how writes roll over to a new
 * index at a month boundary.
 */
package com.telsalix.search.controller;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.StatisticsIndex;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.StatsModel;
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
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticsController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsController.class);

    /**
     * Starts as null, is set on the first write, and is replaced by getIndex whenever the computed
     * index name changes.
     */
    private static StatisticsIndex index;

    @OpenApis({@OpenApi(summary = "Update a single artifact in Elasticsearch",
            description = "Updates a single artifact in Elasticsearch. The user must be a super or admin user.<br/>" +
                    "This API endpoint supports X-Auth-Token and bearer authentication",
            operationId = "statsSingle",
            path = "/stats/artifact",
            security = {@OpenApiSecurity(name = "ApiKeyAuth") , @OpenApiSecurity(name = "BearerAuth")},
            versions = {"v1", "v1.1", "v1.2"},
            methods = {HttpMethod.PUT},
            requestBody = @OpenApiRequestBody(description = "StatsModel",
                    content = @OpenApiContent(from = StatsModel.class)),
            tags = "Stats",
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))),

            @OpenApi(summary = "Bulk update multiple artifacts in Elasticsearch",
                    description = "Bulk updates multiple artifacts in Elasticsearch. The user must be a super or admin user.<br/>" +
                            "This API endpoint supports X-Auth-Token and bearer authentication.",
                    operationId = "statsBulk",
                    path = "/stats/bulk",
                    security = {@OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = {HttpMethod.PUT},
                    requestBody = @OpenApiRequestBody(description = "List of StatsModels",
                            content = @OpenApiContent(from = StatsModel.class)),
                    tags = "Stats",
                    responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)))})
    public static void routes() {
        LOGGER.info("Loading StatisticsController.");
        // {ver} is a path parameter, so any version segment reaches these handlers, and both
        // routes require Role.ADMIN_PLUS().
        ApiBuilder.path("api/{ver}/stats", () -> {
            ApiBuilder.path("artifact", () -> {
                ApiBuilder.put(StatisticsController::putArtifact, Role.ADMIN_PLUS());
            });
            ApiBuilder.path("bulk", () -> {
                ApiBuilder.put(StatisticsController::putBulk, Role.ADMIN_PLUS());
            });

        });
    }

    private static void putArtifact(Context ctx) throws HSElasticException, IOException, HSRequestException {
        // Validation runs before the index is resolved, so if it throws, getIndex is never reached
        // and the cached index is left untouched.
        StatsModel stats = ValidateParams.getStatsModel(ctx);
        StatisticsIndex index = getIndex();
        index.indexData(stats);
        ctx.json(ReturnModel.ok());
    }

    private static void putBulk(Context ctx) throws HSElasticException, IOException, HSRequestException {
        // The body is read as an array and handed on as a list, so every record in one request
        // goes to the same monthly index in a single bulk call.
        StatsModel[] stats = ValidateParams.getStatsModelArray(ctx);
        StatisticsIndex index = getIndex();
        index.bulkIndex(Arrays.asList(stats));
        ctx.json(ReturnModel.ok());
    }

    // One stats index per month; reuse the cached one while the month is unchanged
    private static StatisticsIndex getIndex() throws IOException, HSElasticException {
        String base = ServiceConfiguration.getIndex() + "-stats";
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between requests; it formats in the JVM's default time zone, which decides when the
        // month rolls over.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        String date = format.format(new Date());
        // With base index "docs", the name is "docs-stats-" followed by the four-digit year, a
        // hyphen and the two-digit month.
        String name = base + "-" + date;

        // Comparing by name means that either a new month or a change to the configured base index
        // creates a fresh StatisticsIndex; otherwise the cached one is reused.
        if (index == null || !name.equals(index.getIndex())) {
            index = new StatisticsIndex(name);
        }
        return index;
    }

}
