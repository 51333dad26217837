package com.telsalix.search.model;

/**
 * One file attribute of an asset document.
 */
public class AttributeModel extends DefaultModel {
    /**
     * There are no getters; these reach JSON only through DefaultModel's field-based
     * serialisation.
     */
    private final String key;
    private final String value;

    /**
     * @param key   attribute name
     * @param value attribute value
     */
    public AttributeModel(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
