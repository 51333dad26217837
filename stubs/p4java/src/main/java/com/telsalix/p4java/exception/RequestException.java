// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.exception;

/** The server rejected a command; carries the server's numeric error code. */
public class RequestException extends P4JavaException {
    private final int uniqueCode;

    /**
     * @param message error text
     * @param uniqueCode server error code (0 when unknown)
     */
    public RequestException(String message, int uniqueCode) {
        super(message);
        this.uniqueCode = uniqueCode;
    }

    /** @return the server's error code, e.g. 7116 when server extensions are disabled */
    public int getUniqueCode() {
        return uniqueCode;
    }
}
