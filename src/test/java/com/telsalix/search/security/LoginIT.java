/*
 * Integration tests of how the service authenticates callers and assigns their role. A JSON login
 * returns a JWT whose claims carry the user, role level and server ticket. Protected routes accept
 * that token, a Basic header of user and ticket, or the index token in X-Auth-Token. USER_ROUTE
 * answers any authenticated caller and ADMIN_ROUTE only admin roles, so each check reads a 200 or
 * 401 from one of them. Some checks also edit the server's protection table or count sockets in
 * the kernel's tables to see effects beyond the reply.
 */
package com.telsalix.search.security;

import static com.telsalix.search.ServiceStack.claims;
import static com.telsalix.search.ServiceStack.get;
import static com.telsalix.search.ServiceStack.json;
import static com.telsalix.search.ServiceStack.send;
import static com.telsalix.search.ServiceStack.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsalix.search.ServiceStack;

import java.io.Reader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login (JWT) and the ways a request is authenticated and given a role.
 */
public class LoginIT {

    /**
     * Open to any authenticated user.
     */
    private static final String USER_ROUTE = "/api/v1.2/swarm/url";
    /**
     * Needs the admin role.
     */
    private static final String ADMIN_ROUTE = "/api/v1.2/config/property/com.telsalix.p4search.index.name";

    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
    }

    private static HttpResponse<String> login(String body) throws Exception {
        return send("POST", "/api/v1.2/login", body, "Content-Type", "application/json");
    }

    private static String basic(String user, String ticket) {
        // The Basic credential is base64 of user:ticket, with the ticket in the password slot.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + ticket).getBytes(StandardCharsets.UTF_8));
    }

    /** Connections the version-control server holds open, from the kernel's table of TCP sockets. */
    private static long p4Connections() throws Exception {
        Properties config = new Properties();
        // The server's port is read from the config the stack wrote to its work folder.
        try (Reader in = Files.newBufferedReader(ServiceStack.work.resolve("config.properties"))) {
            config.load(in);
        }
        // Strips everything up to the last colon, so host:1666 leaves 1666.
        String port = config.getProperty(ServiceStack.PREFIX + "core.p4port").replaceAll(".*:", "");
        // /proc/net/tcp shows the local port as four uppercase hex digits, so port 1666 becomes
        // :0682.
        String local = String.format(":%04X", Integer.parseInt(port));
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("/proc/net/tcp")));
        lines.addAll(Files.readAllLines(Path.of("/proc/net/tcp6")));
        // Field 1 is the local address and field 3 the state; 01 means established, and only
        // connections on the server's port are counted.
        return lines.stream().map(line -> line.trim().split("\\s+"))
                .filter(f -> f[1].endsWith(local) && f[3].equals("01")).count();
    }

    @Test
    void loginGivesTokenThatCarriesTheRole() throws Exception {
        String alice = token("alice", "alice-pass");
        String bruno = token("bruno", "bruno-pass");
        // The level claim holds the role: alice is a plain user and bruno a super user.
        assertEquals("USER", claims(alice).get("level").getAsString());
        assertEquals("alice", claims(alice).get("sub").getAsString());
        assertEquals("SUPER", claims(bruno).get("level").getAsString());
        assertEquals(200, get(USER_ROUTE, "Authorization", "Bearer " + alice).statusCode());
        assertEquals(401, get(ADMIN_ROUTE, "Authorization", "Bearer " + alice).statusCode());
        assertEquals(200, get(ADMIN_ROUTE, "Authorization", "Bearer " + bruno).statusCode());

        // an admin line before bruno's super line leaves him SUPER
        Path protect = ServiceStack.p4root.resolve("protect.txt");
        String original = Files.readString(protect);
        // Puts an admin line for bruno above his super line; login must still pick the higher
        // level.
        Files.writeString(protect, original.replace("super user  bruno", "admin user bruno * //depot/...\nsuper user  bruno"));
        try {
            HttpResponse<String> response = login("{\"user\":\"bruno\",\"passwd\":\"bruno-pass\"}");
            assertEquals("SUPER", claims(json(response).getAsJsonObject().get("data").getAsString()).get("level").getAsString());
        } finally {
            // Restores the table even on failure, so other tests see bruno's usual rights.
            Files.writeString(protect, original);
        }
    }

    @Test
    void badLoginsAndOtherAuthentications() throws Exception {
        assertEquals(401, login("{\"user\":\"alice\",\"passwd\":\"wrong\"}").statusCode());
        // An empty user is a bad request (400), not a refused login (401).
        assertEquals(400, login("{\"user\":\"\",\"passwd\":\"alice-pass\"}").statusCode());

        String ticket = claims(token("alice", "alice-pass")).get("p4ticket").getAsString();
        assertEquals(200, get(USER_ROUTE, "Authorization", basic("alice", ticket)).statusCode());
        assertEquals(200, get(USER_ROUTE, "Authorization", basic("alice", ticket + "/127.0.0.1")).statusCode());
        assertEquals(401, get(USER_ROUTE, "Authorization", basic("alice", "BAD" + ticket)).statusCode());
        // a refused ticket leaves no connection open on the server
        long open = p4Connections();
        // Ten refused tickets in a row must not grow the count of open connections.
        for (int i = 0; i < 10; i++) {
            get(USER_ROUTE, "Authorization", basic("alice", "BAD" + ticket));
        }
        // A margin of 5 allows for unrelated connections opened during the loop.
        assertTrue(p4Connections() < open + 5, "connections left open");
        // the index token is compared ignoring case and gives the admin role
        assertEquals(200, get(ADMIN_ROUTE, "X-Auth-Token", ServiceStack.TOKEN.toUpperCase()).statusCode());
        // Any other token value is refused.
        assertEquals(401, get(ADMIN_ROUTE, "X-Auth-Token", "other").statusCode());
        // anonymous callers reach only routes open to all
        assertEquals(401, get(USER_ROUTE).statusCode());
        // The status route answers callers with no credentials.
        assertEquals(200, get("/api/v1.2/status").statusCode());
        // A malformed bearer token is refused outright on this route.
        assertEquals(401, get(USER_ROUTE, "Authorization", "Bearer not.a.token").statusCode());
        // a legacy caller with a bad Bearer header falls through to its user and ticket
        assertEquals(200, get("/api/search?query=search&startRow=0&rowCount=10&user=alice&ticket=" + ticket,
                "Authorization", "Bearer not.a.token").statusCode());
    }

    @Test
    void concurrentCallersKeepTheirOwnAddress() throws Exception {
        // alice's ticket is bound to 127.0.0.1: good from there, refused when forwarded from another address
        String ticket = claims(token("alice", "alice-pass")).get("p4ticket").getAsString();
        // 16 threads run 600 interleaved calls, so good and bad addresses reach the server at the
        // same time and one caller's address must never be used for another's request.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        try {
            List<Future<Integer>> near = new ArrayList<>();
            List<Future<Integer>> far = new ArrayList<>();
            for (int i = 0; i < 300; i++) {
                near.add(pool.submit(() -> get(USER_ROUTE, "Authorization", basic("alice", ticket)).statusCode()));
                far.add(pool.submit(() -> get(USER_ROUTE, "Authorization", basic("alice", ticket + "/10.9.8.7")).statusCode()));
            }
            // Results are read in submission order; each get waits for its call and rethrows any
            // failure.
            for (int i = 0; i < near.size(); i++) {
                assertEquals(200, near.get(i).get());
                assertEquals(401, far.get(i).get());
            }
        } finally {
            // shutdown stops the pool; every call was already awaited above.
            pool.shutdown();
        }
    }
}
