/*
 * Turns the credentials on an HTTP request into a logged-in p4java connection, and issues or
 * checks login tickets. getConnection(Context) tries an index token header, a Basic header, a
 * Bearer JWT and legacy user and ticket fields in that order, then falls back to the configured
 * anonymous user. Every builder sets user and ticket, registers ConnectionLogging and calls
 * checkLogin, which runs isLogin and closes the connection if it fails. The two login methods
 * return an AuthModel holding the ticket, a role read from protection entries and an expiry parsed
 * from the login status.
 */
package com.telsalix.search.perforce.connection;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.NullPointerError;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.p4java.server.callback.ICommandCallback;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.controller.LegacySearchFilter;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSP4JavaException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.AuthModel;
import com.telsalix.search.model.LoginRequestModel;
import com.telsalix.search.security.KeyManager;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;

import java.net.InetAddress;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionSession.class);

    /**
     * Try to obtain a connection while checking session for authentication.
     * <p>
     * This should always succeed, even if anonymous access.
     */
    public static CloseableConnection getConnection(Context ctx) throws P4JavaException{
        // Each method is tried only when the one before threw one of the listed exceptions;
        // credentials that are present but fail the login check also fall through, and any other
        // exception, such as a runtime one, reaches the caller.
        try {
            // use token
            return getConnectionAuthToken(ctx);
        } catch (P4JavaException | HSRequestException e) {
            try {
                // use basic auth header
                return getConnectionBasicAuth(ctx);
            } catch (P4JavaException | HSRequestException e1) {
                try {
                    // use bearer authentication
                    return getConnectionBearerAuth(ctx);
                } catch (P4JavaException | HSException e2) {
                    try {
                        // legacy auth
                        AuthModel authModel = readLegacy(ctx);
                        return getConnection(authModel);
                    } catch (P4JavaException | HSRequestException e3) {
                        // fall through to anonymous
                    }
                }
            }
        }

        //use anonymous
        String user = ServiceConfiguration.getAnonymousUser();
        // A failure of the anonymous connection is not caught and reaches the caller.
        String ticket = ServiceConfiguration.getAnonymousTicket();

        String ip = ctx.ip();

        LOGGER.info("[login] Anonymous");
        return getConnection(user, ticket, ip);
    }


    private static CloseableConnection getConnectionAuthToken(Context ctx) throws HSRequestException, P4JavaException {
        String token = ctx.header("X-Auth-Token");

        if (StringUtils.isEmpty(token)) {
            throw new HSRequestException("hs.noXAuthToken");
        }

        // The header must equal the configured index token, ignoring case.
        if (!ServiceConfiguration.getIndexToken().equalsIgnoreCase(token)) {
            throw new HSRequestException("hs.badXAuthToken");
        }

        LOGGER.info("[login] AuthToken");

        // A valid token gives a local connection as the index user, with no request IP attached.
        return getIndexConnection();
    }


    private static CloseableConnection getConnectionBasicAuth(Context ctx) throws HSRequestException, P4JavaException {
        AuthModel authModel = readBasic(ctx);

        LOGGER.info("[login] BasicAuth");

        return getConnection(authModel);
    }

    private static CloseableConnection getConnectionBearerAuth(Context ctx) throws HSException, P4JavaException {
        AuthModel authModel = readBearer(ctx);

        LOGGER.info("[login] BearerAuth");

        return getConnection(authModel);
    }

    public static CloseableConnection getConnection(AuthModel authModel) throws P4JavaException {
        String user = authModel.getUser();
        String ticket = authModel.getTicket();
        String ip = authModel.getIp();

        return getConnection(user, ticket, ip);
    }

    public static CloseableConnection getConnection(String user, String ticket, String ip) throws P4JavaException {
        LOGGER.info("[connect] " + user + "/" + ip);

        // A null IP is rejected before any connection is built.
        if (ip == null) {
            throw new P4JavaException("hs.noIpAddress");
        }
        // The factory sets the service user's ticket and records the IP; the caller's user name
        // and ticket are then set on top, so checkLogin tests the caller's credentials.
        CloseableConnection p4 = ConnectionFactory.getConnection(ip);
        p4.setUserName(user);
        p4.setAuthTicket(ticket);

        ICommandCallback logging = new ConnectionLogging(p4);
        p4.registerCallback(logging);

        //force early failure
        checkLogin(p4);

        return p4;
    }

    /**
     * Same steps as the IP-based builder, but as the service user on a local connection without
     * ipaddr or svrname.
     */
    public static CloseableConnection getLocalConnection() throws P4JavaException {
        String user = ServiceConfiguration.getServiceUser();
        String ticket = ServiceConfiguration.getServiceTicket();

        CloseableConnection p4 = ConnectionFactory.getLocalConnection();
        p4.setUserName(user);
        p4.setAuthTicket(ticket);

        ICommandCallback logging = new ConnectionLogging(p4);
        p4.registerCallback(logging);

        checkLogin(p4);

        return p4;
    }


    public static CloseableConnection getIndexConnection() throws P4JavaException {
        String user = ServiceConfiguration.getIndexUser();
        String ticket = ServiceConfiguration.getIndexTicket();

        CloseableConnection p4 = ConnectionFactory.getLocalConnection();
        p4.setUserName(user);
        p4.setAuthTicket(ticket);

        ICommandCallback logging = new ConnectionLogging(p4);
        p4.registerCallback(logging);

        checkLogin(p4);

        return p4;
    }

    /**
     * Checks the login of a connection just built, closing the connection when the check fails.
     */
    private static void checkLogin(CloseableConnection p4) throws P4JavaException {
        // The connection is closed here because the caller never receives it when the check fails.
        try {
            isLogin(p4);
        } catch (P4JavaException e) {
            p4.close();
            throw e;
        }
    }

    public static Date isLogin(CloseableConnection p4) throws P4JavaException {
        // A connection that is not connected fails with "hs.noConnection" before any status is
        // read.
        if (!p4.isConnected()) {
            throw new P4JavaException("hs.noConnection");
        }
        String loginStatus = p4.getLoginStatus();

        /**
         * Parse login status into an expiry date, null if empty, otherwise fail.
         * Examples:
         * "'someuser' ticket expires in 4 hours 3 minutes."
         * "Perforce password (P4PASSWD) invalid or unset"
         * "'someuser' not necessary to obtain a ticket."
         */
        if (loginStatus.contains("not necessary")) {
            // Long.MAX_VALUE stands for a login that never expires.
            return new Date(Long.MAX_VALUE);
        } else if (loginStatus.contains("ticket expires in")) {
            return getExpiry(loginStatus);
        } else if (loginStatus.isEmpty()) {
            return null;
        } else {
            throw new P4JavaException(loginStatus);
        }
    }

    private static Date getExpiry(String loginStatus) throws P4JavaException {
        //parse expiry time and convert to expiry date
        try {
            // The pattern must match the whole status with plural units: "'someuser' ticket
            // expires in 4 hours 3 minutes." gives (4*3600 + 3*60) * 1000 = 14,580,000 ms added to
            // now, while "1 hour 3 minutes" does not match and ends in "hs.badExpire".
            String pattern = ".* expires in (\\d+) hours (\\d+) minutes.";

            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(loginStatus);

            if (matcher.matches()) {

                String hourStr = matcher.group(1);
                String minStr = matcher.group(2);

                long hours = Long.parseLong(hourStr);
                long minutes = Long.parseLong(minStr);
                long milli = ((hours * 60L * 60L) + (minutes * 60L)) * 1000L;

                return new Date(System.currentTimeMillis() + milli);
            }

        } catch (PatternSyntaxException | NumberFormatException e) {
            LOGGER.warn("Unable to parse expires time.");
        }

        throw new P4JavaException("hs.badExpire");
    }

    /**
     * Login with an existing ticket and verify the ip/ticket combo.
     */
    public static AuthModel login(AuthModel loginModel) throws HSUnauthorized, HSP4JavaException {
        String ip = loginModel.getIp();
        String user = loginModel.getUser();
        String ticket = loginModel.getTicket();

        // Try-with-resources closes the connection once the ticket is verified; any
        // P4JavaException from connecting or verifying becomes HSUnauthorized carrying its message
        // after "^".
        try (CloseableConnection p4 = getConnection(user, ticket, ip)) {
            return verifyTicket(p4, ip);
        } catch (P4JavaException e) {
            throw new HSUnauthorized("hs.unauthorized^" + e.getLocalizedMessage());
        }
    }

    /**
     * Login with username and password and verify the resulting ticket for the given ip.
     */
    public static AuthModel login(LoginRequestModel loginModel) throws HSUnauthorized, HSP4JavaException {
        String ip = loginModel.getIp();
        String user = loginModel.getUser();
        String pass = loginModel.getPasswd();

        // This connection is not put through checkLogin; the password login below is what proves
        // the user.
        try (CloseableConnection p4 = ConnectionFactory.getConnection(ip)) {
            p4.setUserName(user);
            try {
                // A rejected password becomes HSUnauthorized, while a NullPointerError is reported
                // as "hs.noP4".
                p4.login(pass);
            } catch (AccessException e) {
                throw new HSUnauthorized("hs.unauthorized^" + e.getLocalizedMessage());
            } catch (NullPointerError e) {
                throw new HSP4JavaException("hs.noP4");
            }

            return verifyTicket(p4, ip);
        } catch (P4JavaException e) {
            throw new HSUnauthorized("hs.unauthorized^" + e.getLocalizedMessage());
        }
    }

    private static AuthModel verifyTicket(CloseableConnection p4, String ip) throws HSP4JavaException, P4JavaException {
        String user = p4.getUserName();
        String ticket = p4.getAuthTicket();

        //If not present, use the stored ticket for user and server.
        String authTicket = p4.getAuthTicket(user, p4.getServerAddress());
        // The ticket held on the connection wins; the stored ticket for this user and server
        // address is used only when it is null.
        ticket = ticket == null ? authTicket : ticket;

        if (ticket == null) {
            throw new HSP4JavaException("hs.nullTicket");
        }

        // Role and expiry are both read on the live connection, so they must run before the
        // caller's try-with-resources closes it.
        Role role = checkAuthRole(p4);

        Date expire = isLogin(p4);

        AuthModel authModel = AuthModel.ticket(user, ticket, ip, role);
        authModel.setExpire(expire);

        return authModel;
    }

    public static Role checkAuthRole(CloseableConnection p4) throws HSP4JavaException {
        Role role = Role.USER;
        try {
            GetProtectionEntriesOptions opts = new GetProtectionEntriesOptions();

            List<IProtectionEntry> protect = p4.getProtectionEntries(null, opts);

            // A super entry wins over an admin entry, whatever their order; a user with neither
            // gets USER.
            for (IProtectionEntry p : protect) {
                if ("super".equals(p.getMode())) {
                    return Role.SUPER;
                } else if ("admin".equals(p.getMode())) {
                    role = Role.ADMIN;
                }
            }

        } catch (P4JavaException e) {
            throw new HSP4JavaException("hs.p4javaError^" + e.getLocalizedMessage());
        }

        return role;
    }

    public static AuthModel readLegacy(Context ctx) throws HSRequestException {
        String user = ctx.queryParam("user");
        String ticket = ctx.queryParam("ticket");
        // Non-empty userId and ticket fields of a JSON body override the query parameters;
        // malformed JSON is a request error, which lets getConnection fall through to anonymous.
        if (!StringUtils.isEmpty(ctx.body())) {
            try {
                LegacySearchFilter filter = new Gson().fromJson(ctx.body(), LegacySearchFilter.class);
                if (filter != null) {
                    user = StringUtils.isEmpty(filter.getUserId()) ? user : filter.getUserId();
                    ticket = StringUtils.isEmpty(filter.getTicket()) ? ticket : filter.getTicket();
                }
            } catch (JsonSyntaxException e) {
                throw new HSRequestException(e);
            }
        }

        // Both values are required after merging; the IP always comes from the request.
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(ticket)){
            throw new HSRequestException("hs.noUserTicket");
        }

        return AuthModel.ticket(user, ticket, ctx.ip());
    }

    /**
     * Read Basic Authorization header for user and ticket.
     * A ticket given as "ticket/ip" replaces the request IP, which must then be trusted.
     */
    public static AuthModel readBasic(Context ctx) throws HSRequestException {
        String authHeader = ctx.header("Authorization");

        // The prefix test is case-sensitive, and the substring skips six characters, the length of
        // either spelling.
        if (authHeader != null && authHeader.startsWith("Basic ")) {

            String baseHeader = authHeader.substring("basic ".length());

            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(baseHeader);
            } catch (IllegalArgumentException e) {
                throw new HSRequestException("hs.badBasicAuth");
            }

            // The bytes are decoded with the platform's default charset.
            String decode = new String(bytes);

            // Exactly one ':' is allowed: base64 of "bob:abc123" gives user bob and ticket abc123,
            // while "bob:" splits to one part and "a:b:c" to three, and both are rejected.
            String[] bits = decode.split(":");

            if (bits.length != 2) {
                throw new HSRequestException("hs.badBasicAuth");
            }

            String user = bits[0];
            String ticket = bits[1];
            String ip = ctx.ip();

            //Get IP, if specified.
            bits = ticket.split("/");
            if (bits.length == 2) {
                ticket = bits[0];
                ip = bits[1];

                try {
                    // Trust is checked on the requester's own address, not on the one given in the
                    // ticket.
                    isTrustedAddress(ctx.ip());
                } catch (Exception e) {
                    throw new HSRequestException("hs.basicIpTrust^" + e.getLocalizedMessage());
                }
            }

            LOGGER.info("[login] BasicAuth: " + user + "/" + ip);
            return AuthModel.ticket(user, ticket, ip);
        }
        throw new HSRequestException("hs.noBasicAuth");
    }

    public static AuthModel readBearer(Context ctx) throws HSRequestException {

        String token = ctx.header("Authorization");

        if (token == null || !token.contains("Bearer")) {
            throw new HSRequestException("hs.noBearer");
        }

        // Only the text after the first "Bearer " is used; a header with "Bearer" but no following
        // space and token is no Bearer header.
        String[] parts = token.split("Bearer ");
        if (parts.length < 2) {
            throw new HSRequestException("hs.noBearer");
        }
        String bearer = parts[1];

        // The algorithm from KeyManager must match the one that signed the token, or verify fails.
        Algorithm algorithm = KeyManager.getAlgorithm();
        JWTVerifier verifier = JWT.require(algorithm).build();

        // A bad signature, an expired or a malformed token is a request error, so the caller falls
        // through to the next method.
        DecodedJWT jwt;
        try {
            jwt = verifier.verify(bearer);
        } catch (JWTVerificationException e) {
            throw new HSRequestException(e);
        }

        String user = jwt.getSubject();
        String ticket = jwt.getClaim("p4ticket").asString();
        String ip = jwt.getClaim("ipaddr").asString();
        String roleStr = jwt.getClaim("level").asString();
        // The level claim must name a Role constant exactly; any other value makes valueOf throw
        // IllegalArgumentException, which is not among the exceptions getConnection falls through
        // on.
        Role role = Role.valueOf(roleStr);

        return AuthModel.ticket(user, ticket, ip, role);
    }

    /**
     * Test if source (requester) address is a trusted local, loopback or from whitelist.
     *
     * @param ip address
     * @return true if good
     * @throws Exception if bad
     */
    public static boolean isTrustedAddress(String ip) throws Exception {
        // if local, it's trusted
        InetAddress inetAddress = InetAddress.getByName(ip);

        // The argument was resolved by getByName, which may look a host name up; loopback and
        // wildcard addresses pass without reading the whitelist.
        if (inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress()) {
            LOGGER.info("Trusted local address: " + ip);
            return true;
        }

        // check whitelist
        String trustedString = ServiceConfiguration.getTrustedAddresses();
        String[] trustedArray = trustedString.split(",");

        for (String trusted : trustedArray) {
            InetAddress trustedAddress = InetAddress.getByName(trusted);

            if (inetAddress.equals(trustedAddress)) {
                LOGGER.info("Trusted whitelisted address: " + ip);
                return true;
            }
        }

        // The method never returns false: any address not matched ends here as an exception.
        throw new P4JavaException("hs.badAddress^" + ip);
    }
}
