/*
 * Exposes HTTP endpoints under api/{ver}/index that start, watch and control the indexing of Helix
 * Server changes, users and assets into Elasticsearch. routes() registers every handler with the
 * ADMIN_PLUS() role set, and a before-filter first re-establishes the Elastic client when it
 * reports that it is down. The handlers share two static index objects, and refresh() must create
 * them before any handler that writes through them is called. Change lists, users and single asset
 * patches become tasks added to IndexQueue.getInstance(). The per-change update, patch and delete
 * endpoints write to Elasticsearch within the request, and the progress, status, completed, reset
 * and clear endpoints read or control ChangeIndexerPool and the queue.
 */
package com.telsalix.search.controller;

import com.google.gson.Gson;
import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetUsersOptions;
import com.telsalix.search.elastic.ElasticRestClient;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.elastic.HeadIndex;
import com.telsalix.search.elastic.PerforceIndex;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.indexer.IndexQueue;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.IndexTask;
import com.telsalix.search.indexer.PerforceIndexer;
import com.telsalix.search.indexer.changes.AssetTask;
import com.telsalix.search.indexer.changes.ChangeIndexFilter;
import com.telsalix.search.indexer.changes.ChangeIndexTask;
import com.telsalix.search.indexer.changes.ChangeIndexerPool;
import com.telsalix.search.indexer.users.UserIndexTask;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.ListChangesHelper;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.telsalix.search.security.Role.ADMIN_PLUS;
import static io.javalin.apibuilder.ApiBuilder.before;
import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.patch;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;
import static io.javalin.apibuilder.ApiBuilder.put;

/**
 * Provides a controller for retrieving and updating indexes.
 *
 */
public class ApiIndexController {
    /**
     * Shared by all handlers; it logs controller loading, the start and end of head-asset
     * indexing, every queued task at debug level, and failed Elastic refreshes.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(ApiIndexController.class);

    /**
     * Main change index, the target of the queued ChangeIndexTask objects and of the direct
     * change, revision, content and asset updates; it stays null until refresh() assigns it.
     */
    private static PerforceIndex index;
    /**
     * Head-revision asset index, written by the change indexing endpoints and by updateAsset; like
     * index it is null until refresh() runs, so any handler that writes to it depends on that call
     * coming first.
     */
    private static HeadIndex headIndex;

    /**
     * These annotations only describe the endpoints for the generated OpenAPI document, with paths
     * given relative to the versioned prefix; the actual routing comes from the ApiBuilder calls
     * in the method body.
     */
    @OpenApis({
            @OpenApi(summary = "Index changes",
                    description = "Indexes changes in the Helix Server by creating a thread pool of specified number of threads. <br/>" +
                            "Displays the total number of changes found from newest to oldest.<br/>" +
                            "This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index01",
                    path = "/index/changes",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.POST,
                    tags = {"Index"},
                    requestBody = @OpenApiRequestBody(description =
                            "All fields are optional,<br/><br/>" +
                                    "<pre>" +
                                    "<ul>" +
                                    "<li><b>depotFile:</b> depot path to index, defaults to //...</li><br/>" +
                                    "<li><b>from:</b> Helix Server change number</li><br/>" +
                                    "<li><b>to:</b> Helix Server change number</li><br/>" +
                                    "<li><b>user:</b> Helix Server user</li><br/>" +
                                    "<li><b>force:</b> determines whether existing indexed changes are re-indexed.<br/><br/>" +
                                    "<ul><li>false: skips changes that have already been indexed, defaults to false</li><br/>" +
                                    "<li>true: will update existing changes</li></li>" +
                                    "</ul>" +
                                    "</pre>",
                            content = @OpenApiContent(from = ChangeIndexFilter.class)),
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Returns number of changes to be indexed. For example:<br/><pre>" +
                                            "{<br/>" +
                                            "  \"status\": {<br/>" +
                                            "    \"code\": 200,<br/>" +
                                            "    \"message\": \"OK\"<br/>" +
                                            "  },<br/>" +
                                            "  \"data\": [<br/>" +
                                            "    {<br/>" +
                                            "      \"size\": 256<br/>" +
                                            "    }<br/>" +
                                            "  [<br/>" +
                                            "}" +
                                            "</pre>"),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Create a new index or update an existing index for a specific change",
                    description = "Creates a new index if one does not already exist or update an existing index for a " +
                            "specific Helix Server change number.<br/>" +
                            "This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index02",
                    path = "/index/change/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Index"},
                    pathParams = {@OpenApiParam(name = "change", description = "Helix Server change number to be indexed", required = true)},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Update RevisionModels for a specific change",
                    description = "Updates RevisionModels for a specific Helix Server change number.",
                    operationId = "index03",
                    path = "/index/change/files/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.PUT,
                    tags = {"Index"},
                    pathParams = {@OpenApiParam(name = "change", description = "Helix Server change number to be indexed", required = true)},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Update ContentModels for a specific change",
                    description = "Updates ContentModels for a specific Helix Server change number.",
                    operationId = "index04",
                    path = "/index/change/content/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.PUT,
                    tags = {"Index"},
                    pathParams = {@OpenApiParam(name = "change", description = "Helix Server change number to be indexed", required = true)},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Update AssetModels for a specific change",
                    description = "Updates AssetModels for a specific Helix Server change number.",
                    operationId = "index05",
                    path = "/index/change/asset/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.PUT,
                    tags = {"Index"},
                    pathParams = {@OpenApiParam(name = "change", description = "Helix Server change number to be indexed", required = true)},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Update ChangeModel for a specific change",
                    description = "Updates ChangeModel for a specific Helix Server change number.",
                    path = "/index/change/spec/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.PUT,
                    tags = {"Index"},
                    pathParams = {@OpenApiParam(name = "change", description = "Helix Server change number to be indexed", required = true)},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Partial update to ChangeModel for a specific change",
                    description = "Partially updates ChangeModel for a specific Helix Server change number. <br/>" +
                            "For example, if change description or restricted flag is edited by the owner of the change, " +
                            "then using this endpoint the user can reindex the changed fields.",
                    path = "/index/change/spec/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.PATCH,
                    tags = {"Index"},
                    pathParams = {@OpenApiParam(name = "change", description = "Helix Server change number to be indexed", required = true)},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Delete ChangeModel for a specific change",
                    description = "Deletes ChangeModel for a specific Helix Server change number.",
                    path = "/index/change/spec/{change}",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.DELETE,
                    tags = {"Index"},
                    pathParams = {@OpenApiParam(name = "change", description = "Helix Server change number to be indexed", required = true)},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class)),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "View indexing estimate",
                    description = "This API endpoint supports X-Auth-Token authentication.<br/>" +
                            "Provides a preview about the following:<br/>" +
                            "- The total number of files to be indexed.<br/>" +
                            "- The total size of the files to be indexed in bytes.<br/>" +
                            "- The latency from the Helix Core Server in milliseconds.<br/>" +
                            "- The time taken for generating the indexes in seconds.",
                    operationId = "index09",
                    path = "/index/estimate",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.POST,
                    tags = {"Index preview"},
                    requestBody = @OpenApiRequestBody(description = "Parameters for indexing.",
                            content = @OpenApiContent(from = ChangeIndexFilter.class)),
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Example: <br/><br/>" +
                                            "<pre>" +
                                            "{<br/>" +
                                            "  \"status\": {<br/>" +
                                            "    \"code\": 200,<br/>" +
                                            "    \"message\": \"OK\"<br/>" +
                                            "  },<br/>" +
                                            "  \"data\": {<br/>" +
                                            "    \"fileCount\": 2357,<br/>" +
                                            "    \"totalSize\": 134050945,<br/>" +
                                            "    \"latency\": 6.35,<br/>" +
                                            "    \"estimate\": 430.60342<br/>" +
                                            "  }<br/>" +
                                            "}" +
                                            "</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Get indexing progress",
                    description = "Returns the number of changes that have been processed compared to the total number of changes. <br/>" +
                            "This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index10",
                    path = "/index/progress",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Returns number of processed changes out of total changes. Example: <br/>" +
                                            "<pre>" +
                                            "{" +
                                            "  \"status\": {<br/>" +
                                            "    \"code\": 200,<br/>" +
                                            "    \"message\": \"OK\"<br/>" +
                                            "  },<br/>" +
                                            "  \"data\": {<br/>" +
                                            "    \"progress\": \"1:98\"<br/>" +
                                            "  }<br/>" +
                                            "}" +
                                            "</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Get thread status",
                    description = "Returns details for of each of the running threads while indexing is in progress.<br/>" +
                            "This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index11",
                    path = "/index/status",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = IndexStats.class),
                                    description = "Returns the number of processed changes out of total changes. Example: <br/>" +
                                            "<pre>" +
                                            "{" +
                                            "  \"status\": {<br/>" +
                                            "    \"code\": 200,<br/>" +
                                            "    \"message\": \"OK\"<br/>" +
                                            "  },<br/>" +
                                            "  \"data\": {<br/>" +
                                            "    \"thread-status\": [<br/>" +
                                            "      {<br/>" +
                                            "        \"taskID\": \"change-917300\",<br/>" +
                                            "        \"state\": \"STARTED\",<br/>" +
                                            "        \"time\": \"Mar 1, 2023, 3:04:50 PM\",<br/>" +
                                            "        \"duration\": 0<br/>" +
                                            "      }<br/>" +
                                            "\t]<br/>" +
                                            "  }<br/>" +
                                            "}" +
                                            "</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Get completed threads",
                    description = "Returns details for of each of the completed threads while indexing is in progress.<br/>" +
                            "This API endpoint supports X-Auth-Token authentication.",
                    path = "/index/completed",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Displays details of each in progress thread. For example: <br/>" +
                                            "<pre>" +
                                            "{<br/>" +
                                            "  \"status\": {<br/>" +
                                            "    \"code\": 200,<br/>" +
                                            "    \"message\": \"OK\"<br/>" +
                                            "  },<br/>" +
                                            "  \"data\": [<br/>" +
                                            "    {<br/>" +
                                            "      \"thread-status\": [<br/>" +
                                            "        {<br/>" +
                                            "          \"taskID\": \"change-917326\",<br/>" +
                                            "          \"state\": \"COMPLETED\",<br/>" +
                                            "          \"time\": \"Apr 7, 2020 11:12:52 AM\",<br/>" +
                                            "          \"duration\": 93<br/>" +
                                            "        },<br/>" +
                                            "        ...<br/>" +
                                            "      ]<br/>" +
                                            "    }<br/>" +
                                            "  [<br/>" +
                                            "}" +
                                            "</pre>"
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Reset thread pool",
                    description = "Shutdown pool if it exists and create a new thread pool.<br/>" +
                            "This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index13",
                    path = "/index/reset",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Shuts down thread pool if it exists and create a new thread pool."
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Clear index queue",
                    description = "Removes all tasks and clears index queue. The queue becomes empty after this call is executed. <br/>" +
                            "This API endpoint supports X-Auth-Token authentication.",
                    operationId = "index14",
                    path = "/index/clear",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Index progress"},
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Removes all tasks and clears index queue."
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Update an AssetModel for a specific revision",
                    description = "Updates an AssetModel for a specific revision using IndexQueue to control the right process order." +
                            "<br/>If no revision is specified, then the head revision is updated.",
                    path = "/index/asset",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.PATCH,
                    tags = {"Index asset"},
                    requestBody = @OpenApiRequestBody(description = "Payload received from 'p4 attribute' command.",
                            content = @OpenApiContent(from = AssetRequestModel.class)),
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Adds an AssetTask to queue and returns OK."
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            ),
            @OpenApi(summary = "Delete an AssetModel for a specific revision",
                    description = "Deletes an AssetModel for a specific revision.<br/>If no revision is specified, then the head revision is deleted.",
                    path = "/index/asset",
                    security = {@OpenApiSecurity(name = "BearerAuth"), @OpenApiSecurity(name = "ApiKeyAuth")},
                    versions = {"v1", "v1.1", "v1.2"},
                    methods = HttpMethod.DELETE,
                    tags = {"Index asset"},
                    requestBody = @OpenApiRequestBody(description = "Payload received from 'p4 delete' command.",
                            content = @OpenApiContent(from = AssetRequestModel.class)),
                    responses = {
                            @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class),
                                    description = "Deletes and re-indexes if necessary."
                            ),
                            @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
                    }
            )
    })
    public static void routes() {
        // Called once while routes are being built, so this line marks when the controller's
        // handlers were registered, not when any request arrives.
        LOGGER.info("Loading ApiIndexController.");

        // Every route below sits under this prefix, so the {ver} segment is matched but never read
        // by any handler here; ApiBuilder path and verb calls only work while a Javalin router is
        // collecting routes.
        path("api/{ver}/index", () -> {

            // The before-handler applies to every path nested in this block and carries no role
            // list, so it runs before the role check of each endpoint and also for callers who are
            // then refused.
            before(ApiIndexController::refreshElastic);

            // POST with a ChangeIndexFilter JSON body; the handler lists matching changes, indexes
            // their head assets right away, then queues one task per change.
            path("changes", () -> post(ApiIndexController::indexChanges, ADMIN_PLUS()));
            // POST with no body used; queues one UserIndexTask per user returned by the server.
            path("users", () -> post(ApiIndexController::users, ADMIN_PLUS()));
            // All per-change routes take the change number as the last path segment, which
            // ValidateParams.getChange reads in each handler.
            path("change", () -> {
                // A GET that has side effects: it indexes head assets and queues a forced re-index
                // of the named change.
                path("{change}", () -> get(ApiIndexController::indexChange, ADMIN_PLUS()));
                // Rewrites only the revision documents of the change, one write per revision.
                path("files/{change}", () -> put(ApiIndexController::updateRevision, ADMIN_PLUS()));
                // Rewrites the content documents of the change through the indexer's own method.
                path("content/{change}", () -> put(ApiIndexController::updateContent, ADMIN_PLUS()));
                // Writes every asset of the change to both the main and the head index, so the two
                // stay in step for that change.
                path("asset/{change}", () -> put(ApiIndexController::updateAsset, ADMIN_PLUS()));
                // Three verbs share this one path: PUT rebuilds the whole change document, PATCH
                // sends a partial update built from the changelist, DELETE purges the change.
                path("spec/{change}", () -> {
                    put(ApiIndexController::updateChange, ADMIN_PLUS());
                    patch(ApiIndexController::patchChange, ADMIN_PLUS());
                    delete(ApiIndexController::deleteChange, ADMIN_PLUS());
                });
            });
            // POST because the estimate reads the same filter body as the changes endpoint; it
            // queues nothing.
            path("estimate", () -> post(ApiIndexController::estimate, ADMIN_PLUS()));

            // The five read and control routes below touch only pool or queue state and need
            // neither a Perforce connection nor the static index objects.
            path("progress", () -> get(ApiIndexController::progress, ADMIN_PLUS()));
            path("status", () -> get(ApiIndexController::status, ADMIN_PLUS()));
            path("completed", () -> get(ApiIndexController::completed, ADMIN_PLUS()));
            // Registered as GET even though it replaces the thread pool, so any client that issues
            // GETs freely can trigger it.
            path("reset", () -> get(ApiIndexController::reset, ADMIN_PLUS()));
            // Also a GET that changes state: it empties the queue of pending tasks.
            path("clear", () -> get(ApiIndexController::clear, ADMIN_PLUS()));

            // PATCH queues an asset update; DELETE purges and rebuilds the head asset during the
            // request; both read the body as an AssetRequestModel.
            path("asset", () -> {
                patch(ApiIndexController::patchAsset, ADMIN_PLUS());
                delete(ApiIndexController::deleteAsset, ADMIN_PLUS());
            });
        });
    }

    /**
     * Creates both index objects that the handlers share; it must run before any request reaches a
     * handler that uses index or headIndex, and calling it again replaces both objects for every
     * later request.
     */
    public static void refresh() throws IOException, HSElasticException {
        index = new PerforceIndex();
        headIndex = new HeadIndex();
    }

    /**
     * Executes on every request to refresh connection to elastic.
     */
    private static void refreshElastic(Context ctx) {
        // The usual case costs only this check; the client is rebuilt only when it reports being
        // down.
        if (ElasticRestClient.isUp()) return;
        // A failed refresh is logged and swallowed, so the request still goes on to its handler,
        // which then meets whatever error the Elastic client raises.
        try {
            ElasticRestClient.refresh();
        } catch (HSElasticException e) {
            LOGGER.warn("Unable to refresh Elastic", e);
        }
    }

    /**
     * Finds all Helix Server changes based on the supplied filter parameters and adds those changes to the IndexQueue.
     */
    private static void indexChanges(Context ctx) throws Exception {
        // Gson may yield null for an empty body, so filter is allowed to be null from here on and
        // is passed to getChanges in that state as well.
        ChangeIndexFilter filter = new Gson().fromJson(ctx.body(), ChangeIndexFilter.class);
        // Null-safe: with no filter, force is false, so already indexed changes are not
        // re-indexed.
        boolean force = filter != null && filter.isForce();

        // The change list drives both passes below; its size is also the number reported back to
        // the caller.
        List<Integer> changes = ListChangesHelper.getChanges(filter);

        LOGGER.info("Start processing headIndex...");
        // First pass, run in the request thread with the dedicated index connection; the
        // connection closes when the loop ends, before any task is queued.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            // An exception from any change here ends the request before the second pass, so in
            // that case no change from this call is queued, even those whose assets were already
            // written.
            for (int change : changes) {
                PerforceIndexer indexer = new PerforceIndexer(p4, change);
                List<IDataModel> assets = indexer.getAssetModels();
                int assetCount = assets.size();
                // Changes with no assets are skipped so that no empty bulk request is sent to
                // headIndex.
                if (assetCount > 0) {
                    LOGGER.debug("Sending bulk request for " + assetCount + " assets.");
                    headIndex.bulkIndex(assets);
                }
            }
        }
        LOGGER.info("headIndex finished.");

        // Second pass: one ChangeIndexTask per change, all sharing the static index and the same
        // force flag; they run later through the queue, so this request does not wait for them.
        for (int change : changes) {
            LOGGER.debug("Adding task: " + change);
            IndexTask task = new ChangeIndexTask(index, change, force);
            IndexQueue.getInstance().add(task);
        }

        // The response only reports how many changes were queued; for example, a filter matching
        // changes 101, 102 and 103 queues three tasks and returns size 3.
        Map<String, Object> map = new HashMap<>();
        map.put("size", changes.size());
        ReturnModel wrapped = ReturnModel.ok(map);
        // Serialised by the ReturnModel itself and set as the raw result, unlike the handlers that
        // pass ReturnModel.ok() to ctx.json.
        ctx.result(wrapped.toJson());
    }

    /**
     * Finds and adds a single Helix Server change based on supplied change id to the IndexQueue.
     */
    private static void indexChange(Context ctx) throws Exception {
        // The change number comes from the {change} path segment; whatever ValidateParams does
        // with a bad value happens before any connection opens.
        int change = ValidateParams.getChange(ctx);

        // Head assets are written at once through the index connection, as in indexChanges, so
        // head search reflects the change before the queued task runs.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            PerforceIndexer indexer = new PerforceIndexer(p4, change);
            List<IDataModel> assets = indexer.getAssetModels();
            int assetCount = assets.size();
            if (assetCount > 0) {
                LOGGER.debug("Sending bulk request for " + assetCount + " assets.");
                headIndex.bulkIndex(assets);
            }
        }

        LOGGER.debug("Adding individual change task: " + change);
        // Force is always true here, unlike indexChanges, so a single named change is re-indexed
        // even if it is already in the index.
        ChangeIndexTask task = new ChangeIndexTask(index, change, true);
        IndexQueue.getInstance().add(task);
        // The OK is sent as soon as the task is queued; it does not mean the change has been
        // indexed yet.
        ctx.json(ReturnModel.ok());
    }

    /**
     * Estimates the time required for indexing depot files based on filter parameters.
     *
     * @param ctx Context
     * @throws P4JavaException if Perforce exception occurs
     */
    private static void estimate(Context ctx) throws P4JavaException {
        // The filter is parsed exactly as in indexChanges, so a body that works for one works for
        // the other, but no force flag is read here.
        ChangeIndexFilter filter = new Gson().fromJson(ctx.body(), ChangeIndexFilter.class);
        // The whole estimate, including any server round trips, is produced by ListChangesHelper;
        // this handler only wraps its result.
        ReturnModel wrapped = ReturnModel.ok(ListChangesHelper.estimateTime(filter));
        ctx.result(wrapped.toJson());
    }

    /**
     * Adds all Perforce users to the IndexQueue.
     */
    private static void users(Context ctx) throws P4JavaException, HSElasticException, IOException {
        // Uses the connection bound to the caller's request context rather than the index
        // connection used by the change endpoints.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            GetUsersOptions opts = new GetUsersOptions();
            // A null user list and default options are passed; whatever list comes back is queued
            // in full.
            List<IUserSummary> users = p4.getUsers(null, opts);
            for (IUserSummary user : users) {
                LOGGER.debug("Adding task: " + user);
                // Each task holds only the user summary; indexing happens later, when the queue
                // runs it.
                IndexTask task = new UserIndexTask(user);
                IndexQueue.getInstance().add(task);
            }
            // The response is built while the connection is still open; the size is the count of
            // users queued, for example 40 users give size 40.
            Map<String, Object> map = new HashMap<>();
            map.put("size", users.size());
            ReturnModel wrapped = ReturnModel.ok(map);
            ctx.result(wrapped.toJson());
        }
    }

    /**
     * Gets indexing progress, total changes compared to total completed.
     */
    private static void progress(Context ctx) {
        // The value is whatever string or object the pool reports; the OpenAPI example shows it as
        // a done:total pair such as "1:98".
        Map<String, Object> map = new HashMap<>();
        // Reads static pool state only, so the answer reflects all indexing in progress, not just
        // the caller's.
        map.put("progress", ChangeIndexerPool.getPoolStatus());
        ReturnModel wrapped = ReturnModel.ok(map);
        ctx.result(wrapped.toJson());
    }

    /**
     * Gets running threads and status.
     */
    private static void status(Context ctx) {
        Map<String, Object> map = new HashMap<>();
        // Same key as in completed(), so clients can parse both answers the same way; only the
        // source list differs.
        map.put("thread-status", ChangeIndexerPool.getRunningStatus());
        ReturnModel wrapped = ReturnModel.ok(map);
        ctx.result(wrapped.toJson());
    }

    /**
     * Gets completed threads and status.
     */
    private static void completed(Context ctx) {
        Map<String, Object> map = new HashMap<>();
        // Lists finished tasks as held by the pool; how long that history lasts is up to
        // ChangeIndexerPool.
        map.put("thread-status", ChangeIndexerPool.getCompleted());
        ReturnModel wrapped = ReturnModel.ok(map);
        ctx.result(wrapped.toJson());
    }

    /**
     * Resets the ChangeIndexerPool.
     */
    private static void reset(Context ctx) {
        LOGGER.info("Resetting thread pool...");
        // Changes only the pool; tasks still in IndexQueue are untouched, so clearing pending work
        // needs the clear endpoint as well.
        ChangeIndexerPool.reset();
        ctx.json(ReturnModel.ok());
    }

    /**
     * Empties the IndexQueue.
     */
    private static void clear(Context ctx) {
        LOGGER.info("Emptying queue...");
        // The singleton queue is shared with every endpoint that adds tasks, so clearing drops
        // pending work queued by any caller.
        IndexQueue queue = IndexQueue.getInstance();
        // Tasks already taken from the queue are not affected by this call, since it acts on the
        // queue only.
        queue.clear();
        ctx.json(ReturnModel.ok());
    }

    /**
     * Updates one specific change document.
     */
    private static void updateChange(Context ctx) throws Exception {
        // Runs synchronously, with no queue involved, so the change document is rewritten before
        // the response is sent.
        int change = ValidateParams.getChange(ctx);

        // Uses the caller's session connection, so the change is read with that user's Perforce
        // access.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            PerforceIndexer indexer = new PerforceIndexer(p4, change);
            // The whole ChangeModel is rebuilt from the server, in contrast with patchChange,
            // which builds only a partial model.
            ChangeModel changeModel = indexer.getChangeModel();
            // Writes to the main index only; headIndex is not touched by a change-spec update.
            index.indexData(changeModel);
        }

        ctx.json(ReturnModel.ok());
    }

    /**
     * Updates the revisions of one specific change.
     */
    private static void updateRevision(Context ctx) throws Exception {
        // Same pattern as updateChange, but only the revision documents are rebuilt.
        int change = ValidateParams.getChange(ctx);

        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            PerforceIndexer indexer = new PerforceIndexer(p4, change);
            List<IDataModel> revisions = indexer.getRevisionModels();
            // One indexData call per revision rather than a bulk request, so a failure part way
            // through leaves the earlier revisions already written.
            for (IDataModel revisionModel : revisions) {
                index.indexData(revisionModel);
            }
        }

        ctx.json(ReturnModel.ok());
    }

    /**
     * Updates one specific change content.
     */
    private static void updateContent(Context ctx) throws Exception {
        // Same request pattern as updateChange and updateRevision, but for content documents.
        int change = ValidateParams.getChange(ctx);

        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            PerforceIndexer indexer = new PerforceIndexer(p4, change);
            // The indexer writes the content models itself into the given index, so this handler
            // never sees the models; failures surface as exceptions from this call.
            indexer.indexContentModels(index);
        }

        ctx.json(ReturnModel.ok());
    }

    /**
     * Updates one specific change asset.
     */
    private static void updateAsset(Context ctx) throws Exception {
        // The only per-change endpoint that writes to both indexes.
        int change = ValidateParams.getChange(ctx);

        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            PerforceIndexer indexer = new PerforceIndexer(p4, change);
            List<IDataModel> assets = indexer.getAssetModels();
            // Each asset goes to the main index and then to headIndex; if the second write fails,
            // the first has already happened for that asset.
            for (IDataModel assetModel : assets) {
                index.indexData(assetModel);
                headIndex.indexData(assetModel);
            }
        }

        ctx.json(ReturnModel.ok());
    }

    /**
     * Purges one specific change from the index.
     */
    private static void deleteChange(Context ctx) throws HSElasticException, IOException {
        // Needs no Perforce connection: the purge depends only on the change number, so it works
        // even when the server no longer knows the change.
        int change = ValidateParams.getChange(ctx);

        // A fresh ElasticSearch is created per request rather than using the static index objects,
        // so this handler does not depend on refresh() having run.
        ElasticSearch search = new ElasticSearch();
        // Only the main change data is purged here; no head asset rebuild follows, unlike
        // deleteAsset.
        search.purgeChange(change);

        ctx.json(ReturnModel.ok());
    }

    /**
     * Builds a partial ChangeModel from the Helix Server change and updates Elastic Index using partial update.
     *
     * @param ctx Context
     * @throws P4JavaException if change cannot be found
     * @throws IOException     if unable to update the index
     */
    private static void patchChange(Context ctx) throws P4JavaException, IOException, HSElasticException {
        // The change number is read before the connection opens, so a bad path value never costs a
        // Perforce connection.
        final int change = ValidateParams.getChange(ctx);

        ElasticSearch search = new ElasticSearch();
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // Reads the current changelist spec, so edits such as a new description or restricted
            // flag are picked up.
            IChangelist changelist = p4.getChangelist(change);
            // Builds only the fields that update() fills in; updateChange(change, partial) then
            // applies them as a partial update, keeping other stored fields.
            ChangeModel partial = ChangeModel.update(changelist);
            search.updateChange(change, partial);
        }
        ctx.json(ReturnModel.ok());
    }

    /**
     * Converts JSON to AssetRequestModel and adds an AssetTask to the IndexQueue.
     *
     * @param ctx Context
     * @throws IOException if unable to convert JSON
     */
    private static void patchAsset(Context ctx) throws IOException {
        // The body is turned into an AssetRequestModel by ValidateParams; a conversion failure
        // surfaces as the IOException this method declares.
        AssetRequestModel model = ValidateParams.getAssetRequestModel(ctx);

        // Queued rather than run here, so asset updates take their turn in IndexQueue with other
        // queued tasks and the caller gets OK before the asset is written.
        AssetTask assetTask = new AssetTask(model);
        IndexQueue.getInstance().add(assetTask);

        ctx.json(ReturnModel.ok());
    }

    /**
     * Converts JSON to AssetRequestModel and purges the matching AssetModels.
     * Also purges and re-indexes the head asset for head search.
     *
     * @param ctx Context
     * @throws IOException     if unable to convert JSON
     * @throws P4JavaException Thrown if index revision cannot be found
     */
    private static void deleteAsset(Context ctx) throws HSElasticException, HSRequestException, IOException, P4JavaException {
        // The same request model as patchAsset, but this path works during the request and also
        // needs the caller's Perforce connection.
        AssetRequestModel model = ValidateParams.getAssetRequestModel(ctx);
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // The helper resolves the request to concrete file specs; an empty list means nothing
            // is purged and the handler still answers OK.
            List<IFileSpec> assetFiles = P4JavaHelper.getAssetFile(p4, model);
            // One ElasticSearch instance serves every spec in the loop.
            ElasticSearch search = new ElasticSearch();
            for (IFileSpec spec : assetFiles) {
                String depotFile = spec.getDepotPathString();
                // The revision is passed on as text; for example, an end revision of 5 becomes "5"
                // for the head-asset rebuild.
                String rev = String.valueOf(spec.getEndRevision());
                // The revision's asset is purged first and made invisible to searches, then the
                // head asset is rebuilt from what remains after the delete.
                search.bulkPurgeAssets(List.of(spec));
                search.purgeAndReindexHeadAsset(depotFile, rev);
            }
        }
        // Sent only after every spec has been purged and its head asset rebuilt, and after the
        // connection has closed.
        ctx.json(ReturnModel.ok());
    }
}
