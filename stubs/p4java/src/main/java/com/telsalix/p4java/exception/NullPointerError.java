// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.exception;

/** Unchecked: no usable server or address. */
public class NullPointerError extends RuntimeException {
    /** @param message error text */
    public NullPointerError(String message) {
        super(message);
    }
}
