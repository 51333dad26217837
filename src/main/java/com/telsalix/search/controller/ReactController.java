/*
 * Registers a GET route on p4search that is open to Role.ALL(). Its handler logs the request
 * method and path, then redirects to the site root "/".
 */
package com.telsalix.search.controller;

import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReactController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReactController.class);

    public static void routes() {
        LOGGER.info("Loading ReactController.");
        // React - redirect to root, React handles the work
        ApiBuilder.path("p4search", () -> {
            ApiBuilder.get(ReactController::react, Role.ALL());
        });
    }

    public static void react(Context ctx) {
        LOGGER.info("... REACT: " + ctx.method() + ":" + ctx.path());
        ctx.redirect("/");
    }
}
