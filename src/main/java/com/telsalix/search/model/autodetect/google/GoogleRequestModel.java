/*
 * Builds the body for one annotate call: a single request holding one feature of the calling
 * model's type and the image as base64 text.
 */
package com.telsalix.search.model.autodetect.google;

import com.telsalix.search.model.DefaultModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class GoogleRequestModel extends DefaultModel {

    private List<Request> requests = new ArrayList<>();

    /**
     * The stream is read to its end during construction and is not closed here, so the caller
     * keeps ownership of it.
     */
    public GoogleRequestModel(InputStream stream, GoogleDefaultModel model) throws IOException {
        requests.add(new Request(stream, model));
    }

    private class Request {

        List<Feature> features = new ArrayList<>();
        Image image;

        public Request(InputStream stream, GoogleDefaultModel model) throws IOException {
            // maxResults is fixed at 10 for every model. The label model's getBest cap is applied
            // afterwards to whatever comes back.
            features.add(new Feature(model.getType(), 10));
            image = new Image(stream);
        }
    }

    private class Feature {

        String type;
        int maxResults;

        public Feature(String type, int maxResults) {
            this.type = type;
            this.maxResults = maxResults;
        }
    }

    private class Image {

        String content;

        public Image(InputStream stream) throws IOException {
            // The whole image is held in memory twice, once raw and once encoded. Base64 output is
            // plain ASCII, so decoding it as UTF-8 gives the same characters.
            byte[] bytes = IOUtils.toByteArray(stream);
            byte[] encode = Base64.getEncoder().encode(bytes);
            content = new String(encode, StandardCharsets.UTF_8);
        }
    }
}
