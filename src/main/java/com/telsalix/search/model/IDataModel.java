package com.telsalix.search.model;

/**
 * A document that can be stored in Elasticsearch.
 */
public interface IDataModel {

    /**
     * @return the document id, e.g. "change-42"
     */
    String getId();

    /**
     * @return the document source as JSON
     */
    String toJson();
}
