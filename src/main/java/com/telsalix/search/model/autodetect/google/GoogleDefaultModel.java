/*
 * Base for detectors that send one image to the annotate service and turn its JSON reply into
 * tags. Host, key, score threshold and result cap are read from ServiceConfiguration each time an
 * instance is created. fetch wraps the image in a GoogleRequestModel, which calls back into
 * getType to pick the feature. It posts the request to the subclass's getUrl, lets
 * HSException.check reject a failed response, then passes the body to the subclass's build.
 * Subclasses supply only the URL, the feature type and the parser.
 */
package com.telsalix.search.model.autodetect.google;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.DefaultModel;
import com.telsalix.search.model.autodetect.IDetectModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GoogleDefaultModel implements IDetectModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(GoogleDefaultModel.class);

    /**
     * These initialisers run for every new instance, so a configuration change reaches only models
     * created after it.
     */
    private final String host = ServiceConfiguration.getAutoDetectHost();
    private final String key = ServiceConfiguration.getAutoDetectKey();
    private final float threshold = ServiceConfiguration.getAutoThreshold();
    private final int best = ServiceConfiguration.getAutoBest();

    abstract String getUrl();
    abstract String getType();
    abstract List<TagModel> build(String json);

    @Override
    public boolean isUp() throws UnirestException {
        // The probe posts to the same URL with no body. Any response that HSException.check
        // accepts counts as up. A rejected response is logged and reported as false rather than
        // thrown, while transport failures still propagate as UnirestException.
        HttpResponse<String> response = Unirest.post(getUrl()).asString();
        try  {
            HSException.check(response);
            return true;
        } catch (HSException e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException {
        DefaultModel request = new GoogleRequestModel(image, this);
        HttpResponse<String> response = Unirest.post(getUrl()).body(request.toJson()).asString();
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    @Override
    public String getHost() {
        // A slash is appended only when missing, so "host" becomes "host/" and "host/" is returned
        // unchanged.
        return host.endsWith("/") ? host : host + "/";
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    public String getKey() {
        return key;
    }
}
