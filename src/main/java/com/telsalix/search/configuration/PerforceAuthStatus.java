/*
 * Tests service-user authentication by opening, and at once closing, a session connection. Any
 * exception means FAIL.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

public class PerforceAuthStatus extends ServiceStatus {

    public PerforceAuthStatus() {
        super("p4-auth", "Helix Core Service authentication");
        // The description is fixed here from the configured user, whatever the outcome.
        this.description = getDescription();
        try (
                CloseableConnection p4 = ConnectionSession.getLocalConnection();
        ) {
            // Success only means that opening and closing the connection threw nothing.
            status = STATUS.SUCCESS;
        } catch (Exception e) {
            status = STATUS.FAIL;
        }
    }

    @Override
    public String getDescription() {
        return "P4USER: " + ServiceConfiguration.getServiceUser();
    }

}
