/*
 * Shared base for the Rekognition models. When a subclass is constructed, it reads the configured
 * auto-detect host, used as the AWS region id, and the key. Each call to getRekognitionClient
 * builds a fresh client from that region and from static credentials parsed from the key. isUp
 * only checks whether the region appears in the region list of the SDK's Rekognition service
 * metadata. Subclasses supply the name, threshold, best count and fetch.
 */
package com.telsalix.search.model.autodetect.aws;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.autodetect.IServiceModel;

import kong.unirest.UnirestException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rekognition.RekognitionClient;

/**
 * Default AWS Rekognition model.
 */
public abstract class RekognitionDefaultModel implements IServiceModel {
    private final String bucket = "p4search";
    /**
     * These initializers run during subclass construction, so configuration changes after that
     * point don't affect an existing instance.
     */
    private final String host = ServiceConfiguration.getAutoDetectHost();
    private final String key = ServiceConfiguration.getAutoDetectKey();

    /**
     * Shows that service is alive.
     */
    @Override
    public boolean isUp() throws UnirestException, HSException {
        // An unparsable host makes getRegion throw; a parsable host that isn't a Rekognition
        // region returns false.
        return RekognitionClient
                .serviceMetadata()
                .regions()
                .contains(getRegion());
    }

    /**
     * Gets the host/region of this model.
     */
    @Override
    public String getHost() {
        return host;
    }

    /**
     * Gets the access key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Builds credentials from a key in the form "accessKeyId:secretAccessKey".
     */
    protected AwsCredentialsProvider getCredentials()
            throws HSRequestException {
        // split drops trailing empty strings: "abc:def" gives two parts and passes, while "abc:"
        // gives one part and a secret containing a colon gives three, and both are rejected.
        String[] parts = getKey().split(":");
        if (parts.length != 2) {
            throw new HSRequestException("hs.badCredential");
        }
        AwsBasicCredentials credentials = AwsBasicCredentials.create(parts[0], parts[1]);
        return StaticCredentialsProvider.create(credentials);
    }

    protected Region getRegion() throws HSRequestException {
        try {
            // An IllegalArgumentException from Region.of is wrapped so that callers see the
            // request exception type.
            return Region.of(getHost());
        } catch (IllegalArgumentException e) {
            throw new HSRequestException(e);
        }
    }

    protected RekognitionClient getRekognitionClient() throws HSRequestException {
        // The arguments are evaluated in order, so a bad host is reported before a bad key.
        return RekognitionClient.builder()
                .region(getRegion())
                .credentialsProvider(getCredentials())
                .build();
    }
}
