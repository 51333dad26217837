package com.telsalix.search.controller;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.openapi.OpenApiExample;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Body of the Swarm search (POST /api/v1/search/raw), for example:
 * <pre>
 * {"query": {"match": {"content": "needle"}}, "from": 0, "size": 10,
 *  "sortList": [{"field": "rev", "order": "desc", "unmappedType": "long"}],
 *  "headRev": true, "type": "revision", "collapseField": "depotFile.keyword", "aggsField": "files"}
 * </pre>
 * "query" is one query DSL object (or its JSON text as a string); without it every document
 * matches. "size" defaults to 10, "from" to 0 and "headRev" to false; the other fields to null.
 */
public class RawSearchFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(RawSearchFilter.class);

    private static final String MATCH_ALL = "{\"match_all\":{}}";

    private final String query;
    private final int size;
    private final int from;
    private final List<SortOrderInfo> sortList = new ArrayList<>();
    private final boolean headRev;
    private final String type;
    private final String collapseField;
    private final String aggsField;

    /**
     * Parses the request body. Malformed JSON throws Gson's unchecked JsonParseException; a body
     * that is not a JSON object is read as an empty one.
     *
     * @param body the JSON request body
     */
    public RawSearchFilter(String body) {
        // A null body becomes "". Gson parses that as JsonNull, so it falls to the empty object
        // below and every default applies.
        JsonElement root = JsonParser.parseString(StringUtils.defaultString(body));
        JsonObject json = root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();

        JsonElement queryElement = json.get("query");
        // A missing or JSON-null query matches every document.
        if (queryElement == null || queryElement.isJsonNull()) {
            query = MATCH_ALL;
        } else if (queryElement.isJsonPrimitive()) {
            // A string is taken as the query's JSON text as is and is not reparsed here. Numbers
            // and booleans become their text.
            query = queryElement.getAsString();
        } else {
            // An object or array is written back as compact JSON text.
            query = queryElement.toString();
        }
        // Numeric strings such as "10" are accepted, but other text throws NumberFormatException.
        // No range check is made, so the values pass on as given.
        size = has(json, "size") ? json.get("size").getAsInt() : 10;
        from = has(json, "from") ? json.get("from").getAsInt() : 0;
        // True only for a non-null value that reads as true. For a string, that means "true" in
        // any case.
        headRev = has(json, "headRev") && json.get("headRev").getAsBoolean();
        type = string(json, "type");
        collapseField = string(json, "collapseField");
        aggsField = string(json, "aggsField");

        if (has(json, "sortList")) {
            // A sortList that is not an array, or an item that is not an object, throws an
            // unchecked exception. Items keep their order, so the first is the primary key.
            JsonArray sorts = json.getAsJsonArray("sortList");
            for (JsonElement sort : sorts) {
                JsonObject item = sort.getAsJsonObject();
                sortList.add(new SortOrderInfo(string(item, "field"), string(item, "order"),
                        string(item, "unmappedType")));
            }
        }
        LOGGER.debug("RawSearchFilter: " + query + " from " + from + " size " + size);
    }

    private static boolean has(JsonObject json, String key) {
        // A key holding JSON null counts as absent, so the defaults apply to both.
        return json.has(key) && !json.get(key).isJsonNull();
    }

    private static String string(JsonObject json, String key) {
        // getAsString throws on objects and arrays. Numbers and booleans come back as their text.
        return has(json, key) ? json.get(key).getAsString() : null;
    }

    /**
     * Get the user query.
     *
     * @return JSON text of one query DSL object
     */
    @OpenApiExample("{\"match\": {\"content\": \"needle\"}}")
    public String getQuery() {
        return query;
    }

    /**
     * Get the page size.
     *
     * @return number of hits to return
     */
    @OpenApiExample("10")
    public int getSize() {
        return size;
    }

    /**
     * Get the page offset.
     *
     * @return index of the first hit to return
     */
    @OpenApiExample("0")
    public int getFrom() {
        return from;
    }

    /**
     * Get the sort keys, primary first.
     *
     * @return sort keys; empty for relevance order
     */
    public List<SortOrderInfo> getSortList() {
        return sortList;
    }

    /**
     * Whether only the head revision of each file is wanted.
     *
     * @return true to collapse hits on the collapse field
     */
    public boolean isHeadRev() {
        return headRev;
    }

    /**
     * Get the document type searched; "revision" and "content" allow head-revision collapsing.
     *
     * @return document type, or null
     */
    @OpenApiExample("revision")
    public String getType() {
        return type;
    }

    /**
     * Get the field hits are collapsed on when headRev is set.
     *
     * @return field name, or null
     */
    @OpenApiExample("depotFile.keyword")
    public String getCollapseField() {
        return collapseField;
    }

    /**
     * Get the name of the aggregation counting distinct files when headRev is set.
     *
     * @return aggregation name, or null
     */
    @OpenApiExample("files")
    public String getAggsField() {
        return aggsField;
    }
}
