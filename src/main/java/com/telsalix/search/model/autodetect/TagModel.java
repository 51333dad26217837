package com.telsalix.search.model.autodetect;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.DefaultModel;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Base class for label detection tag models.
 * This is mostly just a container class.
 */
public class TagModel extends DefaultModel {
    private String tag;
    private float confidence;
    private List<Point2D.Float> positions;

    /**
     * Empty constructor for framework.
     */
    public TagModel() {
    }

    /**
     * Creates tag.
     * @param tag Tag value
     * @param confidence Required confidence
     */
    public TagModel(String tag, float confidence) {
        this.tag = tag;
        this.confidence = confidence;
    }

    /**
     * Gets the tag description.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Gets the confidence value.
     */
    public float getConfidence() {
        return confidence;
    }

    /**
     * Gets the positions/spans for location of tag.
     */
    public List<Point2D.Float> getPositions() {
        return positions;
    }

    /**
     * Sets the location of the tag.
     */
    public void setPositions(List<Point2D.Float> positions) {
        this.positions = positions;
    }

    /**
     * Checks if the this model matches the passed values.
     * @param tag Tag string
     * @return Returns true if this tag exists, otherwise false.
     */
    public boolean contains(String tag) {
        // Uses the configured threshold as the minimum confidence, so a tag only matches if it was
        // detected at least that confidently.
        float threshold = ServiceConfiguration.getAutoThreshold();
        return contains(new TagModel(tag, threshold));
    }

    /**
     * Checks if the this model matches the passed tag.
     * @param tag Tag
     * @return Returns true if this tag exists, otherwise false.
     */
    public boolean contains(TagModel tag) {
        float threshold = tag.getConfidence();
        String text = tag.getTag();
        // Text comparison ignores case, so "Cat" matches "cat"; a null tag on this instance throws
        // NullPointerException.
        if (!this.tag.equalsIgnoreCase(text)) {
            return false;
        }
        // Written as a negated less-than so a confidence equal to the threshold matches; with 0.7
        // against 0.7 this returns true.
        return !(this.confidence < threshold);
    }
}
