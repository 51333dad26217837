// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.mapbased.server;

import com.telsalix.p4java.server.IServerAddress;

import java.net.URISyntaxException;

/** Parses "scheme://host:port" (and "scheme://command line" for the rsh scheme). */
public class ServerAddressBuilder {
    private final IServerAddress.Protocol protocol;
    private final String host;
    private final int port;
    private final String rsh;

    /**
     * @param uri address URI
     * @throws URISyntaxException when there is no "://"
     */
    public ServerAddressBuilder(String uri) throws URISyntaxException {
        int i = uri.indexOf("://");
        if (i < 0) {
            throw new URISyntaxException(uri, "missing scheme");
        }
        String scheme = uri.substring(0, i);
        String rest = uri.substring(i + 3);
        IServerAddress.Protocol found = null;
        for (IServerAddress.Protocol p : IServerAddress.Protocol.values()) {
            if (p.toString().equals(scheme)) {
                found = p;
            }
        }
        protocol = found;
        if (protocol == IServerAddress.Protocol.P4JRSHNTS) {
            host = "localhost";
            port = 0;
            rsh = rest;
            return;
        }
        rsh = null;
        int c = rest.lastIndexOf(':');
        host = c <= 0 ? null : rest.substring(0, c);
        int p;
        try {
            p = Integer.parseInt(rest.substring(c + 1));
        } catch (NumberFormatException e) {
            p = -1;
        }
        port = p;
    }

    /** @return the parsed address */
    public IServerAddress build() {
        return new IServerAddress() {
            public Protocol getProtocol() {
                return protocol;
            }

            public String getHost() {
                return host;
            }

            public int getPort() {
                return port;
            }

            public boolean isSecure() {
                return protocol == Protocol.P4JRPCNTSSSL;
            }

            public String getRsh() {
                return rsh;
            }
        };
    }
}
