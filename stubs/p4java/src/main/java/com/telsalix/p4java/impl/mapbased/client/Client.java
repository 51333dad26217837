// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.mapbased.client;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.impl.mapbased.rpc.NtsServerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A client workspace spec: name, root, description and view lines ("[-]depotPattern //name/pattern").
 * Travels to and from the server as JSON of its fields.
 */
public class Client implements IClient {
    private String name;
    private String root;
    private String description;
    private List<String> view = new ArrayList<>();

    /**
     * Builds a local spec; createClient stores it on the server.
     *
     * @param server connection (unused)
     * @param name client name
     * @param description description
     * @param root root directory
     * @param view view lines
     * @return the spec
     */
    public static Client newClient(NtsServerImpl server, String name, String description, String root, String[] view) {
        Client client = new Client();
        client.name = name;
        client.description = description;
        client.root = root;
        client.view = new ArrayList<>(Arrays.asList(view));
        return client;
    }

    /** @return client name */
    public String getName() {
        return name;
    }

    @Override
    public String getRoot() {
        return root;
    }

    @Override
    public List<IFileSpec> localWhere(List<IFileSpec> localFiles) {
        List<IFileSpec> list = new ArrayList<>();
        for (IFileSpec spec : localFiles) {
            String wire = spec.toString();
            int i = FileSpec.revisionStart(wire);
            String local = (i < 0 ? wire : wire.substring(0, i)).replace("#=", "#").replace("@=", "@");
            String depot = where(local);
            list.add(depot == null ? new FileSpec(Map.of("error", local + " - file(s) not in client view."))
                    : new FileSpec(depot.replace("#", "#=").replace("@", "@=") + (i < 0 ? "" : wire.substring(i))));
        }
        return list;
    }

    /** Local path (or //client/ path) to depot path through the view, last matching line wins. */
    private String where(String local) {
        String clientPath = local;
        if (!local.startsWith("//")) {
            String r = root.replaceAll("[\\\\/]+$", "");
            if (!local.toLowerCase().startsWith(r.toLowerCase())) {
                return null;
            }
            clientPath = "//" + name + "/" + local.substring(r.length()).replace('\\', '/').replaceAll("^/+", "");
        }
        String result = null;
        for (String line : view) {
            String[] lr = line.trim().split("\\s+(?=//)");
            boolean exclude = lr[0].startsWith("-");
            String lhs = exclude ? lr[0].substring(1) : lr[0];
            Matcher m = Pattern.compile(toRegex(lr[1])).matcher(clientPath);
            if (m.matches()) {
                StringBuilder out = new StringBuilder();
                Matcher w = Pattern.compile("\\.\\.\\.|\\*").matcher(lhs);
                int g = 1;
                while (w.find()) {
                    w.appendReplacement(out, Matcher.quoteReplacement(g <= m.groupCount() ? m.group(g++) : ""));
                }
                w.appendTail(out);
                result = exclude ? null : out.toString();
            }
        }
        return result;
    }

    private static String toRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (String part : pattern.split("(?=\\.\\.\\.|\\*)|(?<=\\.\\.\\.|\\*)")) {
            sb.append(part.equals("...") ? "(.*)" : part.equals("*") ? "([^/]*)" : Pattern.quote(part));
        }
        return sb.toString();
    }
}
