// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core;

/** Summary of a change; only its visibility enum is used. */
public interface IChangelistSummary {
    /** Who may see a submitted change. */
    enum Visibility { PUBLIC, RESTRICTED }
}
