package com.telsalix.search.security;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.AuthModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import io.javalin.http.Context;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides the role of a request for the access manager.
 */
public class Authorisation {

    private static final Logger LOGGER = LoggerFactory.getLogger(Authorisation.class);

    /**
     * Classify the request, trying the methods in the order of {@link ConnectionSession#getConnection(Context)}:
     * X-Auth-Token, Basic, Bearer, legacy user/ticket, then anonymous. A method that is absent or fails falls
     * through to the next one.
     *
     * @param ctx request
     * @return the caller's role, ANONYMOUS if no method succeeds
     */
    public static Role getUserRole(Context ctx) {
        // X-Auth-Token: compared ignoring case, as ConnectionSession does
        String token = ctx.header("X-Auth-Token");
        // An empty header is rejected before any comparison.
        if (!StringUtils.isEmpty(token) && token.equalsIgnoreCase(ServiceConfiguration.getIndexToken())) {
            return Role.ADMIN;
        }

        // Basic: the role of the user's own connection
        try {
            AuthModel auth = ConnectionSession.readBasic(ctx);
            // The connection only proves the credentials and yields the role; it is closed before
            // returning.
            try (CloseableConnection p4 = ConnectionSession.getConnection(auth)) {
                return ConnectionSession.checkAuthRole(p4);
            }
        } catch (Exception e) {
            LOGGER.debug("No Basic role: " + e.getLocalizedMessage());
        }

        // Bearer: the role signed into the JWT "level" claim
        try {
            // Any failure to read the token falls through to the legacy check.
            return ConnectionSession.readBearer(ctx).getRole();
        } catch (Exception e) {
            LOGGER.debug("No Bearer role: " + e.getLocalizedMessage());
        }

        // Legacy: user and ticket are checked when the handler connects
        try {
            ConnectionSession.readLegacy(ctx);
            // Only the presence of legacy credentials is checked here; no server connection is
            // made.
            return Role.LEGACY;
        } catch (Exception e) {
            LOGGER.debug("No legacy role: " + e.getLocalizedMessage());
        }

        return Role.ANONYMOUS;
    }
}
