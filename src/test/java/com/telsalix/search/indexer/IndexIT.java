/*
 * Integration tests that drive the indexing admin routes of the running service and then read the
 * index directly. Each test submits changes to the version-control server, queues or rewrites
 * their documents through an admin call, and then fetches or polls for the change, revision,
 * content, asset, user and statistics documents. The helpers share the common steps: doc reads a
 * document's _source, data asserts a 200 and unwraps the data member, until polls a condition, and
 * edit rewrites a stored change spec so that a later reindex sees new text. start must run before
 * any test. Every test adds to the same depot, so counts taken over the whole depot are only lower
 * bounds.
 */
package com.telsalix.search.indexer;

import static com.telsalix.search.ServiceStack.INDEX;
import static com.telsalix.search.ServiceStack.admin;
import static com.telsalix.search.ServiceStack.config;
import static com.telsalix.search.ServiceStack.es;
import static com.telsalix.search.ServiceStack.json;
import static com.telsalix.search.ServiceStack.send;
import static com.telsalix.search.ServiceStack.submit;
import static com.telsalix.search.ServiceStack.waitForDoc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.telsalix.search.ServiceStack;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Change indexing jobs: the queue, the per-kind rewrites, the estimate, users, monitoring, statistics and their errors.
 */
class IndexIT {
    /**
     * Every admin route here is built from this prefix, so index/changes becomes
     * /api/v1.2/index/changes.
     */
    static final String API = "/api/v1.2/";

    @BeforeAll
    static void start() throws Exception {
        // Runs once before any test, and every helper below sends its requests to the stack this
        // starts.
        ServiceStack.start();
    }

    /** The source of a document, or null when there is none. */
    static JsonObject doc(String index, String id) throws Exception {
        // The id is URL-encoded because ids embed depot paths with slashes and '#', as in
        // revision-//depot/idx/zebra.txt#1; unencoded, these would split the path or start a
        // fragment.
        HttpResponse<String> r = es("GET", "/" + index + "/_doc/" + URLEncoder.encode(id, StandardCharsets.UTF_8), null);
        // Any status other than 200, such as a missing document, yields null, which the tests pass
        // to assertNull to show that a document was never written or was deleted.
        return r.statusCode() == 200 ? json(r).getAsJsonObject().getAsJsonObject("_source") : null;
    }

    /**
     * Shorthand for the main index; head assets live in INDEX + "-head" and need the two-argument
     * form.
     */
    static JsonObject doc(String id) throws Exception {
        return doc(INDEX, id);
    }

    static JsonObject data(HttpResponse<String> r) {
        // The body is the failure message, so a refused call shows the server's error instead of a
        // bare status.
        assertEquals(200, r.statusCode(), r.body());
        // Admin replies wrap their payload in a data member, and callers read fields such as size
        // or fileCount from it.
        return json(r).getAsJsonObject().getAsJsonObject("data");
    }

    /** Polls until the condition holds (at most 60 s). */
    static void until(Callable<Boolean> condition) throws Exception {
        // 1200 rounds of 50 ms give the 60 s ceiling; the condition is checked before the first
        // sleep, so one already met returns at once.
        for (int i = 0; i < 1200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // An exception thrown by the condition is not retried; it leaves the loop at once and
        // fails the test.
        throw new AssertionError("condition not met");
    }

    /** Edits a submitted change on the server root; the server re-reads it. */
    static void edit(int change, String from, String to) throws Exception {
        // The spec is stored under the server root as changes/<change>/change.txt.
        Path file = ServiceStack.p4root.resolve("changes/" + change + "/change.txt");
        // A plain text replace leaves the file unchanged when from is absent, so callers pass
        // exact spec lines such as "desc Test change".
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    static int submitText(String path, String text) throws Exception {
        // Every text submit is an add by bruno, and the returned number is the new change.
        return submit("bruno", "add", "text", path, text.getBytes(StandardCharsets.UTF_8));
    }

    static int size(String filter) throws Exception {
        // POST index/changes queues the changes matching the filter, and size counts how many were
        // queued.
        return data(admin("POST", API + "index/changes", filter)).get("size").getAsInt();
    }

    static int index(int from, int to, boolean force) throws Exception {
        // from and to are sent as strings and force as a JSON boolean; index(2, 3, false) posts
        // {"from":"2","to":"3","force":false}.
        return size("{\"from\":\"" + from + "\",\"to\":\"" + to + "\",\"force\":" + force + "}");
    }

    static String description(int change) throws Exception {
        // doc returns null for a missing document, so this is only called once change-<change> is
        // known to exist.
        return doc("change-" + change).get("description").getAsString();
    }

    static boolean listed(String route, String task, String state) throws Exception {
        // Matches the serialized thread-status text, so taskID and state must be adjacent in that
        // order, as in "taskID":"change-7","state":"COMPLETED".
        return data(admin("GET", API + "index/" + route, null)).get("thread-status").toString()
                .contains("\"taskID\":\"" + task + "\",\"state\":\"" + state + "\"");
    }

    /**
     * Submits one file and checks each kind of document written for it; the change document's
     * depotFile is the common folder ending in /..., not the file itself.
     */
    @Test
    void indexChangesWritesChangeRevisionContentAndAssets() throws Exception {
        String file = "//depot/idx/zebra.txt";
        int n = submitText(file, "The zebrafish swims\n");
        // An empty filter queues all changes, and other tests also submit, so only a lower bound
        // is fixed.
        assertTrue(size("") >= 6);
        JsonObject change = waitForDoc("change-" + n);
        assertEquals("//depot/idx/...", change.get("depotFile").getAsString());
        assertEquals("add", doc("revision-" + file + "#1").get("action").getAsString());
        assertTrue(doc("content-" + file + "#1").get("content").getAsString().startsWith("The zebrafish swims"));
        assertEquals(n, doc("asset-" + file + "#1").get("change").getAsInt());
        // The head asset goes into the separate -head index and is keyed on #head instead of a
        // revision number.
        assertEquals(1, doc(INDEX + "-head", "asset-" + file + "#head").get("rev").getAsInt());
        String query = "{\"query\":{\"bool\":{\"must\":[{\"match\":{\"content\":\"zebrafish\"}},{\"term\":{\"type\":\"content\"}}]}}}";
        // Polled because the search may not find the new content at once, even after the document
        // can be fetched by id.
        until(() -> es("POST", "/" + INDEX + "/_search", query).body().contains("\"depotFile\":\"" + file + "\""));
    }

    @Test
    void indexChangesByDepotFileUserAndRange() throws Exception {
        // The to bound limits these counts to the example changes 1 to 5, so changes submitted by
        // other tests can't shift them.
        assertEquals(2, size("{\"depotFile\":\"//depot/secret/...\",\"to\":\"5\"}"));
        assertEquals(2, size("{\"user\":\"alice\",\"to\":\"5\"}"));
        // Both bounds are inclusive: changes 2 and 3.
        assertEquals(2, index(2, 3, false));
        // a date lower bound keeps the changes from that date on: 3 (2024/01/12 08:15) and 4
        assertEquals(2, size("{\"from\":\"2024/01/12:00:00:00\",\"to\":\"4\"}"));
    }

    @Test
    void indexedChangeIsSkippedUnlessForced() throws Exception {
        // older is submitted first so it gets the smaller number; both are later queued in one
        // range.
        int older = submitText("//depot/idx/older.txt", "older\n");
        int n = submitText("//depot/idx/again.txt", "again\n");
        // Indexes n alone so its document already exists when the range is queued.
        index(n, n, false);
        waitForDoc("change-" + n);
        // The stored description changes, but change-n keeps the old text until a forced or
        // single-change reindex.
        edit(n, "desc Test change", "desc Renamed change");
        // one worker takes the newest change first: n is skipped before older is indexed
        assertEquals(2, index(older, n, false));
        waitForDoc("change-" + older);
        // The unforced queue left the original text, which ends with the change number and a
        // newline.
        assertEquals("Test change " + n + "\n", description(n));
        // force makes the queue rewrite n even though its document exists.
        index(n, n, true);
        until(() -> description(n).startsWith("Renamed change"));
        edit(n, "desc Renamed change", "desc Renamed again");
        // GET index/change/<n> reindexes one change without a force flag, and the poll below shows
        // it is not skipped the way the range was.
        assertEquals(200, admin("GET", API + "index/change/" + n, null).statusCode());
        until(() -> description(n).startsWith("Renamed again"));
    }

    @Test
    void changeDocumentsRewrittenOneKindAtATime() throws Exception {
        String file = "//depot/idx/kinds.txt#1";
        int n = submitText("//depot/idx/kinds.txt", "Kinds of documents\n");
        String change = "change-" + n;
        // files writes the revision document, and content stays absent until its own call.
        assertEquals(200, admin("PUT", API + "index/change/files/" + n, null).statusCode());
        assertEquals(n, doc("revision-" + file).get("change").getAsInt());
        assertNull(doc("content-" + file));
        admin("PUT", API + "index/change/content/" + n, null);
        assertTrue(doc("content-" + file).get("content").getAsString().startsWith("Kinds of documents"));
        admin("PUT", API + "index/change/asset/" + n, null);
        assertNotNull(doc("asset-" + file));
        assertNotNull(doc(INDEX + "-head", "asset-//depot/idx/kinds.txt#head"));
        assertNull(doc(change));
        admin("PUT", API + "index/change/spec/" + n, null);
        // Kept to show that PATCH leaves fields other than description and restricted as they
        // were.
        long date = doc(change).get("date").getAsLong();

        // the patch merges only description and restricted
        edit(n, "desc Test change", "desc Patched change");
        // In the document, the spec's restricted line becomes a boolean.
        edit(n, "restricted no", "restricted yes");
        assertEquals(200, admin("PATCH", API + "index/change/spec/" + n, null).statusCode());
        JsonObject patched = doc(change);
        assertTrue(patched.get("description").getAsString().startsWith("Patched change"));
        assertTrue(patched.get("restricted").getAsBoolean());
        assertEquals(n, patched.get("change").getAsInt());
        assertEquals(date, patched.get("date").getAsLong());
        // The patched document carries no id field.
        assertFalse(patched.has("id"));

        // DELETE removes the change document but keeps the revision written for the same change.
        assertEquals(200, admin("DELETE", API + "index/change/spec/" + n, null).statusCode());
        assertNull(doc(change));
        assertNotNull(doc("revision-" + file));
        // With the change document gone, PATCH has nothing to merge into and answers 500.
        assertEquals(500, admin("PATCH", API + "index/change/spec/" + n, null).statusCode());
    }

    @Test
    void estimateAndUsers() throws Exception {
        // An empty filter estimates the whole depot; latency depends on the host, so it is only
        // checked to be non-negative.
        JsonObject all = data(admin("POST", API + "index/estimate", ""));
        assertTrue(all.get("fileCount").getAsLong() >= 10 && all.get("latency").getAsFloat() >= 0, all.toString());
        JsonObject main = data(admin("POST", API + "index/estimate", "{\"depotFile\":\"//depot/main/...\",\"from\":\"1\",\"to\":\"5\"}"));
        // The //depot/main folder within the example changes 1 to 5 holds seven revisions whose
        // sizes add to 701.
        assertEquals(7, main.get("fileCount").getAsLong());
        assertEquals(701, main.get("totalSize").getAsLong());
        assertTrue(main.get("estimate").getAsFloat() > 0);

        // index/users answers five, one for each name the loop below waits for.
        assertEquals(5, data(admin("POST", API + "index/users", null)).get("size").getAsInt());
        for (String user : new String[]{"bruno", "alice", "p4search-svc", "p4search-idx", "guest"}) {
            // Each user document is waited for, because it may not be written by the time the call
            // returns.
            waitForDoc("user-" + user);
        }
        assertEquals("Alice Example", doc("user-alice").get("fullName").getAsString());
    }

    @Test
    void statisticsGoToTheMonthIndex() throws Exception {
        // A random repo name keeps this test's records apart from other statistics in the same
        // month index.
        String repo = UUID.randomUUID().toString();
        String stats = "{\"repoName\":\"" + repo + "\",\"repoType\":\"MAVEN\",\"event\":\"P4_DOWNLOAD\",\"date\":1700000000000}";
        assertEquals(200, admin("PUT", API + "stats/artifact", stats).statusCode());
        // The bulk route takes a JSON array: two more records on top of the single one above,
        // hence the count of 3 below.
        assertEquals(200, admin("PUT", API + "stats/bulk", "[" + stats + "," + stats + "]").statusCode());
        // The index name comes from today's month, not from the record's date field.
        String index = "/" + INDEX + "-stats-" + new SimpleDateFormat("yyyy-MM").format(new Date());
        String query = "{\"query\":{\"term\":{\"repoName\":\"" + repo + "\"}}}";
        // The count may lag behind the writes, so it is polled.
        until(() -> es("POST", index + "/_count", query).body().contains("\"count\":3"));
    }

    @Test
    void monitoringAndControl() throws Exception {
        // progress is two numbers joined by a colon, such as 3:10.
        assertTrue(data(admin("GET", API + "index/progress", null)).get("progress").getAsString().matches("\\d+:\\d+"));
        int n = submitText("//depot/idx/done.txt", "done\n");
        // Queues the new change; once done, its task shows up in the completed list.
        admin("GET", API + "index/change/" + n, null);
        until(() -> listed("completed", "change-" + n, "COMPLETED"));

        // refreshing an asset that was never indexed fails; reset forgets it
        String lone = "//depot/idx/lone.txt";
        // Submitted but never indexed, so the asset refresh below has no document to update.
        submitText(lone, "lone\n");
        // AssetIT.REQUEST is filled with the one path it takes.
        admin("PATCH", API + "index/asset", String.format(AssetIT.REQUEST, lone));
        until(() -> listed("status", "change-" + lone, "FAILED"));
        // reset drops the failed task from the status list.
        assertEquals(200, admin("GET", API + "index/reset", null).statusCode());
        assertFalse(listed("status", "change-" + lone, "FAILED"));

        // while a slow PDF task runs, a queued change is dropped by clear
        int pdf = submit("bruno", "add", "binary", "//depot/idx/slow.pdf", AssetIT.pdf("slow"));
        // Submitted right after the PDF so that both can be queued while the first is running.
        int dropped = submitText("//depot/idx/dropped.txt", "dropped\n");
        admin("GET", API + "index/change/" + pdf, null);
        // Waiting for STARTED makes sure the worker is busy, so the next change stays in the queue
        // rather than running.
        until(() -> listed("status", "change-" + pdf, "STARTED"));
        admin("GET", API + "index/change/" + dropped, null);
        // clear drops the queued change but lets the running PDF task finish, as the wait below
        // shows.
        assertEquals(200, admin("GET", API + "index/clear", null).statusCode());
        waitForDoc("change-" + pdf);
        // The fixed pause gives the dropped change time to be indexed had clear kept it; a shorter
        // pause could pass without proving anything.
        Thread.sleep(2500);
        assertNull(doc("change-" + dropped));
    }

    /** The number of threads of the service process. */
    static long serviceThreads() throws Exception {
        // Finds the service among this JVM's child processes by the config property on its command
        // line; get() throws when no such child exists.
        ProcessHandle service = ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("-Dcom.telsalix.search.config=")).findFirst().get();
        // Each entry of /proc/<pid>/task is one thread, so this works only on Linux.
        try (Stream<Path> threads = Files.list(Path.of("/proc/" + service.pid() + "/task"))) {
            return threads.count();
        }
    }

    /**
     * Points the service at a port where nothing listens and repeats a call that needs the index,
     * checking that the thread count stays flat.
     */
    @Test
    void unreachableElasticLeavesNoClientBehind() throws Exception {
        config("elastic.hosts", "http://127.0.0.1:1");
        try {
            // One call is made before counting, so threads started on first use are not counted as
            // leaks.
            admin("GET", API + "index/progress", null);
            long before = serviceThreads();
            for (int i = 0; i < 5; i++) {
                admin("GET", API + "index/progress", null);
            }
            // each index call builds clients whose ping fails; none may keep its I/O threads
            assertTrue(serviceThreads() < before + 10);
        } finally {
            // Restored in finally so that later tests reach the index even when the assertion
            // fails.
            config("elastic.hosts", "http://127.0.0.1:" + ServiceStack.esPort);
        }
    }

    @Test
    void unknownChangesAndNonAdminCallersAreRefused() throws Exception {
        // A change that doesn't exist answers 503, while change 0 is refused as a bad request.
        assertEquals(503, admin("GET", API + "index/change/999", null).statusCode());
        assertEquals(503, admin("PUT", API + "index/change/content/999", null).statusCode());
        assertEquals(400, admin("GET", API + "index/change/0", null).statusCode());

        // alice has no admin role, so her token must be refused just like no token.
        String jwt = ServiceStack.token("alice", "alice-pass");
        String[] routes = {"POST index/changes", "GET index/change/1", "PUT index/change/files/1", "PUT index/change/content/1",
            "PUT index/change/asset/1", "PUT index/change/spec/1", "PATCH index/change/spec/1", "DELETE index/change/spec/1",
            "POST index/estimate", "POST index/users", "GET index/progress", "GET index/status", "GET index/completed",
            "GET index/reset", "GET index/clear", "PATCH index/asset", "DELETE index/asset", "POST obliterate",
            "PUT stats/artifact", "PUT stats/bulk"};
        for (String route : routes) {
            // Each entry is a method and a path split on the single space.
            String[] r = route.split(" ");
            // The same {} body goes to every route, GET and DELETE included, so a 401 can only
            // come from the missing role.
            assertEquals(401, send(r[0], API + r[1], "{}", "Authorization", "Bearer " + jwt).statusCode(), route);
            assertEquals(401, send(r[0], API + r[1], "{}").statusCode(), route);
        }
    }
}
