package com.telsalix.search.security;

import static com.telsalix.search.ServiceStack.claims;
import static com.telsalix.search.ServiceStack.get;
import static com.telsalix.search.ServiceStack.json;
import static com.telsalix.search.ServiceStack.send;
import static com.telsalix.search.ServiceStack.token;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telsalix.search.ServiceStack;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login (JWT) and the ways a request is authenticated and given a role.
 */
public class LoginIT {

    private static final String USER_ROUTE = "/api/v1.2/swarm/url";
    private static final String ADMIN_ROUTE = "/api/v1.2/config/property/com.telsalix.p4search.index.name";

    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
    }

    private static HttpResponse<String> login(String body) throws Exception {
        return send("POST", "/api/v1.2/login", body, "Content-Type", "application/json");
    }

    private static String basic(String user, String ticket) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + ticket).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void loginGivesTokenThatCarriesTheRole() throws Exception {
        String alice = token("alice", "alice-pass");
        String bruno = token("bruno", "bruno-pass");
        assertEquals("USER", claims(alice).get("level").getAsString());
        assertEquals("alice", claims(alice).get("sub").getAsString());
        assertEquals("SUPER", claims(bruno).get("level").getAsString());
        assertEquals(200, get(USER_ROUTE, "Authorization", "Bearer " + alice).statusCode());
        assertEquals(401, get(ADMIN_ROUTE, "Authorization", "Bearer " + alice).statusCode());
        assertEquals(200, get(ADMIN_ROUTE, "Authorization", "Bearer " + bruno).statusCode());
    }

    @Test
    void badLoginsAndOtherAuthentications() throws Exception {
        assertEquals(401, login("{\"user\":\"alice\",\"passwd\":\"wrong\"}").statusCode());
        assertEquals(400, login("{\"user\":\"\",\"passwd\":\"alice-pass\"}").statusCode());

        String ticket = claims(token("alice", "alice-pass")).get("p4ticket").getAsString();
        assertEquals(200, get(USER_ROUTE, "Authorization", basic("alice", ticket)).statusCode());
        assertEquals(200, get(USER_ROUTE, "Authorization", basic("alice", ticket + "/127.0.0.1")).statusCode());
        assertEquals(401, get(USER_ROUTE, "Authorization", basic("alice", "BAD" + ticket)).statusCode());
        // the index token is compared ignoring case and gives the admin role
        assertEquals(200, get(ADMIN_ROUTE, "X-Auth-Token", ServiceStack.TOKEN.toUpperCase()).statusCode());
        assertEquals(401, get(ADMIN_ROUTE, "X-Auth-Token", "other").statusCode());
        // anonymous callers reach only routes open to all
        assertEquals(401, get(USER_ROUTE).statusCode());
        assertEquals(200, get("/api/v1.2/status").statusCode());
        assertEquals(401, get(USER_ROUTE, "Authorization", "Bearer not.a.token").statusCode());
    }
}
