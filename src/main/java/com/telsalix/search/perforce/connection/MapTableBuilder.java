package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to build permission for P4 protect rule
 */
public class MapTableBuilder {
    /**
     * Each path is mapped onto itself, so the table only decides whether a path is visible, not
     * where it goes.
     */
    public static MapTable buildMapTable(List<IProtectionEntry> protects, Permission level) {
        MapTable mapTable = new MapTable();

        // Only grant access to files listed in the protection table
        // that have a permission level that we request
        for (IProtectionEntry entry : filterProtects(protects, level)) {
            String lhs = entry.getLeft();
            MapFlag flag = parseMapFlag(entry.getType());
            // Entries are inserted in protection table order, so later lines can override earlier
            // ones.
            mapTable.insert(lhs, lhs, flag);
        }

        return mapTable;
    }

    private static MapFlag parseMapFlag(IMapEntry.EntryType type) {
        switch (type) {
            case INCLUDE: return MapFlag.MfMap;
            case EXCLUDE: return MapFlag.MfUnmap;
            case OVERLAY: return MapFlag.MfRemap;
            case DITTO: return MapFlag.MfAndmap;
            // An unknown entry type yields a null flag that is passed straight into the table.
            default: return null;
        }
    }

    private static List<IProtectionEntry> filterProtects(List<IProtectionEntry> protects, Permission level) {
        List<IProtectionEntry> list = new ArrayList<>();
        for (IProtectionEntry entry : protects) {
            // Exclusions are kept whatever their mode, so a lower-level exclusion still removes
            // access a broader include granted.
            if (IMapEntry.EntryType.EXCLUDE == entry.getType()) {
                // We always include excluded files in the permission list
                list.add(entry);
                continue;
            }
            String mode = entry.getMode();
            if (hasReadLevel(mode, level)) {
                list.add(entry);
            }
        }
        return list;
    }

    private static boolean hasReadLevel(String mode, Permission level) {
        // An "=" mode grants exactly that one right and is not compared by level.
        if (mode.startsWith("=")) {
            // A = will match exactly so the mode level have to match
            return mode.equalsIgnoreCase("=" + level.name());
        }
        // Unknown mode strings parse to NONE, which only passes when NONE is requested.
        Permission permission = Permission.parse(mode);
        return permission.getCode() >= level.getCode();
    }

    public enum Permission {
        /**
         * Comparisons use getCode and never ordinal.
         */
        NONE(0), LIST(1), READ(2), BRANCH(4), OPEN(8), WRITE(16), REVIEW(32), ADMIN(64), SUPER(128), OWNER(256);

        private int code;

        Permission(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Permission parse(String item) {
            for (Permission p : Permission.values()) {
                if (p.name().equalsIgnoreCase(item)) {
                    return p;
                }
            }
            return NONE;
        }
    }
}
