// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.option.Options;

import java.util.List;

/** Options of print. */
public class GetFileContentsOptions extends Options {
    private boolean noHeaderLine;

    /** @param noHeaderLine content only, no header line */
    public GetFileContentsOptions setNoHeaderLine(boolean noHeaderLine) {
        this.noHeaderLine = noHeaderLine;
        return this;
    }

    @Override
    public List<String> getOptions() {
        List<String> list = flags();
        if (noHeaderLine) {
            list.add("-q");
        }
        return list;
    }
}
