package com.telsalix.search.indexer;

/**
 * Failure of an indexing task.
 */
public class IndexException extends Exception {

    /**
     * @param message reason
     */
    public IndexException(String message) {
        super(message);
    }

    /**
     * @param e cause; its message becomes this exception's message
     */
    public IndexException(Exception e) {
        // Keeps the cause for the stack trace. A null e throws NullPointerException.
        super(e.getLocalizedMessage(), e);
    }
}
