// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.server;

/** A parsed server address. */
public interface IServerAddress {
    /** Address schemes; toString() is the URI scheme. */
    enum Protocol {
        P4JRPCNTS("p4jrpcnts"), P4JRPCNTSSSL("p4jrpcntsssl"), P4JRSHNTS("p4jrshnts");

        private final String scheme;

        Protocol(String scheme) {
            this.scheme = scheme;
        }

        @Override
        public String toString() {
            return scheme;
        }
    }

    /** @return scheme */
    Protocol getProtocol();

    /** @return host name or IP */
    String getHost();

    /** @return port, -1 when missing */
    int getPort();

    /** @return true for the TLS scheme */
    boolean isSecure();

    /** @return command line of the rsh scheme, else null */
    String getRsh();
}
