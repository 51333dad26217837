/*
 * Recognizes text through the asynchronous Azure Read operation. fetch posts the image, takes the
 * Operation-Location header from the response, and waitForScan polls that address until the status
 * is succeeded or the configured parse timeout is spent. The finished JSON goes to build, which
 * flattens pages, lines and words into one TagModel per word above the confidence threshold. Each
 * tag carries four normalized corner points. Unlike the detect models, no getBest cap is applied.
 */
package com.telsalix.search.model.autodetect.azure;

import com.google.gson.Gson;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.IOcrModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration model for Azure optical character recognition
 */
public class AzureOcrModel extends AzureDefaultModel implements IOcrModel {
    private final static Logger LOGGER = LoggerFactory.getLogger(AzureOcrModel.class);

    public AzureOcrModel() {
        super();
    }

    @Override
    public String getName() {
        return "Azure Computer Vision - Optical Character Recognition";
    }

    @Override
    public String getUrl() throws HSException {
        return getHost() + "vision/v3.2/read/analyze?model-version=latest";
    }

    /**
     * Overrides the base fetch because the code reads no results from the POST body, only the
     * header naming the address to poll.
     */
    @Override
    public List<TagModel> fetch(InputStream image) throws IOException, HSException, InterruptedException {
        byte[] bytes = IOUtils.toByteArray(image);

        HttpResponse<String> response = Unirest.post(getUrl())
                .header("Ocp-Apim-Subscription-Key", getKey())
                .header("Content-Type", "application/octet-stream")
                .body(bytes)
                .asString();
        HSException.check(response);

        // The first Operation-Location value is used unchanged for every poll.
        String callUrl = response.getHeaders().get("Operation-Location").get(0);
        String json = waitForScan(callUrl);
        return build(json);
    }

    private String waitForScan(String callUrl) throws InterruptedException, HSException {
        int delay = 200; // milliseconds

        // Only the sleeps count against this budget, not the time spent on requests. With a
        // timeout of 1000 the loop polls with 1000, 800, 600, 400 and 200 remaining, five GETs,
        // then throws. The do-while polls at least once even if the timeout is zero or negative.
        long timeout = ServiceConfiguration.getParseTimeout();
        do {
            HttpResponse<JsonNode> jsonResponse = Unirest.get(callUrl)
                    .header("Ocp-Apim-Subscription-Key", getKey())
                    .header("Accept", "application/json")
                    .asJson();
            JsonNode json = jsonResponse.getBody();
            // Any status other than succeeded, including a failed one, is treated as still running
            // and is polled again.
            String status = json.getObject().getString("status");
            if ("succeeded".equals(status)) {
                return json.toPrettyString();
            }

            // call not done yet
            TimeUnit.MILLISECONDS.sleep(delay);
            timeout -= delay;
        } while (timeout > 0);
        throw new HSException("Azure OCR callback time out.");
    }

    @Override
    List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Ocr ocr = new Gson().fromJson(json, Ocr.class);

        // Words are collected across all pages and lines; the line text itself is not used, only
        // its words.
        List<ReadResult> results = ocr.analyzeResult.readResults;
        for (ReadResult r : results) {
            for (Line l : r.lines) {
                for (Word w : l.words) {
                    if (w.confidence < getThreshold()) {
                        continue;
                    }

                    TagModel tag = new TagModel(w.text, w.confidence);
                    List<Point2D.Float> points = calculatePoints(w.boundingBox, r.height, r.width);
                    tag.setPositions(points);
                    tagModels.add(tag);
                }
            }
        }
        return tagModels;
    }

    /**
     * boundingBox holds eight ints as x,y pairs for the four corners. Each value is divided by the
     * page width or height, so an x of 10 on a 100-wide page becomes 0.1.
     */
    private static List<Point2D.Float> calculatePoints(int[] boundingBox, int height, int width) {
        List<Point2D.Float> points = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            float x = (float) boundingBox[i * 2] / width;
            float y = (float) boundingBox[i * 2 + 1] / height;
            Point2D.Float p = new Point2D.Float(x, y);
            points.add(p);
        }
        return points;
    }

    @SuppressWarnings("unused")
    private class Ocr {
        String status;
        String createdDateTime;
        String lastUpdatedDateTime;
        AnalyzeResult analyzeResult;
    }

    @SuppressWarnings("unused")
    private class AnalyzeResult {
        String version;
        String modelVersion;
        List<ReadResult> readResults;
    }

    @SuppressWarnings("unused")
    private class ReadResult {
        int page;
        float angle;
        int width;
        int height;
        String unit;
        List<Line> lines;
    }

    @SuppressWarnings("unused")
    private class Line {
        int[] boundingBox;
        String text;
        Object appearance;
        List<Word> words;
    }

    @SuppressWarnings("unused")
    private class Word {
        int[] boundingBox;
        String text;
        float confidence;
    }
}
