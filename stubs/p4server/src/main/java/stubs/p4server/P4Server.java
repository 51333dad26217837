// Stand-in for a version-control server, used by the stand-in client library com.telsalix.p4java
// (stubs/p4java) because the real server can't be had. It serves a hand-written server root.
package stubs.p4server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in version-control server. Usage: {@code P4Server <port> <serverRootDir> [--ssl]}; listens on 127.0.0.1.
 * <p>
 * Server root layout (written by hand; re-read whenever a file in it changes):
 * <pre>
 * users.txt        one user per line: login|Full Name|email|password|fixedTicket
 *                  password empty: the user needs no ticket ("login -s" says "not necessary").
 *                  fixedTicket (optional): a ticket that never expires and is valid from any IP
 *                  (for service, index and other long-lived accounts).
 * groups.txt       optional: group member member ...
 * protect.txt      optional protections table, in order: mode user|group name host path
 *                  mode: list read branch open write review admin super (or =read etc.);
 *                  host: * or an IP pattern with *; path: depot pattern with ... and *, a leading
 *                  - marks an exclusion (+ overlay, &amp; ditto). Without the file everybody is super.
 * properties.txt   optional initial global properties: name=value
 *                  (server.extensions.allow=0 disables extensions: error 7116).
 * clients.txt      optional client workspaces: name|root|view line;view line
 *                  (view line: "[-]//depot/pattern //name/pattern").
 * changes/N/change.txt   submitted change N (N = change number), lines "key value" (# starts a comment):
 *                  user alice
 *                  client alice-ws
 *                  date 2024/01/02 10:00:00        (server local time)
 *                  restricted yes|no
 *                  desc one line of the description (repeat for more lines)
 *                  file ACTION TYPE CONTENT DEPOTPATH
 *                    ACTION: add edit delete branch integrate move/add move/delete import purge archive
 *                    TYPE: file type, e.g. text, binary, binary+F
 *                    CONTENT: file below changes/N/ holding this revision's bytes, or - (deleted
 *                    revisions; for other actions "-" keeps the previous revision's content)
 *                    DEPOTPATH: rest of the line, e.g. //depot/main/readme.txt
 *                  Revisions, sizes and MD5 digests are computed from the changes in number order.
 * .state/          written by the server: state.json (tickets, properties, attributes keyed by
 *                  depotFile#rev, extensions with their configs, clients) and server.p12 (TLS key,
 *                  made with keytool on the first --ssl start). Read at start: one server per root.
 * </pre>
 * Wire protocol: one JSON object per line each way. Request {"cmd", "args":[...], "input":{...}, "user",
 * "ticket", "ipaddr", "svrname", "svrpass", "prog"}; answer {"results":[{...}]} (string values, binary
 * data base64) or {"error", "kind":"access|request|connection", "code"}. Tickets from "login" are bound
 * to the user and the client IP (the forwarded ipaddr when svrname/svrpass is a valid user and ticket,
 * else the socket's IP) and expire after 12 hours. Extensions are installed from a package that is a
 * zip holding manifest.json, or a plain JSON file: {"namespace", "name", "version", "description"}.
 */
public class P4Server {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final long TICKET_MILLIS = 12L * 3600 * 1000;
    private static final String STORE_PASS = "stand-in-server";

    private final File root;
    private final File stateFile;
    private final String address;
    private Root data;
    private String signature = "";
    private State state;

    /** A command failure sent back as an error answer. */
    private static class Failure extends Exception {
        private final String kind;
        private final int code;

        Failure(String kind, int code, String message) {
            super(message);
            this.kind = kind;
            this.code = code;
        }
    }

    /** Builds a result row from a revision. */
    private interface RevFunction {
        Map<String, Object> apply(Root.Rev rev) throws IOException;
    }

    /** One request line. */
    private static class Request {
        private String cmd;
        private List<String> args = new ArrayList<>();
        private Map<String, Object> input;
        private String user;
        private String ticket;
        private String ipaddr;
        private String svrname;
        private String svrpass;
    }

    private P4Server(File root, String address) throws IOException {
        this.root = root;
        this.address = address;
        this.stateFile = new File(root, ".state/state.json");
        this.state = State.load(stateFile);
    }

    /**
     * Starts the server.
     *
     * @param args port, server root, optional --ssl
     * @throws Exception when it cannot start
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: P4Server <port> <serverRootDir> [--ssl]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File root = new File(args[1]).getCanonicalFile();
        boolean ssl = args.length > 2 && args[2].equals("--ssl");
        P4Server server = new P4Server(root, "127.0.0.1:" + port);
        server.refresh();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket listener = ssl ? server.tls().getServerSocketFactory().createServerSocket(port, 50, local)
                : new ServerSocket(port, 50, local);
        System.out.println("Version-control server stand-in on " + (ssl ? "ssl:" : "") + server.address + ", root " + root);
        while (true) {
            Socket socket = listener.accept();
            Thread t = new Thread(() -> server.serve(socket), "p4server-" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    private SSLContext tls() throws Exception {
        File store = new File(root, ".state/server.p12");
        if (!store.isFile()) {
            store.getParentFile().mkdirs();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASS, "-keypass", STORE_PASS)
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASS.toCharArray());
        }
        StringBuilder fp = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("server").getEncoded())) {
            fp.append(fp.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        System.out.println("Certificate fingerprint: " + fp);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(Socket socket) {
        String ip = socket.getInetAddress().getHostAddress();
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                out.write(GSON.toJson(answer(line, ip)) + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // client went away
        }
    }

    private synchronized Map<String, Object> answer(String line, String socketIp) {
        Map<String, Object> answer = new LinkedHashMap<>();
        Request req = null;
        try {
            req = GSON.fromJson(line, Request.class);
            refresh();
            answer.put("results", run(req, socketIp));
        } catch (Failure f) {
            answer.put("error", f.getMessage());
            answer.put("kind", f.kind);
            answer.put("code", f.code);
        } catch (Exception e) {
            answer.put("error", String.valueOf(e.getMessage()));
            answer.put("kind", "request");
            answer.put("code", 0);
        }
        System.out.println((req == null ? "?" : req.user + "@" + socketIp + " " + req.cmd + " " + req.args)
                + (answer.containsKey("error") ? " -> " + answer.get("error") : ""));
        return answer;
    }

    private void refresh() throws IOException {
        String now = Root.signature(root);
        if (!now.equals(signature)) {
            data = new Root(root);
            signature = now;
        }
    }

    private List<Map<String, Object>> run(Request req, String socketIp) throws Exception {
        String ip = clientIp(req, socketIp);
        List<String> a = req.args == null ? List.of() : req.args;
        if (req.cmd.equals("info")) {
            return List.of(row("serverAddress", address, "serverRoot", root.getPath(), "serverDate", String.valueOf(System.currentTimeMillis()),
                    "clientAddress", ip));
        } else if (req.cmd.equals("login")) {
            return a.contains("-s") ? List.of(row("status", loginStatus(req.user, req.ticket, ip))) : login(req, ip);
        }
        if (expiry(req.user, req.ticket, ip) < 0) {
            throw new Failure("access", 0, "Password invalid or unset.");
        }
        Cmd c = new Cmd(req, ip);
        switch (req.cmd) {
            case "protects": return c.protects();
            case "users": return c.users();
            case "change": return List.of(c.changeMap(c.change(c.last())));
            case "describe": return c.describe();
            case "changes": return c.changes();
            case "files": return c.files();
            case "fstat": return c.fstat();
            case "attribute": return c.attribute();
            case "print": return c.print();
            case "sizes": return c.sizes();
            case "client": return c.client();
            case "property": return c.property();
            case "extension": return c.extension();
            case "graph": return List.of();
            default: throw new Failure("request", 0, "Unknown command '" + req.cmd + "'.");
        }
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1] == null ? null : kv[i + 1] instanceof List ? kv[i + 1] : String.valueOf(kv[i + 1]));
        }
        return map;
    }

    // ---------------------------------------------------------------- authentication

    /** The forwarded ipaddr when the intermediary authenticates with its own user and ticket. */
    private String clientIp(Request req, String socketIp) {
        if (req.svrname != null && req.svrpass != null && expiry(req.svrname, req.svrpass, socketIp) >= 0) {
            return req.ipaddr == null ? socketIp : req.ipaddr;
        }
        return socketIp;
    }

    /** @return ticket expiry (Long.MAX_VALUE: no ticket needed or fixed ticket), -1 when invalid */
    private long expiry(String user, String ticket, String ip) {
        Root.User u = user == null ? null : data.users.get(user);
        if (u == null) {
            return -1;
        }
        if (u.password().isEmpty() || (!u.fixedTicket().isEmpty() && u.fixedTicket().equals(ticket))) {
            return Long.MAX_VALUE;
        }
        State.Ticket t = ticket == null ? null : state.tickets.get(ticket);
        boolean valid = t != null && t.user.equals(user) && t.ip.equals(ip) && t.expires > System.currentTimeMillis();
        return valid ? t.expires : -1;
    }

    private String loginStatus(String user, String ticket, String ip) {
        Root.User u = user == null ? null : data.users.get(user);
        if (u == null) {
            return "User " + user + " doesn't exist.";
        }
        if (u.password().isEmpty()) {
            return "'" + user + "' not necessary to obtain a ticket.";
        }
        long expires = expiry(user, ticket, ip);
        if (expires < 0) {
            return "Password invalid or unset.";
        }
        long minutes = expires == Long.MAX_VALUE ? 87600L * 60 : (expires - System.currentTimeMillis()) / 60000;
        return "'" + user + "' ticket expires in " + minutes / 60 + " hours " + minutes % 60 + " minutes.";
    }

    private List<Map<String, Object>> login(Request req, String ip) throws Failure, IOException {
        Root.User u = req.user == null ? null : data.users.get(req.user);
        String password = req.input == null ? null : (String) req.input.get("password");
        if (u == null || (!u.password().isEmpty() && !u.password().equals(password))) {
            throw new Failure("access", 0, "Password invalid.");
        }
        State.Ticket t = new State.Ticket();
        t.user = u.login();
        t.ip = ip;
        t.expires = System.currentTimeMillis() + TICKET_MILLIS;
        String ticket = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        state.tickets.put(ticket, t);
        state.save(stateFile);
        return List.of(row("user", u.login(), "ticket", ticket, "expires", t.expires));
    }

    // ---------------------------------------------------------------- commands

    /** The commands of one authenticated request. */
    private class Cmd {
        private final Request req;
        private final String user;
        private final String ip;
        private final List<String> args;

        Cmd(Request req, String ip) {
            this.req = req;
            this.user = req.user;
            this.ip = ip;
            this.args = req.args == null ? List.of() : req.args;
        }

        /** Value of an option given as "-x value" or "-xvalue", else null. */
        private String opt(String flag) {
            for (int i = 0; i < args.size(); i++) {
                if (args.get(i).equals(flag)) {
                    return i + 1 < args.size() ? args.get(i + 1) : "";
                } else if (args.get(i).startsWith(flag) && flag.length() == 2) {
                    return args.get(i).substring(2);
                }
            }
            return null;
        }

        /** Arguments that are file specs (they start with //, a drive or /). */
        private List<String> specs() {
            return args.stream().filter(s -> s.startsWith("//") || s.startsWith("/") || s.matches("^[A-Za-z]:.*")).toList();
        }

        private String last() {
            return args.isEmpty() ? "" : args.get(args.size() - 1);
        }

        private List<Root.Rev> visible(List<Root.Rev> revs) {
            return revs.stream().filter(r -> data.readable(user, ip, r.path())).toList();
        }

        private boolean visible(Root.Change c) {
            return !c.restricted() || c.user().equals(user) || data.admin(user, ip)
                    || c.files().stream().anyMatch(r -> data.readable(user, ip, r.path()));
        }

        private void requireAdmin() throws Failure {
            if (!data.admin(user, ip)) {
                throw new Failure("access", 0, "You don't have permission for this operation.");
            }
        }

        Root.Change change(String number) throws Failure {
            Root.Change c = number.matches("\\d+") ? data.changes.get(Integer.parseInt(number)) : null;
            if (c == null || !visible(c)) {
                throw new Failure("request", 0, "Change " + number + " unknown.");
            }
            return c;
        }

        Map<String, Object> changeMap(Root.Change c) {
            return row("change", c.num(), "date", c.date(), "user", c.user(), "client", c.client(), "desc", c.desc(),
                    "restricted", c.restricted(), "status", "submitted");
        }

        private Map<String, Object> fileMap(Root.Rev r) {
            return row("depotFile", r.path(), "rev", r.rev(), "change", r.change().num(), "action", r.action(), "type", r.type(),
                    "user", r.change().user(), "time", r.change().date() / 1000);
        }

        List<Map<String, Object>> protects() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Root.Protect p : data.protectsFor(user, ip)) {
                list.add(row("mode", p.mode(), "type", p.type(), "path", p.path(), p.group() ? "group" : "user", p.name(), "host", p.host()));
            }
            return list;
        }

        List<Map<String, Object>> users() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Root.User u : data.users.values()) {
                if (args.isEmpty() || args.contains(u.login())) {
                    list.add(row("user", u.login(), "fullName", u.fullName(), "email", u.email()));
                }
            }
            return list;
        }

        List<Map<String, Object>> describe() throws Failure {
            Root.Change c = change(last());
            Map<String, Object> map = changeMap(c);
            List<Root.Rev> revs = visible(c.files());
            String common = null;
            for (int i = 0; i < revs.size(); i++) {
                Root.Rev r = revs.get(i);
                String dir = r.path().substring(0, r.path().lastIndexOf('/'));
                while (common != null && !(dir + "/").startsWith(common + "/")) {
                    common = common.substring(0, Math.max(common.lastIndexOf('/'), 0));
                }
                common = common == null ? dir : common;
                map.putAll(row("depotFile" + i, r.path(), "rev" + i, r.rev(), "action" + i, r.action(), "type" + i, r.type(),
                        "fileSize" + i, r.size(), "digest" + i, r.digest()));
                if (r.digest() == null) {
                    map.remove("digest" + i);
                }
            }
            map.put("path", common == null || common.length() <= 1 ? "//..." : common + "/...");
            return List.of(map);
        }

        List<Map<String, Object>> changes() {
            String u = opt("-u");
            String e = opt("-e");
            String m = opt("-m");
            List<Root.Change> found = new ArrayList<>();
            if (specs().isEmpty()) {
                found.addAll(data.changes.values());
            } else {
                for (String spec : specs()) {
                    visible(data.resolve(spec, true)).forEach(r -> found.add(r.change()));
                }
            }
            List<Map<String, Object>> list = new ArrayList<>();
            found.stream().distinct().sorted(Comparator.comparingInt(Root.Change::num).reversed())
                    .filter(c -> (u == null || c.user().equals(u)) && (e == null || c.num() >= Integer.parseInt(e)) && visible(c))
                    .limit(m == null ? Long.MAX_VALUE : Long.parseLong(m))
                    .forEach(c -> list.add(changeMap(c)));
            return list;
        }

        /** Applies fn to each visible revision of each spec; a spec matching none gives an error row. */
        private List<Map<String, Object>> each(boolean allRevs, RevFunction fn) throws IOException {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String spec : specs()) {
                List<Root.Rev> revs = visible(data.resolve(spec, allRevs));
                for (Root.Rev r : revs) {
                    list.add(fn.apply(r));
                }
                if (revs.isEmpty()) {
                    list.add(row("error", spec + " - no such file(s)."));
                }
            }
            return list;
        }

        List<Map<String, Object>> files() throws IOException {
            return each(args.contains("-a"), this::fileMap);
        }

        List<Map<String, Object>> fstat() throws IOException {
            String pattern = opt("-A");
            return each(false, r -> {
                Map<String, Object> map = fileMap(r);
                map.putAll(row("fileSize", r.size(), "digest", r.digest()));
                state.attributes.getOrDefault(r.path() + "#" + r.rev(), Map.of()).forEach((k, v) -> {
                    if (args.contains("-Oa") && (pattern == null || k.matches(Root.wild(pattern)))) {
                        map.put("attr-" + k, v);
                    }
                });
                return map;
            });
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attribute() throws IOException {
            Map<String, String> values = req.input == null ? Map.of() : (Map<String, String>) req.input.get("values");
            List<Map<String, Object>> list = each(false, r -> {
                Map<String, String> attrs = state.attributes.computeIfAbsent(r.path() + "#" + r.rev(), k -> new LinkedHashMap<>());
                values.forEach((k, v) -> {
                    if (v == null) {
                        attrs.remove(k);
                    } else {
                        attrs.put(k, v);
                    }
                });
                return fileMap(r);
            });
            state.save(stateFile);
            return list;
        }

        List<Map<String, Object>> print() throws Failure, IOException {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String spec : specs()) {
                for (Root.Rev r : visible(data.resolve(spec, false))) {
                    if (!r.deleted()) {
                        Map<String, Object> map = fileMap(r);
                        map.put("content", Base64.getEncoder().encodeToString(r.content() == null ? new byte[0]
                                : Files.readAllBytes(r.content().toPath())));
                        list.add(map);
                    }
                }
            }
            if (list.isEmpty()) {
                throw new Failure("request", 0, String.join(", ", specs()) + " - no such file(s).");
            }
            return list;
        }

        List<Map<String, Object>> sizes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String spec : specs()) {
                List<Root.Rev> revs = visible(data.resolve(spec, args.contains("-a"))).stream().filter(r -> !r.deleted()).toList();
                if (args.contains("-s")) {
                    String path = spec.split("(?<!^)[#@](?!=)")[0];
                    list.add(row("depotFile", path, "fileCount", revs.size(), "fileSize", revs.stream().mapToLong(Root.Rev::size).sum()));
                } else {
                    revs.forEach(r -> list.add(row("depotFile", r.path(), "rev", r.rev(), "fileSize", r.size())));
                }
            }
            return list;
        }

        List<Map<String, Object>> client() throws Failure, IOException {
            String name = last();
            if (args.contains("-i")) {
                name = String.valueOf(req.input.get("name"));
                state.clients.put(name, req.input);
            } else if (args.contains("-d")) {
                if (state.clients.remove(name) == null) {
                    throw new Failure("request", 0, "Client '" + name + "' doesn't exist.");
                }
            } else {
                Map<String, Object> c = state.clients.getOrDefault(name, data.clients.get(name));
                return c == null ? List.of() : List.of(c);
            }
            state.save(stateFile);
            return List.of(row("message", "Client " + name + (args.contains("-d") ? " deleted." : " saved.")));
        }

        List<Map<String, Object>> property() throws Failure, IOException {
            String name = opt("-n");
            if (args.contains("-a")) {
                requireAdmin();
                State.Property p = new State.Property();
                p.name = name;
                p.value = opt("-v");
                p.user = opt("-u");
                state.properties.removeIf(o -> o.name.equals(p.name) && String.valueOf(o.user).equals(String.valueOf(p.user)));
                state.properties.add(p);
                state.save(stateFile);
                return List.of(row("message", "Property " + name + " set."));
            }
            List<Map<String, Object>> list = new ArrayList<>();
            data.properties.forEach((k, v) -> {
                if ((name == null || k.equals(name)) && state.properties.stream().noneMatch(p -> p.name.equals(k) && p.user == null)) {
                    list.add(row("name", k, "value", v));
                }
            });
            state.properties.stream().filter(p -> name == null || p.name.equals(name))
                    .forEach(p -> list.add(row("name", p.name, "value", p.value, "user", p.user)));
            return list;
        }

        List<Map<String, Object>> extension() throws Exception {
            boolean disabled = "0".equals(data.properties.get("server.extensions.allow"))
                    || state.properties.stream().anyMatch(p -> p.name.equals("server.extensions.allow") && "0".equals(p.value));
            if (disabled) {
                throw new Failure("request", 7116, "Server extensions are disabled (server.extensions.allow=0).");
            }
            if (args.contains("--list")) {
                List<Map<String, Object>> list = new ArrayList<>();
                state.extensions.values().forEach(x -> list.add(summary(x)));
                return list;
            }
            requireAdmin();
            if (args.contains("--install")) {
                return List.of(install(Base64.getDecoder().decode((String) req.input.get("package"))));
            }
            String key = args.contains("--configure") ? opt("--configure") : opt("--delete");
            State.Ext x = state.extensions.get(key);
            if (x == null) {
                throw new Failure("request", 0, "Extension '" + key + "' not installed.");
            }
            String instance = opt("--name");
            if (args.contains("--delete")) {
                state.extensions.remove(key);
            } else if (args.contains("-o")) {
                Map<String, Object> config = instance == null ? x.global : x.instances.getOrDefault(instance, Map.of());
                Map<String, Object> map = row("namespace", x.nameSpace, "name", x.extName, "instance", instance,
                        "extP4USER", config.get("extP4USER"));
                map.put("config", config.getOrDefault("config", Map.of()));
                return List.of(map);
            } else {
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("extP4USER", req.input.get("extP4USER"));
                config.put("config", req.input.getOrDefault("config", Map.of()));
                if (instance == null) {
                    x.global = config;
                } else {
                    x.instances.put(instance, config);
                }
            }
            state.save(stateFile);
            return List.of(row("message", "Extension '" + key + "' " + (args.contains("--delete") ? "deleted."
                    : "config " + (instance == null ? "global" : instance) + " saved.")));
        }

        private Map<String, Object> install(byte[] pkg) throws Exception {
            byte[] manifest = pkg;
            if (pkg.length > 1 && pkg[0] == 'P' && pkg[1] == 'K') {
                manifest = null;
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        if (e.getName().endsWith("manifest.json")) {
                            manifest = zip.readAllBytes();
                        }
                    }
                }
            }
            Map<?, ?> m = manifest == null ? null : GSON.fromJson(new String(manifest, StandardCharsets.UTF_8), Map.class);
            if (m == null || m.get("namespace") == null || m.get("name") == null) {
                throw new Failure("request", 0, "Bad extension package: no manifest.json with namespace and name.");
            }
            String key = m.get("namespace") + "::" + m.get("name");
            State.Ext x = state.extensions.get(key);
            if (x == null) {
                x = new State.Ext();
                x.uuid = UUID.randomUUID().toString();
                x.global.put("extP4USER", user);
                state.extensions.put(key, x);
            }
            x.nameSpace = (String) m.get("namespace");
            x.extName = (String) m.get("name");
            x.version = String.valueOf(m.get("version"));
            x.description = (String) m.get("description");
            x.revision++;
            state.save(stateFile);
            return summary(x);
        }

        private Map<String, Object> summary(State.Ext x) {
            return row("nameSpace", x.nameSpace, "extName", x.extName, "revision", x.revision, "uuid", x.uuid, "version", x.version,
                    "description", x.description);
        }
    }
}
