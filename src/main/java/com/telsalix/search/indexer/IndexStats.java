/*
 * Records one status change of an index task: its task ID, the new state and when it was created.
 * The time taken can be filled in later.
 */
package com.telsalix.search.indexer;

import java.util.Date;

public class IndexStats {

    public enum STATE {
        NONE,
        LOADED,
        STARTED,
        COMPLETED,
        FAILED,
        SKIPPED
    }

    private final String taskID;
    private final STATE state;
    private final Date time;
    private long duration;

    public IndexStats(final IndexTask task, final STATE state) {
        this.taskID = task.getID();
        this.state = state;
        this.time = new Date();
    }

    public String getTaskID() {
        return taskID;
    }

    public STATE getState() {
        return state;
    }

    public Date getTime() {
        return time;
    }

    /**
     * Duration is in milliseconds, from the given earlier time to now. For example, a start at
     * 1000 ms and a stop at 4500 ms gives 3500.
     */
    public void stop(final Date last) {
        Date now = new Date();
        this.duration = now.getTime() - last.getTime();
    }

    public String toString() {
        return taskID + ":" + state;
    }
}
