package com.telsalix.search.elastic;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryStringQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.TermQuery;
import co.elastic.clients.json.JsonpUtils;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the JSON text of query DSL objects for the legacy search.
 */
public class ElasticQueryHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticQueryHelper.class);

    /**
     * Builds a query_string query searching the key words in one field, e.g.
     * {"query_string":{"default_field":"content","query":"needle"}}. The key uses the query string
     * syntax (AND, OR, quotes, wildcards).
     *
     * @param field     the field searched by default
     * @param searchKey the key words; null or blank matches every document of the searched type,
     *                  named like the field (e.g. {"term":{"type":"content"}}), so each file
     *                  revision comes back once and no change or user documents do
     * @return JSON text of one query object
     */
    public static String getSearchQuery(String field, String searchKey) {
        Query query;
        if (StringUtils.isBlank(searchKey)) {
            // With no key, the field name doubles as the document type. So field must be a type
            // value such as "content", or this branch matches nothing.
            query = TermQuery.of(t -> t.field("type").value(field))._toQuery();
        } else {
            // The key is not escaped, so its query string operators and wildcards apply as
            // written.
            query = QueryStringQuery.of(q -> q.defaultField(field).query(searchKey))._toQuery();
        }
        // Serialised with the Elasticsearch client's own JSON mapper, so the text has the same
        // form the client sends.
        String json = JsonpUtils.toJsonString(query, new JacksonJsonpMapper());
        LOGGER.debug("Search query: " + json);
        return json;
    }
}
