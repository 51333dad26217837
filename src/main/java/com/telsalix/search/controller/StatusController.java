/*
 * Registers GET routes under api/{ver} for service health, server time, last-indexed time and
 * build version, and each handler wraps its value in a ReturnModel written as JSON. The status
 * handler joins eight core checks from fetchStatus with Perforce extension checks that
 * enhancedStatus adds only when the caller's connection resolves to ADMIN or SUPER. isOK builds
 * its own fresh list from fetchStatus and decides, from four required entries, whether the reply
 * is ok or badConfig. routes must run inside an active Javalin ApiBuilder routing context.
 */
package com.telsalix.search.controller;

import com.telsalix.search.configuration.AutoDetectStatus;
import com.telsalix.search.configuration.ElasticPluginStatus;
import com.telsalix.search.configuration.ElasticStatus;
import com.telsalix.search.configuration.ExtensionStatus;
import com.telsalix.search.configuration.IndexUserStatus;
import com.telsalix.search.configuration.OcrStatus;
import com.telsalix.search.configuration.PerforceAuthStatus;
import com.telsalix.search.configuration.PerforceStatus;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.ServiceStatus;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides REST endpoints for status checking.
 */
public class StatusController {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatusController.class);

    /** Enables OpenAPI documentation of Javalin endpoints */
    @OpenApis({
        // Documents three of the four registered routes for the OpenAPI generator; the
        // /status/time route has no entry here.
        @OpenApi(
            summary = "Get status of the Helix Search service",
            description = "Gets status of the Helix Search service. <br/>" +
                "Returns the status of services such as Helix Server, Elasticsearch hosts, Elasticsearch plugin and the Extensions.<br/>" +
                "This API endpoint supports X-Auth-Token and bearer authentication. When used without authentication, the extension status is not returned.",
            operationId = "status",
            path = "/status",
            security = {
                @OpenApiSecurity(name = "BasicAuth"),
                @OpenApiSecurity(name = "BearerAuth")
            },
            versions = {"v1.2", "v1.1", "v1"},
            methods = HttpMethod.GET,
            tags = {"Status"},
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ServiceStatus.class), description =
                "For example:<br/>" +
                "<pre>{<br/>" +
                "  \"status\": {<br/>" +
                "    \"code\": 200,<br/>" +
                "    \"message\": \"OK\"<br/>" +
                "  },<br/>" +
                "  \"data\": [<br/>" +
                "    {<br/>" +
                "      \"name\": \"p4-status\",<br/>" +
                "      \"title\": \"Helix Core server connection\",<br/>" +
                "      \"status\": \"SUCCESS\",<br/>" +
                "      \"description\": \"P4PORT: localhost:4000\"<br/>" +
                "    },<br/>" +
                "    {<br/>" +
                "      \"name\": \"p4-auth\",<br/>" +
                "      \"title\": \"Helix Core Service authentication\",<br/>" +
                "      \"status\": \"SUCCESS\",<br/>" +
                "      \"description\": \"P4USER: super\"<br/>" +
                "    },<br/>" +
                "    {<br/>" +
                "      \"name\": \"p4-index\",<br/>" +
                "      \"title\": \"Helix Core Index authentication\",<br/>" +
                "      \"status\": \"SUCCESS\",<br/>" +
                "      \"description\": \"P4USER: super\"<br/>" +
                "    },<br/>" +
                "    {<br/>" +
                "      \"name\": \"es-status\",<br/>" +
                "      \"title\": \"Elasticsearch Hosts\",<br/>" +
                "      \"status\": \"SUCCESS\",<br/>" +
                "      \"description\": \"Hosts: http://localhost:9200\"<br/>" +
                "    },<br/>" +
                "    {<br/>" +
                "      \"name\": \"es-plugin\",<br/>" +
                "      \"title\": \"Elasticsearch Protect plugin\",<br/>" +
                "      \"status\": \"SUCCESS\",<br/>" +
                "      \"description\": \"Plugin: p4search-filter(enabled)\"<br/>" +
                "    },<br/>" +
                "    {<br/>" +
                "      \"name\": \"auto-detect\",<br/>" +
                "      \"title\": \"Image detection service\",<br/>" +
                "      \"status\": \"WARNING\",<br/>" +
                "      \"description\": \"Disabled\"<br/>" +
                "    },<br/>" +
                "    {<br/>" +
                "      \"name\": \"OCR\",<br/>" +
                "      \"title\": \"Optical Character Recognition service\",<br/>" +
                "      \"status\": \"WARNING\",<br/>" +
                "      \"description\": \"Disabled\"<br/>" +
                "    },<br/>" +
                "    {<br/>" +
                "      \"name\": \"tess-status\",<br/>" +
                "      \"title\": \"Tesseract\",<br/>" +
                "      \"status\": \"SUCCESS\",<br/>" +
                "      \"description\": \"Tesseract installed and enabled\"<br/>" +
                "    }<br/>" +
                "  ]<br/>" +
                "}</pre>"
            )
        ),
        @OpenApi(
            summary = "Get the time Helix Core Server was last indexed",
            description = "Gets the time Helix Core Server was last indexed.",
            operationId = "lastindexed",
            path = "/status/lastindexed",
            versions = {"v1.2"},
            methods = HttpMethod.GET,
            tags = {"Status"},
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class), description =
                "Date time of last index."
            )
        ),
        @OpenApi(
            summary = "Get current version of Helix Search service",
            description = "Gets the current build version of the Helix Search service.",
            operationId = "build",
            path = "/build",
            versions = {"v1.2"},
            methods = HttpMethod.GET,
            tags = {"Build"},
            responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class), description =
                "Current build version of the Helix Search service. For example:<br/>" +
                "<pre>{<br/>" +
                "  \"status\": {<br/>" +
                "    \"code\": 200,<br/>" +
                "    \"message\": \"OK\"<br/>" +
                "  },<br/>" +
                "  \"data\": \"0.0.2416676\"<br/>" +
                "}</pre>"
            )
        )
    })
    public static void routes() {
        LOGGER.info("Loading StatusController.");

        // Every handler below is registered with Role.ALL(), so the routes themselves do not
        // narrow by role; the status handler narrows its own output through enhancedStatus.
        ApiBuilder.path("api/{ver}/status", () -> {
            // GET /api/v1/status - Gets the status of HS
            ApiBuilder.get(StatusController::status, Role.ALL());

            // GET /api/v1/status/time - Gets the time
            ApiBuilder.path("time", () -> ApiBuilder.get(StatusController::time, Role.ALL()));

            // GET /api/v1/status/lastindexed - Time Perforce was last indexed
            ApiBuilder.path("lastindexed", () -> ApiBuilder.get(StatusController::lastIndexed, Role.ALL()));
        });

        // GET /api/v1/build - Gets the build version
        ApiBuilder.path("api/{ver}/build", () -> ApiBuilder.get(StatusController::build, Role.ALL()));
    }

    /**
     * <code>GET /build</code>
     * <p>
     * Gets the build version.
     *
     * @param ctx HTTP context
     */
    private static void build(Context ctx) {
        // The version string comes straight from ServiceConfiguration and is sent unchanged inside
        // an ok ReturnModel.
        String ver = ServiceConfiguration.getBuildVersion();
        ReturnModel wrapped = ReturnModel.ok(ver);
        ctx.result(wrapped.toJson());
    }

    /**
     * <code>GET /status</code>
     * <p>
     * Gets the status of HS.
     *
     * @param ctx HTTP context
     */
    private static void status(Context ctx) {
        // fetchStatus returns a new ArrayList, which is why entries can be appended to it here.
        List<ServiceStatus> list = fetchStatus();
        // enhancedStatus never throws and returns an empty list for callers below ADMIN, so the
        // reply always starts with the eight core entries in fetchStatus order.
        list.addAll(enhancedStatus(ctx)); // includes p4 extension statuses

        // isOK judges a separately built list, so the verdict and the list sent to the client come
        // from different ServiceStatus instances.
        if (isOK()) {
            ReturnModel wrapped = ReturnModel.ok(list);
            ctx.result(wrapped.toJson());
        }
        else {
            // The full list, extension entries included, is still returned so the client can see
            // which check caused the bad configuration.
            ReturnModel wrapped = ReturnModel.badConfig(list, ctx);
            ctx.result(wrapped.toJson());
        }
    }

    /**
     * <code>GET /status/time</code>
     * <p>
     * Gets the current time in epoch.
     *
     * @param ctx HTTP context
     */
    private static void time(Context ctx) {
        // Milliseconds since the Unix epoch from this server's clock, sent as a number.
        long date = (new Date()).getTime();
        ReturnModel wrapped = ReturnModel.ok(date);
        ctx.result(wrapped.toJson());
    }

    /**
     * <code>GET /status/lastindexed</code>
     * <p>
     * Gets the last indexed time
     *
     * @param ctx HTTP context
     */
    private static void lastIndexed(Context ctx) {
        // The last-indexed value is passed through as the string ServiceConfiguration holds; no
        // parsing or formatting happens here.
        String date = ServiceConfiguration.getLastIndexed();
        ReturnModel wrapped = ReturnModel.ok(date);
        ctx.result(wrapped.toJson());
    }

    /**
     * Gets status of the Helix Search service.
     *
     * @return list of service status objects
     */
    protected static List<ServiceStatus> fetchStatus() {
        // The order of the adds below is the order of entries in the status response.
        List<ServiceStatus> status = new ArrayList<>();

        // isOK matches entries by getName() rather than by position, so reordering these adds
        // changes the response order but not the verdict.
        status.add(new PerforceStatus());
        status.add(new PerforceAuthStatus());
        status.add(new IndexUserStatus());
        status.add(new ElasticStatus());
        status.add(new ElasticPluginStatus());
        status.add(new AutoDetectStatus());
        status.add(new OcrStatus());
        status.add(new TesseractStatus());
        return status;
    }

    /**
     * Get status of the Perforce extensions.
     *
     * @param ctx HTTP context
     * @return list of service status objects
     */
    private static List<ServiceStatus> enhancedStatus(Context ctx) {
        // Whatever this list holds when an exception is caught is what gets returned, so it can be
        // empty, partial or complete.
        List<ServiceStatus> status = new ArrayList<>();

        // The outer try catches any Exception from opening the connection, resolving the role,
        // building an ExtensionStatus or closing the connection.
        try {
            // The connection is taken from the request context and closed when the block exits,
            // including on the early return for non-admin roles.
            try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
                Role role = ConnectionSession.checkAuthRole(p4);
                // Any other role, including a null result, leads to the empty list, so the
                // extension entries appear only for ADMIN and SUPER.
                if (role != Role.ADMIN && role != Role.SUPER) {
                    // status info only available to ADMIN and SUPER users
                    return status;
                }

                // Each ExtensionStatus is built while the connection is still open, because it is
                // handed the live connection along with its name, title and a third string.
                status.add(new ExtensionStatus(p4, "asset-ext", "Helix Core Asset (extension)", "helix-core-search-asset"));
                status.add(new ExtensionStatus(p4, "index-ext", "Helix Core Indexer (extension)", "helix-core-search-indexer"));
                status.add(new ExtensionStatus(p4, "obliterate-ext",
                    "Helix Core Obliterate (extension)", "helix-core-search-obliterate"
                ));
                // Returning inside try-with-resources closes the connection after the list is
                // chosen as the result.
                return status;
            }
        }
        catch (Exception e) {
            // The exception is neither logged nor rethrown, so the status request still succeeds
            // with just the core entries.
            return status;
        }
    }

    /**
     * Returns false at the first required entry whose status is FAIL; otherwise it logs each
     * failed optional entry and returns true. For example, if es-status and OCR both fail, the
     * loop returns at es-status and the OCR warning is never logged, since es-status is added
     * earlier in fetchStatus.
     */
    public static boolean isOK() {
        List<ServiceStatus> list = fetchStatus();
        for (ServiceStatus service : list) {
            // following status are required to work
            switch (service.getName()) {
                // These four cases fall through to one shared check, so any of these names is
                // treated as required.
                case "p4-status":
                case "p4-auth":
                case "p4-index":
                case "es-status":
                    // Only FAIL blocks the service; a WARNING on a required entry still counts as
                    // OK.
                    if (service.getStatus() == ServiceStatus.STATUS.FAIL) {
                        LOGGER.error("Required status failed: " + service.getTitle() + ": " + service.getDescription());
                        return false;
                    }
                    // This break leaves only the switch, so the loop moves on to the
                    // optional-failure check, which cannot fire here because a required FAIL has
                    // already returned.
                    break;
                default:
                    break;
            }
            // other statuses can fail; they are only logged
            if (service.getStatus() == ServiceStatus.STATUS.FAIL) {
                // Any entry that reaches this log with FAIL is one not named in the switch,
                // because required failures have already returned.
                LOGGER.warn("Optional service: " + service.getTitle() + ": " + service.getDescription());
            }
        }
        // Reached only when none of the four required entries failed; optional failures have been
        // logged as warnings.
        return true;
    }
}
