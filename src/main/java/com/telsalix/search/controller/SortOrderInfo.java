package com.telsalix.search.controller;

import co.elastic.clients.elasticsearch._types.SortOrder;
import co.elastic.clients.elasticsearch._types.mapping.FieldType;

import io.javalin.openapi.OpenApiExample;

/**
 * One sort key of a RawSearchFilter, e.g. {"field": "rev", "order": "desc", "unmappedType": "long"}.
 */
public class SortOrderInfo {

    private final String field;
    private final SortOrder order;
    private final String unmappedType;

    /**
     * Creates a sort key.
     *
     * @param field        the field to sort on
     * @param order        "asc" or "desc" (any case); null or other text leaves the
     *                     Elasticsearch default order
     * @param unmappedType the type to assume where the field is not mapped, either as an
     *                     Elasticsearch type name ("long") or a FieldType constant name ("Long");
     *                     null or empty for none
     */
    public SortOrderInfo(String field, String order, String unmappedType) {
        this.field = field;
        this.order = toSortOrder(order);
        // Unlike order, a missing type becomes "" rather than null.
        this.unmappedType = toFieldTypeName(unmappedType);
    }

    /**
     * Get the field to sort on.
     *
     * @return field name
     */
    @OpenApiExample("rev")
    public String getField() {
        return field;
    }

    /**
     * Get the sort direction.
     *
     * @return the order, or null for the Elasticsearch default
     */
    public SortOrder getOrder() {
        return order;
    }

    /**
     * Get the type assumed for indices where the field is unmapped.
     *
     * @return a FieldType constant name, or "" for none
     */
    @OpenApiExample("long")
    public String getUnmappedType() {
        return unmappedType;
    }

    private static SortOrder toSortOrder(String order) {
        for (SortOrder value : SortOrder.values()) {
            // Matches the JSON value ("asc", "desc") in any case. equalsIgnoreCase(null) is false,
            // so a null order falls through to null.
            if (value.jsonValue().equalsIgnoreCase(order)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Unknown names are kept as given, so the search request reports them.
     */
    private static String toFieldTypeName(String type) {
        if (type == null || type.isEmpty()) {
            return "";
        }
        for (FieldType value : FieldType.values()) {
            // Both the JSON name and the constant name are accepted, and the constant name is
            // returned either way, e.g. "long" and "LONG" both give "Long".
            if (value.jsonValue().equalsIgnoreCase(type) || value.name().equalsIgnoreCase(type)) {
                return value.name();
            }
        }
        return type;
    }
}
