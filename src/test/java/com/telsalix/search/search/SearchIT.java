/*
 * Integration tests that send searches to the running service as logged-in users and check the
 * hits against the example data, which start indexes once. raw searches take an
 * Elasticsearch-style query body, and the v1 route also reads sortList, headRev, collapse and
 * aggregation fields. stats searches read recorded statistics. The legacy /api/search and
 * /api/auth-search routes take a user and ticket and return files in their own shape. The helpers
 * post with a bearer header and collect hit ids, so most checks compare ordered lists of document
 * ids.
 */
package com.telsalix.search.search;

import static com.telsalix.search.ServiceStack.admin;
import static com.telsalix.search.ServiceStack.claims;
import static com.telsalix.search.ServiceStack.json;
import static com.telsalix.search.ServiceStack.send;
import static com.telsalix.search.ServiceStack.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsalix.search.ServiceStack;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Swarm, raw, statistics and legacy searches of the indexed example data.
 */
class SearchIT {

    /**
     * Example files whose head is their second revision.
     */
    private static final String README = "//depot/main/readme.txt";
    private static final String GUIDE = "//depot/main/docs/guide.txt";
    /**
     * Full Authorization header values, not bare tokens; set once in start and shared by every
     * test.
     */
    private static String alice;
    private static String bruno;

    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
        // Indexes the example changes once, so every test searches the same documents.
        ServiceStack.indexAll();
        alice = "Bearer " + token("alice", "alice-pass");
        bruno = "Bearer " + token("bruno", "bruno-pass");
    }

    private static HttpResponse<String> post(String path, String auth, String body) throws Exception {
        // send takes header names and values in turn as its trailing arguments.
        return send("POST", path, body, "Authorization", auth, "Content-Type", "application/json");
    }

    private static List<String> ids(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        List<String> ids = new ArrayList<>();
        // Reads hits.hits[]._id and keeps the server's order.
        for (JsonElement hit : json(response).getAsJsonObject().getAsJsonObject("hits").getAsJsonArray("hits")) {
            ids.add(hit.getAsJsonObject().get("_id").getAsString());
        }
        return ids;
    }

    @Test
    void swarmSearchGivesHeadRevisionsSortedAndCounted() throws Exception {
        // headRev keeps head revisions, the collapse field gives one hit per file, and aggsField
        // names the cardinality aggregation reported as cardinality#files; %d is the from offset.
        String body = """
                {"query": {"bool": {"filter": [{"term": {"type": "content"}}, {"terms": {"depotFile.keyword": ["%s", "%s"]}}]}},
                 "size": 10, "from": %d, "sortList": [{"field": "change", "order": "desc", "unmappedType": "long"}],
                 "headRev": true, "type": "content", "collapseField": "depotFile.keyword", "aggsField": "files"}""";
        HttpResponse<String> response = post("/api/v1/search/raw", bruno, body.formatted(README, GUIDE, 0));
        // Sorted by change, newest first, so guide.txt#2 comes before readme.txt#2.
        assertEquals(List.of("content-" + GUIDE + "#2", "content-" + README + "#2"), ids(response));
        JsonObject result = json(response).getAsJsonObject();
        assertEquals(2, result.getAsJsonObject("aggregations").getAsJsonObject("cardinality#files").get("value").getAsInt());
        // The content field is left out of the returned _source.
        assertFalse(response.body().contains("\"content\":\""), "content is left out of _source");
        // An offset of 1 skips the first file and leaves only readme.
        assertEquals(List.of("content-" + README + "#2"), ids(post("/api/v1/search/raw", bruno, body.formatted(README, GUIDE, 1))));
    }

    @Test
    void rawSearchReturnsHitsAndNeedsAQuery() throws Exception {
        // Ascending by change with size 5 gives change-1 through change-5.
        String changes = "{\"query\":{\"term\":{\"type\":\"change\"}},\"size\":5,\"sort\":[{\"change\":{\"order\":\"asc\"}}]}";
        // v1.1 and v1.2 take the same body and must answer alike.
        for (String version : List.of("v1.1", "v1.2")) {
            String path = "/api/" + version + "/search/raw";
            assertEquals(List.of("change-1", "change-2", "change-3", "change-4", "change-5"), ids(post(path, bruno, changes)));
            // A body without a query is refused with 400 rather than run as a search over
            // everything.
            assertEquals(400, post(path, bruno, "{\"size\":1}").statusCode(), "no query");
        }
        // Whatever the status, the body must not carry a Java stack trace line.
        HttpResponse<String> failed = post("/api/v1.2/search/raw", bruno, "{\"query\":{\"match_all\":{}},\"_source\":[\"user\"]}");
        assertFalse(failed.body().contains("\\tat "), "the stack trace stays in the log");
    }

    @Test
    void searchesSortEveryMatchBeyondTheTotalHitsLimit() throws Exception {
        // Lowering the total-hits limit to 2 must not cut the sort short: the first two of all
        // matches still come back in change order.
        ServiceStack.config("elastic.tracktotalhits", "2");
        try {
            assertEquals(List.of("change-1", "change-2"), ids(post("/api/v1.2/search/raw", bruno,
                    "{\"query\":{\"term\":{\"type\":\"change\"}},\"size\":2,\"sort\":[{\"change\":{\"order\":\"asc\"}}]}")));
            assertEquals(List.of("change-1", "change-2"), ids(post("/api/v1/search/raw", bruno,
                    "{\"query\":{\"term\":{\"type\":\"change\"}},\"size\":2,\"sortList\":[{\"field\":\"change\",\"order\":\"asc\"}]}")));
        } finally {
            // Restored in finally so that other tests see the usual limit.
            ServiceStack.config("elastic.tracktotalhits", "10000");
        }
    }

    @Test
    void statsSearchReturnsRecordedStatistics() throws Exception {
        String repo = "repo-" + UUID.randomUUID();
        // The random repo name makes the term query below match only this record.
        admin("PUT", "/api/v1.2/stats/artifact", "{\"repoName\":\"" + repo + "\",\"event\":\"P4_DOWNLOAD\",\"date\":1}");
        List<String> ids = List.of();
        // Polls up to 50 times at 200 ms for the record to become searchable; if it is still empty
        // after that, the assertion below fails.
        for (int i = 0; i < 50 && ids.isEmpty(); i++) {
            Thread.sleep(200);
            ids = ids(post("/api/v1.2/search/stats", alice, "{\"query\":{\"term\":{\"repoName\":\"" + repo + "\"}}}"));
        }
        assertEquals(1, ids.size());
    }

    private static JsonObject legacy(String query) throws Exception {
        // These calls send no Authorization header and authenticate by the user and ticket in the
        // query string.
        HttpResponse<String> response = ServiceStack.get("/api/search?" + query);
        assertEquals(200, response.statusCode(), response.body());
        return json(response).getAsJsonObject();
    }

    @Test
    void legacySearchFormatsPathsFieldsAndPaging() throws Exception {
        // The legacy routes take the server ticket carried in the login token's p4ticket claim.
        String ticket = claims(token("alice", "alice-pass")).get("p4ticket").getAsString();
        String auth = "&user=alice&ticket=" + ticket;
        JsonObject detailed = legacy("query=search&path=" + README + "&startRow=0&rowCount=10" + auth);
        // The path parameter limits hits to readme.txt, which has two revisions.
        assertEquals(2, detailed.get("total").getAsInt(), "only the path's two revisions");
        JsonObject first = detailed.getAsJsonArray("files").get(0).getAsJsonObject();
        JsonObject files = first.getAsJsonObject("filesModel");
        assertEquals(README, files.get("depotFile").getAsString());
        JsonObject source = ServiceStack.waitForDoc("content-" + README + "#" + files.get("rev").getAsInt());
        // The legacy time and modifiedByUser fields come from the indexed content document of the
        // same revision.
        assertEquals(source.get("date").getAsLong(), files.get("time").getAsLong());
        assertEquals(source.get("user").getAsString(), first.get("modifiedByUser").getAsString());

        JsonObject simple = legacy("query=search&path=" + README + "&startRow=0&rowCount=10&resultFormat=SIMPLE" + auth);
        // The SIMPLE format leaves out the total.
        assertFalse(simple.has("total"));

        JsonObject page0 = legacy("query=search&startRow=0&rowCount=1" + auth);
        JsonObject page1 = legacy("query=search&startRow=1&rowCount=1" + auth);
        assertEquals(page0.get("total"), page1.get("total"));
        // With one row per page, the two pages must differ while the total stays the same.
        assertNotEquals(page0.getAsJsonArray("files"), page1.getAsJsonArray("files"));

        // Both searchFields must hold, which leaves alice's one revision of guide.txt.
        HttpResponse<String> fields = send("POST", "/api/auth-search", """
                {"userId": "alice", "ticket": "%s", "query": "search", "startRow": 0, "rowCount": 10, "resultFormat": "SIMPLE",
                 "searchFields": [{"field": "depotFile", "value": "%s"}, {"field": "user", "value": "alice"}]}"""
                .formatted(ticket, GUIDE));
        JsonArray found = json(fields).getAsJsonObject().getAsJsonArray("files");
        assertEquals(1, found.size(), "guide.txt#1 is the only revision there by alice");
        assertEquals(1, found.get(0).getAsJsonObject().get("rev").getAsInt());

        // paths matches either path; a path may appear more than once among the files, so
        // duplicates are dropped before comparing.
        HttpResponse<String> twoPaths = send("POST", "/api/search", """
                {"userId": "alice", "ticket": "%s", "query": "search", "startRow": 0, "rowCount": 10, "resultFormat": "SIMPLE",
                 "paths": ["%s", "%s"]}""".formatted(ticket, README, GUIDE));
        List<String> either = new ArrayList<>();
        for (JsonElement file : json(twoPaths).getAsJsonObject().getAsJsonArray("files")) {
            either.add(file.getAsJsonObject().get("depotFile").getAsString());
        }
        assertEquals(List.of(GUIDE, README), either.stream().distinct().sorted().toList(), "either path");
        // An empty body with a bearer header is still accepted.
        assertEquals(200, send("POST", "/api/search", "", "Authorization", alice).statusCode(), "an empty body");

        // No query key: the searchFields alone choose the documents.
        HttpResponse<String> noKey = send("POST", "/api/search", """
                {"userId": "alice", "ticket": "%s", "startRow": 0, "rowCount": 50, "resultFormat": "SIMPLE",
                 "searchFields": [{"field": "user", "value": "alice"}]}""".formatted(ticket));
        List<String> revisions = new ArrayList<>();
        for (JsonElement file : json(noKey).getAsJsonObject().getAsJsonArray("files")) {
            revisions.add(file.getAsJsonObject().get("depotFile").getAsString() + "#" + file.getAsJsonObject().get("rev").getAsInt());
        }
        // Sorted so the check doesn't depend on the order of the hits.
        revisions.sort(null);
        assertEquals(List.of(GUIDE + "#1", "//depot/main/images/logo.png#1", "//depot/main/notes.txt#2", README + "#2"), revisions,
                "without key words each of alice's revisions once, no change or user documents");

        // HEAD on the legacy route also authenticates by user and ticket.
        assertEquals(200, send("HEAD", "/api/auth-search?user=alice&ticket=" + ticket, null).statusCode());
    }
}
