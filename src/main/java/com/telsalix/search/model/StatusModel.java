package com.telsalix.search.model;

/**
 * The "status" block of every response.
 */
public class StatusModel extends DefaultModel {
    private final int code;
    private final String message;

    /**
     * @param code    HTTP status code
     * @param message status text
     */
    public StatusModel(int code, String message) {
        // message may be null; it is then left out of the JSON.
        this.code = code;
        this.message = message;
    }
}
