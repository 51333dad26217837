// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.server.callback;

/** Told about every command a connection sends. */
public interface ICommandCallback {
    /**
     * @param key command sequence number on the connection
     * @param command command name and arguments
     */
    void commandStarted(int key, String command);

    /**
     * @param key command sequence number
     * @param command command name and arguments
     * @param millis duration
     */
    void commandFinished(int key, String command, long millis);

    /**
     * @param key command sequence number
     * @param message info or error text from the server
     * @param error true for errors
     */
    void commandMessage(int key, String message, boolean error);
}
