/*
 * Shared base for the Azure Computer Vision detectors. The constructor copies host, language, key,
 * threshold and best-count from ServiceConfiguration once, so an existing instance does not see
 * later configuration changes. Subclasses supply getUrl for their endpoint and build to turn a
 * response body into TagModel results. fetch posts the image to getUrl and hands the body to
 * build. Every request sends the subscription key header, and endpoint URLs are formed by
 * appending a relative path to getHost.
 */
package com.telsalix.search.model.autodetect.azure;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.IDetectModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base model for Azure Computer Vision models. Authenticates with the configured subscription key.
 */
public abstract class AzureDefaultModel implements IDetectModel {
    private final static Logger LOGGER = LoggerFactory.getLogger(AzureDefaultModel.class);

    private final String host;
    private final String lang;
    private final String key;

    private final float threshold;
    private final int best;

    /**
     * Parses one response body into tags; fetch calls it only after HSException.check has passed.
     */
    abstract List<TagModel> build(String json);

    public abstract String getUrl() throws HSException;

    public AzureDefaultModel() {
        this.host = ServiceConfiguration.getAutoDetectHost();
        this.lang = ServiceConfiguration.getAutoDetectLang();
        this.key = ServiceConfiguration.getAutoDetectKey();

        this.threshold = ServiceConfiguration.getAutoThreshold();
        this.best = ServiceConfiguration.getAutoBest();
    }

    @Override
    public boolean isUp() throws UnirestException, HSException {
        // getHost can throw before any request is sent, and the try below does not catch that, so
        // a host without a protocol propagates as an exception instead of returning false.
        String url = getHost() + "vision/v3.2/models";
        HttpResponse<String> response = Unirest.get(url)
                .header("Ocp-Apim-Subscription-Key", getKey())
                .asString();
        try {
            HSException.check(response);
            return true;
        } catch (HSException e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public List<TagModel> fetch(InputStream image) throws UnirestException, HSException, IOException, InterruptedException {
        // The whole stream is read into memory because the body is sent as one raw octet-stream.
        byte[] bytes = IOUtils.toByteArray(image);
        HttpResponse<String> response = Unirest.post(getUrl())
                .header("Ocp-Apim-Subscription-Key", getKey())
                .header("Content-Type", "application/octet-stream")
                .body(bytes)
                .asString();
        HSException.check(response);
        String responseJson = response.getBody();
        return build(responseJson);
    }

    @Override
    public String getHost() throws HSException {
        if (!host.startsWith("http")) {
            throw new HSException("Azure host missing protocol http(s)");
        }
        // The slash is added only when missing, so hosts configured with or without one produce
        // the same joined URLs.
        return !host.endsWith("/") ? host + "/" : host;
    }

    public String getLang() {
        return lang;
    }

    public String getKey() {
        return key;
    }

    @Override
    public float getThreshold() {
        return threshold;
    }

    @Override
    public int getBest() {
        return best;
    }

    /**
     * Image size block of the response; AzureObjectsModel divides pixel coordinates by these width
     * and height values.
     */
    @SuppressWarnings("unused")
    public class Metadata {
        int height;
        int width;
        String format;
    }
}
