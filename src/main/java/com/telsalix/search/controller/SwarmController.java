/*
 * Serves one GET route that returns the Swarm URL stored as a Perforce server property, read over
 * the index connection rather than the caller's own. The property is fetched by name and matched
 * again by exact name, and one trailing slash is removed from its value. When no matching property
 * exists, an ok reply holding an empty string is sent.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.admin.IProperty;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetPropertyOptions;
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

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwarmController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SwarmController.class);

    /**
     * Enables OpenAPI documentation of Javalin endpoints
     */
    @OpenApi(
        summary = "Get Helix Swarm URL stored in Helix Search", description = "Gets Helix Swarm URL stored in Helix Search. All users, admins, and super users can retrieve the Helix Swarm URL." +
        "<br/>This API endpoint supports X-Auth-Token and bearer authentication.", operationId = "swarmUrl",
        path = "/swarm/url", security = {
            @OpenApiSecurity(name = "ApiKeyAuth"),
            @OpenApiSecurity(name = "BearerAuth")
        },
        versions = {"v1", "v1.1", "v1.2"}, methods = HttpMethod.GET, tags = {"Swarm url"},
        responses = @OpenApiResponse(status = "200", content = @OpenApiContent(from = ReturnModel.class))
    )
    /**
     * Load routes for Swarm w/ roles.
     */
    public static void routes() {
        LOGGER.info("Loading SwarmController.");

        // Connect to Swarm URL with authenticated systems
        ApiBuilder.path("api/{ver}/swarm/url", () -> ApiBuilder.get(SwarmController::getUrl, Role.USER_PLUS()));
    }

    /**
     * <code>GET /swarm/url</code>
     * <p>
     * Get Perforce Swarm URL
     *
     * @param ctx HTTP context
     * @throws P4JavaException general P4 exception
     */
    private static void getUrl(Context ctx) throws P4JavaException {
        // try w/ resources so that connection is always closed
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            // The index connection does not depend on the request, so every caller allowed by
            // Role.USER_PLUS() reads the same value.
            String swarm = getSwarm(p4);
            ReturnModel wrapped = ReturnModel.ok(swarm);
            ctx.result(wrapped.toJson());
        }
    }

    /**
     * The options filter by name, but the results are still compared against the key before use,
     * so a returned entry with another name is never taken.
     */
    private static String getSwarm(CloseableConnection p4) throws P4JavaException {
        GetPropertyOptions propOpts = new GetPropertyOptions();
        String key = "P4.Swarm.URL";
        propOpts.setName(key);

        // The loop below only reads this result and does not check it for null.
        List<IProperty> values = p4.getProperty(propOpts);

        for (IProperty prop : values) {
            if (key.equals(prop.getName())) {
                // Only one slash is removed: "swarm/" becomes "swarm" and "swarm//" becomes
                // "swarm/"; a null value is returned as null.
                String url = prop.getValue();
                // Remove trailing slash from Swarm URL
                if (url != null && url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);
                return url;
            }
        }
        // With no matching property the caller gets an ok reply holding an empty string, not an
        // error.
        return "";
    }
}
