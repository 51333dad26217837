// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core.file;

/** Extra fstat output switches. */
public class FileStatAncilliaryOptions {
    private boolean showAttributes;

    /** @param showAttributes include file attributes */
    public void setShowAttributes(boolean showAttributes) {
        this.showAttributes = showAttributes;
    }

    /** @return true when attributes are wanted */
    public boolean isShowAttributes() {
        return showAttributes;
    }
}
