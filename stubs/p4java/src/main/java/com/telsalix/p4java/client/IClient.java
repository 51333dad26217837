// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.client;

import com.telsalix.p4java.core.file.IFileSpec;

import java.util.List;

/** A client workspace spec. */
public interface IClient {
    /** @return workspace root directory */
    String getRoot();

    /**
     * @param localFiles specs holding local paths under the root
     * @return for each, a spec holding the depot path the view maps it to (ERROR when unmapped)
     */
    List<IFileSpec> localWhere(List<IFileSpec> localFiles);
}
