/*
 * Registers the service's HTTP routes on the Javalin instance in two phases. The status,
 * capability, plugin and config groups are added at once. The calling thread then blocks, polling
 * StatusController.isOK() at the configured setup retry interval. Once setup reports OK, the
 * login, index, search and remaining groups are added in a fixed order. If the wait is
 * interrupted, the error is logged and rethrown unchecked, so none of the later groups get
 * registered.
 */
package com.telsalix.search;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.ApiIndexController;
import com.telsalix.search.controller.ApiSearchController;
import com.telsalix.search.controller.CapabilityController;
import com.telsalix.search.controller.ConfigController;
import com.telsalix.search.controller.InstallController;
import com.telsalix.search.controller.LegacySearchController;
import com.telsalix.search.controller.LoginController;
import com.telsalix.search.controller.ObliterateController;
import com.telsalix.search.controller.PluginController;
import com.telsalix.search.controller.PropertiesController;
import com.telsalix.search.controller.RawSearchController;
import com.telsalix.search.controller.ReactController;
import com.telsalix.search.controller.StatisticsController;
import com.telsalix.search.controller.StatusController;
import com.telsalix.search.controller.SwarmController;
import com.telsalix.search.controller.ViewController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for OPEN API endpoints.
 */
public class JavalinEndpoints {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavalinEndpoints.class);

    public static void routes() {
        // these routes are registered before setup has completed
        StatusController.routes();
        CapabilityController.routes();
        PluginController.routes();
        ConfigController.routes();

        // the remaining routes are registered once setup is complete
        long retry = ServiceConfiguration.getSetupRetryInterval();
        // wait for setup before adding the rest of the routes
        try {
            // There is no attempt limit: if status never turns OK, this call never returns and the
            // later routes never exist.
            while (!StatusController.isOK()) {
                // Thread.sleep takes milliseconds, so the configured interval is read as
                // milliseconds; a negative value would make sleep throw IllegalArgumentException.
                Thread.sleep(retry);
            }
        } catch (InterruptedException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            // Wrapped as unchecked because routes() declares no checked exceptions.
            throw new RuntimeException(e);
        }
        // Every group from here on is reachable only after setup has reported OK.
        LoginController.routes();
        ApiIndexController.routes();
        SwarmController.routes();
        ObliterateController.routes();
        ApiSearchController.routes();
        RawSearchController.routes();
        LegacySearchController.routes();
        ReactController.routes();
        PropertiesController.routes();
        StatisticsController.routes();
        InstallController.routes();
        ViewController.routes();  // always keep this last
    }
}
