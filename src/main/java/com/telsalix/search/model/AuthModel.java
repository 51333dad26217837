/*
 * Carries an authenticated session's user, ticket, client IP, optional role and expiry. The static
 * factories build the object; afterwards only the IP and the expiry can change.
 */
package com.telsalix.search.model;

import com.telsalix.search.security.Role;

import java.util.Date;
import java.util.Objects;

public class AuthModel {
    private String ip;
    private String user;
    private String ticket;
    private Role role;
    private Date expire;

    /**
     * Leaves the role null; the four-argument form sets it.
     */
    public static AuthModel ticket(String user, String ticket, String ip) {
        AuthModel authModel = new AuthModel();
        authModel.user = user;
        authModel.ticket = ticket;
        authModel.ip = ip;
        return authModel;
    }

    public static AuthModel ticket(String user, String ticket, String ip, Role role) {
        AuthModel authModel = new AuthModel();
        authModel.user = user;
        authModel.ticket = ticket;
        authModel.ip = ip;
        authModel.role = role;
        return authModel;
    }

    public String getIp() {
        return ip;
    }

    public String getUser() {
        return user;
    }

    public String getTicket() {
        return ticket;
    }

    public Role getRole() {
        return role;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Date getExpire() {
        return expire;
    }

    public void setExpire(Date expire) {
        this.expire = expire;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthModel authModel = (AuthModel) o;
        // Equality uses only IP, user and ticket, so two models that differ only in role or expiry
        // are equal. Calling setIp on a model already stored in a hash-based collection changes
        // its hash.
        return Objects.equals(ip, authModel.ip) && Objects.equals(user, authModel.user) && Objects.equals(ticket, authModel.ticket);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, user, ticket);
    }
}
