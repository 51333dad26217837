// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core.file;

/** A file spec: a path with an optional revision or range; results carry revision data. */
public interface IFileSpec {
    /** @return depot path without revision */
    String getDepotPathString();

    /** @return revision number (-1 when none) */
    int getEndRevision();

    /** @return change of this revision */
    int getChangelistId();

    /** @return file type, e.g. text or binary+F */
    String getFileType();

    /** @return action of this revision, or null */
    FileAction getAction();

    /** @return submitting user */
    String getUserName();

    /** @return VALID, INFO or ERROR, never null */
    FileSpecOpStatus getOpStatus();

    /** @return message of an ERROR or INFO spec */
    String getStatusMessage();
}
