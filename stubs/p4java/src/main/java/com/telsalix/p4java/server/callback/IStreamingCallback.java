// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.server.callback;

import com.telsalix.p4java.exception.P4JavaException;

import java.util.Map;

/** Receives the result maps of a streamed command. */
public interface IStreamingCallback {
    /**
     * @param resultMap one result
     * @param key the key given to the command
     * @return false to stop early
     */
    boolean handleResult(Map<String, Object> resultMap, int key);

    /**
     * @param key the key given to the command
     * @param error null when the command succeeded
     */
    void endResults(int key, P4JavaException error);
}
