// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.core.file.FileStatAncilliaryOptions;
import com.telsalix.p4java.option.Options;

import java.util.List;

/** Options of fstat. */
public class GetExtendedFilesOptions extends Options {
    private FileStatAncilliaryOptions ancilliaryOptions;
    private String attributePattern;

    /**
     * @param ancilliaryOptions extra output switches
     * @return this
     */
    public GetExtendedFilesOptions setAncilliaryOptions(FileStatAncilliaryOptions ancilliaryOptions) {
        this.ancilliaryOptions = ancilliaryOptions;
        return this;
    }

    /**
     * @param attributePattern only attributes with this name (* allowed)
     * @return this
     */
    public GetExtendedFilesOptions setAttributePattern(String attributePattern) {
        this.attributePattern = attributePattern;
        return this;
    }

    @Override
    public List<String> getOptions() {
        List<String> list = flags();
        if (ancilliaryOptions != null && ancilliaryOptions.isShowAttributes()) {
            list.add("-Oa");
        }
        if (attributePattern != null) {
            list.add("-A");
            list.add(attributePattern);
        }
        return list;
    }
}
