// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.admin;

/** A server property. */
public interface IProperty {
    /** @return property name */
    String getName();

    /** @return property value */
    String getValue();
}
