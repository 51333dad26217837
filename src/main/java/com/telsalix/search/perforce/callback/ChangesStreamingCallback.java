package com.telsalix.search.perforce.callback;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.server.callback.IStreamingCallback;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the change numbers streamed by a "changes" command, in server order (newest first).
 */
public class ChangesStreamingCallback implements IStreamingCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangesStreamingCallback.class);

    /**
     * The connection's hash code, used in log lines.
     */
    private final int id;
    /**
     * Filled on the callback thread and not synchronized. Read getChanges only once isDone is
     * true.
     */
    private final List<Integer> changes = new ArrayList<>();
    /**
     * volatile, so a thread polling isDone sees both fields without taking the lock.
     */
    private volatile boolean done;
    private volatile P4JavaException exception;

    /**
     * Creates the callback for a command run on the given connection.
     *
     * @param p4 the connection the command runs on
     */
    public ChangesStreamingCallback(CloseableConnection p4) {
        this.id = p4.hashCode();
    }

    /**
     * Adds the "change" number of one result; results without one are skipped.
     */
    @Override
    public boolean handleResult(Map<String, Object> resultMap, int key) {
        Object change = resultMap.get("change");
        if (change != null) {
            // Parsed from the value's text. A non-numeric change throws NumberFormatException out
            // of the callback.
            changes.add(Integer.valueOf(change.toString()));
        }
        // Returning true keeps results streaming.
        return true;
    }

    /**
     * Marks the command done (failed when error is set) and wakes any waiting thread.
     */
    @Override
    public void endResults(int key, P4JavaException error) {
        synchronized (this) {
            // The exception is written before done, so a thread that sees done also sees the
            // error.
            exception = error;
            done = true;
            LOGGER.debug("P4: " + id + " changes: " + changes.size() + (error != null ? " failed: " + error.getMessage() : ""));
            // Waiters on this object should loop on isDone, since a wakeup alone does not prove
            // completion.
            notifyAll();
        }
    }

    /**
     * Whether the command has ended.
     *
     * @return true after endResults
     */
    public boolean isDone() {
        return done;
    }

    /**
     * Whether the command ended with an error.
     *
     * @return true if it failed
     */
    public boolean isFail() {
        return exception != null;
    }

    /**
     * Get the error the command ended with.
     *
     * @return the error, or null
     */
    public P4JavaException getException() {
        return exception;
    }

    /**
     * Get the collected change numbers.
     *
     * @return change numbers in server order
     */
    public List<Integer> getChanges() {
        return changes;
    }
}
