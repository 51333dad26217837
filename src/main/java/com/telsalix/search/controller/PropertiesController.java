/*
 * Answers GET on the help URL route, open to every role, with the help URL read from the service
 * configuration. The URL is wrapped in an ok ReturnModel, and its JSON form becomes the response
 * body.
 */
package com.telsalix.search.controller;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get system properties for clients.
 */
public class PropertiesController extends AbstractController {

    // setup logging for use within class
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesController.class);

    /**
     * Define routes for crud operations.
     */
    @OpenApi(
            summary = "Get Helix Search documentation",
            description = "Gets Helix Core Search Developer Guide for help.",
            operationId = "help",
            path = "/properties/helpUrl",
            versions = { "v1.2", "v1.1", "v1" },
            methods = { HttpMethod.GET },
            tags = { "Help" },
            responses = {
                            @OpenApiResponse(status = "200", description = "Redirects to help url.")
            }
    )
    public static void routes() {
        LOGGER.info("Loading PropertiesController.");

        // http://localhost:1601/api/v1/properties/helpUrl
        ApiBuilder.path("api/{ver}/properties/helpUrl", () -> {
            // The {ver} segment matches any version, so api/v1/properties/helpUrl and
            // api/v1.2/properties/helpUrl both reach this handler.
            ApiBuilder.get(PropertiesController::helpUrl, Role.ALL());
        });
    }

    // #####################################################################
    // private methods
    // #####################################################################
    private static void helpUrl(Context ctx) {
        final String url = ServiceConfiguration.getHelpUrl();

        // return payload as JSON
        final ReturnModel wrapped = ReturnModel.ok(url);
        // The model is serialized by its own toJson, and that string is written unchanged as the
        // body.
        ctx.result(wrapped.toJson());
    }
}
