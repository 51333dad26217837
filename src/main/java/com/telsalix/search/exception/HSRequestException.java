package com.telsalix.search.exception;

/**
 * Bad request from the caller (HTTP 400).
 */
public class HSRequestException extends HSException {

    /**
     * @param message text, or a message key "hs.key^param" decoded by HSException
     */
    public HSRequestException(final String message) {
        super(message);
    }

    /**
     * @param e cause, reported as "hs.error^" plus its message
     */
    public HSRequestException(final Exception e) {
        // Use this form for a caught exception; its message becomes the parameter of the hs.error
        // key.
        super(e);
    }
}
