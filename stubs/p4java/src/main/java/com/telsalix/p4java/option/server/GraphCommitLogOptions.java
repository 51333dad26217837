// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.option.Options;

import java.util.List;

/** Options of graph log. */
public class GraphCommitLogOptions extends Options {
    private String repo;

    /** @param repo repo name */
    public GraphCommitLogOptions setRepo(String repo) {
        this.repo = repo;
        return this;
    }

    @Override
    public List<String> getOptions() {
        List<String> list = flags();
        if (repo != null) {
            list.add("-n");
            list.add(repo);
        }
        return list;
    }
}
