package com.telsalix.search.configuration;

import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

/**
 * Checks that the index user can open an authenticated connection to the version-control server.
 */
public class IndexUserStatus extends ServiceStatus {

    /**
     * Runs the check: SUCCESS when the index connection opens, FAIL on any exception.
     */
    public IndexUserStatus() {
        super("p4-index", "Version-control server index authentication");
        this.description = getDescription();
        // The connection is opened only to prove the index user can authenticate, and
        // try-with-resources closes it at once. An exception while opening or closing it counts as
        // FAIL.
        try (
                CloseableConnection p4 = ConnectionSession.getIndexConnection();
        ) {
            status = STATUS.SUCCESS;
        } catch (Exception e) {
            status = STATUS.FAIL;
        }
    }

    @Override
    public String getDescription() {
        return "P4USER: " + ServiceConfiguration.getIndexUser();
    }

}
