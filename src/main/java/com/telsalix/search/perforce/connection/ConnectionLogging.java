package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.server.callback.ICommandCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the commands a connection sends to the version-control server: commands and their
 * messages at debug, error messages at warn.
 */
public class ConnectionLogging implements ICommandCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionLogging.class);

    /**
     * The connection's hash code, the id CloseableConnection logs it with.
     */
    private final int id;

    /**
     * Creates the callback for one connection.
     *
     * @param p4 the connection whose commands are logged
     */
    public ConnectionLogging(CloseableConnection p4) {
        // Only the hash code is kept, not the connection itself.
        this.id = p4.hashCode();
    }

    @Override
    public void commandStarted(int key, String command) {
        // key tags one command, so its start, messages and finish can be matched across
        // interleaved log lines.
        LOGGER.debug("P4: " + id + " [" + key + "] " + command);
    }

    @Override
    public void commandFinished(int key, String command, long millis) {
        LOGGER.debug("P4: " + id + " [" + key + "] " + command + " done in " + millis + " ms");
    }

    @Override
    public void commandMessage(int key, String message, boolean error) {
        // Server errors go to warn, so they appear even when debug logging is off.
        if (error) {
            LOGGER.warn("P4: " + id + " [" + key + "] " + message);
        } else {
            LOGGER.debug("P4: " + id + " [" + key + "] " + message);
        }
    }
}
