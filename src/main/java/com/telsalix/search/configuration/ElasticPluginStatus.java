package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.elastic.ElasticRestClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the permission filter plugin is installed in Elasticsearch. SUCCESS when it is;
 * otherwise FAIL if permission filtering is enabled (searches are refused) and WARNING if it is
 * disabled.
 */
public class ElasticPluginStatus extends ServiceStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticPluginStatus.class);

    /**
     * Runs the check.
     */
    public ElasticPluginStatus() {
        super("es-plugin", "Elasticsearch Protect plugin");
        // The description depends only on configuration, so it is set before the plugin check and
        // is present whatever the check returns.
        this.description = getDescription();
        boolean installed;
        try {
            installed = ElasticRestClient.getInstance().hasPlugin(ElasticPermissionFilter.P4FILTER_PLUGIN);
        } catch (Exception e) {
            LOGGER.warn("Unable to check ElasticSearch plugin: " + e.getMessage());
            installed = false;
        }
        if (installed) {
            status = STATUS.SUCCESS;
        } else if (ServiceConfiguration.getPermissionRequired()) {
            status = STATUS.FAIL;
        } else {
            status = STATUS.WARNING;
        }
    }

    /**
     * Names the plugin and whether permission filtering (elastic.filter) is enabled.
     */
    @Override
    public String getDescription() {
        String state = ServiceConfiguration.getPermissionRequired() ? "enabled" : "disabled";
        return "Plugin: " + ElasticPermissionFilter.P4FILTER_PLUGIN + "(" + state + ")";
    }

}
