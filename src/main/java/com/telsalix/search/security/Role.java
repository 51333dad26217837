package com.telsalix.search.security;

import io.javalin.security.RouteRole;

/**
 * Roles of a request, as decided by {@link Authorisation#getUserRole}. The names ADMIN, SUPER and USER are
 * written into and read back from the JWT "level" claim.
 */
public enum Role implements RouteRole {
    /** No credentials, or none that were accepted. */
    ANONYMOUS,
    /** Legacy search caller with "user" and "ticket" query parameters or body fields. */
    LEGACY,
    /** Authenticated user without admin or super rights. */
    USER,
    /** Authenticated admin user, or a caller with a valid X-Auth-Token. */
    ADMIN,
    /** Authenticated super user. */
    SUPER;

    /**
     * @return every role, including anonymous callers
     */
    public static RouteRole[] ALL() {
        return values();
    }

    /**
     * @return all authenticated users, admins and super users
     */
    public static RouteRole[] USER_PLUS() {
        return new RouteRole[]{USER, ADMIN, SUPER};
    }

    /**
     * @return admin and super users (and X-Auth-Token callers, which are given ADMIN)
     */
    public static RouteRole[] ADMIN_PLUS() {
        return new RouteRole[]{ADMIN, SUPER};
    }

    /**
     * @return legacy user/ticket callers and all authenticated users
     */
    public static RouteRole[] LEGACY_PLUS() {
        return new RouteRole[]{LEGACY, USER, ADMIN, SUPER};
    }
}
