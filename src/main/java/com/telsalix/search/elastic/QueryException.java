/*
 * Checked exception holding a message. The cause form stores only the cause's localized message.
 */
package com.telsalix.search.elastic;

public class QueryException extends Exception {
    public QueryException(String message) {
        super(message);
    }

    public QueryException(Throwable cause) {
        super(cause.getLocalizedMessage());
    }
}
