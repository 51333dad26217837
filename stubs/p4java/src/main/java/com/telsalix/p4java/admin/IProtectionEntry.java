// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.admin;

import com.telsalix.p4java.core.IMapEntry;

/** A line of the protections table. */
public interface IProtectionEntry {
    /** @return access mode, e.g. read, write, admin, super, =read */
    String getMode();

    /** @return include, exclusion, overlay or ditto */
    IMapEntry.EntryType getType();

    /** @return depot path pattern (without the leading - of exclusions) */
    String getLeft();
}
