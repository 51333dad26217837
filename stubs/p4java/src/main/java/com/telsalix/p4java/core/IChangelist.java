// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core;

import java.util.Date;

/** A submitted change. */
public interface IChangelist extends IChangelistSummary {
    /** @return change number */
    int getId();

    /** @return submit time */
    Date getDate();

    /** @return client workspace of the change */
    String getClientId();

    /** @return submitting user */
    String getUsername();

    /** @return full description */
    String getDescription();

    /** @return PUBLIC or RESTRICTED */
    Visibility getVisibility();
}
