// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.option.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Options of changes: raw flag strings such as -u&lt;user&gt; and -e&lt;N&gt;. */
public class ChangelistOptions extends Options {
    private final List<String> options = new ArrayList<>();

    /**
     * @param options raw flags, kept verbatim
     * @return this
     */
    public ChangelistOptions setOptions(String... options) {
        this.options.clear();
        this.options.addAll(Arrays.asList(options));
        return this;
    }

    @Override
    public List<String> getOptions() {
        return new ArrayList<>(options);
    }
}
