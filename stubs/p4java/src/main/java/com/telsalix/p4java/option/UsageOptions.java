// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.option;

import java.util.Properties;

/** Usage options of a connection (program name and version from the properties). */
public class UsageOptions {
    private final Properties props;

    /** @param props connection properties */
    public UsageOptions(Properties props) {
        this.props = props;
    }

    /** @return the connection properties */
    public Properties getProps() {
        return props;
    }
}
