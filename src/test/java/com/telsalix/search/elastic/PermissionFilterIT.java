/*
 * Checks that search through the raw routes (v1.2 and v1) and the legacy GET and auth-search
 * routes returns exactly the documents the caller's protections allow. Each expected set is built
 * by querying the index directly and keeping hits whose depotFile passes a per-user predicate, so
 * the service's filtered answer is compared with a filter computed here. Setup starts the shared
 * stack, launches a second search node on a free port, indexes everything and obtains two bearer
 * tokens. Only the last test switches the service to that second node, and it restores the host
 * and stops the node in finally.
 */
package com.telsalix.search.elastic;

import static com.telsalix.search.ServiceStack.INDEX;
import static com.telsalix.search.ServiceStack.admin;
import static com.telsalix.search.ServiceStack.config;
import static com.telsalix.search.ServiceStack.es;
import static com.telsalix.search.ServiceStack.get;
import static com.telsalix.search.ServiceStack.json;
import static com.telsalix.search.ServiceStack.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsalix.search.ServiceStack;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Permission-filtered search (elastic.filter=true, the p4search-filter plugin) through the raw, Swarm and legacy
 * routes, the rules of protection lines the filter rests on, and the refusal when the plugin is missing.
 */
class PermissionFilterIT {

    /**
     * Matches every document; it is spliced as raw JSON into request bodies.
     */
    private static final String ALL = "{\"match_all\":{}}";
    /**
     * Tokens fetched once in setup. Their claims carry the ticket that the legacy routes take as a
     * parameter.
     */
    private static String aliceJwt;
    private static String brunoJwt;
    /**
     * The extra node's process. It is destroyed in the missing-plugin test and again after all
     * tests.
     */
    private static Process bareNode;
    private static int barePort;

    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
        // a second node without the plugin starts while the example is indexed
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 lets the system pick a free port, and closing the socket releases it
            // so the node can bind it.
            barePort = socket.getLocalPort();
        }
        Path dir = ServiceStack.work.resolve("es-bare");
        // The node gets the free port, its own folder under the work directory and an archive path
        // in that folder. Its output goes to a log file, and it keeps starting while indexing
        // runs; readiness is only polled later.
        bareNode = new ProcessBuilder("java", "-Xms256m", "-Xmx256m", "-Djava.locale.providers=SPI,COMPAT", "-jar",
                ServiceStack.ROOT.resolve("stubs/elasticsearch/launcher/target/es-launcher.jar").toString(),
                String.valueOf(barePort), dir.toString(), dir.resolve("no-plugin.zip").toString())
                .redirectErrorStream(true).redirectOutput(ServiceStack.work.resolve("es-bare.log").toFile()).start();
        // Indexing after the launch lets the second node start in parallel.
        ServiceStack.indexAll();
        aliceJwt = ServiceStack.token("alice", "alice-pass");
        brunoJwt = ServiceStack.token("bruno", "bruno-pass");
    }

    @AfterAll
    static void stop() {
        bareNode.destroy();
    }

    private static String ticket(String jwt) {
        // Reads the p4ticket claim from the token's claims; a token without that claim throws.
        return ServiceStack.claims(jwt).get("p4ticket").getAsString();
    }

    private static String[] basic(String user, String ticket) {
        // Builds an Authorization header name and value for Basic auth, with user:ticket in
        // Base64. The guest is sent with the literal ticket none.
        return new String[] {"Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + ticket).getBytes())};
    }

    private static HttpResponse<String> raw(String version, String query, String... auth) throws Exception {
        // auth must hold a header name then value. Size 1000 brings every hit of the small example
        // in one page instead of Elasticsearch's default of ten.
        return send("POST", "/api/" + version + "/search/raw", "{\"query\":" + query + ",\"size\":1000}",
                auth[0], auth[1], "Content-Type", "application/json");
    }

    /** Hit ids of a search answer, with their depotFile (null when the document has none). */
    private static Map<String, String> hits(HttpResponse<String> response) {
        // Asserting success first, with the body as message, makes a refused search fail here
        // rather than on a missing field.
        assertEquals(200, response.statusCode(), response.body());
        Map<String, String> ids = new TreeMap<>();
        for (JsonElement hit : json(response).getAsJsonObject().getAsJsonObject("hits").getAsJsonArray("hits")) {
            JsonElement path = hit.getAsJsonObject().getAsJsonObject("_source").get("depotFile");
            ids.put(hit.getAsJsonObject().get("_id").getAsString(), path == null ? null : path.getAsString());
        }
        return ids;
    }

    /** Ids that Elasticsearch itself finds for the query and whose depotFile is absent or allowed. */
    private static Set<String> expected(String query, Predicate<String> allowed) throws Exception {
        Set<String> ids = new TreeSet<>();
        // This bypasses the service's filter. Documents without a depotFile are always kept, the
        // rule the service's answer is compared against.
        hits(es("POST", "/" + INDEX + "/_search", "{\"query\":" + query + ",\"size\":1000}"))
                .forEach((id, path) -> {
                    if (path == null || allowed.test(path)) {
                        ids.add(id);
                    }
                });
        return ids;
    }

    /** depotFile#rev of each legacy content hit. */
    private static Set<String> legacy(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        Set<String> files = new TreeSet<>();
        for (JsonElement file : json(response).getAsJsonObject().getAsJsonArray("files")) {
            JsonObject model = file.getAsJsonObject().getAsJsonObject("filesModel");
            // Keys take the form depotFile#rev, the same shape as content ids without their
            // prefix, so the two sets compare directly.
            files.add(model.get("depotFile").getAsString() + "#" + model.get("rev").getAsInt());
        }
        return files;
    }

    private static Set<String> contentIds(Set<String> ids) {
        Set<String> files = new TreeSet<>();
        // Strips the content- prefix; for example content-//depot/main/readme.txt#2 becomes
        // //depot/main/readme.txt#2.
        ids.forEach(id -> files.add(id.substring("content-".length())));
        return files;
    }

    @Test
    void eachUserFindsExactlyWhatProtectionsAllow() throws Exception {
        String alice = ticket(aliceJwt);
        // The predicates restate each user's protection lines: the first sees //depot/ except the
        // secret folder, the second sees everything, and guest sees only //depot/main/.
        Map<String, Predicate<String>> allowed = Map.of(
                "alice", p -> p.startsWith("//depot/") && !p.startsWith("//depot/secret/"),
                "bruno", p -> true,
                "guest", p -> p.startsWith("//depot/main/"));
        Map<String, String[]> auth = Map.of("alice", new String[] {"Authorization", "Bearer " + aliceJwt},
                "bruno", new String[] {"Authorization", "Bearer " + brunoJwt}, "guest", basic("guest", "none"));
        Map<String, String> tickets = Map.of("alice", alice, "bruno", ticket(brunoJwt), "guest", "none");
        String content = "{\"query_string\":{\"default_field\":\"content\",\"query\":\"*\"}}";
        // For each user the same expected set is checked against both raw versions, and the
        // content part of it against both legacy routes.
        for (String user : List.of("alice", "bruno", "guest")) {
            Set<String> all = expected(ALL, allowed.get(user));
            assertEquals(all, hits(raw("v1.2", ALL, auth.get(user))).keySet(), user);
            assertEquals(all, hits(raw("v1", ALL, auth.get(user))).keySet(), user);
            // The legacy routes return content hits only, so the expectation uses a wildcard query
            // on the content field and drops the id prefix.
            Set<String> files = contentIds(expected(content, allowed.get(user)));
            assertEquals(files, legacy(get("/api/search?query=*&startRow=0&rowCount=1000&user=" + user
                    + "&ticket=" + tickets.get(user))), user);
            assertEquals(files, legacy(send("POST", "/api/auth-search", "{\"userId\":\"" + user + "\",\"ticket\":\""
                    + tickets.get(user) + "\",\"query\":\"*\",\"rowCount\":1000}")), user);
        }
        // the example has paths of each kind: granted, excluded for alice (//depot/secret/...), and matched by
        // no line of guest (//depot/secret/..., and change 1 limited to //depot/...)
        Set<String> bruno = expected(ALL, p -> true);
        // Without paths that some user may not see, equal sets would prove nothing, so these
        // confirm that the example data holds such paths.
        assertTrue(bruno.containsAll(List.of("revision-//depot/secret/plan.txt#2", "change-3",
                "revision-//depot/main/readme.txt#2")), bruno.toString());
        assertFalse(expected(ALL, allowed.get("alice")).contains("revision-//depot/secret/plan.txt#2"));
        assertTrue(expected(ALL, allowed.get("alice")).contains("change-1"));
        assertFalse(expected(ALL, allowed.get("guest")).contains("change-1"));
        // anonymous callers may not search
        assertEquals(401, send("POST", "/api/v1.2/search/raw", "{\"query\":" + ALL + "}").statusCode());
    }

    @Test
    void lastMatchingLineDecidesAndStarStaysInOneFolder() throws Exception {
        // The protections file is rewritten in place. The replaced line must match exactly, spaces
        // included, or replace leaves the file unchanged.
        Path protect = ServiceStack.p4root.resolve("protect.txt");
        String original = Files.readString(protect);
        Files.writeString(protect, original.replace("read  user  guest        * //depot/main/...",
                "read user guest * //depot/...\nread user guest * -//depot/main/*\n"
                + "read user guest * -//depot/secret/...\nread user guest * //depot/secret/budget.txt"));
        try {
            // Only revisions from changes up to 5 are asked for, so files submitted later do not
            // enter the set.
            String example = "{\"bool\":{\"filter\":[{\"term\":{\"type\":\"revision\"}},{\"range\":{\"change\":{\"lte\":5}}}]}}";
            // The values are depotFile paths, collected into a set so several revisions of one
            // file count once.
            Set<String> files = new TreeSet<>(hits(raw("v1.2", example, basic("guest", "none"))).values());
            assertEquals(Set.of("//depot/main/docs/guide.txt", "//depot/main/images/logo.png", "//depot/secret/budget.txt"),
                    files);
        } finally {
            // Restoring in finally leaves the protections as the other tests expect, even when an
            // assertion fails.
            Files.writeString(protect, original);
        }
    }

    @Test
    void documentsWithoutPathAreKeptAndRestrictedChangesHidden() throws Exception {
        // Indexes the user records, which carry no depotFile, and waits for one before refreshing
        // so the search can see them.
        assertEquals(200, admin("POST", "/api/v1.2/index/users", "{}").statusCode());
        ServiceStack.waitForDoc("user-guest");
        es("POST", "/" + INDEX + "/_refresh", null);
        String users = "{\"term\":{\"type\":\"user\"}}";
        Set<String> found = hits(raw("v1.2", users, basic("guest", "none"))).keySet();
        // A predicate that rejects every path keeps only path-less documents, so guest must see
        // all user records, other users' included.
        assertEquals(expected(users, p -> false), found);
        assertTrue(found.contains("user-bruno"), found.toString());

        String changes = "{\"term\":{\"type\":\"change\"}}";
        String[] bruno = {"Authorization", "Bearer " + brunoJwt};
        assertTrue(hits(raw("v1.2", changes, bruno)).containsKey("change-3"));
        // With index.restricted on, change 3 drops out of change searches for a caller who may see
        // every path. Its revisions, found by change number, stay visible.
        config("index.restricted", "true");
        try {
            Set<String> visible = hits(raw("v1.2", changes, bruno)).keySet();
            assertFalse(visible.contains("change-3"), visible.toString());
            assertTrue(visible.containsAll(List.of("change-1", "change-2", "change-4", "change-5")), visible.toString());
            assertTrue(hits(raw("v1.2", "{\"term\":{\"change\":3}}", bruno)).containsKey("revision-//depot/secret/budget.txt#1"));
        } finally {
            // Turned off again in finally so the remaining tests see change 3.
            config("index.restricted", "false");
        }
    }

    @Test
    void missingPluginRefusesFilteredSearch() throws Exception {
        // Polls up to 600 times at 100 ms, about one minute. If the node never answers, the test
        // goes on and its assertions fail.
        for (int i = 0; i < 600 && !pingBare(); i++) {
            Thread.sleep(100);
        }
        // With the service pointed at the second node, filtered search through the raw and legacy
        // routes must be refused with 400, and the es-plugin check must read FAIL.
        config("elastic.hosts", "http://127.0.0.1:" + barePort);
        try {
            HttpResponse<String> raw = raw("v1.2", ALL, "Authorization", "Bearer " + aliceJwt);
            assertEquals(400, raw.statusCode(), raw.body());
            assertEquals(400, get("/api/search?query=*&startRow=0&rowCount=10&user=alice&ticket=" + ticket(aliceJwt))
                    .statusCode());
            // Stays empty when no es-plugin row exists, which makes the final assertion fail.
            String status = "";
            for (JsonElement row : json(get("/api/v1.2/status")).getAsJsonObject().getAsJsonArray("data")) {
                if (row.getAsJsonObject().get("name").getAsString().equals("es-plugin")) {
                    status = row.getAsJsonObject().get("status").getAsString();
                }
            }
            assertEquals("FAIL", status);
        } finally {
            // Restores the main node's address and stops the second node, so any later test runs
            // against the original setup.
            config("elastic.hosts", "http://127.0.0.1:" + ServiceStack.esPort);
            bareNode.destroy();
        }
    }

    private static boolean pingBare() {
        try {
            // Only an HTTP 200 counts as ready; any exception, such as a refused connection while
            // the node starts, counts as not ready.
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + barePort)).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
