package com.telsalix.search.model.legacy;

import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.TotalHits;

import com.telsalix.search.model.ContentModel;
import com.telsalix.search.model.DefaultModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Legacy search reply in the DETAILED format: the total number of matches, the offset of the first
 * hit and one DetailedFilesModels per hit, e.g.
 * {"total":42,"startRow":0,"files":[{"filesModel":{...},"score":1.2,"modifiedByUser":"bob"}]}.
 */
public class DetailedModel extends DefaultModel {

    private final long total;
    private final int startRow;
    private final List<DetailedFilesModels> files = new ArrayList<>();

    /**
     * Builds the reply from a content search.
     *
     * @param response search response with hits read as ContentModel
     * @param from     offset of the first hit (the request's startRow)
     */
    public DetailedModel(SearchResponse<ContentModel> response, int from) {
        // Hits are added in response order, so files follows the search's sort.
        for (Hit<ContentModel> hit : response.hits().hits()) {
            files.add(new DetailedFilesModels(hit));
        }
        // Without a tracked total, the hits on this page are all that is known.
        TotalHits totalHits = response.hits().total();
        // E.g. from 20 with 10 hits and no total gives 30. A tracked total can itself be a lower
        // bound when its relation is gte.
        total = totalHits != null ? totalHits.value() : from + files.size();
        startRow = from;
    }
}
