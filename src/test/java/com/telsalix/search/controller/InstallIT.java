/*
 * Checks how the service manages a server extension package. A package file holding only a JSON
 * manifest is placed in the copied lib folder, installed, overwritten with another version and
 * removed, while the install list and the asset-ext status row are checked after each step. The
 * package name is read from the service's OpenAPI text and the expected version from its build
 * endpoint, so the tests follow whatever the service ships. The second test checks the properties
 * the service set on the server at start, then starts a second service to see its start update an
 * out-of-date extension.
 */
package com.telsalix.search.controller;

import static com.telsalix.search.ServiceStack.admin;
import static com.telsalix.search.ServiceStack.get;
import static com.telsalix.search.ServiceStack.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.search.ServiceStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server extension listing, install, removal and the auto-update at start.
 */
class InstallIT {

    private static String name;
    private static String build;

    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
        // the package names the status rows look for, as the service documents them
        Matcher matcher = Pattern.compile("([\\w-]+-asset)\\.p4-extension").matcher(get("/openapi?v=v1.2").body());
        assertTrue(matcher.find());
        name = matcher.group(1);
        build = json(get("/api/v1.2/build")).getAsJsonObject().get("data").getAsString();
    }

    /**
     * The manifest is the whole package file: namespace it, the service's package name and the
     * given version.
     */
    private static String manifest(String version) {
        return "{\"namespace\":\"it\",\"name\":\"" + name + "\",\"version\":\"" + version + "\",\"description\":\"test\"}";
    }

    /**
     * Returns the first row of the admin GET's data array whose field equals the value, or null
     * when no row matches.
     */
    private static JsonObject find(String path, String key, String value) throws Exception {
        for (JsonElement row : json(admin("GET", path, null)).getAsJsonObject().getAsJsonArray("data")) {
            if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject installed() throws Exception {
        return find("/api/v1.2/install/extensions", "extension", name);
    }

    private static String assetRow() throws Exception {
        // Throws NullPointerException rather than a test failure if the status has no asset-ext
        // row.
        return find("/api/v1.2/status", "name", "asset-ext").get("status").getAsString();
    }

    @Test
    void extensionsAreListedInstalledAndRemoved() throws Exception {
        // Written into work/lib, the copy of lib made by start, so the real lib folder is not
        // touched.
        Path lib = Files.writeString(ServiceStack.work.resolve("lib/" + name + ".p4-extension"), manifest(build));
        String pkg = lib.getFileName().toString();
        try {
            assertTrue(admin("GET", "/api/v1.2/install/extensions/available", null).body().contains(pkg));
            // A GET on a package name in lib installs it, after which the installed version must
            // equal the build.
            assertEquals(200, admin("GET", "/api/v1.2/install/extension/" + pkg, null).statusCode());
            assertEquals(build, installed().get("version").getAsString());
            assertFalse(installed().get("outOfDate").getAsBoolean());
            assertEquals("SUCCESS", assetRow());
            assertFalse(Files.exists(ServiceStack.work.resolve(pkg)), "the working copy is removed");

            // A POST installs the manifest in the body, here version 2023.1, which the service
            // then reports as out of date and the status row as FAIL.
            assertEquals(200, admin("POST", "/api/v1.2/install/extension/" + pkg, manifest("2023.1")).statusCode());
            assertTrue(installed().get("outOfDate").getAsBoolean());
            assertEquals("FAIL", assetRow());

            // Removal is by namespace and name, after which the extension is gone from the list
            // and the row reads WARNING.
            assertEquals(200, admin("DELETE", "/api/v1.2/install/extension/it/" + name, null).statusCode());
            assertNull(installed());
            assertEquals("WARNING", assetRow());

            assertEquals(400, admin("GET", "/api/v1.2/install/extension/missing.p4-extension", null).statusCode());
            // An encoded ../ path that would leave the lib folder is refused with 400, like a
            // package that does not exist.
            assertEquals(400, admin("GET", "/api/v1.2/install/extension/..%2Fconfig.properties", null).statusCode());
        } finally {
            admin("DELETE", "/api/v1.2/install/extension/it/" + name, null);
            Files.deleteIfExists(lib);
        }
    }

    @Test
    void startSetsServerPropertiesAndUpdatesOutOfDateExtensions() throws Exception {
        // the server properties the start sets, as the server stand-in keeps them
        String properties = JsonParser.parseString(Files.readString(ServiceStack.p4root.resolve(".state/state.json")))
                .getAsJsonObject().get("properties").toString();
        // The server stub keeps its properties in .state/state.json, so the values the service set
        // at start are read from there.
        assertTrue(properties.contains("{\"name\":\"P4.P4Search.URL\",\"value\":\"http://127.0.0.1:1601\""), properties);
        // The auth token property must equal the stack's TOKEN and belong to the p4search-idx
        // user.
        assertTrue(properties.contains("{\"name\":\"P4.P4Search.AUTH_TOKEN\",\"value\":\"" + ServiceStack.TOKEN
                + "\",\"user\":\"p4search-idx\"}"), properties);

        // the auto-update runs only while the service starts: start a second one on the same servers
        Path lib = Files.writeString(ServiceStack.work.resolve("lib/" + name + ".p4-extension"), manifest(build));
        Path config = ServiceStack.work.resolve("restart.properties");
        // Only the port changes, so the second service uses the same Elasticsearch, server and
        // index as the first.
        Files.writeString(config, Files.readString(ServiceStack.work.resolve("config.properties")).replace(
                "service.port=" + ServiceStack.servicePort, "service.port=" + ConfigIT.freePort()));
        Process service = null;
        try {
            // The old version is installed before the second start so that start finds the
            // extension out of date.
            assertEquals(200, admin("POST", "/api/v1.2/install/extension/" + lib.getFileName(), manifest("2023.1")).statusCode());
            // launch returns once the ready text appears or the process ends, without checking
            // which.
            service = ConfigIT.launch("restart", "P4Search is ready", "java", "-Dcom.telsalix.search.config=" + config,
                    "-jar", ServiceStack.ROOT.resolve("target/p4search.jar").toString());
            // Checked through the first service, which lists the same server's extensions.
            assertEquals(build, installed().get("version").getAsString(), "reinstalled from lib at start");
        } finally {
            if (service != null) {
                service.destroy();
                // Waiting for the exit keeps the second service from acting on the server during
                // cleanup.
                service.waitFor();
            }
            admin("DELETE", "/api/v1.2/install/extension/it/" + name, null);
            Files.deleteIfExists(lib);
        }
    }
}
