package com.telsalix.search.exception;

/**
 * Failure talking to Elasticsearch (HTTP 500).
 */
public class HSElasticException extends HSException {

    /**
     * @param message text, or a message key "hs.key^param" decoded by HSException
     */
    public HSElasticException(final String message) {
        // Passed through unchanged. HSException decides whether it is a key or plain text.
        super(message);
    }

    /**
     * @param e cause, reported as "hs.error^" plus its message
     */
    public HSElasticException(final Exception e) {
        // Wraps the cause's message, not the cause's own class.
        super(e);
    }
}
