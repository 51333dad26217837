package com.telsalix.search.controller;

import com.telsalix.p4java.exception.P4JavaException;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Definition for a legacy search. This is used in /api/auth-search API calls.
 */
public class LegacySearchFilter {

    /**
     * DETAILED is the default format for both constructors.
     */
    public enum ResultFormat {
        DETAILED, SIMPLE
    }

    private String userId;
    private String ticket;
    // query: keywords
    private String query;
    private String queryRaw;
    // query: paths
    private ArrayList<String> paths = new ArrayList<>();
    // query: advanced params
    private ArrayList<LegacySearchField> searchFields = new ArrayList<>();
    private int startRow;
    private int rowCount;
    /**
     * The no-argument constructor, used when parsing a JSON body, keeps this default unless the
     * body overrides it.
     */
    private ResultFormat resultFormat = ResultFormat.DETAILED;

    /**
     * Creates new instance of LegacySearchFilter.
     */
    public LegacySearchFilter() {

    }

    /**
     * Creates new instance of LegacySearchFilter.
     * 
     * @param params Raw criteria to create filter
     * 
     * @throws P4JavaException Error parsing the paging parameters.
     */
    public LegacySearchFilter(Map<String, String> params) throws P4JavaException {
        // query
        query = params.get("query");

        // path
        String path = params.get("path");
        // An empty or missing path adds nothing, leaving the list empty.
        if (!StringUtils.isEmpty(path)) {
            paths.add(path);
        }

        // result format; defaults to detailed
        if (ResultFormat.SIMPLE.name().equalsIgnoreCase(params.get("resultFormat"))) {
            resultFormat = ResultFormat.SIMPLE;
        }

        // paging
        try {
            // Integer.parseInt throws on null, so both startRow and rowCount are required. Either
            // one missing or non-numeric fails the whole filter.
            startRow = Integer.parseInt(params.get("startRow"));
            rowCount = Integer.parseInt(params.get("rowCount"));
        } catch (Exception e) {
            // Only the cause's message is kept, not the exception itself.
            throw new P4JavaException("Error creating LegacySearchFilter: " + e.getLocalizedMessage());
        }
    }

    /**
     * Get the user's ID that generated the search.
     * 
     * @return Perforce user
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Get the Helix Core Auth ticket.
     * 
     * @return Helix Core auth ticket
     */
    public String getTicket() {
        return ticket;
    }

    /**
     * Get the search query.
     * 
     * @return Query
     */
    public String getQuery() {
        return query;
    }

    /**
     * Get the raw search query.
     * 
     * @return Query
     */
    public String getQueryRaw() {
        return queryRaw;
    }

    /**
     * Get the paths to query.
     * 
     * @return Paths
     */
    public ArrayList<String> getPaths() {
        return paths;
    }

    /**
     * Get advanced query params.
     * 
     * @return Advanced params.
     */
    public ArrayList<LegacySearchField> getSearchFields() {
        return searchFields;
    }

    /**
     * Get the first row for paging.
     * 
     * @return First row
     */
    public int getStartRow() {
        return startRow;
    }

    /**
     * Get the number of rows for paging.
     * 
     * @return Row count
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Get the result format.
     * 
     * @return Result format (either detailed or simple)
     */
    public ResultFormat getResultFormat() {
        return resultFormat;
    }
}
