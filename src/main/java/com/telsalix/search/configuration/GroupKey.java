/*
 * Groups search properties under a key parsed from a string such as "search.props.3". The text
 * before the last dot, "search.props", is the identity, and the number after it, 3, is the sort
 * order. Equality and hashing use only the identity. That lets getById build a bare key, with
 * order -1 and an empty title, that finds an existing group in a map or list. Sorting uses only
 * the order, so two keys can be unequal yet compare as 0.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.model.SearchProperty;

import java.util.ArrayList;
import java.util.List;

public class GroupKey implements Comparable {

    private final String groupKey;
    private final int order;
    private final String title;
    private List<SearchProperty> properties;

    public GroupKey(String groupKeyStr, String title) {
        this.groupKey = getGroupKey(groupKeyStr);
        this.order = getOrder(groupKeyStr);
        this.title = title;
        properties = new ArrayList<>();
    }

    private GroupKey(String groupKey) {  //Returns a GroupKey that can be used to retrieve its list of properties
        this.groupKey = groupKey;
        this.order = -1;
        this.title = "";
        properties = new ArrayList<>();
    }

    /**
     * The returned key carries no title or properties. It is meant only for lookups through equals
     * and hashCode.
     */
    public static GroupKey getById(String subListKey) {
        return new GroupKey(subListKey);
    }

    private String getGroupKey(String groupKeyStr) {
        // The input must contain a dot; with none, lastIndexOf gives -1 and substring throws.
        return groupKeyStr.substring(0, groupKeyStr.lastIndexOf("."));
    }

    private int getOrder(String groupKeyStr) {
        String orderStr = groupKeyStr.substring(groupKeyStr.lastIndexOf(".") + 1);
        try {
            return Integer.parseInt(orderStr);
        } catch (NumberFormatException e) {
            // A non-numeric suffix such as "x" in "a.x" surfaces as a ClassCastException rather
            // than a NumberFormatException.
            throw new ClassCastException(e.getLocalizedMessage());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GroupKey)) {
            throw new ClassCastException("obj is not of type GroupKey");
        }
        String otherGroupKey = ((GroupKey) obj).groupKey;
        // Order and title are ignored, so "a.1" and "a.2" are equal.
        return groupKey.equals(otherGroupKey);
    }

    @Override
    public int hashCode() {
        // Equal keys must hash alike, so a key from getById finds its group in a hash map.
        return groupKey.hashCode();
    }

    @Override
    public int compareTo(Object obj) {
        if (!(obj instanceof GroupKey)) {
            throw new ClassCastException("Group key not type string");
        }
        int otherOrder = ((GroupKey) obj).order;
        // Ascending by order: keys with orders 2 and 5 give -3, so 2 sorts first.
        return order - otherOrder;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getTitle() {
        return title;
    }

    public List<SearchProperty> getProperties() {
        return properties;
    }

    public void addProperty(SearchProperty property) {
        properties.add(property);
    }
}
