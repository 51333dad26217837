// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core.file;

/** Summed sizes of the revisions of a path (sizes -a -s). */
public interface IFileSize {
    /** @return the path the sizes are for */
    String getDepotFile();

    /** @return number of file revisions */
    long getFileCount();

    /** @return total bytes */
    long getFileSize();
}
