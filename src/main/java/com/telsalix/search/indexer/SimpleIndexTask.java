package com.telsalix.search.indexer;

import com.telsalix.search.indexer.changes.ChangeIndexerPool;

import java.io.IOException;

/**
 * A minimal index task base that tracks its status in the pool.
 */
public abstract class SimpleIndexTask implements IndexTask {

    /**
     * Unique task ID
     */
    private final String taskID;

    @Override
    public String getID() {
        return taskID;
    }

    /**
     * Creates a task with the given ID.
     *
     * @param taskID unique task name
     */
    public SimpleIndexTask(final String taskID) throws IOException {
        this.taskID = taskID;
    }

    /**
     * Update status of running task in pool.
     */
    protected IndexStats update(final IndexStats.STATE state) {
        IndexStats status = new IndexStats(this, state);
        // Each update replaces the pool's entry for this ID, so the pool keeps only the latest
        // state of each task.
        ChangeIndexerPool.updateStatus(status, getID());
        return status;
    }
}
