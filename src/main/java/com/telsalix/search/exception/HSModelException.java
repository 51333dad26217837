package com.telsalix.search.exception;

/**
 * Request for a model or type the service does not support (HTTP 400).
 */
public class HSModelException extends HSException {

    /**
     * @param message text, or a message key "hs.key^param" decoded by HSException
     */
    public HSModelException(final String message) {
        // Same message handling as every HSException; only the HTTP status differs.
        super(message);
    }
}
