/*
 * Detect model that contacts no service. isUp always returns true, and fetch returns a single tag
 * "foo" scored 1.0 whatever image is given.
 */
package com.telsalix.search.model.autodetect.mock;

import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.IDetectModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

public class MockedTagsModel implements IDetectModel {

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException {
        List<TagModel> list = new ArrayList<>();
        list.add(new TagModel("foo", 1.0f));
        return list;
    }

    @Override
    public boolean isUp() throws UnirestException, HSException {
        return true;
    }

    @Override
    public String getName() {
        return "Mocked Tags Model";
    }

    /**
     * There is no host, so null is returned. Threshold and best are 0, and nothing in this class
     * applies them.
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
