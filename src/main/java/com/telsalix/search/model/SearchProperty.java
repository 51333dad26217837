package com.telsalix.search.model;

/**
 * One configuration property of a {@link com.telsalix.search.configuration.GroupKey} group. No member is read
 * by the service.
 */
public class SearchProperty {
}
