package com.telsalix.search.exception;

/**
 * A dependency stayed unavailable after retries (HTTP 500).
 */
public class HSUnavailableException extends HSException {

    /**
     * @param e cause, reported as "hs.error^" plus its message
     */
    public HSUnavailableException(final Exception e) {
        // Only a cause is accepted. Its message is reported under the hs.error key.
        super(e);
    }
}
