/*
 * Tests the server connection by opening a local connection and checking that it reports itself
 * connected. The description always shows the configured port.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerforceStatus extends ServiceStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerforceStatus.class);

    public PerforceStatus() {
        super("p4-status", "Helix Core server connection");
        this.description = getDescription();
        try (
                CloseableConnection p4 = ConnectionFactory.getLocalConnection();
        ) {
            if (p4.isConnected()) {
                status = STATUS.SUCCESS;
                // Returning here skips the FAIL assignment below; the connection is still closed
                // by try-with-resources.
                return;
            }
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage());
        }
        // Reached when the connection is not connected or any exception occurred, which is logged
        // only.
        status = STATUS.FAIL;
    }

    @Override
    public String getDescription() {
        return "P4PORT: " + ServiceConfiguration.getP4Port();
    }

}
