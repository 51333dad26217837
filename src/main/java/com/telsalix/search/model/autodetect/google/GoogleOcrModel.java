/*
 * Text detector that asks for TEXT_DETECTION, then walks the first response's full text annotation
 * page by page, block by block and paragraph by paragraph, turning each word of a TEXT block into
 * one tag. A word's text is its symbols joined in order, and its score is fixed at 1.0. Its
 * positions are its bounding box corners scaled by the page size to fractions. No threshold or
 * result cap is applied here, so every word found becomes a tag. The nested classes mirror the
 * reply's JSON so Gson can bind it by field name.
 */
package com.telsalix.search.model.autodetect.google;

import com.google.gson.Gson;
import com.telsalix.search.model.autodetect.IOcrModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class GoogleOcrModel extends GoogleDefaultModel implements IOcrModel {

    @Override
    public String getName() {
        return "Google Vision - Optical Character Recognition";
    }

    @Override
    String getType() {
        return "TEXT_DETECTION";
    }

    @Override
    String getUrl() {
        return getHost() + "/v1/images:annotate?key=" + getKey();
    }

    @Override
    List<TagModel> build(String json) {
        List<TagModel> tagModels = new ArrayList<>();
        Ocr ocr = new Gson().fromJson(json, Ocr.class);
        // An empty responses list and a missing fullTextAnnotation both yield an empty list rather
        // than an error.
        if (ocr.responses.isEmpty()) return tagModels;
        Response base = ocr.responses.get(0);
        FullTextAnnotation full = base.fullTextAnnotation;
        // The service leaves fullTextAnnotation out when the image holds no text.
        if (full == null) return tagModels;
        for (Page page : full.pages) {
            // Page size is read per page, so each word is scaled against the page it sits on.
            int height = page.height;
            int width = page.width;
            for (Block block : page.blocks) {
                // The literal is on the left, so a block with no blockType is skipped instead of
                // throwing.
                if (!"TEXT".equals(block.blockType)) continue;
                for (Paragraph paragraph : block.paragraphs) {
                    for (Word word : paragraph.words) {
                        // Symbols are joined with nothing between them, so symbols "c", "a", "t"
                        // give "cat".
                        String text = "";
                        for (Symbol symbol : word.symbols) {
                            text += symbol.text;
                        }
                        BoundingBox box = word.boundingBox;
                        // The score is not read from the reply; every word gets 1.0.
                        TagModel tag = new TagModel(text, 1.0f);
                        List<Point2D.Float> points = calculatePoints(box, height, width);
                        tag.setPositions(points);
                        tagModels.add(tag);
                    }
                }
            }
        }
        return tagModels;
    }

    /**
     * Turns pixel vertices into coordinates relative to the page, so vertex (300, 150) on a 600 by
     * 300 page gives (0.5, 0.5). The cast binds to v.x before the division, so the division is
     * done in float and the fraction is kept. A coordinate missing from the JSON stays at the int
     * default of 0.
     */
    private static List<Point2D.Float> calculatePoints(BoundingBox box, int height, int width) {
        List<Point2D.Float> points = new ArrayList<>();
        for (Vertex v : box.vertices) {
            float x = (float) v.x/width;
            float y = (float) v.y/height;
            Point2D.Float p = new Point2D.Float(x, y);
            points.add(p);
        }
        return points;
    }

    private class Ocr {
        List<Response> responses;
    }

    private class Response {
        List<TextAnnotation> textAnnotations;
        FullTextAnnotation fullTextAnnotation;
    }

    private class TextAnnotation {
        String locale;
        String description;
        BoundingPoly boundingPoly;
    }

    private class FullTextAnnotation {
        List<Page> pages;
    }

    private class Page {
        Property property;
        int width;
        int height;
        List<Block> blocks;
    }

    private class Property {
        List<DetectedLanguage> detectedLanguages;
    }

    private class DetectedLanguage {
        String languageCode;
        float confidence;
    }

    private class Block {
        BoundingBox boundingBox;
        List<Paragraph> paragraphs;
        String blockType;
    }

    private class BoundingBox {
        List<Vertex> vertices;
    }

    private class Paragraph {
        List<Word> words;
    }

    private class Word {
        Property property;
        BoundingBox boundingBox;
        List<Symbol> symbols;
    }

    private class Symbol {
        BoundingBox boundingBox;
        String text;
    }

    private class BoundingPoly {
        List<Vertex> vertices;
    }

    private class Vertex {
        int x;
        int y;
    }
}
