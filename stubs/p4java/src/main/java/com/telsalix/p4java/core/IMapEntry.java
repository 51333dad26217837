// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core;

/** A line of a mapping (view or protections table). */
public interface IMapEntry {
    /** Kind of line: include, exclusion (-), overlay (+) or ditto (&). */
    enum EntryType { INCLUDE, EXCLUDE, OVERLAY, DITTO }
}
