/*
 * Boots the Elasticsearch, version-control and vision stub servers and the packaged service as
 * child processes in a fresh temporary folder under target. It then offers helpers that tests use
 * to call the service, query Elasticsearch directly, submit changes and change settings. start
 * must run first, because work, p4root and the port fields it fills are read by every other
 * helper. State shared by all test classes in the JVM is the list of launched processes, which a
 * shutdown hook destroys, the counter that numbers submitted changes, and the per-user cache of
 * login tokens.
 */
package com.telsalix.search;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Starts the stand-ins (Elasticsearch, the version-control server, the vision services) and the
 * service itself once for all integration tests, as the README starts them, and stops them when
 * the test JVM exits.
 */
public final class ServiceStack {

    /**
     * Resolved from the working directory, so tests must run from the project root: the stubs, lib
     * and target paths below all resolve against it.
     */
    public static final Path ROOT = Path.of(System.getProperty("user.dir")).toAbsolutePath();
    /**
     * Written into the config as service.token and sent as X-Auth-Token by admin, so the two
     * always match.
     */
    public static final String TOKEN = "it-token";
    /**
     * Set as index.name in the config; waitForDoc and indexAll build their Elasticsearch paths
     * from it.
     */
    public static final String INDEX = "p4search-it";
    /**
     * Prepended to every key written in start and by config, so callers of config pass bare keys.
     */
    public static final String PREFIX = "com.telsalix.p4search.";
    /**
     * Stays null until start runs, and start uses it as its once-only guard.
     */
    public static Path work;
    public static Path p4root;
    public static int servicePort;
    public static int esPort;
    public static int visionPort;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final List<Process> PROCESSES = new ArrayList<>();
    /**
     * Starts at 100 and is incremented before use, so the first submitted change is 101.
     */
    private static final AtomicInteger CHANGES = new AtomicInteger(100);
    /**
     * A plain map, so it is read and written only inside the synchronized token method.
     */
    private static final Map<String, String> TOKENS = new HashMap<>();

    private ServiceStack() {
    }

    /**
     * Starts everything once; later calls return at once.
     */
    public static synchronized void start() throws Exception {
        // A second call, from another test class for example, finds work set and returns without
        // starting anything again.
        if (work != null) {
            return;
        }
        // The target folder must already exist, since createTempDirectory does not create its
        // parent.
        work = Files.createTempDirectory(ROOT.resolve("target"), "it-");
        // Registered before any launch, so every process added to PROCESSES later is destroyed at
        // JVM exit; destroy does not wait for the process to end.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> PROCESSES.forEach(Process::destroy)));
        p4root = work.resolve("p4root");
        // Tests write changes and properties.txt into this copy, so the checked-in example folder
        // is never modified.
        FileUtils.copyDirectory(ROOT.resolve("stubs/p4server/example").toFile(), p4root.toFile());
        FileUtils.copyDirectory(ROOT.resolve("lib").toFile(), work.resolve("lib").toFile());
        // Runs before the service starts, so the link is already in place when the service looks
        // for f3d.
        linkF3d();
        // Copied into work so that the service.log setting written below can point at a file
        // inside the test folder.
        try (var in = ServiceStack.class.getResourceAsStream("/log4j2.xml")) {
            Files.copy(in, work.resolve("log4j2.xml"));
        }

        // Each port is chosen by freePort, whose socket is closed before the process binds it, so
        // the four numbers are only known to have been free a moment earlier.
        esPort = freePort();
        int p4Port = freePort();
        visionPort = freePort();
        servicePort = freePort();
        launch("es", ROOT, "java", "-Xms512m", "-Xmx512m", "-Djava.locale.providers=SPI,COMPAT",
                "-jar", ROOT.resolve("stubs/elasticsearch/launcher/target/es-launcher.jar").toString(),
                String.valueOf(esPort), work.resolve("es").toString());
        // The version-control stub is loaded from the service's own jar, so target/p4search.jar
        // must be built before these tests run.
        launch("p4", ROOT, "java", "-cp", jar(), "stubs.p4server.P4Server", String.valueOf(p4Port), p4root.toString());
        launch("vision", ROOT, "java", "-jar", ROOT.resolve("stubs/vision/target/vision-stub.jar").toString(),
                String.valueOf(visionPort));

        // The settings start from the test resources and the overrides below replace the keys that
        // must point at this run's ports and folder.
        Properties config = new Properties();
        try (var in = ServiceStack.class.getResourceAsStream("/config.properties")) {
            config.load(in);
        }
        // Map.of throws on a duplicate key, so each override key may appear only once here.
        config.putAll(Map.of(
                PREFIX + "elastic.hosts", "http://127.0.0.1:" + esPort,
                PREFIX + "core.p4port", "127.0.0.1:" + p4Port,
                PREFIX + "service.port", String.valueOf(servicePort),
                PREFIX + "service.token", TOKEN,
                PREFIX + "index.name", INDEX,
                PREFIX + "service.startup-retry", "1000",
                PREFIX + "service.log", work.resolve("log4j2.xml").toString(),
                PREFIX + "auto-detect.host", "http://127.0.0.1:" + visionPort));
        // This stored file is the one ConfigIT later checks for saved values and InstallIT copies
        // for a second service.
        try (var out = Files.newBufferedWriter(work.resolve("config.properties"))) {
            config.store(out, null);
        }
        // The service runs with work as its folder, and aws.endpointUrl sends AWS SDK clients to
        // the vision stub rather than to a real endpoint.
        Process service = launch("service", work, "java",
                "-Dcom.telsalix.search.config=" + work.resolve("config.properties"),
                "-Daws.endpointUrl=http://127.0.0.1:" + visionPort, "-jar", jar());
        // Blocks until service.log contains the ready line, and throws if the service process
        // exits first.
        waitFor(work.resolve("service.log"), "P4Search is ready", service);
    }

    private static String jar() {
        return ROOT.resolve("target/p4search.jar").toString();
    }

    /**
     * Creates the f3d path under target as a symbolic link to /usr/bin/f3d, but only when the link
     * is absent and the system binary exists; otherwise it does nothing.
     */
    private static void linkF3d() throws IOException {
        Path link = ROOT.resolve("target/f3d/f3d-1.3.1-linux/f3d");
        if (!Files.exists(link) && new File("/usr/bin/f3d").exists()) {
            Files.createDirectories(link.getParent());
            Files.createSymbolicLink(link, Path.of("/usr/bin/f3d"));
        }
    }

    /**
     * Merges stderr into stdout and writes both to work/NAME.log, replacing any earlier log, then
     * records the process so the shutdown hook can stop it.
     */
    private static Process launch(String name, Path dir, String... command) throws IOException {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(work.resolve(name + ".log").toFile()).start();
        PROCESSES.add(process);
        return process;
    }

    /**
     * Polls every 100 ms for up to 1800 rounds, about three minutes; reading as ISO-8859-1 decodes
     * any byte sequence without a charset error.
     */
    private static void waitFor(Path log, String text, Process process) throws Exception {
        for (int i = 0; i < 1800; i++) {
            if (Files.exists(log) && Files.readString(log, StandardCharsets.ISO_8859_1).contains(text)) {
                // the queue loop prepares its pool right after the ready line
                Thread.sleep(1500);
                return;
            }
            // A dead process can never write the ready line, so the loop stops early and falls
            // through to the exception that names the log file.
            if (!process.isAlive()) {
                break;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("not ready: see " + log);
    }

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed on return
     * and only the number is kept.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends a request to the service; headers are given as name, value pairs.
     */
    public static HttpResponse<String> send(String method, String path, String body, String... headers)
            throws IOException, InterruptedException {
        // A null body becomes an empty request body, which GET helpers rely on.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + servicePort + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read in pairs, so ("X-Auth-Token", TOKEN, "Content-Type",
        // "application/json") sets two headers, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
        return send("GET", path, null, headers);
    }

    /**
     * Sends a request as the index (X-Auth-Token) caller.
     */
    public static HttpResponse<String> admin(String method, String path, String body) throws IOException, InterruptedException {
        // The JSON content type is sent even when the body is a bare value, as with the PUT in
        // config.
        return send(method, path, body, "X-Auth-Token", TOKEN, "Content-Type", "application/json");
    }

    /**
     * Sends a request straight to Elasticsearch.
     */
    public static HttpResponse<String> es(String method, String path, String body) throws IOException, InterruptedException {
        // Bypasses the service entirely, so the result shows exactly what Elasticsearch holds.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + esPort + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Waits until the document with this id is in the main index, and returns its source.
     */
    public static JsonObject waitForDoc(String id) throws Exception {
        // The id is URL-encoded because ids such as content-//depot/main/vision/a.png#1 contain
        // slashes and a hash, which become %2F and %23.
        String path = "/" + INDEX + "/_doc/" + URLEncoder.encode(id, StandardCharsets.UTF_8);
        // Any status other than 200, such as a not-found answer before indexing completes, is
        // retried every 100 ms for up to 600 rounds, about a minute.
        for (int i = 0; i < 600; i++) {
            HttpResponse<String> response = es("GET", path, null);
            if (response.statusCode() == 200) {
                return json(response).getAsJsonObject().getAsJsonObject("_source");
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("not indexed: " + id);
    }

    /**
     * Indexes every change of the server (as POST /index/changes does) and waits for the example's
     * changes to be searchable.
     */
    public static void indexAll() throws Exception {
        // The response status is not checked; completion is detected only by polling for change-1
        // through change-5 below.
        admin("POST", "/api/v1.2/index/changes", "{}");
        for (int change = 1; change <= 5; change++) {
            waitForDoc("change-" + change);
        }
        // The refresh makes the indexed documents visible to searches right away, not only to the
        // direct get that waitForDoc uses.
        es("POST", "/" + INDEX + "/_refresh", null);
    }

    /**
     * Submits a one-file change to the server root and returns its number.
     */
    public static synchronized int submit(String user, String action, String type, String depotPath, byte[] content)
            throws IOException {
        // Synchronized and atomic, so test classes running in parallel never get the same change
        // number or folder.
        int change = CHANGES.incrementAndGet();
        Path dir = Files.createDirectories(p4root.resolve("changes/" + change));
        // The stored file name is the last path segment, so //depot/main/vision/a.png gives a.png.
        String name = depotPath.substring(depotPath.lastIndexOf('/') + 1);
        // With null content no file is written and the file line below names "-" in place of a
        // stored file.
        if (content != null) {
            Files.write(dir.resolve(name), content);
        }
        // Each change.txt has user, client (the user plus -ws), date, restricted, desc and one
        // file line of action, type, stored name and depot path.
        Files.writeString(dir.resolve("change.txt"), "user " + user + "\nclient " + user + "-ws\ndate 2024/03/01 10:00:00\n"
                + "restricted no\ndesc Test change " + change + "\nfile " + action + " " + type + " "
                + (content == null ? "-" : name) + " " + depotPath + "\n");
        return change;
    }

    /**
     * Sets one configuration value through the service, as an admin would.
     */
    public static void config(String key, String value) throws IOException, InterruptedException {
        // The bare key gets PREFIX, and the value is sent as the raw request body, not as JSON.
        HttpResponse<String> response = admin("PUT", "/api/v1.2/config/property/" + PREFIX + key, value);
        if (response.statusCode() != 200) {
            throw new IllegalStateException(response.body());
        }
    }

    /**
     * Logs the user in once per test run and returns the JWT: the service allows 5 logins a
     * minute per address, so every test class shares these.
     */
    public static synchronized String token(String user, String password) throws Exception {
        // Only the first call per user logs in; later calls return the cached token and ignore the
        // password given.
        if (!TOKENS.containsKey(user)) {
            HttpResponse<String> response = send("POST", "/api/v1.2/login",
                    "{\"user\":\"" + user + "\",\"passwd\":\"" + password + "\"}", "Content-Type", "application/json");
            if (response.statusCode() != 200) {
                throw new IllegalStateException(response.body());
            }
            // The token is read from the data field of the JSON login response.
            TOKENS.put(user, json(response).getAsJsonObject().get("data").getAsString());
        }
        return TOKENS.get(user);
    }

    /**
     * The claims of a JWT.
     */
    public static JsonObject claims(String jwt) {
        // Decodes the second dot-separated segment of the token with URL-safe Base64 and parses it
        // as JSON; the signature is not checked.
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static JsonElement json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body());
    }
}
