package com.telsalix.search.model;

/**
 * Body of POST /api/{ver}/login: {"user": ..., "passwd": ..., "ip": ...}, ip optional.
 */
public class LoginRequestModel {
    /**
     * Filled from the JSON body by reflection. user and passwd have no setters and stay null when
     * absent.
     */
    private String user;
    private String passwd;
    private String ip;

    /**
     * @return login name
     */
    public String getUser() {
        return user;
    }

    /**
     * @return password
     */
    public String getPasswd() {
        return passwd;
    }

    /**
     * @return the IP address the ticket is for, null if not given
     */
    public String getIp() {
        return ip;
    }

    /**
     * @param ip the IP address the ticket is for
     */
    public void setIp(String ip) {
        this.ip = ip;
    }
}
