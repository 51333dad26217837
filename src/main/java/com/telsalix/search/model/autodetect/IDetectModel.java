package com.telsalix.search.model.autodetect;

import com.telsalix.search.exception.HSException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.UnirestException;

/**
 * Interface to implement tag models.
 */
public interface IDetectModel extends IServiceModel {
    /**
     * Fetches a list of tags for the specified image.
     *
     * @param image Image input stream
     * @return Returns a list of tags
     */
    List<TagModel> fetch(InputStream image)
            throws UnirestException, HSException, IOException, InterruptedException;
}
