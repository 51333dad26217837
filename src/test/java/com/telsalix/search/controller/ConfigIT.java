/*
 * Exercises the service's configuration endpoints as the admin caller. It reads all settings and
 * single properties, changes one by POST and by PUT, reloads, and checks the saved file. It also
 * replaces the logging XML and checks that malformed XML is rejected, reads the Swarm URL from the
 * server stub's properties file, and checks that a first connection to an ssl server port stores
 * its fingerprint. Each test puts back what it changed in a finally block, because the running
 * stack is shared with every other test class in the JVM.
 */
package com.telsalix.search.controller;

import static com.telsalix.search.ServiceStack.PREFIX;
import static com.telsalix.search.ServiceStack.admin;
import static com.telsalix.search.ServiceStack.get;
import static com.telsalix.search.ServiceStack.json;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsalix.search.ServiceStack;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Service and logging configuration, the Swarm URL and the first connection to an ssl port.
 */
class ConfigIT {

    /**
     * The full key, prefix included, as the property endpoints and the POST body expect it.
     */
    private static final String HELP = PREFIX + "service.help-url";

    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
    }

    private static String property(String key) throws Exception {
        // Takes a full key, prefix included, and returns the data field of the admin GET response
        // as a string.
        return json(admin("GET", "/api/v1.2/config/property/" + key, null)).getAsJsonObject().get("data").getAsString();
    }

    @Test
    void configurationIsSavedAndSurvivesReload() throws Exception {
        JsonObject all = json(admin("GET", "/api/v1.2/config", null)).getAsJsonObject().getAsJsonObject("data");
        assertEquals(ServiceStack.INDEX, all.get(PREFIX + "index.name").getAsString());
        // The current value is kept so the finally block can put it back.
        String help = property(HELP);
        try {
            // POST takes a JSON object of full keys to values.
            assertEquals(200, admin("POST", "/api/v1.2/config", "{\"" + HELP + "\":\"http://help.example/a\"}").statusCode());
            assertEquals("http://help.example/a", property(HELP));
            assertEquals(200, admin("PUT", "/api/v1.2/config/property/" + HELP, "http://help.example/b").statusCode());
            // The value still reads b after a reload, which shows the PUT was written to the
            // config file and not only held in memory.
            assertEquals(200, admin("GET", "/api/v1.2/config/reload", null).statusCode());
            assertEquals("http://help.example/b", property(HELP));
            assertTrue(Files.readString(ServiceStack.work.resolve("config.properties")).contains("help.example/b"));
        } finally {
            // ServiceStack.config adds the prefix itself, so the bare key is used here.
            ServiceStack.config("service.help-url", help);
        }
        // A key outside the service's prefix is refused with 400.
        assertEquals(400, admin("GET", "/api/v1.2/config/property/other.key", null).statusCode());
    }

    @Test
    void logConfigurationIsReadAndReplaced() throws Exception {
        String original = json(admin("GET", "/api/v1.2/config/log", null)).getAsJsonObject().get("data").getAsString();
        assertTrue(original.contains("<Configuration"), original);
        // Appending an XML comment changes the text while keeping the configuration valid.
        String changed = original + "<!-- changed by ConfigIT -->\n";
        JsonObject body = new JsonObject();
        try {
            body.addProperty("data", changed);
            assertEquals(200, admin("POST", "/api/v1.2/config/log", body.toString()).statusCode());
            assertEquals(changed, json(admin("GET", "/api/v1.2/config/log", null)).getAsJsonObject().get("data").getAsString());
            body.addProperty("data", "<Configuration><Loggers>");
            // Unclosed elements are refused with 400, and the next line checks that the stored XML
            // is still the last valid one.
            assertEquals(400, admin("POST", "/api/v1.2/config/log", body.toString()).statusCode(), "malformed XML");
            assertEquals(changed, json(admin("GET", "/api/v1.2/config/log", null)).getAsJsonObject().get("data").getAsString());
        } finally {
            body.addProperty("data", original);
            // Puts the original XML back; the status is not checked here.
            admin("POST", "/api/v1.2/config/log", body.toString());
        }
    }

    @Test
    void swarmUrlIsReadFromServerWithoutTrailingSlash() throws Exception {
        Path properties = ServiceStack.p4root.resolve("properties.txt");
        try {
            // The trailing slash in the server property is expected to be dropped in the answer.
            Files.writeString(properties, "P4.Swarm.URL=http://swarm.example/review/\n");
            JsonObject body = json(admin("GET", "/api/v1.2/swarm/url", null)).getAsJsonObject();
            assertEquals("http://swarm.example/review", body.get("data").getAsString());
        } finally {
            // Deleting the file leaves other tests with no Swarm URL on the server.
            Files.deleteIfExists(properties);
        }
    }

    /** Starts a process in the stack's folder and waits until its output shows the ready text. */
    static Process launch(String name, String ready, String... command) throws Exception {
        // The loop ends when the output shows the ready text, when the process exits, or after
        // 1200 polls of 100 ms, about two minutes; the process is returned in every case without
        // an error, so callers must check the outcome themselves.
        Path log = ServiceStack.work.resolve(name + ".log");
        Process process = new ProcessBuilder(command).directory(ServiceStack.work.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        for (int i = 0; i < 1200 && process.isAlive() && !Files.readString(log, ISO_8859_1).contains(ready); i++) {
            Thread.sleep(100);
        }
        return process;
    }

    /**
     * Binds port 0 so the operating system picks an unused port, then closes the socket and
     * returns the number.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void firstConnectionToSslPortTrustsTheServer() throws Exception {
        // A separate copy of the server root, so the ssl server does not share files with the main
        // server.
        File root = ServiceStack.work.resolve("p4root-ssl").toFile();
        FileUtils.copyDirectory(ServiceStack.p4root.toFile(), root);
        FileUtils.deleteQuietly(new File(root, ".state/server.p12"));
        int port = freePort();
        Process server = launch("p4-ssl", "stand-in on", "java", "-cp", ServiceStack.ROOT.resolve("target/p4search.jar")
                .toString(), "stubs.p4server.P4Server", String.valueOf(port), root.toString(), "--ssl");
        String p4port = property(PREFIX + "core.p4port");
        try {
            // Clearing the stored trust first makes this a first connection to an untrusted
            // server.
            ServiceStack.config("core.p4trust", "");
            ServiceStack.config("core.p4port", "ssl:127.0.0.1:" + port);
            // the first connections of the service are those of this call: p4-status, then p4-auth
            for (JsonElement row : json(get("/api/v1.2/status")).getAsJsonObject().getAsJsonArray("data")) {
                // Only the p4-status and p4-auth rows are checked; others may fail while the port
                // points at the ssl server.
                if (row.getAsJsonObject().get("name").getAsString().matches("p4-status|p4-auth")) {
                    assertEquals("SUCCESS", row.getAsJsonObject().get("status").getAsString(), row.toString());
                }
            }
            String log = Files.readString(ServiceStack.work.resolve("p4-ssl.log"));
            // 13 is the length of "fingerprint: ", so the expected value is the rest of that line
            // in the ssl server's log.
            assertEquals(log.substring(log.indexOf("fingerprint: ") + 13).lines().findFirst().orElse(""),
                    property(PREFIX + "core.p4trust"));
        } finally {
            // The original port goes back before the ssl server stops, and the trust is cleared
            // again.
            ServiceStack.config("core.p4port", p4port);
            ServiceStack.config("core.p4trust", "");
            server.destroy();
        }
    }
}
