package com.telsalix.search.model.legacy;

import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;

import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.DefaultModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Legacy search reply in the SIMPLE format: one FilesModel per hit, in hit order, e.g.
 * {"files":[{"time":1677679490000,"type":"text","depotFile":"//depot/a.txt","rev":1,"action":"add","change":12}]}.
 */
public class SimpleModel extends DefaultModel {

    private final List<FilesModel> files = new ArrayList<>();

    /**
     * Builds the reply from a content search.
     *
     * @param response search response with hits read as ContentModel
     */
    public SimpleModel(SearchResponse<ContentModel> response) {
        for (Hit<ContentModel> hit : response.hits().hits()) {
            // Only the source is kept, so score and id are dropped. A hit fetched without _source
            // passes null to FilesModel.
            files.add(new FilesModel(hit.source()));
        }
    }
}
