package com.telsalix.search.indexer.changes;

import io.javalin.openapi.OpenApiExample;

/**
 * Use this filter model to control change indexing
 */
public class ChangeIndexFilter {

    private String depotFile;
    private String from;
    private String to;
    private String user;
    /**
     * When set, changes that are already indexed are indexed again instead of skipped.
     */
    private boolean force;

    /**
     * @return path to index, ie. //depot/main/...
     */
    @OpenApiExample("//depot/main/...")
    public String getDepotFile() {
        return depotFile;
    }

    /**
     * @return from change number or empty to index from first change
     */
    @OpenApiExample("From change number or empty to index from first change or datetime (2019/07/01:00:00:00)")
    public String getFrom() {
        return from;
    }

    /**
     * @return to change number or empty to index till last change
     */
    @OpenApiExample("To change number or empty to index till last change or datetime (2020/01/01:23:59:59)")
    public String getTo() {
        return to;
    }

    /**
     * @return user to index changes
     */
    @OpenApiExample("indexUser")
    public String getUser() {
        return user;
    }

    /**
     * @return true to force indexing again changes already indexed
     */
    @OpenApiExample("false")
    public boolean isForce() {
        return force;
    }
}
