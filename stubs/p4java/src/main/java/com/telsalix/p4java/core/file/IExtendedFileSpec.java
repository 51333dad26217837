// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core.file;

import java.util.Map;

/** A file spec with file status data (fstat). */
public interface IExtendedFileSpec extends IFileSpec {
    /** @return attribute name to raw value, never null */
    Map<String, byte[]> getAttributes();
}
