// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option;

import java.util.ArrayList;
import java.util.List;

/** Base of the option classes: each turns its settings into command flags. */
public abstract class Options {
    /** @return the command flags, in order */
    public abstract List<String> getOptions();

    /** @return a new empty flag list */
    protected static List<String> flags() {
        return new ArrayList<>();
    }
}
