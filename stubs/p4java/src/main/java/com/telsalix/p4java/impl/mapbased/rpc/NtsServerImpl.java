// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.mapbased.rpc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telsalix.p4java.admin.IProperty;
import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IMapEntry;
import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSize;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.ConfigException;
import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.exception.NullPointerError;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.graph.ICommit;
import com.telsalix.p4java.impl.generic.core.Extension;
import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.p4java.impl.generic.core.TempFileInputStream;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.impl.mapbased.client.Client;
import com.telsalix.p4java.option.Options;
import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.p4java.option.server.GetExtendedFilesOptions;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.p4java.option.server.GetFileSizesOptions;
import com.telsalix.p4java.option.server.GetPropertyOptions;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.p4java.option.server.GetUsersOptions;
import com.telsalix.p4java.option.server.GraphCommitLogOptions;
import com.telsalix.p4java.option.server.PropertyOptions;
import com.telsalix.p4java.option.server.SetFileAttributesOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.p4java.server.IServerInfo;
import com.telsalix.p4java.server.callback.ICommandCallback;
import com.telsalix.p4java.server.callback.IStreamingCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A connection to the stand-in version-control server (stubs.p4server.P4Server).
 * <p>
 * Wire protocol: one JSON object per line each way. Request:
 * {"cmd", "args":[...], "input":{...}, "user", "ticket", "prog", "ipaddr", "svrname", "svrpass"}
 * (ipaddr/svrname/svrpass forward an end user's IP through an intermediary that authenticates
 * with its own user and ticket). Answer: {"results":[{...}, ...]} with string values, or
 * {"error":"text", "kind":"access|request|connection", "code":N}. Binary values are base64.
 * On ssl ports the server's certificate must have been trusted with addTrust (kept for the JVM).
 */
public class NtsServerImpl {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Set<String> TRUSTED = ConcurrentHashMap.newKeySet();

    private String host;
    private int port;
    private boolean secure;
    private String rsh;
    private final Map<String, String> identity = new HashMap<>();
    private Socket socket;
    private BufferedReader in;
    private Writer out;
    private String userName;
    private String authTicket;
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private IClient currentClient;
    private String ignoreFileName;
    private final List<ICommandCallback> callbacks = new ArrayList<>();
    private int cmdKey;

    /** Stores the address and the forwarded identity from the properties (ipaddr, svrname, password). */
    public void init(String host, int port, Properties props, UsageOptions opts, boolean secure, String rsh)
            throws ConnectionException, ConfigException {
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.rsh = rsh;
        Properties p = props == null ? new Properties() : props;
        identity.put("ipaddr", p.getProperty("ipaddr"));
        identity.put("svrname", p.getProperty("svrname"));
        identity.put("svrpass", p.getProperty("svrname") == null ? null : p.getProperty("password"));
        identity.put("prog", p.getProperty("com.telsalix.p4java.programName"));
    }

    /** Opens the session; on ssl ports only when the server's fingerprint was trusted. */
    public void connect() throws ConnectionException {
        if (rsh != null) {
            throw new ConnectionException("rsh ports are not supported: " + rsh);
        }
        try {
            Socket s;
            if (secure) {
                SSLSocket ssl = openTls();
                String fingerprint = fingerprint(ssl);
                if (!TRUSTED.contains(fingerprint)) {
                    ssl.close();
                    throw new ConnectionException("The server's certificate is not trusted (fingerprint " + fingerprint + ").");
                }
                s = ssl;
            } else {
                s = new Socket();
                s.connect(new InetSocketAddress(host, port), 10000);
            }
            socket = s;
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ConnectionException("Connect to server failed: " + host + ":" + port + ": " + e.getMessage());
        }
    }

    /** @return true while connected */
    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    /** Closes the session. */
    public void disconnect() throws ConnectionException, AccessException {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        socket = null;
    }

    /** @param ignoreFileName name of the ignore file (stored only) */
    public void setIgnoreFileName(String ignoreFileName) {
        this.ignoreFileName = ignoreFileName;
    }

    /** Fingerprint (SHA-256, colon separated hex) of an ssl server's certificate; works before connect(). */
    public String getTrust() throws ConnectionException {
        if (!secure) {
            throw new ConnectionException("Not an ssl port: " + host + ":" + port);
        }
        try (SSLSocket s = openTls()) {
            return fingerprint(s);
        } catch (IOException e) {
            throw new ConnectionException("Unable to read the server's certificate: " + e.getMessage());
        }
    }

    /** @param fingerprint fingerprint to trust from now on (null or empty: ignored) */
    public void addTrust(String fingerprint) {
        if (fingerprint != null && !fingerprint.isBlank()) {
            TRUSTED.add(fingerprint.trim().toUpperCase());
        }
    }

    /** @param callback told about every command */
    public void registerCallback(ICommandCallback callback) {
        callbacks.add(callback);
    }

    /** Server information; a real round trip. */
    public IServerInfo getServerInfo() throws P4JavaException {
        return new Row(exec("info", List.of(), null).get(0));
    }

    /** @return host:port of the server */
    public String getServerAddress() {
        return host + ":" + port;
    }

    /** @param userName the connection's user */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** @return the connection's user */
    public String getUserName() {
        return userName;
    }

    /** @param ticket the current user's ticket */
    public void setAuthTicket(String ticket) {
        this.authTicket = ticket;
    }

    /** Records a ticket for a named user on this server; does not change the current ticket. */
    public void setAuthTicket(String user, String ticket) {
        if (user != null && ticket != null) {
            tickets.put(user + "@" + getServerAddress(), ticket);
        }
    }

    /** @return the current user's ticket, or null */
    public String getAuthTicket() {
        return authTicket;
    }

    /** The ticket recorded for that user and server, or null. */
    public String getAuthTicket(String user, String serverAddress) {
        return tickets.get(user + "@" + serverAddress);
    }

    /** Logs the current user in; the new ticket becomes the current one and is recorded for the user. */
    public void login(String password) throws P4JavaException {
        if (!isConnected()) {
            throw new NullPointerError("No connection to the server.");
        }
        Map<String, Object> input = new HashMap<>();
        input.put("password", password);
        authTicket = (String) exec("login", List.of(), input).get(0).get("ticket");
        setAuthTicket(userName, authTicket);
    }

    /** Login status: "'u' ticket expires in H hours M minutes.", "'u' not necessary to obtain a ticket." or an error text. */
    public String getLoginStatus() throws P4JavaException {
        return (String) exec("login", List.of("-s"), null).get(0).get("status");
    }

    /** Protections table lines for the current user, in table order. */
    public List<IProtectionEntry> getProtectionEntries(List<IFileSpec> files, GetProtectionEntriesOptions opts) throws P4JavaException {
        return rows(exec("protects", List.of(), null));
    }

    /** Users with the given logins, all users for null. */
    public List<IUserSummary> getUsers(List<String> users, GetUsersOptions opts) throws P4JavaException {
        return rows(exec("users", users == null ? List.of() : users, null));
    }

    /** A submitted change; RequestException when unknown or not visible. */
    public IChangelist getChangelist(int id) throws P4JavaException {
        return new Row(exec("change", List.of("-o", String.valueOf(id)), null).get(0));
    }

    /** Runs a command and returns its result maps. */
    public List<Map<String, Object>> execMapCmdList(CmdSpec cmd, String[] args, Map<String, Object> inMap) throws P4JavaException {
        return exec(cmd.toString(), Arrays.asList(args), inMap);
    }

    /** Runs a command and hands each result map to the callback; synchronous: endResults is called before it returns. */
    public void execStreamingMapCommand(String cmd, String[] args, Map<String, Object> inMap, IStreamingCallback callback, int key) {
        try {
            for (Map<String, Object> map : exec(cmd, Arrays.asList(args), inMap)) {
                if (!callback.handleResult(map, key)) {
                    break;
                }
            }
            callback.endResults(key, null);
        } catch (P4JavaException e) {
            callback.endResults(key, e);
        }
    }

    /** Head revision per file, or every revision with allRevs; local paths are mapped through the current client; non-matches come back as ERROR specs. */
    public List<IFileSpec> getDepotFiles(List<IFileSpec> specs, GetDepotFilesOptions opts) throws P4JavaException {
        return exec("files", args(opts, specs), null).stream().map(m -> (IFileSpec) new FileSpec(m)).collect(Collectors.toList());
    }

    /** File status of each spec (one result per file revision), with attributes when asked. */
    public List<IExtendedFileSpec> getExtendedFiles(List<IFileSpec> specs, GetExtendedFilesOptions opts) throws P4JavaException {
        return exec("fstat", args(opts, specs), null).stream().map(m -> (IExtendedFileSpec) new ExtendedFileSpec(m))
                .collect(Collectors.toList());
    }

    /** Sets a binary attribute on each file revision; one spec per file, ERROR with a message on failure. */
    public List<IFileSpec> setFileAttributes(List<IFileSpec> specs, String name, InputStream value, SetFileAttributesOptions opts)
            throws P4JavaException {
        try {
            Map<String, String> values = new HashMap<>();
            values.put(name, Base64.getEncoder().encodeToString(value.readAllBytes()));
            return setAttributes(specs, values, opts);
        } catch (IOException e) {
            throw new P4JavaException(e);
        }
    }

    /** Sets text attributes (a null value removes the attribute); one spec per file, ERROR with a message on failure. */
    public List<IFileSpec> setFileAttributes(List<IFileSpec> specs, Map<String, String> attributes, SetFileAttributesOptions opts)
            throws P4JavaException {
        Map<String, String> values = new HashMap<>();
        attributes.forEach((k, v) -> values.put(k, v == null ? null
                : Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8))));
        return setAttributes(specs, values, opts);
    }

    private List<IFileSpec> setAttributes(List<IFileSpec> specs, Map<String, String> values, Options opts) throws P4JavaException {
        Map<String, Object> input = new HashMap<>();
        input.put("values", values);
        return exec("attribute", args(opts, specs), input).stream().map(m -> (IFileSpec) new FileSpec(m)).collect(Collectors.toList());
    }

    /** Content of the file revisions, spooled to a temp file that is deleted on close. */
    public InputStream getFileContents(List<IFileSpec> specs, GetFileContentsOptions opts) throws P4JavaException {
        try {
            File tmp = File.createTempFile("p4print", ".tmp");
            tmp.deleteOnExit();
            try (var os = Files.newOutputStream(tmp.toPath())) {
                for (Map<String, Object> map : exec("print", args(opts, specs), null)) {
                    if (map.get("content") != null) {
                        os.write(Base64.getDecoder().decode((String) map.get("content")));
                    }
                }
            } catch (P4JavaException e) {
                Files.deleteIfExists(tmp.toPath());
                throw e;
            }
            return new TempFileInputStream(tmp);
        } catch (IOException e) {
            throw new P4JavaException(e);
        }
    }

    /** File count and bytes per spec (summed over the range with allRevisions and sumFileSizes). */
    public List<IFileSize> getFileSizes(List<IFileSpec> specs, GetFileSizesOptions opts) throws P4JavaException {
        return rows(exec("sizes", args(opts, specs), null));
    }

    /** The client spec, or null when it does not exist. */
    public IClient getClient(String name) throws P4JavaException {
        List<Map<String, Object>> maps = exec("client", List.of("-o", String.valueOf(name)), null);
        return maps.isEmpty() ? null : GSON.fromJson(GSON.toJsonTree(maps.get(0)), Client.class);
    }

    /** @param client client used to map local paths (may be null) */
    public void setCurrentClient(IClient client) {
        this.currentClient = client;
    }

    /** Stores a client spec on the server; returns the server message. */
    public String createClient(IClient client) throws P4JavaException {
        Map<String, Object> input = GSON.fromJson(GSON.toJsonTree(client), new TypeToken<Map<String, Object>>() { }.getType());
        return (String) exec("client", List.of("-i"), input).get(0).get("message");
    }

    /** Deletes a client spec; returns the server message. */
    public String deleteClient(String name, boolean force) throws ConnectionException, RequestException, AccessException {
        return (String) exec("client", List.of("-d", name), null).get(0).get("message");
    }

    /** Properties with the given name (global and user scoped). */
    public List<IProperty> getProperty(GetPropertyOptions opts) throws P4JavaException {
        return rows(exec("property", opts.getOptions(), null));
    }

    /** Sets a property, scoped to the options user when given; returns the server message. */
    public String setProperty(String name, String value, PropertyOptions opts) throws P4JavaException {
        List<String> args = new ArrayList<>(List.of("-a", "-n", name, "-v", value));
        args.addAll(opts == null ? List.of() : opts.getOptions());
        return (String) exec("property", args, null).get(0).get("message");
    }

    /** Installed extensions; RequestException 7116 when extensions are disabled on the server. */
    public List<ExtensionSummary> listExtensions(String type) throws P4JavaException {
        return exec("extension", List.of("--list", "--type", type), null).stream()
                .map(m -> GSON.fromJson(GSON.toJsonTree(m), ExtensionSummary.class)).collect(Collectors.toList());
    }

    /** Installs an extension package file (*.p4-extension). */
    public ExtensionSummary installExtension(String path, boolean allowUnsigned) throws P4JavaException {
        try {
            Map<String, Object> input = new HashMap<>();
            input.put("package", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(path).toPath())));
            Map<String, Object> map = exec("extension", List.of("--install", new File(path).getName()), input).get(0);
            return GSON.fromJson(GSON.toJsonTree(map), ExtensionSummary.class);
        } catch (IOException e) {
            throw new RequestException("Unable to read extension package " + path + ": " + e.getMessage(), 0);
        }
    }

    /** Global config (instance null) or instance config of an extension. */
    public Extension getExtensionConfig(String namespace, String name, String instance) throws P4JavaException {
        List<String> args = new ArrayList<>(List.of("--configure", namespace + "::" + name, "-o"));
        if (instance != null) {
            args.addAll(List.of("--name", instance));
        }
        return GSON.fromJson(GSON.toJsonTree(exec("extension", args, null).get(0)), Extension.class);
    }

    /** Saves a global or instance config (created when new); returns the server message. */
    public String updateExtensionConfig(Extension extension, String namespace, String instance) throws P4JavaException {
        Map<String, Object> input = GSON.fromJson(GSON.toJsonTree(extension), new TypeToken<Map<String, Object>>() { }.getType());
        List<String> args = new ArrayList<>(List.of("--configure", namespace + "::" + input.get("name"), "-i"));
        if (instance != null) {
            args.addAll(List.of("--name", instance));
        }
        return (String) exec("extension", args, input).get(0).get("message");
    }

    /** Deletes an extension with its configs; returns the server message. */
    public String deleteExtension(String namespace, String name) throws P4JavaException {
        return (String) exec("extension", List.of("--delete", namespace + "::" + name, "-y"), null).get(0).get("message");
    }

    /** Commits of a graph repo (the stand-in server keeps none: empty). */
    public List<ICommit> getGraphCommitLogList(GraphCommitLogOptions opts) throws P4JavaException {
        List<String> args = new ArrayList<>(List.of("log"));
        args.addAll(opts.getOptions());
        return rows(exec("graph", args, null));
    }

    private List<String> args(Options opts, List<IFileSpec> specs) {
        List<String> args = new ArrayList<>(opts == null ? List.of() : opts.getOptions());
        for (IFileSpec spec : specs) {
            String wire = spec.toString();
            if (!wire.startsWith("//") && currentClient != null) {
                wire = currentClient.localWhere(List.of(spec)).get(0).toString();
            }
            args.add(wire);
        }
        return args;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(List<Map<String, Object>> maps) {
        List<T> list = new ArrayList<>();
        maps.forEach(m -> list.add((T) new Row(m)));
        return list;
    }

    /** Sends one command and reads its answer; errors become Access/Request/ConnectionException. */
    private synchronized List<Map<String, Object>> exec(String cmd, List<String> args, Map<String, Object> input)
            throws ConnectionException, AccessException, RequestException {
        int key = ++cmdKey;
        String line = cmd + (args.isEmpty() ? "" : " " + String.join(" ", args));
        callbacks.forEach(c -> c.commandStarted(key, line));
        long start = System.currentTimeMillis();
        if (!isConnected()) {
            throw new ConnectionException("Not connected to the server.");
        }
        Map<String, Object> request = new LinkedHashMap<>(identity);
        request.put("cmd", cmd);
        request.put("args", args);
        request.put("user", userName);
        request.put("ticket", authTicket);
        request.put("input", input);
        Answer answer;
        try {
            out.write(GSON.toJson(request) + "\n");
            out.flush();
            String text = in.readLine();
            if (text == null) {
                throw new IOException("connection closed by the server");
            }
            answer = GSON.fromJson(text, Answer.class);
        } catch (IOException e) {
            disconnectQuietly();
            callbacks.forEach(c -> c.commandMessage(key, e.getMessage(), true));
            throw new ConnectionException("Connection to the server failed: " + e.getMessage());
        }
        callbacks.forEach(c -> c.commandFinished(key, line, System.currentTimeMillis() - start));
        if (answer.error != null) {
            callbacks.forEach(c -> c.commandMessage(key, answer.error, true));
            if ("access".equals(answer.kind)) {
                throw new AccessException(answer.error);
            } else if ("connection".equals(answer.kind)) {
                throw new ConnectionException(answer.error);
            }
            throw new RequestException(answer.error, answer.code);
        }
        for (Map<String, Object> map : answer.results) {
            if (map.get("error") != null || map.get("info") != null) {
                boolean error = map.get("error") != null;
                callbacks.forEach(c -> c.commandMessage(key, String.valueOf(map.get(error ? "error" : "info")), error));
            }
        }
        return answer.results;
    }

    private void disconnectQuietly() {
        try {
            disconnect();
        } catch (P4JavaException e) {
            // already failing
        }
    }

    private SSLSocket openTls() throws IOException {
        try {
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustAll}, null);
            SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket();
            s.connect(new InetSocketAddress(host, port), 10000);
            s.startHandshake();
            return s;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String fingerprint(SSLSocket socket) throws IOException {
        try {
            byte[] der = socket.getSession().getPeerCertificates()[0].getEncoded();
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(der)) {
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answer line of the server. */
    private static class Answer {
        private List<Map<String, Object>> results = new ArrayList<>();
        private String error;
        private String kind;
        private int code;
    }

    /** A plain result row backing the simple result interfaces. */
    private static class Row implements IProtectionEntry, IUserSummary, IProperty, IFileSize, IChangelist, IServerInfo, ICommit {
        private final Map<String, Object> map;

        Row(Map<String, Object> map) {
            this.map = map;
        }

        private String s(String key) {
            Object o = map.get(key);
            return o == null ? null : o.toString();
        }

        private long l(String key) {
            return s(key) == null ? 0L : (long) Double.parseDouble(s(key));
        }

        public String getMode() { return s("mode"); }
        public IMapEntry.EntryType getType() { return IMapEntry.EntryType.valueOf(s("type")); }
        public String getLeft() { return s("path"); }
        public String getLoginName() { return s("user"); }
        public String getFullName() { return s("fullName"); }
        public String getEmail() { return s("email"); }
        public String getName() { return s("name"); }
        public String getValue() { return s("value"); }
        public String getDepotFile() { return s("depotFile"); }
        public long getFileCount() { return l("fileCount"); }
        public long getFileSize() { return l("fileSize"); }
        public int getId() { return (int) l("change"); }
        public Date getDate() { return new Date(l("date")); }
        public String getClientId() { return s("client"); }
        public String getUsername() { return s("user"); }
        public String getDescription() { return s("desc"); }
        public Visibility getVisibility() { return "true".equals(s("restricted")) ? Visibility.RESTRICTED : Visibility.PUBLIC; }
        public String getServerAddress() { return s("serverAddress"); }
        public String getCommit() { return s("commit"); }
        public String getTree() { return s("tree"); }
        public ICommit.Action getAction() { return "merge".equals(s("action")) ? ICommit.Action.MERGE : ICommit.Action.COMMIT; }
        public String getAuthor() { return s("author"); }
        public String getAuthorEmail() { return s("authorEmail"); }
        public String getCommitter() { return s("committer"); }
        public String getCommitterEmail() { return s("committerEmail"); }
        public Date getCommitterDate() { return new Date(l("committerDate")); }

        @Override
        public String toString() { return map.toString(); }
    }
}
