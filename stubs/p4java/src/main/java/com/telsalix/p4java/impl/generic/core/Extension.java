// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.generic.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An extension config (global when instance is null), read with getExtensionConfig and saved with
 * updateExtensionConfig. Travels to and from the server as JSON of its fields.
 */
public class Extension {
    private String namespace;
    private String name;
    private String instance;
    private String extP4USER;
    private Map<String, String> config = new LinkedHashMap<>();

    /** @param extP4USER the account the extension runs as */
    public void setExtP4USER(String extP4USER) {
        this.extP4USER = extP4USER;
    }
}
