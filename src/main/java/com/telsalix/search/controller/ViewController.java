package com.telsalix.search.controller;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.ContentType;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves thumbnails stored as a file attribute on the Perforce server.
 */
public class ViewController extends AbstractController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ViewController.class);

    /** Enables OpenAPI documentation of Javalin endpoints */
    @OpenApis({
        @OpenApi(
            summary = "Displays generated thumbnail for a file",
            description = "Displays generated thumbnail for a file. " +
                "Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/thumb",
            security = {
                @OpenApiSecurity(name = "BearerAuth"),
                @OpenApiSecurity(name = "ApiKeyAuth")
            },
            versions = {"v1", "v1.1", "v1.2"},
            methods = HttpMethod.GET,
            tags = {"View thumbnail"},
            queryParams = @OpenApiParam(name = "file", description = "Perforce filename. E.g. //depot/main/assets/images/tomatoes.jpeg#1"),
            responses = {
                @OpenApiResponse(
                    status = "200", description = "Thumbnail for the file."),
                @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class)),
                @OpenApiResponse(
                    status = "404", description =
                    "<pre>{<br/>" +
                    "  \"status\": {<br/>" +
                    "    \"code\": 404,<br/>" +
                    "    \"message\": \"Thumbnail not found.\"<br/>" +
                    "  }<br/>" +
                    "}</pre>")
            }
        ),
        @OpenApi(
            summary = "Displays generated thumbnail for a file",
            description = "Displays generated thumbnail for a file. " +
                "Supports x-auth and bearer token. Users, admins and super users can search.",
            path = "/view/thumb/{file}",
            security = {
                @OpenApiSecurity(name = "BearerAuth"),
                @OpenApiSecurity(name = "ApiKeyAuth")
            },
            versions = {"v1", "v1.1", "v1.2"},
            methods = HttpMethod.GET,
            tags = {"View thumbnail"},
            pathParams = @OpenApiParam(name = "file", required = true, description = "Perforce filename. E.g. //depot/main/assets/images/tomatoes.jpeg#1"),
            responses = {
                @OpenApiResponse(
                    status = "200", description = "Thumbnail for the file."),
                @OpenApiResponse(status = "401", content = @OpenApiContent(from = ReturnModel.class))
            }
        )
    })
    /**
     * Load routes for Viewing with roles.
     */
    public static void routes() {
        LOGGER.info("Loading ViewController.");

        // Routes for viewing files
        ApiBuilder.path("api/{ver}/view", () -> {
            // GET /api/v1/view/thumb - Gets the thumbnail of a file
            ApiBuilder.get("thumb", ViewController::viewThumbQuery, Role.USER_PLUS());

            // GET /api/v1/view/thumb/{file} - Gets the thumbnail of a file
            ApiBuilder.get("thumb/{file}", ViewController::viewThumbPath, Role.USER_PLUS());
        });
    }

    /**
     * <code>GET /view/thumb/{file}</code>
     * <p>
     * Gets the thumbnail of a Perforce file
     *
     * @param ctx HTTP context
     *
     * @throws P4JavaException general P4 exception
     * @throws HSRequestException invalid request
     * @throws HSNotFoundException thumbnail not found
     */
    private static void viewThumbPath(Context ctx)
        throws P4JavaException, HSRequestException, HSNotFoundException {
        String file = ctx.pathParam("file");
        getFstatData(file, ctx);
    }

    /**
     * <code>GET /view/thumb</code>
     * <p>
     * Gets the thumbnail of a Perforce file
     *
     * @param ctx HTTP context
     *
     * @throws P4JavaException general P4 exception
     * @throws HSRequestException invalid request
     * @throws HSNotFoundException thumbnail not found
     */
    private static void viewThumbQuery(Context ctx)
        throws P4JavaException, HSRequestException, HSNotFoundException {
        // Null when the parameter is absent; getFstatData rejects that case.
        String file = ctx.queryParam("file");
        getFstatData(file, ctx);
    }

    /**
     * display thumbnail image from p4d storage.
     * @param   file        the filepath
     * @param   ctx         the request context
     * @throws  HSRequestException invalid request
     * @throws  P4JavaException general P4 exception
     * @throws  HSNotFoundException thumbnail not found
     */
    private static void getFstatData(String file, Context ctx)
        throws HSRequestException, P4JavaException, HSNotFoundException {
        // validate parameters
        if (StringUtils.isEmpty(file)) {
            // Both missing and empty names are rejected before any server connection is opened.
            throw new HSRequestException("No file parameter specified");
        }

        // A revision suffix such as #1 stays part of the spec string and selects which revision's
        // attribute is read.
        IFileSpec spec = new FileSpec(file);

        // try w/ resources so that connection is always closed
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            // Uses the caller's own session, so the attribute is read with that user's access
            // rather than the index user's.
            byte[] bytes = P4JavaHelper.fetchAttribute(p4, spec, "thumb");
            // The content type is always PNG, whatever format the stored bytes are in.
            ctx.contentType(ContentType.IMAGE_PNG);
            ctx.result(bytes);
        }
    }
}
