/*
 * Reports the state of the OCR service by building an OcrFactory and copying its description and
 * status. A failed request becomes FAIL, with the error message shown.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.autodetect.OcrFactory;

public class OcrStatus extends ServiceStatus {

    public OcrStatus() {
        super("OCR", "Optical Character Recognition service");
        try {
            OcrFactory ocrFactory = new OcrFactory();
            description = ocrFactory.description();
            status = ocrFactory.status();
        } catch (HSRequestException e) {
            description = e.getLocalizedMessage();
            status = STATUS.FAIL;
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

}
