/*
 * Finds the files named by an asset request and updates each file's asset documents from its
 * Perforce attributes. When a file has a preview but no blur yet, a ThumbModel is built from the
 * preview bytes. Its result is saved back to the file's attributes, and its blur and detected tags
 * are sent to the file's content document. The task's state in the pool moves to COMPLETED or
 * FAILED through update.
 */
package com.telsalix.search.indexer.changes;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.SimpleIndexTask;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.PartialAssetModel;
import com.telsalix.search.model.PartialContentModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task will generate blur hash and tags from asset previews and update asset attributes.
 */
public class AssetTask extends SimpleIndexTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(AssetTask.class);
    private final AssetRequestModel model;

    /**
     * Creates an asset task for the requested files.
     *
     */
    public AssetTask(AssetRequestModel assetRequestModel) throws IOException {
        // The ID is built from the request's quoted arguments. The pool uses it as the key for
        // this task's status.
        super("change-" + assetRequestModel.getArgsQuoted());
        this.model = assetRequestModel;
    }

    /**
     * Run asset thumbnail indexer.
     *
     * @return IndexStats STATE.COMPLETED or STATE.FAILED
     */
    @Override
    public IndexStats call() {
        // One index connection serves every file and is closed when the loop ends or fails.
        try (CloseableConnection admin = ConnectionSession.getIndexConnection()) {
            List<IFileSpec> assetFiles = P4JavaHelper.getAssetFile(admin, model);
            ElasticSearch search = new ElasticSearch();
            for (IFileSpec spec : assetFiles) {
                String depotFile = spec.getDepotPathString();
                String rev = String.valueOf(spec.getEndRevision());
                Map<String, byte[]> map = P4JavaHelper.fetchAllAttributes(admin, spec);
                PartialAssetModel assetModel = new PartialAssetModel(spec);
                assetModel.setAttributes(map);
                try {
                    // A file that already has a blur is not processed again, so its preview is
                    // read only once. Files without a preview skip the thumbnail step and only get
                    // their asset documents refreshed.
                    if (map.containsKey("preview") && !map.containsKey("blur")) {
                        byte[] preview = map.get("preview");
                        ThumbModel thumbModel = new ThumbModel(preview, spec);
                        P4JavaHelper.saveAttributes(admin, spec, thumbModel);
                        assetModel.setBlur(thumbModel.getBlur());
                        PartialContentModel contentModel = new PartialContentModel(spec);
                        contentModel.setBlur(thumbModel.getBlur());
                        contentModel.setDetected(thumbModel.getTags());
                        search.updateContent(depotFile, rev, contentModel);
                    }
                    // Both the asset document for this revision and the head asset document are
                    // updated, whether or not a thumbnail was made.
                    search.updateAsset(depotFile, rev, assetModel);
                    search.updateHeadAsset(depotFile, rev, assetModel);
                } catch (IOException e) {
                    LOGGER.warn("AssetTask update failed: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return update(IndexStats.STATE.FAILED);
        }
        return update(IndexStats.STATE.COMPLETED);
    }
}
