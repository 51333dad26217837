// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.option.Options;

import java.util.List;

/** Options of attribute. */
public class SetFileAttributesOptions extends Options {
    private boolean setOnSubmittedFiles;

    /** @param setOnSubmittedFiles set on the submitted revision */
    public SetFileAttributesOptions setSetOnSubmittedFiles(boolean setOnSubmittedFiles) {
        this.setOnSubmittedFiles = setOnSubmittedFiles;
        return this;
    }

    @Override
    public List<String> getOptions() {
        List<String> list = flags();
        if (setOnSubmittedFiles) {
            list.add("-f");
        }
        return list;
    }
}
