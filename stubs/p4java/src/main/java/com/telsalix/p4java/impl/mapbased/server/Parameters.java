// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.mapbased.server;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.mapbased.rpc.NtsServerImpl;
import com.telsalix.p4java.option.Options;

import java.util.ArrayList;
import java.util.List;

/** Builds command arguments from options and specs. */
public class Parameters {
    /**
     * @param opts options (their flags come first, verbatim)
     * @param specs specs, each with its revision or range suffix
     * @param server connection (unused)
     * @return the arguments
     */
    public static String[] processParameters(Options opts, List<IFileSpec> specs, NtsServerImpl server) {
        List<String> args = new ArrayList<>(opts == null ? List.of() : opts.getOptions());
        for (IFileSpec spec : specs == null ? List.<IFileSpec>of() : specs) {
            args.add(spec.toString());
        }
        return args.toArray(new String[0]);
    }
}
