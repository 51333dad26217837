// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core.file;

import com.telsalix.p4java.impl.generic.core.file.FileSpec;

import java.util.ArrayList;
import java.util.List;

/** Static helpers to build and filter spec lists. */
public class FileSpecBuilder {
    /**
     * @param paths paths with optional #rev / @change / @from,to suffix
     * @return one spec per path
     */
    public static List<IFileSpec> makeFileSpecList(List<String> paths) {
        List<IFileSpec> list = new ArrayList<>();
        for (String path : paths) {
            list.add(new FileSpec(path));
        }
        return list;
    }

    /**
     * @param paths paths with optional revision suffix
     * @return one spec per path
     */
    public static List<IFileSpec> makeFileSpecList(String... paths) {
        return makeFileSpecList(List.of(paths));
    }

    /**
     * @param specs specs as returned by the server
     * @return only the VALID specs
     */
    public static List<IFileSpec> getValidFileSpecs(List<IFileSpec> specs) {
        List<IFileSpec> list = new ArrayList<>();
        for (IFileSpec spec : specs) {
            if (spec != null && spec.getOpStatus() == FileSpecOpStatus.VALID) {
                list.add(spec);
            }
        }
        return list;
    }
}
