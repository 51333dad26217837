// Stand-in for a version-control server (used by the stand-in client library com.telsalix.p4java):
// the state the server writes itself, kept as JSON in <root>/.state/state.json. Written because the
// real server can't be had.
package stubs.p4server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tickets, properties, attributes, extensions and clients written by commands. */
class State {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();

    /** An issued ticket. */
    static class Ticket {
        String user;
        String ip;
        long expires;
    }

    /** A property, global when user is null. */
    static class Property {
        String name;
        String value;
        String user;
    }

    /** An installed extension with its configs. */
    static class Ext {
        String nameSpace;
        String extName;
        int revision;
        String uuid;
        String version;
        String description;
        Map<String, Object> global = new LinkedHashMap<>();
        Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
    }

    Map<String, Ticket> tickets = new LinkedHashMap<>();
    List<Property> properties = new ArrayList<>();
    /** "depotFile#rev" to attribute name to base64 value. */
    Map<String, Map<String, String>> attributes = new LinkedHashMap<>();
    /** "namespace::name" to extension. */
    Map<String, Ext> extensions = new LinkedHashMap<>();
    Map<String, Map<String, Object>> clients = new LinkedHashMap<>();

    static State load(File file) throws IOException {
        if (!file.isFile()) {
            return new State();
        }
        return GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), State.class);
    }

    void save(File file) throws IOException {
        tickets.values().removeIf(t -> t.expires < System.currentTimeMillis());
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        Files.writeString(tmp.toPath(), GSON.toJson(this), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
