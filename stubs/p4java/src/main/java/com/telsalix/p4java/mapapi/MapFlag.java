// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.mapapi;

/** Kind of a mapping line: map (include), unmap (exclude), remap (overlay), andmap (ditto). */
public enum MapFlag { MfMap, MfUnmap, MfRemap, MfAndmap }
