package com.telsalix.search.exception;

/**
 * Failure from the version-control server connection (HTTP 500).
 */
public class HSP4JavaException extends HSException {

    /**
     * @param message text, or a message key "hs.key^param" decoded by HSException
     */
    public HSP4JavaException(final String message) {
        // Message handling belongs to HSException; this class only marks server-connection
        // failures.
        super(message);
    }
}
