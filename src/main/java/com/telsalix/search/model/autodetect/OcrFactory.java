package com.telsalix.search.model.autodetect;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.autodetect.aws.RekognitionOcrModel;
import com.telsalix.search.model.autodetect.azure.AzureOcrModel;
import com.telsalix.search.model.autodetect.google.GoogleOcrModel;
import com.telsalix.search.model.autodetect.mock.MockedOcrModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

/**
 * Factory class to match OCR detection model with configuration values.
 */
public class OcrFactory extends ServiceFactory {
    private final IOcrModel model;

    /**
     * Creates a new instance.
     */
    public OcrFactory() throws HSRequestException {
        // The model is resolved once, at construction; an unsupported name makes construction
        // throw.
        this.model = initModel();
    }

    /**
     * Fetches a list of OCR tags for the specified image.
     *
     * @param image Image input stream
     * @return Returns a list of tags
     */
    public List<TagModel> fetch(InputStream image)
            throws UnirestException, IOException, HSException, InterruptedException {
        // A null model means OCR is disabled, so callers get an empty, modifiable list instead of
        // an error.
        if (model == null) {
            return new ArrayList<>();
        }
        return model.fetch(image);
    }

    /**
     * Initializes the model from class in configuration.
     */
    private IOcrModel initModel() throws HSRequestException {
        String model = ServiceConfiguration.getOcrModel();
        // Names are matched exactly and case-sensitively; an empty value disables OCR, any other
        // unknown value throws.
        switch(model) {
            case "":
                return null;
            case "MockedOcrModel":
                return new MockedOcrModel();
            case "AzureOcrModel":
                return new AzureOcrModel();
            case "RekognitionOcrModel":
                return new RekognitionOcrModel();
            case "GoogleOcrModel":
                return new GoogleOcrModel();
            default:
                throw new HSRequestException("OcrFactory does not support class: " + model);
        }
    }

    /**
     * Gets the currently configured model.
     */
    @Override
    public IServiceModel get() {
        return model;
    }
}
