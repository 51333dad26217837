package com.telsalix.search.indexer.changes;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.IndexTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Index task pool for tasks submission.
 * Use ChangeIndexTask or AssetTask in pool.
 */
public class ChangeIndexerPool {

    /**
     * Main task controller, a thread pool sized from configuration.
     */
    private static ThreadPoolExecutor pool;

    /**
     * Status of objects in execution.
     */
    private static Map<String, IndexStats> status;

    /**
     * Reset pool.
     */
    public static void reset() {
        if (pool != null) {
            // shutdownNow interrupts running tasks; the status map is then replaced, so earlier
            // task history is lost.
            pool.shutdownNow();
        }
        int threads = ServiceConfiguration.getIndexThreadPool();
        pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threads);
        status = new ConcurrentHashMap<>();
    }

    /**
     * @return if there are active tasks.
     */
    public static boolean isRunning() {
        if (pool == null) {
            return false;
        }
        // The pool is busy while fewer tasks have finished than were submitted; both counts are
        // approximate for a running pool.
        return pool.getCompletedTaskCount() < pool.getTaskCount();
    }

    /**
     * Submit task to pool.
     *
     * @param task IndexTask
     * @return Future of the task stats
     */
    public static Future<IndexStats> submit(IndexTask task) {
        // Throws NullPointerException if reset was never called.
        return pool.submit(task);
    }

    /**
     * @return List of tasks with status of started or failed state.
     */
    public static List<IndexStats> getRunningStatus() {
        List<IndexStats> list = new ArrayList<>();
        for (Map.Entry<String, IndexStats> e : status.entrySet()) {
            if(e.getValue().getState() == IndexStats.STATE.STARTED) {
                list.add(e.getValue());
            }
            if(e.getValue().getState() == IndexStats.STATE.FAILED) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    /**
     * @return List of tasks with status of successfully completed tasks.
     */
    public static List<IndexStats> getCompleted() {
        List<IndexStats> list = new ArrayList<>();
        for (Map.Entry<String, IndexStats> e : status.entrySet()) {
            if(e.getValue().getState() == IndexStats.STATE.COMPLETED) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    /**
     * Updates taskID with task status.
     * @param indexStatus task status
     * @param id unique ID of task
     */
    public static void updateStatus(IndexStats indexStatus, String id) {
        IndexStats old = status.get(id);
        // The duration is measured from the previous state's time, normally STARTED, and only when
        // the task completes.
        if(old != null && indexStatus.getState() == IndexStats.STATE.COMPLETED) {
            indexStatus.stop(old.getTime());
        }
        status.put(id, indexStatus);
    }

    /**
     *
     * @return Pool execution status.
     */
    public static String getPoolStatus() {
        return pool.getCompletedTaskCount() + ":" + pool.getTaskCount();
    }
}
