/*
 * Checks the Elasticsearch setup in three steps, each of which can stop with FAIL: configured
 * hosts must be non-empty, a host must answer, and the server version must be at least the
 * minimum. Only when all three pass is the status SUCCESS, and the description then lists the
 * configured hosts.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.elastic.ElasticRestClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticStatus extends ServiceStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticStatus.class);

    public ElasticStatus() {
        super("es-status", "Elasticsearch Hosts");
        String hosts = ServiceConfiguration.getElasticHosts();
        if (StringUtils.isEmpty(hosts)) {
            description = "No configured hosts.";
            status = STATUS.FAIL;
        } else if (!ElasticRestClient.isUp()) {
            description = "Unable to connect to ElasticSearch host.";
            status = STATUS.FAIL;
        } else {
            // ComparableVersion compares segment by segment, so 7.9.0 counts as older than 7.14.0
            // and fails.
            ComparableVersion minVer = new ComparableVersion("7.14.0");
            ComparableVersion version = ElasticRestClient.getVersion();
            // A null version, meaning the server gave no usable version, takes the same FAIL
            // branch as an old one, and the message then reads "got: null".
            if (version != null && version.compareTo(minVer) >= 0) {
                LOGGER.info("Elastic version: " + version);
                description = "Hosts: " + hosts;
                status = STATUS.SUCCESS;
            } else {
                description = "Elastic version too old; got: " + version + " requires " + minVer;
                status = STATUS.FAIL;
            }
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

}
