package com.telsalix.search.model;

import com.telsalix.p4java.mapapi.MapTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's protections for the Elasticsearch filter plugin:
 * {"lines":[{"path":"//depot/...","flag":"MfMap"}, ...]}, in map table order.
 */
public class PermissionModel extends DefaultModel {
    private final List<Line> lines = new ArrayList<>();

    /**
     * @param mapTable disambiguated protections map
     */
    public PermissionModel(MapTable mapTable) {
        for (MapTable.Entry entry : mapTable.getEntries()) {
            // Only the left path and the flag's enum name are kept, and entry order is preserved.
            // A null flag throws here.
            lines.add(new Line(entry.getLeft(), entry.getFlag().name()));
        }
    }

    /**
     * There are no getters; it is written only through DefaultModel's field access.
     */
    private static class Line {
        private final String path;
        private final String flag;

        Line(String path, String flag) {
            this.path = path;
            this.flag = flag;
        }
    }
}
