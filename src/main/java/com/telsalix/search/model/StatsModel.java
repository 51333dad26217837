package com.telsalix.search.model;

import java.util.UUID;

/**
 * One artifact statistics event, e.g. {"repoName":"sample-maven","date":1678291446701,"repoType":"MAVEN",
 * "event":"P4_DOWNLOAD"}.
 */
public class StatsModel extends DefaultModel implements IDataModel {
    // Made once per event; transient, so it is the document id but not part of the source
    private final transient String id = "stats-" + UUID.randomUUID();
    /**
     * There are no setters or constructor arguments, so these are filled only by deserialisation.
     * date stays 0 when missing.
     */
    private String repoName;
    private long date;
    private String repoType;
    private String event;

    /**
     * @return "stats-" plus a random UUID
     */
    @Override
    public String getId() {
        return id;
    }
}
