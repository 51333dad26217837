/*
 * Detects labels in an image with Rekognition DetectLabels and returns them as tags. The threshold
 * and best count come from configuration when the model is constructed. They are sent as the
 * request's minimum confidence and label limit, so the service does the filtering and fetch keeps
 * every label it returns. The language is read and exposed but isn't part of the request.
 */
package com.telsalix.search.model.autodetect.aws;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.IDetectModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.DetectLabelsRequest;
import software.amazon.awssdk.services.rekognition.model.DetectLabelsResponse;
import software.amazon.awssdk.services.rekognition.model.Image;
import software.amazon.awssdk.services.rekognition.model.Label;

/**
 * AWS Rekognition model.
 */
public class RekognitionLabelsModel
        extends RekognitionDefaultModel
        implements IDetectModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(RekognitionLabelsModel.class);

    private final String lang = ServiceConfiguration.getAutoDetectLang();
    /**
     * A fraction in configuration; fetch scales it to a percentage for the service.
     */
    private final float threshold = ServiceConfiguration.getAutoThreshold();
    private final int best = ServiceConfiguration.getAutoBest();

    /**
     * Creates a new instance.
     */
    public RekognitionLabelsModel() {
    }

    /**
     * Gets the description of this model.
     */
    @Override
    public String getName() {
        return "AWS Rekognition - Label detection";
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException {
        // Reads the whole image stream into memory before the request is built.
        SdkBytes bytes = SdkBytes.fromInputStream(image);
        Image img = Image.builder().bytes(bytes).build();
        // A new client is built for each fetch, so a bad key or region throws HSRequestException
        // before anything is sent.
        RekognitionClient rekognitionClient = getRekognitionClient();
        // Rekognition works with percentages, the model with fractions
        DetectLabelsRequest request = DetectLabelsRequest.builder()
                .image(img)
                .maxLabels(getBest())
                .minConfidence(getThreshold() * 100f)
                .build();
        // For example, a threshold of 0.8 and a best of 5 ask for at most 5 labels at 80 percent
        // or more. A returned confidence of 92.5 becomes 0.925 below.
        DetectLabelsResponse result = rekognitionClient.detectLabels(request);
        List<TagModel> tagModels = new ArrayList<>();
        // Labels keep the order of the response; positions stay null because no geometry is
        // copied.
        for (Label label : result.labels()) {
            float confidence = label.confidence() / 100f;
            TagModel tag = new TagModel(label.name(), confidence);
            tagModels.add(tag);
        }
        return tagModels;
    }

    /**
     * Gets the required confidence for this model.
     */
    @Override
    public float getThreshold() {
        return threshold;
    }

    /**
     * Gets the amount of best matches for this model.
     */
    @Override
    public int getBest() {
        return best;
    }

    /**
     * Gets the selected language for the model.
     */
    public String getLang() {
        return lang;
    }
}
