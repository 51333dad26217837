// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.generic.core;

/** An installed server extension. Filled from the server's JSON answer. */
public class ExtensionSummary {
    private String nameSpace;
    private String extName;
    private int revision;
    private String uuid;
    private String version;

    /** @return namespace */
    public String getNameSpace() {
        return nameSpace;
    }

    /** @return extension name */
    public String getExtName() {
        return extName;
    }

    /** @return installed revision (1 for the first install, +1 per reinstall) */
    public int getRevision() {
        return revision;
    }

    /** @return unique id of the extension */
    public String getUuid() {
        return uuid;
    }

    /** @return version from the package */
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return nameSpace + "::" + extName + " " + version + " rev " + revision;
    }
}
