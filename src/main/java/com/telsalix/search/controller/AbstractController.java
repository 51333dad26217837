package com.telsalix.search.controller;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.ElasticPermissionFilter;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import io.javalin.http.Context;

import java.util.List;

/**
 * Base for controllers that must restrict search results to what the calling user may see in
 * Perforce.
 */
public abstract class AbstractController {
    /**
     * Queries Perforce for the protection entries of the connected user and wraps them in a filter.
     * When permissions are not required, an unrestricted filter is returned.
     */
    protected static ElasticPermissionFilter getPermissions(Context ctx) throws P4JavaException {
        if (!ServiceConfiguration.getPermissionRequired()) {
            return new ElasticPermissionFilter(null);
        }

        // The connection is bound to this request's session and is closed when the block exits,
        // even if the protections query throws.
        try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
            GetProtectionEntriesOptions opts = new GetProtectionEntriesOptions();
            // A null file list asks for the user's protections over all paths, so the filter can
            // be built from the full table.
            List<IProtectionEntry> permissions = p4.getProtectionEntries(null, opts);
            return new ElasticPermissionFilter(permissions);
        }
    }
}
