/*
 * Builds a per-file search result from one Elasticsearch hit. It keeps the hit's score, the user
 * from the stored document, and a FilesModel of the file's fields.
 */
package com.telsalix.search.model.legacy;

import co.elastic.clients.elasticsearch.core.search.Hit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telsalix.search.model.ContentModel;

public class DetailedFilesModels {

    private FilesModel filesModel;
    private Double score;
    private String modifiedByUser;


    public DetailedFilesModels() {
    }

    public DetailedFilesModels(Hit hit) {
        // hit.score() gives a boxed Double. A NaN score is stored as 0.0, so later readers always
        // see a real number.
        score = hit.score();
        score = score.isNaN() ? 0.0 : score;
        // The source is rendered to text with toString and parsed again as a ContentModel. Pretty
        // printing changes only output, not parsing.
        String source = hit.source().toString();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        ContentModel contentModel = gson.fromJson(source, ContentModel.class);
        modifiedByUser = contentModel.getUser();
        filesModel = new FilesModel(contentModel);
    }

}
