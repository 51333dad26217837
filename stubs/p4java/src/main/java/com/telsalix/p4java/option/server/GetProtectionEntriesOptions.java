// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.option.Options;

import java.util.List;

/** Options of protects. */
public class GetProtectionEntriesOptions extends Options {

    @Override
    public List<String> getOptions() {
        List<String> list = flags();
        return list;
    }
}
