// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.exception;

/** The connection settings are unusable. */
public class ConfigException extends P4JavaException {
    /** @param message error text */
    public ConfigException(String message) {
        super(message);
    }
}
