// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.mapbased.server.cmd;

import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.p4java.impl.mapbased.rpc.NtsServerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Turns describe results (per-file keys depotFile0, rev0, action0, type0, fileSize0, digest0, ...) into specs. */
public class ResultMapParser {
    /**
     * @param changeId the described change
     * @param server connection (unused)
     * @param maps describe results, one per change
     * @return one spec per file, VALID, with the change's user
     */
    public static List<IExtendedFileSpec> parseCommandResultMapAsExtendedFileSpecs(int changeId, NtsServerImpl server,
            List<Map<String, Object>> maps) {
        List<IExtendedFileSpec> list = new ArrayList<>();
        for (Map<String, Object> map : maps) {
            for (int i = 0; map != null && map.containsKey("depotFile" + i); i++) {
                Map<String, Object> file = new HashMap<>();
                for (String key : new String[]{"depotFile", "rev", "action", "type", "fileSize", "digest"}) {
                    file.put(key, map.get(key + i));
                }
                file.put("user", map.get("user"));
                file.put("change", String.valueOf(changeId));
                list.add(new ExtendedFileSpec(file));
            }
        }
        return list;
    }
}
