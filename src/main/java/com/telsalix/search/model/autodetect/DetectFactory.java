/*
 * Picks one label-detection model from the configured auto-detect model name and passes image tag
 * requests on to it. The constructor resolves the name once through initModel and keeps the result
 * in a final field, so this instance never switches to a different model later. An empty name
 * leaves the model null, which means detection is disabled: fetch then returns an empty list, and
 * the inherited ServiceFactory status and description report WARNING and "Disabled". An
 * unrecognised name makes the constructor throw HSRequestException.
 */
package com.telsalix.search.model.autodetect;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.autodetect.aws.RekognitionLabelsModel;
import com.telsalix.search.model.autodetect.azure.AzureObjectsModel;
import com.telsalix.search.model.autodetect.azure.AzureTagsModel;
import com.telsalix.search.model.autodetect.deep.DeepDetectModel;
import com.telsalix.search.model.autodetect.google.GoogleLabelModel;
import com.telsalix.search.model.autodetect.mock.MockedTagsModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.UnirestException;

/**
 * Factory class to match label detection model with configuration values.
 */
public class DetectFactory extends ServiceFactory {
    /**
     * Null only when the configured name is empty; fetch and get both test for that case.
     */
    private final IDetectModel model;

    /**
     * Creates a new instance.
     */
    public DetectFactory() throws HSRequestException {
        this.model = initModel();
    }

    /**
     * Fetches a list of tags for the specified image.
     *
     * @param image Image input stream
     * @return Returns a list of tags
     */
    public List<TagModel> fetch(InputStream image)
            throws UnirestException, IOException, HSException, InterruptedException {
        // When detection is disabled, a new empty list is returned instead of null, so callers can
        // iterate without a check.
        if (model == null) {
            return new ArrayList<>();
        }
        return model.fetch(image);
    }

    /**
     * Initializes the model from class in configuration.
     */
    private IDetectModel initModel() throws HSRequestException {
        String model = ServiceConfiguration.getAutoDetectModel();
        // Names must match exactly, including case, so "azuretagsmodel" falls through to the
        // default branch and throws. A null name would raise NullPointerException at the switch.
        switch(model) {
            case "":
                return null;
            case "MockedTagsModel":
                return new MockedTagsModel();
            case "AzureTagsModel":
                return new AzureTagsModel();
            case "AzureObjectsModel":
                return new AzureObjectsModel();
            case "DeepDetectModel":
                return new DeepDetectModel();
            case "GoogleLabelModel":
                return new GoogleLabelModel();
            case "RekognitionLabelsModel":
                return new RekognitionLabelsModel();
            default:
                throw new HSRequestException("DetectFactory does not support class: " + model);
        }
    }

    /**
     * Gets the currently configured model.
     */
    @Override
    public IServiceModel get() {
        // May be null; ServiceFactory.status and description treat null as a disabled service.
        return model;
    }
}
