/*
 * Represents a changelist as a search document whose id is "change-" plus the change number. The
 * full constructor copies the number, time, client, user and description, stores the given path
 * limit as depotFile, and sets a restricted flag. update() builds a partial model holding only the
 * description and the restricted flag, for refreshing those fields.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IChangelistSummary;

import java.util.Date;

public class ChangeModel extends ElasticModel implements IDataModel {
    public static final String TYPE = "change";
    private String type = TYPE;
    private long change;
    private long date;
    private String client;
    private String user;
    /**
     * Stays false unless the changelist's visibility equals RESTRICTED.
     */
    private boolean restricted = false;
    private String description;
    private String depotFile;

    public ChangeModel() {
    }

    public ChangeModel(String pathLimit, IChangelist changelist) {
        this.change = changelist.getId();
        this.date = changelist.getDate().getTime();
        this.client = changelist.getClientId();
        this.user = changelist.getUsername();
        this.description = changelist.getDescription();
        this.depotFile = pathLimit;
        if (IChangelistSummary.Visibility.RESTRICTED.equals(changelist.getVisibility())) {
            this.restricted = true;
        }
    }

    public static ChangeModel update(IChangelist changelist) {
        ChangeModel partial = new ChangeModel();
        partial.description = changelist.getDescription();
        partial.restricted = IChangelistSummary.Visibility.RESTRICTED.equals(changelist.getVisibility());
        return partial;
    }

    @Override
    public String getId() {
        // For example, change 1234 gives "change-1234".
        return "change-" + change;
    }

    public String getType() {
        return type;
    }

    public long getChange() {
        return change;
    }

    public Date getDate() {
        // Builds a new Date from the stored epoch milliseconds on each call, so callers cannot
        // alter the stored time through the returned object.
        return new Date(date);
    }

    public String getClient() {
        return client;
    }

    public String getUser() {
        return user;
    }

    public String getDescription() {
        return description;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public boolean isRestricted() {
        return restricted;
    }
}
