package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch.core.GetResponse;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.AssetModel;
import com.telsalix.search.model.IDataModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index holding only the newest revision of each depot file, stored under
 * "asset-<depotFile>#head".
 */
public class HeadIndex extends DefaultIndex {
    private final static Logger LOGGER = LoggerFactory.getLogger(HeadIndex.class);

    public HeadIndex() throws IOException, HSElasticException {
        super(ServiceConfiguration.getIndex() + "-head");
    }

    @Override
    public String formatId(IDataModel model) throws HSRequestException {
        if (model instanceof AssetModel assetModel) {
            return "asset-" + assetModel.getDepotFile() + "#head";
        } else {
            // Only assets have head entries.
            throw new HSRequestException("Not an instance of AssetModel");
        }
    }

    @Override
    public void indexData(IDataModel model) throws IOException, HSRequestException, HSElasticException {
        // Non-asset models are silently ignored rather than rejected.
        ElasticSearch elasticSearch = new ElasticSearch();
        if (!(model instanceof AssetModel assetModel)) {
            return;
        }
        // We only want to index a single document for a depotFile that has the highest revision
        // Check if a head entry exists, and if it does, just replace the whole entry if the model's
        // revision is higher
        GetResponse<ObjectNode> headAsset = elasticSearch.getAssetById(this.getIndex(),
                "asset-" + assetModel.getDepotFile() + "#head");
        if (!headAsset.found()) {
            LOGGER.debug("Creating - head: " + assetModel.getId());
            super.indexData(assetModel);
        } else {
            ObjectNode json = headAsset.source();
            int headRev = json.get("rev").asInt();
            // Strictly greater: an equal revision is skipped, unlike updateHeadAsset, which
            // accepts equal revisions.
            if (assetModel.getRev() > headRev) {
                LOGGER.debug("Updating - head: " + assetModel.getId() + " (old: " + headRev + ")");
                super.indexData(assetModel);
            } else {
                LOGGER.debug("Skipping - newer head entry exists: " + assetModel.getId() + " -> " + headRev);
            }
        }
    }

    @Override
    public void bulkIndex(List<IDataModel> models) throws IOException, HSRequestException, HSElasticException {
        ElasticSearch elasticSearch = new ElasticSearch();
        List<IDataModel> headAssets = new ArrayList<>();
        for (IDataModel model : models) {
            if (!(model instanceof AssetModel assetModel)) {
                continue;
            }
            // We only want to index a single document for a depotFile that has the highest revision
            // Check if a head entry exists, and if it does, just replace the whole entry if the model's
            // revision is higher
            GetResponse<ObjectNode> headAsset = elasticSearch.getAssetById(
                    this.getIndex(),
                    "asset-" + assetModel.getDepotFile() + "#head");
            if (!headAsset.found()) {
                LOGGER.debug("Creating - head: " + model.getId());
                headAssets.add(model);
            } else {
                ObjectNode json = headAsset.source();
                int headRev = json.get("rev").asInt();
                if (assetModel.getRev() > headRev) {
                    LOGGER.debug("Updating - head: " + model.getId() + " (old: " + headRev + ")");
                    headAssets.add(model);
                } else {
                    LOGGER.debug("Skipping - newer head entry exists: " + model.getId() + " -> " + headRev);
                }
            }
        }

        // The filtered list may be empty when every model is skipped or is not an asset.
        super.bulkIndex(headAssets);
    }
}
