// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.mapapi;

import java.util.ArrayList;
import java.util.List;

/** An ordered mapping table; later lines override earlier ones. */
public class MapTable {
    private final List<Entry> entries = new ArrayList<>();

    /** One line of the table. */
    public static class Entry {
        private final String left;
        private final String right;
        private final MapFlag flag;

        Entry(String left, String right, MapFlag flag) {
            this.left = left;
            this.right = right;
            this.flag = flag;
        }

        /** @return left pattern */
        public String getLeft() {
            return left;
        }

        /** @return right pattern */
        public String getRight() {
            return right;
        }

        /** @return flag, never null after disambiguate() */
        public MapFlag getFlag() {
            return flag;
        }
    }

    /**
     * Appends a line.
     *
     * @param lhs left pattern
     * @param rhs right pattern
     * @param flag kind of line (may be null: dropped by disambiguate)
     */
    public void insert(String lhs, String rhs, MapFlag flag) {
        entries.add(new Entry(lhs, rhs, flag));
    }

    /**
     * Drops lines with a null flag, lines whose left pattern is repeated later, and unmap lines that
     * come before any map line. Keeps the order otherwise.
     */
    public void disambiguate() {
        List<Entry> kept = new ArrayList<>();
        boolean mapped = false;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.flag == null) {
                continue;
            }
            boolean later = false;
            for (int j = i + 1; j < entries.size() && !later; j++) {
                later = entries.get(j).flag != null && entries.get(j).left.equals(e.left);
            }
            if (later || (e.flag == MapFlag.MfUnmap && !mapped)) {
                continue;
            }
            mapped |= e.flag != MapFlag.MfUnmap;
            kept.add(e);
        }
        entries.clear();
        entries.addAll(kept);
    }

    /** @return the lines in order */
    public List<Entry> getEntries() {
        return entries;
    }
}
