// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.option.Options;

import java.util.List;

/** Options of sizes. */
public class GetFileSizesOptions extends Options {
    private boolean allRevisions;
    private boolean sumFileSizes;

    /** @param allRevisions all revisions, not only the head */
    public GetFileSizesOptions setAllRevisions(boolean allRevisions) {
        this.allRevisions = allRevisions;
        return this;
    }

    /** @param sumFileSizes one summed row */
    public GetFileSizesOptions setSumFileSizes(boolean sumFileSizes) {
        this.sumFileSizes = sumFileSizes;
        return this;
    }

    @Override
    public List<String> getOptions() {
        List<String> list = flags();
        if (allRevisions) {
            list.add("-a");
        }
        if (sumFileSizes) {
            list.add("-s");
        }
        return list;
    }
}
