package com.telsalix.search.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * The service configuration as a flat map of full key to value, e.g.
 * {"com.telsalix.p4search.service.port": "1601"}, in the order of the configuration file.
 */
public class SearchConfigModel extends LinkedHashMap<String, String> {

    /**
     * @param config service configuration
     * @param locale locale of the request; values are not localised, so it is not used
     */
    public SearchConfigModel(PropertiesConfiguration config, Locale locale) {
        for (Iterator<String> keys = config.getKeys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys come in file order because the map is linked. For a key given several values,
            // getString returns only the first.
            put(key, config.getString(key));
        }
    }
}
