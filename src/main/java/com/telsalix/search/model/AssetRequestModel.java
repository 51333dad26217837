/*
 * Holds the fields of an asset request: a client workspace name, its current directory, a
 * propagate flag and a quoted argument. The OpenAPI examples on the getters show the expected
 * shape of each value.
 */
package com.telsalix.search.model;

import io.javalin.openapi.OpenApiExample;

public class AssetRequestModel extends DefaultModel {
    private String client;
    private String clientcwd;
    private boolean propagate;
    private String argsQuoted;

    @OpenApiExample("testuser_p4search")
    public String getClient() {
        return client;
    }

    @OpenApiExample("/Users/testuser/workspaces/testuser_local4000/testuser_p4search")
    public String getClientcwd() {
        return clientcwd;
    }

    public boolean isPropagate() {
        return propagate;
    }

    /**
     * The example argument is a depot path with a revision suffix.
     */
    @OpenApiExample("//depot/main/p4-perl/packaging/win/res/help_bg.bmp#1")
    public String getArgsQuoted() {
        return argsQuoted;
    }
}
