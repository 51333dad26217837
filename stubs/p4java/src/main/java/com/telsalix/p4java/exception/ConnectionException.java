// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.exception;

/** The server could not be reached or the connection broke. */
public class ConnectionException extends P4JavaException {
    /** @param message error text */
    public ConnectionException(String message) {
        super(message);
    }
}
