// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option.server;

import com.telsalix.p4java.option.Options;

import java.util.List;

/** Options of property -a. */
public class PropertyOptions extends Options {
    private String user;

    /** @param user user the property is scoped to (null: global) */
    public PropertyOptions setUser(String user) {
        this.user = user;
        return this;
    }

    @Override
    public List<String> getOptions() {
        List<String> list = flags();
        if (user != null) {
            list.add("-u");
            list.add(user);
        }
        return list;
    }
}
