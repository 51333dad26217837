// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.option.Options;

import java.util.List;

/** Options of property -l. */
public class GetPropertyOptions extends Options {
    private String name;

    /** @param name property name */
    public GetPropertyOptions setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public List<String> getOptions() {
        List<String> list = flags();
        list.add("-l");
        if (name != null) {
            list.add("-n");
            list.add(name);
        }
        return list;
    }
}
