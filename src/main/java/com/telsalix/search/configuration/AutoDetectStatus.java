/*
 * Reports the state of the image detection service by building a DetectFactory and copying its
 * description and status.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.autodetect.DetectFactory;

public class AutoDetectStatus extends ServiceStatus {

    public AutoDetectStatus() {
        super("auto-detect", "Image detection service");
        try {
            DetectFactory detectFactory = new DetectFactory();
            description = detectFactory.description();
            status = detectFactory.status();
        } catch (HSRequestException e) {
            // A failed detection request is reported as FAIL, with the error message shown in
            // place of a description.
            description = e.getLocalizedMessage();
            status = STATUS.FAIL;
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

}
