package com.telsalix.search.exception;

/**
 * Requested item does not exist (HTTP 404).
 */
public class HSNotFoundException extends HSException {

    /**
     * @param message text, or a message key "hs.key^param" decoded by HSException
     */
    public HSNotFoundException(final String message) {
        // Message handling belongs to HSException; this class only marks the 404 case.
        super(message);
    }
}
