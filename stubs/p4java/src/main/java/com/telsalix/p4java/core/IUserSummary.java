// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core;

/** A user account. */
public interface IUserSummary {
    /** @return login name */
    String getLoginName();

    /** @return full name */
    String getFullName();

    /** @return email address */
    String getEmail();
}
