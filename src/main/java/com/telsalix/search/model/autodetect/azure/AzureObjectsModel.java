/*
 * Runs object detection against Azure. The inherited fetch posts the image to the detect endpoint.
 * build keeps detected objects that meet the confidence threshold, up to getBest of them. Each
 * kept object's bounding box becomes two corner points scaled by the image size from the response
 * metadata.
 */
package com.telsalix.search.model.autodetect.azure;

import com.google.gson.Gson;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.IDetectModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration model for Azure object detection
 */
public class AzureObjectsModel extends AzureDefaultModel implements IDetectModel {
    public AzureObjectsModel() {
        super();
    }

    @Override
    public String getName() {
        return "Azure Computer Vision - Object detection";
    }

    @Override
    public String getUrl() throws HSException {
        return getHost() + "vision/v3.2/detect?model-version=latest";
    }

    @Override
    public List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Detect detect = new Gson().fromJson(json, Detect.class);
        int height = detect.metadata.height;
        int width = detect.metadata.width;
        // Objects are taken in response order, so the cap keeps the first qualifying ones rather
        // than re-sorting by confidence. With best at 0 the first qualifying object triggers the
        // break and the list stays empty.
        for (Objects o : detect.objects) {
            if (o.confidence < getThreshold()) {
                continue;
            }
            if (tagModels.size() >= getBest()) {
                break;
            }
            TagModel tag = new TagModel(o.object, o.confidence);
            List<Point2D.Float> points = calculatePoints(o.rectangle, height, width);
            tag.setPositions(points);
            tagModels.add(tag);
        }
        return tagModels;
    }

    /**
     * Returns the top-left and bottom-right corners as fractions of the image. For x=50 and w=100
     * in a 500-wide image, x1 = 0.1 and x2 = 0.3.
     */
    private static List<Point2D.Float> calculatePoints(Rectangle rectangle, int height, int width) {
        List<Point2D.Float> points = new ArrayList<>();
        float x1 = (float)rectangle.x / width;
        float y1 = (float) rectangle.y / height;
        Point2D.Float p1 = new Point2D.Float(x1, y1);
        points.add(p1);
        float x2 = (float)(rectangle.x + rectangle.w) / width;
        float y2 = (float) (rectangle.y + rectangle.h) / height;
        Point2D.Float p2 = new Point2D.Float(x2, y2);
        points.add(p2);
        return points;
    }

    /**
     * Gson target mirroring the response JSON; build reads only objects and metadata.
     */
    @SuppressWarnings("unused")
    private class Detect {
        List<Objects> objects;
        String requestId;
        Metadata metadata;
        String modelVersion;
    }

    @SuppressWarnings("unused")
    private class Objects {
        Rectangle rectangle;
        String object;
        float confidence;
    }

    private class Rectangle {
        int x;
        int y;
        int w;
        int h;
    }
}
