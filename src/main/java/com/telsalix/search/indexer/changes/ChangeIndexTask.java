/*
 * Indexes one Perforce changelist as a single pool task. A change that is already indexed is
 * skipped unless force is set. Otherwise the task opens an index connection and builds a
 * PerforceIndexer. It then bulk-indexes revisions, writes content per file, bulk-indexes any
 * assets and writes the change model last. The state it reports to the pool moves from LOADED to
 * STARTED to COMPLETED, or it reports SKIPPED or FAILED.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.elastic.PerforceIndex;
import com.telsalix.search.indexer.IndexException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.PerforceIndexer;
import com.telsalix.search.indexer.SimpleIndexTask;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes a change in perforce in a single task.
 */
public class ChangeIndexTask extends SimpleIndexTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeIndexTask.class);
    private final PerforceIndex index;
    private final int change;
    private final boolean force;

    /**
     * Number of revisions indexed for the change.
     */
    private int revisionCount;

    /**
     * Indexes a change in perforce in a single task.
     *
     * @param index index to submit change.
     * @param change   changelist id
     * @param force    index again even if the change is already indexed
     */
    public ChangeIndexTask(final PerforceIndex index, final int change, boolean force) throws IOException {
        super("change-" + change);
        this.index = index;
        this.change = change;
        this.force = force;
        // Recording LOADED at construction lists the task in the pool's status before it runs.
        // updateLastIndexed is also called at this point, not when indexing finishes.
        update(IndexStats.STATE.LOADED);
        ServiceConfiguration.updateLastIndexed();
    }

    /**
     * Run change index.
     *
     * @return IndexStats STATE.COMPLETED or STATE.SKIPPED
     * @throws IndexException
     */
    @Override
    public IndexStats call() throws IndexException {
        try {
            // The check runs before a connection is opened, so a skipped change makes no Perforce
            // call.
            if (index.hasChange(String.valueOf(change)) && !force) {
                LOGGER.info("Skipping; change already indexed: " + change);
                return update(IndexStats.STATE.SKIPPED);
            }
            LOGGER.debug("Starting task: " + getID());
            try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
                update(IndexStats.STATE.STARTED);
                PerforceIndexer indexer = new PerforceIndexer(p4, change);
                List<IDataModel> revisions = indexer.getRevisionModels();
                revisionCount = revisions.size();
                LOGGER.debug("Sending bulk request for " + revisionCount + " revisions.");
                index.bulkIndex(revisions);
                indexer.indexContentModels(index);
                List<IDataModel> assets = indexer.getAssetModels();
                int assetCount = assets.size();
                if (assetCount > 0) {
                    LOGGER.debug("Sending bulk request for " + assetCount + " assets.");
                    index.bulkIndex(assets);
                }
                // The change document is written last, so a run that fails at an earlier step
                // writes no change document.
                ChangeModel changeModel = indexer.getChangeModel();
                index.indexData(changeModel);
            }
            LOGGER.debug("Finished task: " + getID());
        } catch (Exception e) {
            // FAILED is recorded before the exception is rethrown. The error is wrapped in
            // IndexException, so the task's Future fails.
            update(IndexStats.STATE.FAILED);
            LOGGER.error("Task run error: " + e.getLocalizedMessage(), e);
            throw new IndexException(e);
        }
        // When COMPLETED is recorded, the pool sets the duration from the time of the earlier
        // STARTED status.
        return update(IndexStats.STATE.COMPLETED);
    }

    public int getChange() {
        return change;
    }

    public int getRevisionCount() {
        return revisionCount;
    }
}
