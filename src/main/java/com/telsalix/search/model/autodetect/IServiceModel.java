package com.telsalix.search.model.autodetect;

import com.telsalix.search.exception.HSException;

import kong.unirest.UnirestException;

/**
 * Base interface for implementing service models.
 * These can be AI models with external or internal services.
 * Services can implement different features.
 */
public interface IServiceModel {

    /**
     * Shows that service is alive.
     */
    boolean isUp() throws UnirestException, HSException;

    /**
     * Gets the description of this model.
     */
    String getName();

    /**
     * Gets the host/region of this model.
     */
    String getHost() throws HSException;

    /**
     * Gets the required confidence threshold for this model.
     */
    float getThreshold();

    /**
     * Gets the amount of result parts for this model.
     */
    int getBest();
}
