/*
 * Loads one Perforce changelist by number and prepares what the search index needs from it.
 * Construction fetches the changelist and then runs a short describe, which stores the change's
 * files and its path limit. After that, the getters turn those files into revision, asset and
 * change models, and indexContentModels writes one content document per file. Graph commit models
 * come from a separate repo query that does not use the stored change.
 */
package com.telsalix.search.indexer;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.graph.ICommit;
import com.telsalix.p4java.impl.mapbased.server.cmd.ResultMapParser;
import com.telsalix.p4java.option.server.GraphCommitLogOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.search.Service;
import com.telsalix.search.elastic.Index;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.ChangeModel;
import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.GraphCommitModel;
import com.telsalix.search.model.IDataModel;
import com.telsalix.search.model.RevisionModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perforce indexer
 */
public class PerforceIndexer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerforceIndexer.class);
    private final CloseableConnection p4;
    /**
     * Changelist number to index. It is fixed at construction and used by getChangelist.
     */
    private final int change;
    private IChangelist changelist;
    /**
     * Set by describeChange and passed into the ChangeModel. It stays null when describe returns
     * no result.
     */
    private String pathLimit;
    /**
     * Files reported by describe for this change. They are filled before any getter runs.
     */
    private List<IExtendedFileSpec> files;

    /**
     * Initiates perforce indexer
     * @param p4 Perforce
     * @param change changeID to index
     * @throws Exception
     */
    public PerforceIndexer(final CloseableConnection p4, final int change) throws Exception {
        this.p4 = p4;
        this.change = change;
        // describeChange reads changelist.getId(), so the changelist must be fetched first.
        this.changelist = getChangelist();
        describeChange();
    }

    /**
     * Initiates perforce indexer
     * @param p4 Perforce
     * @param change changeID to index
     * @throws Exception
     */
    public PerforceIndexer(final CloseableConnection p4, final String change) throws Exception {
        this.p4 = p4;
        // A change string that is not a plain integer makes Integer.parseInt throw
        // NumberFormatException before any server call.
        this.change = Integer.parseInt(change);
        this.changelist = getChangelist();
        describeChange();
    }

    private IChangelist getChangelist() throws Exception {
        // The changelist lookup is wrapped in Service.retry.
        IChangelist changelist = Service.retry(() -> p4.getChangelist(change));
        LOGGER.debug("Found change: " + changelist.getId());
        return changelist;
    }

    /**
     * @return ChangeModel to index
     * @throws IndexException
     */
    public ChangeModel getChangeModel() throws IndexException {
        if (changelist == null) {
            throw new IndexException("Null changelist.");
        }
        return new ChangeModel(pathLimit, changelist);
    }

    /**
     * @return List of RevisionModels to index.
     * @throws Exception
     */
    public List<IDataModel> getRevisionModels() throws Exception {
        List<IDataModel> revisions = new ArrayList<>();
        if (changelist == null) {
            return revisions;
        }
        for (IFileSpec file : files) {
            // Files with no action are left out, so the list can be shorter than the described
            // file list.
            if (file.getAction() == null) {
                continue;
            }
            revisions.add(new RevisionModel(changelist, file));
        }
        return revisions;
    }

    /**
     * @return List of AssetModels to index.
     * @throws Exception
     */
    public List<IDataModel> getAssetModels() throws Exception {
        List<IDataModel> assets = new ArrayList<>();
        if (changelist == null) {
            return assets;
        }
        for (IFileSpec file : files) {
            if (file.getAction() == null) {
                continue;
            }
            AssetModel assetModel = new AssetModel(changelist, file);
            // Each file's attributes are fetched one file at a time from the server and copied
            // onto the asset model.
            Map<String, byte[]> map = P4JavaHelper.fetchAllAttributes(p4, file);
            assetModel.updateAttributes(map);
            // A stored blur attribute is read as UTF-8 text. It is set only when present, so files
            // that have not been processed keep no blur.
            if (map.containsKey("blur")) {
                byte[] bytes = map.get("blur");
                assetModel.setBlur(new String(bytes, StandardCharsets.UTF_8));
            }
            assets.add(assetModel);
        }
        return assets;
    }

    /**
     * Indexes content of files that were not deleted or purged.
     * @throws Exception
     */
    public void indexContentModels(final Index index) throws Exception {
        if (changelist == null) {
            return;
        }
        for (IFileSpec file : files) {
            FileAction fileAction = file.getAction();
            if (fileAction == null) {
                continue;
            }
            // Deleted, move-deleted and purged revisions have no content to read, so they are
            // skipped. Every other action sends one ContentModel to the index, one file at a time
            // rather than in bulk.
            switch (fileAction) {
                case DELETE:
                case MOVE_DELETE:
                case PURGE:
                    break;
                default:
                    index.indexData(new ContentModel(p4, changelist, file));
            }
        }
    }

    private void describeChange() throws Exception {
        // The -s flag makes describe list the files without their diffs.
        String[] args = new String[]{"-s", String.valueOf(changelist.getId())};
        List<Map<String, Object>> resultMaps = Service.retry(() -> p4.execMapCmdList(CmdSpec.DESCRIBE, args, null));
        // An empty describe result leaves an empty file list, and pathLimit is not set.
        if (resultMaps.isEmpty() || resultMaps.get(0) == null) {
            this.files = new ArrayList<>();
            return;
        }
        Map<String, Object> resultMap = resultMaps.get(0);
        String path = (String) resultMap.get("path");
        if (path == null) {
            // With no path in the result, the whole depot is used as the limit.
            pathLimit = "//...";
        } else {
            pathLimit = path.replaceAll("(^.*)/.*\\*", "$1");
        }
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        // The single describe map is wrapped in a list because the parser reads a list of result
        // maps for this change ID.
        resultMapList.add(resultMap);

        this.files = ResultMapParser.parseCommandResultMapAsExtendedFileSpecs(changelist.getId(), p4, resultMapList);
    }


    /**
     * @param repo graph repo
     * @return List of GraphCommitModels to index.
     * @throws Exception
     */
    public List<GraphCommitModel> getGraphCommitModels(final String repo) throws Exception {
        List<GraphCommitModel> graphCommitModels = new ArrayList<>();
        // With a null or empty repo, an empty list is returned and no server call is made.
        if (repo == null || repo.isEmpty()) {
            return graphCommitModels;
        }
        GraphCommitLogOptions graphCommitLogOptions = new GraphCommitLogOptions();
        graphCommitLogOptions.setRepo(repo);
        // Each commit in the repo's graph commit log becomes one GraphCommitModel, in the order
        // the server returns them.
        List<ICommit> commits = Service.retry(() -> p4.getGraphCommitLogList(graphCommitLogOptions));
        for (ICommit commit : commits) {
            graphCommitModels.add(new GraphCommitModel(commit));
        }
        return graphCommitModels;
    }

}
