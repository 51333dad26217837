package com.telsalix.search.exception;

/**
 * Missing or rejected credentials (HTTP 401).
 */
public class HSUnauthorized extends HSException {

    /**
     * @param message text, or a message key "hs.key^param" decoded by HSException
     */
    public HSUnauthorized(final String message) {
        // Message handling belongs to HSException; this class only marks the 401 case.
        super(message);
    }
}
