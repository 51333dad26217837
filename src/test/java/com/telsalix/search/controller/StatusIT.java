/*
 * Integration checks against a running service: they read its log, then call the status, build,
 * time, capability, property, documentation and plugin routes and assert status codes and bodies.
 * statusOf picks status values out of the status rows by check name. All requests here are reads,
 * so the tests do not depend on each other's order once the stack has started.
 */
package com.telsalix.search.controller;

import static com.telsalix.search.ServiceStack.admin;
import static com.telsalix.search.ServiceStack.get;
import static com.telsalix.search.ServiceStack.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsalix.search.ServiceStack;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Startup, status, build, capability, help, documentation, page and plugin jobs of a started service.
 */
class StatusIT {

    /**
     * Runs once before any test in the class, so every test can expect the service to be up.
     */
    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
    }

    /**
     * Collects the status of every row whose name matches, in row order. Comparing the result to a
     * one-element list therefore checks both that the check appears exactly once and what its
     * value is; an absent check gives an empty list. A row without a name or status field makes
     * this throw.
     */
    private static List<String> statusOf(JsonArray rows, String name) {
        List<String> found = new ArrayList<>();
        for (JsonElement row : rows) {
            JsonObject r = row.getAsJsonObject();
            if (r.get("name").getAsString().equals(name)) {
                found.add(r.get("status").getAsString());
            }
        }
        return found;
    }

    @Test
    void startupLogsReadyAfterEveryRoute() throws Exception {
        String log = Files.readString(ServiceStack.work.resolve("service.log"));
        // indexOf gives -1 for a missing line. So a missing ready line makes ready -1 and the
        // assertion fails, while a missing route line gives -1, which any found ready position
        // beats.
        int ready = log.indexOf("P4Search is ready: http://127.0.0.1:" + ServiceStack.servicePort);
        assertTrue(ready > log.indexOf("Loading ViewController."), "routes registered before the ready line");
    }

    @Test
    void statusHasEightChecksAndExtensionRowsForAdmin() throws Exception {
        HttpResponse<String> anonymous = get("/api/v1.2/status");
        assertEquals(200, anonymous.statusCode());
        JsonArray rows = json(anonymous).getAsJsonObject().getAsJsonArray("data");
        // Anonymous callers get eight rows; five named checks must be SUCCESS, and the other three
        // only have to exist.
        assertEquals(8, rows.size());
        for (String required : List.of("p4-status", "p4-auth", "p4-index", "es-status", "es-plugin")) {
            assertEquals(List.of("SUCCESS"), statusOf(rows, required), required);
        }
        JsonArray adminRows = json(admin("GET", "/api/v1.2/status", null)).getAsJsonObject().getAsJsonArray("data");
        // The admin view adds three rows, from 8 to 11, and the extension check among them must
        // report WARNING.
        assertEquals(11, adminRows.size());
        assertEquals(List.of("WARNING"), statusOf(adminRows, "asset-ext"));
    }

    @Test
    void serviceFacts() throws Exception {
        assertEquals("2024.1.0", json(get("/api/v1.2/build")).getAsJsonObject().get("data").getAsString());
        long time = json(get("/api/v1.2/status/time")).getAsJsonObject().get("data").getAsLong();
        // The time is read as epoch milliseconds and must lie within one minute of the test's
        // clock, in either direction.
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60_000);
        assertEquals(200, get("/api/v1.2/status/lastindexed").statusCode());
    }

    @Test
    void capabilities() throws Exception {
        for (String kind : List.of("media", "parse", "image", "video", "audio", "vector")) {
            JsonArray list = json(get("/api/v1.2/capability/" + kind)).getAsJsonObject().getAsJsonArray("data");
            // Each kind must list more than two entries, so a list of exactly two fails.
            assertTrue(list.size() > 2, kind);
        }
        JsonObject obj = json(get("/api/v1.2/capability/vector")).getAsJsonObject().getAsJsonArray("data")
                .get(0).getAsJsonObject();
        assertTrue(obj.has("ext") && obj.has("mime"));
        String thumb = get("/api/v1.2/capability/doc/thumb").body();
        // The thumbnail doc is a Markdown-style table, and the whole body is the failure message.
        assertTrue(thumb.contains("# Capabilities") && thumb.contains("| obj | text/plain |"), thumb);
        assertTrue(get("/api/v1.2/capability/doc/tika").body().contains("application/pdf"));
    }

    @Test
    void helpUrl() throws Exception {
        JsonObject body = json(get("/api/v1.2/properties/helpUrl")).getAsJsonObject();
        assertEquals("http://127.0.0.1:1601/", body.get("data").getAsString());
    }

    @Test
    void documentationPageAndUnknownPaths() throws Exception {
        assertTrue(get("/openapi?v=v1.2").body().contains("\"openapi\""));
        assertEquals(200, get("/swagger").statusCode());
        assertTrue(get("/routes").body().contains("/api/{ver}/status"));
        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/swagger"));
        HttpResponse<String> redirect = get("/p4search");
        assertEquals(302, redirect.statusCode());
        // orElse("") turns a missing Location header into a failed equality instead of an
        // exception.
        assertEquals("/", redirect.headers().firstValue("Location").orElse(""));
        assertEquals(404, get("/api/v1.2/nothing-here").statusCode());
    }

    @Test
    void pluginDownload() throws Exception {
        HttpResponse<String> zip = get("/api/v1.2/plugin/p4search-filter.zip");
        assertEquals(200, zip.statusCode());
        // A zip archive starts with the bytes PK, so this checks the body is an archive without
        // unpacking it.
        assertTrue(zip.body().startsWith("PK"));
        assertEquals(404, get("/api/v1.2/plugin/missing.zip").statusCode());
        // A name holding an encoded parent-directory segment is answered 404, the same as a
        // missing file.
        assertEquals(404, get("/api/v1.2/plugin/..%2Fconfig.properties").statusCode());
    }
}
