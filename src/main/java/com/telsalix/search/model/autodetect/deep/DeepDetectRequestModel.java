/*
 * Holds the JSON body for a DeepDetect predict call. It carries the image as one base64 string in
 * data, the service name, and output parameters for confidence threshold and best-count, with GPU
 * use switched on in mllib. DeepDetectModel fills it through the setters and serializes it with
 * toJson.
 */
package com.telsalix.search.model.autodetect.deep;

import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Request model for the DeepDetect solution
 */
public class DeepDetectRequestModel extends DefaultModel {
    private String service = "classification_21k";
    private Parameters parameters = new Parameters();
    private List<String> data = new ArrayList<>();

    public DeepDetectRequestModel(InputStream stream) throws IOException {
        super();
        byte[] bytes = IOUtils.toByteArray(stream);

        byte[] encode = Base64.getEncoder().encode(bytes);
        data.add(new String(encode, StandardCharsets.UTF_8));
    }

    /**
     * Null or empty falls back to the same default as the field initializer, so an unset
     * configuration still names a service.
     */
    public void setService(String service) {
        if (StringUtils.isEmpty(service)) {
            this.service = "classification_21k";
        } else {
            this.service = service;
        }
    }

    /**
     * Writes into the nested output object, which relies on the Parameters initializer having
     * created it.
     */
    public void setThreshold(float threshold) {
        this.parameters.output.confidence_threshold = threshold;
    }

    public void setBest(int best) {
        this.parameters.output.best = best;
    }

    @SuppressWarnings("unused")
    private class Parameters {
        Input input;
        Output output = new Output();
        Mllib mllib = new Mllib();
    }

    @SuppressWarnings("unused")
    private class Input {
        int width;
        int height;
    }

    @SuppressWarnings("unused")
    private class Output {
        float confidence_threshold;
        int best;
    }

    private class Mllib {
        boolean gpu = true;
    }
}
