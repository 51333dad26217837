package com.telsalix.search.indexer;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index queue for tasks.
 */
public class IndexQueue {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexQueue.class);
    /**
     * The lazy singleton, created once under the class lock by getInstance.
     */
    private static IndexQueue instance = null;
    private LinkedBlockingQueue<IndexTask> queue = new LinkedBlockingQueue<>();

    /**
     * Singleton instance for queue.
     */
    public static synchronized IndexQueue getInstance() {
        if (instance == null) {
            instance = new IndexQueue();
        }
        return instance;
    }

    /**
     * Instantiates index queue.
     */
    private IndexQueue() {
    }

    /**
     * Add index task to IndexQueue.
     * @param task IndexTask
     */
    public void add(final IndexTask task) {
        LOGGER.debug("IndexQueue Adding: " + task.getID());
        // LinkedBlockingQueue is unbounded here, so add never blocks and only fails with an
        // exception on a null task.
        queue.add(task);
    }

    /**
     * Returns next IndexTask.
     * @return null if no task
     */
    public IndexTask poll() {
        // Returns null right away when the queue is empty instead of waiting.
        IndexTask task = queue.poll();
        if (task != null) {
            LOGGER.debug("IndexQueue Polling: " + task.getID());
        }
        return task;
    }

    /**
     * Clears out all queued tasks.
     */
    public void clear() {
        LOGGER.debug("IndexQueue Clearing...");
        queue.clear();
    }

    /**
     * @return true if there are queued tasks.
     */
    public boolean hasTasks() {
        return !queue.isEmpty();
    }

    public void status() {
        LOGGER.info("IndexQueue: " + queue.size());
    }
}
