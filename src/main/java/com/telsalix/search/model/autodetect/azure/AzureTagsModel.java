/*
 * Runs content tagging against Azure. The inherited fetch posts the image to the analyze endpoint,
 * asking for Tags in the configured language. build keeps tag names that meet the confidence
 * threshold and stops once getBest tags are collected.
 */
package com.telsalix.search.model.autodetect.azure;

import com.google.gson.Gson;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.IDetectModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration model for Azure content tagging
 */
public class AzureTagsModel extends AzureDefaultModel implements IDetectModel {
    public AzureTagsModel() {
        super();
    }

    @Override
    public String getName() {
        return "Azure Computer Vision - Content tagging";
    }

    @Override
    public String getUrl() throws HSException {
        return getHost() + "vision/v3.2/analyze?visualFeatures=Tags&language=" + getLang() + "&model-version=latest";
    }

    @Override
    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = new Gson().fromJson(json, Detect.class);
        // Tags are kept in response order, and a tag below the threshold is skipped without
        // counting toward the cap. No positions are set because the parsed tag holds only a name
        // and a confidence.
        for (Tags o : detect.tags) {
            if (o.confidence < getThreshold()) {
                continue;
            }
            if (tagModels.size() >= getBest()) {
                break;
            }
            TagModel tag = new TagModel(o.name, o.confidence);
            tagModels.add(tag);
        }
        return tagModels;
    }

    @SuppressWarnings("unused")
    private class Detect {
        List<Tags> tags;
        String requestId;
        Metadata metadata;
        String modelVersion;
    }

    @SuppressWarnings("unused")
    private class Tags {
        String name;
        float confidence;
    }
}
