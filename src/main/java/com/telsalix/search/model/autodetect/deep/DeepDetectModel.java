/*
 * Tags images through a DeepDetect server. fetch wraps the image, threshold, best-count and
 * service name into a DeepDetectRequestModel, posts its JSON to the predict path, and build turns
 * each predicted class into a TagModel. Filtering by threshold and count is left to the server
 * through the request parameters; build adds every returned class without checking either. isUp
 * probes the info path and reports any non-success response as false without logging it.
 */
package com.telsalix.search.model.autodetect.deep;

import com.google.gson.Gson;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.IDetectModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

/**
 * DeepDetect deep learning image tagging
 */
public class DeepDetectModel implements IDetectModel {
    /**
     * All four values are read once in the constructor; host comes from the same configuration
     * getter the Azure models use.
     */
    private final String host;
    private final float threshold;
    private final int best;
    private final String service;

    public DeepDetectModel() {
        this.host = ServiceConfiguration.getAutoDetectHost();
        this.threshold = ServiceConfiguration.getAutoThreshold();
        this.best = ServiceConfiguration.getAutoBest();
        this.service = ServiceConfiguration.getAutoDetectService();
    }

    @Override
    public String getName() {
        return "DeepDetect - Image tagging";
    }

    @Override
    public boolean isUp() throws UnirestException {
        String url = getHost() + "info";
        HttpResponse<String> response = Unirest.get(url).asString();
        try {
            HSException.check(response);
            return true;
        } catch (HSException e) {
            return false;
        }
    }

    @Override
    public String getHost() {
        // Only a trailing slash is added and no protocol check is made, so this method declares no
        // HSException.
        return !host.endsWith("/") ? host + "/" : host;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    public String getAutoDetectService() {
        return service;
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException {
        // The request constructor reads the whole stream and base64-encodes it, leaving the stream
        // read to its end.
        DeepDetectRequestModel request = new DeepDetectRequestModel(image);
        request.setThreshold(threshold);
        request.setBest(best);
        request.setService(service);

        String url = getHost() + "predict";
        HttpResponse<String> response = Unirest.post(url)
                .header("Content-Type", "application/octet-stream")
                .body(request.toJson())
                .asString();
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = new Gson().fromJson(json, Detect.class);

        // Classes of every prediction are flattened into one list. bbox and last are parsed but
        // not copied into the tags, so results carry no positions.
        for (Prediction p : detect.body.predictions) {
            for (Tag t : p.classes) {
                // add every predicted class
                TagModel tag = new TagModel(t.cat, t.prob);
                tagModels.add(tag);
            }
        }
        return tagModels;
    }

    /**
     * Gson target matching the predict response; status and head are parsed, but only body is
     * read.
     */
    @SuppressWarnings("unused")
    private class Detect {
        Status status;
        Head head;
        Body body;
    }

    @SuppressWarnings("unused")
    private class Status {
        int code;
        String msg;
    }

    @SuppressWarnings("unused")
    private class Head {
        String method;
        String service;
        float time;
    }

    private class Body {
        List<Prediction> predictions;
    }

    @SuppressWarnings("unused")
    private class Prediction {
        List<Tag> classes;
        String uri;
    }

    @SuppressWarnings("unused")
    private class Tag {
        String cat;
        float prob;
        boolean last;
        Box bbox;
    }

    private class Box {
        float xmin;
        float ymin;
        float xmax;
        float ymax;
    }
}
