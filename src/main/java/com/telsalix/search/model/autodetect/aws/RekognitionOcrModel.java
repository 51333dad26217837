/*
 * Reads text from an image with Rekognition DetectText and turns each detected word into a tag.
 * Each word's confidence is converted from a percentage to a fraction, and its polygon points are
 * copied into the tag's positions. Region and credentials come from the shared Rekognition base.
 * No confidence or count limit is applied, either in the request or afterwards.
 */
package com.telsalix.search.model.autodetect.aws;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.autodetect.IOcrModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.rekognition.model.DetectTextRequest;
import software.amazon.awssdk.services.rekognition.model.DetectTextResponse;
import software.amazon.awssdk.services.rekognition.model.Image;
import software.amazon.awssdk.services.rekognition.model.Point;
import software.amazon.awssdk.services.rekognition.model.TextDetection;
import software.amazon.awssdk.services.rekognition.model.TextTypes;

/**
 * AWS Rekognition OCR model.
 */
public class RekognitionOcrModel
        extends RekognitionDefaultModel
        implements IOcrModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(RekognitionOcrModel.class);

    /**
     * Creates a new instance.
     */
    public RekognitionOcrModel() {
    }

    /**
     * Gets the description of this model.
     */
    @Override
    public String getName() {
        return "AWS Rekognition - Optical Character Recognition";
    }

    @Override
    public float getThreshold() {
        // Reports no threshold, and fetch keeps every word whatever its confidence.
        return 0f;
    }

    @Override
    public int getBest() {
        // Reports no result limit; every word detection is returned.
        return 0;
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws HSRequestException, IOException {
        SdkBytes bytes = SdkBytes.fromInputStream(image);
        Image img = Image.builder().bytes(bytes).build();
        RekognitionClient rekognitionClient = getRekognitionClient();
        // The request carries only the image, so the service's default text filters apply.
        DetectTextRequest request = DetectTextRequest.builder().image(img).build();
        DetectTextResponse result = rekognitionClient.detectText(request);
        List<TagModel> tagModels = new ArrayList<>();
        for (TextDetection text : result.textDetections()) {
            // only single words are kept, lines are skipped
            if (text.type() != TextTypes.WORD) {
                continue;
            }
            // The service gives a percentage; like label detection, it is stored as a fraction.
            TagModel tag = new TagModel(text.detectedText(), text.confidence() / 100f);
            // The tag is added before its positions are set; since it is the same object, the list
            // sees them.
            tagModels.add(tag);
            List<Point2D.Float> positions = new ArrayList<>();
            // Coordinates are copied unchanged and in order, so a four-point polygon gives four
            // positions.
            List<Point> points = text.geometry().polygon();
            for (Point point : points) {
                // Boxed values are unboxed by the Point2D.Float constructor, so a null coordinate
                // would throw NullPointerException.
                Float x = point.x();
                Float y = point.y();
                Point2D.Float p = new Point2D.Float(x, y);
                positions.add(p);
            }
            tag.setPositions(positions);
        }
        // Empty when the image has no WORD detections.
        return tagModels;
    }
}
