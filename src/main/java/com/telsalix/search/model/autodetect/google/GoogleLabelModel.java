/*
 * Label detector that asks for LABEL_DETECTION and reads the labelAnnotations of the first
 * response into tags scored by the service. Only labels at or above the configured threshold are
 * kept, up to the configured cap.
 */
package com.telsalix.search.model.autodetect.google;

import com.google.gson.Gson;
import com.telsalix.search.model.autodetect.IDetectModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.util.ArrayList;
import java.util.List;

public class GoogleLabelModel extends GoogleDefaultModel implements IDetectModel {

    @Override
    public String getName() {
        return "Google Vision - Annotate image";
    }

    @Override
    public String getType() {
        return "LABEL_DETECTION";
    }

    @Override
    public String getUrl() {
        return getHost() + "/v1/images:annotate?key=" + getKey();
    }

    /**
     * Labels are taken in the order the reply lists them. A label below the threshold is skipped,
     * and the loop stops once getBest tags are held. Example: with threshold 0.5, best 2 and
     * scores 0.9, 0.3, 0.8, 0.7, the result is the 0.9 and 0.8 labels. With best 0 the list is
     * always empty.
     */
    @Override
    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = new Gson().fromJson(json, Detect.class);
        // Only the first response is read, matching the single request that GoogleRequestModel
        // sends.
        if (detect.responses.isEmpty()) return tagModels;
        Responses base = detect.responses.get(0);
        // The service leaves labelAnnotations out when it finds no label.
        if (base.labelAnnotations == null) return tagModels;
        for (LabelAnnotations label : base.labelAnnotations) {
            if (label.score < getThreshold()) continue;
            if (tagModels.size() >= getBest()) break;
            TagModel tag = new TagModel(label.description, label.score);
            tagModels.add(tag);
        }
        return tagModels;
    }

    private class Detect {
        List<Responses> responses;
    }

    private class Responses {
        List<LabelAnnotations> labelAnnotations;
    }

    /**
     * Gson binds by field name, so these names must match the JSON keys of the reply.
     */
    private class LabelAnnotations {
        String mid;
        String description;
        float score;
        float topicality;
    }
}
