/*
 * Serves a file from the lib folder under the working directory, named by the file path parameter,
 * as the raw response body to any role. The requested name is resolved and normalized before use,
 * and any name that lands outside lib, or on lib itself, is refused. Every failure, whether
 * refused, missing or malformed, is reported as not found.
 */
package com.telsalix.search.controller;

import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serve plugin files that reside in the lib directory.
 */
public class PluginController {

    // setup logging for use within class
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginController.class);

    /**
     * Define routes for crud operations.
     */
    @OpenApi(
            summary = "Filter plugin",
            description = "Downloads Helix Plugin Filter on your computer.<br/>Test with `curl http://localhost:1601/api/v1/plugin/p4search-filter.zip -O",
            operationId = "plugin",
            path = "/plugin/{file}",
            versions = { "v1" },
            methods = { HttpMethod.GET },
            tags = { "Plugin" },
            pathParams = {
                            @OpenApiParam(name = "file", description = "Plugin file", required = true)
            },
            responses = {
                            @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) }),
                            @OpenApiResponse(status = "404", content = { @OpenApiContent(from = ReturnModel.class) })
            },
            deprecated = true
    )
    public static void routes() {
        LOGGER.info("Loading PluginController.");

        // curl http://localhost:1601/api/v1/plugin/p4search-filter.zip -O
        ApiBuilder.path("api/{ver}/plugin/{file}", () -> {
            ApiBuilder.get(PluginController::plugin, Role.ALL());
        });
    }

    // #####################################################################
    // private methods
    // #####################################################################
    private static void plugin(Context ctx) throws HSNotFoundException {
        final String file = ctx.pathParam("file");
        try {
            // Making the base absolute and normalized puts it in the same form as the target, so
            // the startsWith check compares like with like.
            final Path base = Paths.get("./lib").toAbsolutePath().normalize();
            // Normalizing collapses "..": "../conf/x" becomes a sibling of lib and fails the check
            // below, and an absolute name resolves to itself and fails as well.
            final Path target = base.resolve(file).normalize();
            // A name of "." resolves to lib itself, which is a folder, so it is refused here too.
            if (!target.startsWith(base) || target.equals(base)) {
                throw new HSNotFoundException("Unable to access plugin: " + file);
            }
            final InputStream in = new FileInputStream(new File(target.toString()));
            // The open stream is handed to Javalin as the body, so the file is streamed rather
            // than read into memory.
            ctx.result(in);
        } catch (IOException | InvalidPathException e) {
            // A missing file (an IOException from the open) and a name the file system cannot
            // parse both end up as not found.
            throw new HSNotFoundException("Unable to access plugin: " + e.getLocalizedMessage());
        }
    }
}
