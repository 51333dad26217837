// Stand-in for a version-control server (used by the stand-in client library com.telsalix.p4java):
// the hand-written server root, read into memory. Written because the real server can't be had.
package stubs.p4server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The hand-written part of a server root (see P4Server for the layout), read into memory. */
class Root {
    /** A user: login, full name, email, password (empty: none needed), fixed ticket (may be empty). */
    record User(String login, String fullName, String email, String password, String fixedTicket) { }

    /** A protections table line; path without its -, + or &amp; prefix. */
    record Protect(String mode, boolean group, String name, String host, String type, String path) { }

    /** A submitted change. */
    record Change(int num, String user, String client, long date, boolean restricted, String desc, List<Rev> files) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Change c && c.num == num;
        }

        @Override
        public int hashCode() {
            return num;
        }

        @Override
        public String toString() {
            return "change " + num;
        }
    }

    /** A file revision; content is null for deleted revisions. */
    record Rev(String path, int rev, Change change, String action, String type, File content, long size, String digest) {
        boolean deleted() {
            return action.endsWith("delete") || action.equals("purge") || action.equals("archive");
        }
    }

    static final List<String> ACTIONS = List.of("add", "edit", "delete", "branch", "integrate", "move/add", "move/delete",
            "import", "purge", "archive");

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, List<String>> groups = new HashMap<>();
    final List<Protect> protects = new ArrayList<>();
    final Map<String, String> properties = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> clients = new LinkedHashMap<>();
    final TreeMap<Integer, Change> changes = new TreeMap<>();
    final TreeMap<String, List<Rev>> files = new TreeMap<>();
    private final File dir;
    private final boolean hasProtects;

    Root(File dir) throws IOException {
        this.dir = dir;
        for (String[] f : lines("users.txt", "\\|", 5)) {
            users.put(f[0], new User(f[0], f[1], f[2], f[3], f[4]));
        }
        for (String[] f : lines("groups.txt", "\\s+", 1)) {
            groups.put(f[0], List.of(f).subList(1, f.length));
        }
        hasProtects = new File(dir, "protect.txt").exists();
        for (String[] f : lines("protect.txt", "\\s+", 5)) {
            String p = f[4];
            String type = p.startsWith("-") ? "EXCLUDE" : p.startsWith("+") ? "OVERLAY" : p.startsWith("&") ? "DITTO" : "INCLUDE";
            protects.add(new Protect(f[0], f[1].equals("group"), f[2], f[3], type, type.equals("INCLUDE") ? p : p.substring(1)));
        }
        for (String[] f : lines("properties.txt", "=", 2)) {
            properties.put(f[0].trim(), f[1].trim());
        }
        for (String[] f : lines("clients.txt", "\\|", 3)) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("name", f[0]);
            c.put("root", f[1]);
            c.put("description", "");
            c.put("view", List.of(f[2].split("\\s*;\\s*")));
            clients.put(f[0], c);
        }
        File[] dirs = new File(dir, "changes").listFiles(f -> f.getName().matches("\\d+") && new File(f, "change.txt").isFile());
        for (File d : dirs == null ? new File[0] : dirs) {
            readChange(d);
        }
        // revisions are numbered in change order
        for (Change c : changes.values()) {
            for (int i = 0; i < c.files().size(); i++) {
                Rev r = c.files().get(i);
                List<Rev> revs = files.computeIfAbsent(r.path(), k -> new ArrayList<>());
                File content = r.content();
                if (content == null && !r.deleted() && !revs.isEmpty()) {
                    content = revs.get(revs.size() - 1).content();
                }
                long size = content == null ? 0 : content.length();
                String digest = content != null ? md5(content) : r.deleted() ? null : "D41D8CD98F00B204E9800998ECF8427E";
                Rev full = new Rev(r.path(), revs.size() + 1, c, r.action(), r.type(), content, size, digest);
                revs.add(full);
                c.files().set(i, full);
            }
        }
    }

    private void readChange(File d) throws IOException {
        int num = Integer.parseInt(d.getName());
        Map<String, String> head = new HashMap<>();
        StringBuilder desc = new StringBuilder();
        List<String[]> fileLines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(d, "change.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] kv = line.split(" ", 2);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            } else if (kv[0].equals("desc")) {
                desc.append(kv.length > 1 ? kv[1] : "").append('\n');
            } else if (kv[0].equals("file")) {
                String[] f = line.trim().split("\\s+", 5);
                if (f.length < 5 || !ACTIONS.contains(f[1])) {
                    throw new IOException(d + "/change.txt: bad file line: " + line);
                }
                fileLines.add(f);
            } else {
                head.put(kv[0], kv.length > 1 ? kv[1].trim() : "");
            }
        }
        long date;
        try {
            date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(head.getOrDefault("date", "1970/01/01 00:00:00")).getTime();
        } catch (ParseException e) {
            throw new IOException(d + "/change.txt: bad date: " + head.get("date"));
        }
        List<Rev> revs = new ArrayList<>();
        Change c = new Change(num, head.getOrDefault("user", "unknown"), head.getOrDefault("client", "unknown"), date,
                "yes".equalsIgnoreCase(head.get("restricted")), desc.toString(), revs);
        for (String[] f : fileLines) {
            File content = f[3].equals("-") ? null : new File(d, f[3]);
            if (content != null && !content.isFile()) {
                throw new IOException(d + ": missing content file " + f[3]);
            }
            revs.add(new Rev(f[4].trim(), 0, c, f[1], f[2], content, 0, null));
        }
        changes.put(num, c);
    }

    private List<String[]> lines(String name, String sep, int fields) throws IOException {
        List<String[]> list = new ArrayList<>();
        File f = new File(dir, name);
        if (!f.isFile()) {
            return list;
        }
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            String[] parts = line.trim().split(sep, fields == 1 ? 0 : fields);
            String[] padded = new String[Math.max(fields, parts.length)];
            for (int i = 0; i < padded.length; i++) {
                padded[i] = i < parts.length ? parts[i].trim() : "";
            }
            list.add(padded);
        }
        return list;
    }

    /** @return a value that changes when any hand-written file below the root changes */
    static String signature(File dir) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            walk.filter(p -> !p.startsWith(dir.toPath().resolve(".state"))).forEach(p -> {
                File f = p.toFile();
                sb.append(p).append(f.lastModified()).append(f.length()).append(';');
            });
        }
        return sb.toString();
    }

    static String md5(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- protections

    /** Protections lines that apply to the user from that host, in table order. */
    List<Protect> protectsFor(String user, String ip) {
        List<Protect> list = new ArrayList<>();
        if (!hasProtects) {
            list.add(new Protect("super", false, "*", "*", "INCLUDE", "//..."));
            return list;
        }
        for (Protect p : protects) {
            boolean who = p.group() ? groups.getOrDefault(p.name(), List.of()).contains(user) : p.name().equals("*") || p.name().equals(user);
            if (who && (p.host().equals("*") || ip.matches(wild(p.host())))) {
                list.add(p);
            }
        }
        return list;
    }

    /** Read access by protections: the last include granting read or exclusion of list/read that matches wins. */
    boolean readable(String user, String ip, String path) {
        boolean read = false;
        for (Protect p : protectsFor(user, ip)) {
            if (!matches(p.path(), path)) {
                continue;
            }
            int level = level(p.mode());
            if (p.type().equals("EXCLUDE") && level <= 2) {
                read = false;
            } else if ((p.type().equals("INCLUDE") || p.type().equals("OVERLAY")) && level >= 2 && !p.mode().equals("=branch")
                    && !p.mode().equals("=open") && !p.mode().equals("=write")) {
                read = true;
            }
        }
        return read;
    }

    /** True when an include line gives admin or super. */
    boolean admin(String user, String ip) {
        return protectsFor(user, ip).stream().anyMatch(p -> p.type().equals("INCLUDE") && level(p.mode()) >= 7);
    }

    private static int level(String mode) {
        int i = List.of("none", "list", "read", "branch", "open", "write", "review", "admin", "super")
                .indexOf(mode.replace("=", "").toLowerCase());
        return mode.equalsIgnoreCase("owner") ? 7 : Math.max(i, 0);
    }

    // ---------------------------------------------------------------- paths and revisions

    static String wild(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (String part : pattern.split("(?=\\.\\.\\.|\\*)|(?<=\\.\\.\\.|\\*)")) {
            sb.append(part.equals("...") ? ".*" : part.equals("*") ? "[^/]*" : Pattern.quote(part));
        }
        return sb.toString();
    }

    static boolean matches(String pattern, String path) {
        return path.matches(wild(pattern));
    }

    /**
     * Resolves a spec "path[suffix]" to revisions. The path may hold ... and *; "#=" / "@=" are literal
     * '#' / '@' when such a file exists, else "path#=N" is exactly revision N and "path@=N" exactly change N.
     * Suffixes: #N, #head, #none, #a,b, @change, @yyyy/MM/dd[:HH:mm:ss], @now, @from,to.
     *
     * @param allRevs every revision in range, else the newest in range per file
     * @return revisions (ascending per file)
     * @throws IllegalArgumentException for a bad revision
     */
    List<Rev> resolve(String spec, boolean allRevs) {
        int i = -1;
        for (int k = 0; k < spec.length() && i < 0; k++) {
            char ch = spec.charAt(k);
            if ((ch == '#' || ch == '@') && (k + 1 >= spec.length() || spec.charAt(k + 1) != '=')) {
                i = k;
            }
        }
        String raw = i < 0 ? spec : spec.substring(0, i);
        String suffix = i < 0 ? "" : spec.substring(i);
        String literal = raw.replace("#=", "#").replace("@=", "@");
        List<String> paths = files.keySet().stream().filter(p -> matches(literal, p)).toList();
        int loRev = 1;
        int hiRev = Integer.MAX_VALUE;
        int loChg = 0;
        int hiChg = Integer.MAX_VALUE;
        Matcher exact = Pattern.compile("(.*)([#@])=(\\d+)").matcher(raw);
        if (paths.isEmpty() && suffix.isEmpty() && exact.matches()) {
            String p = exact.group(1).replace("#=", "#").replace("@=", "@");
            paths = files.keySet().stream().filter(f -> matches(p, f)).toList();
            int n = Integer.parseInt(exact.group(3));
            suffix = exact.group(2) + n + "," + n;
        }
        if (suffix.startsWith("#")) {
            String[] r = suffix.substring(1).split(",");
            hiRev = revBound(r[r.length - 1]);
            loRev = r.length > 1 ? revBound(r[0]) : allRevs ? 1 : hiRev;
        } else if (suffix.startsWith("@")) {
            String[] r = suffix.substring(1).split(",");
            hiChg = changeBound(r[r.length - 1], true);
            loChg = r.length > 1 ? changeBound(r[0], false) : 0;
        }
        List<Rev> result = new ArrayList<>();
        for (String p : paths) {
            List<Rev> in = new ArrayList<>();
            for (Rev r : files.get(p)) {
                if (r.rev() >= loRev && r.rev() <= hiRev && r.change().num() >= loChg && r.change().num() <= hiChg) {
                    in.add(r);
                }
            }
            if (!in.isEmpty()) {
                result.addAll(allRevs ? in : List.of(in.get(in.size() - 1)));
            }
        }
        return result;
    }

    private static int revBound(String s) {
        s = s.replaceFirst("^#", "");
        // #have is taken as the head revision in this stub, unlike the imitated server, which
        // resolves it to the revision that the client workspace has synced.
        if (s.equals("head") || s.equals("have")) {
            return Integer.MAX_VALUE;
        }
        if (s.equals("none")) {
            return 0;
        }
        if (!s.matches("\\d+")) {
            throw new IllegalArgumentException("Invalid revision number '#" + s + "'.");
        }
        return Integer.parseInt(s);
    }

    /** A change number, "now" or a date as a change-number bound (upper: newest change at or before). */
    int changeBound(String s, boolean upper) {
        s = s.replaceFirst("^@", "");
        if (s.equals("now")) {
            return upper ? Integer.MAX_VALUE : 0;
        }
        if (s.matches("\\d+")) {
            return Integer.parseInt(s);
        }
        long t;
        try {
            t = new SimpleDateFormat(s.length() > 10 ? "yyyy/MM/dd:HH:mm:ss" : "yyyy/MM/dd").parse(s.replace(' ', ':')).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid changelist/client/label/date '@" + s + "'.");
        }
        int bound = upper ? 0 : Integer.MAX_VALUE;
        for (Change c : changes.values()) {
            if (upper && c.date() <= t) {
                bound = c.num();
            } else if (!upper && c.date() >= t && bound == Integer.MAX_VALUE) {
                bound = c.num();
            }
        }
        return bound;
    }
}
