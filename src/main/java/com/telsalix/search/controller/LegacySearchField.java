package com.telsalix.search.controller;

/**
 * One advanced criterion of a legacy search, read by Gson from the "searchFields" list of the
 * request body, e.g. {"field": "fileType", "value": "text"}.
 */
public class LegacySearchField {

    /**
     * Not final and with no setters: Gson sets these by reflection. Each stays null when its key
     * is missing.
     */
    private String field;
    private String value;

    /**
     * Creates an empty criterion; Gson fills the fields.
     */
    public LegacySearchField() {
    }

    /**
     * Get the name of the indexed field to match.
     *
     * @return field name; "depotFile" is treated as a path
     */
    public String getField() {
        return field;
    }

    /**
     * Get the value the field must have.
     *
     * @return field value
     */
    public String getValue() {
        return value;
    }
}
