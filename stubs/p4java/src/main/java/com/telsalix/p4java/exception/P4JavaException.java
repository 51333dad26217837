// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.exception;

/** Checked base of every error raised by the library. */
public class P4JavaException extends Exception {
    /** @param message error text */
    public P4JavaException(String message) {
        super(message);
    }

    /** @param cause wrapped error */
    public P4JavaException(Throwable cause) {
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }
}
