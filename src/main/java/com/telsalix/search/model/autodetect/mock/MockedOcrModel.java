/*
 * OCR model that contacts no service. It always reports itself as up and returns one fixed tag,
 * "test text" with score 1.0, for any image without reading the stream.
 */
package com.telsalix.search.model.autodetect.mock;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.IOcrModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

public class MockedOcrModel implements IOcrModel {

    @Override
    public boolean isUp() throws UnirestException, HSException {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked OCR model";
    }

    @Override
    public List<TagModel> fetch(InputStream image) {
        List<TagModel> list = new ArrayList<>();
        list.add(new TagModel("test text", 1.0f));
        return list;
    }

    /**
     * Unlike the networked models, this returns a null host and zero for threshold and best.
     * Callers that read these values must cope with null.
     */
    @Override
    public String getHost() {
        return null;
    }

    @Override
    public float getThreshold() {
        return 0;
    }

    @Override
    public int getBest() {
        return 0;
    }
}
