package com.telsalix.search.indexer;

import java.util.concurrent.Callable;

/**
 * Index task interface
 */
public interface IndexTask extends Callable<IndexStats> {

    /**
     * Return ID of task.
     *
     * @return task ID
     */
    String getID();

}
