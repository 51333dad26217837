// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.server;

/** Commands run by name; toString() is the command name. */
public enum CmdSpec {
    CHANGES, DESCRIBE;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
