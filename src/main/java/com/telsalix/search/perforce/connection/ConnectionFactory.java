/*
 * Builds connections from service configuration. Each starts from a private copy of the system
 * properties with program name, version and two options added, is created for the configured
 * P4PORT, gets ssl trust when needed, connects and sets the ignore file name. getConnection adds
 * the requester's IP, the service user, this host's address and port and the service ticket, while
 * getLocalConnection builds without ipaddr or svrname.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.search.configuration.ServiceConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionFactory.class);

    public static CloseableConnection getLocalConnection() {
        Properties props = getDefaultProperties();
        // getConnection adds these keys to its own copy; a local connection is built without them.
        props.remove("ipaddr");
        props.remove("svrname");
        return buildConnection(props);
    }

    public static CloseableConnection getConnection(String ip) {
        // Each call writes ipaddr, svrname, port and password into its own copy, so values from
        // one request are not seen by another.
        Properties props = getDefaultProperties();

        String svruser = ServiceConfiguration.getServiceUser();
        String svrpassword = ServiceConfiguration.getServiceTicket();
        String svrhost = getLocalhostAddress();
        int svrport = ServiceConfiguration.getP4searchPort();

        props.put("ipaddr", ip);
        props.put("svrname", svruser);
        props.put("port", svrhost + ":" + svrport);
        props.put("password", svrpassword);

        CloseableConnection iserver = buildConnection(props);

        // register the service user's ticket on the connection
        iserver.setAuthTicket(svruser, svrpassword);

        return iserver;
    }

    /**
     * Any exception from construction, trust, connect or ignore setup is logged as a warning and
     * swallowed, so the result is null if the constructor failed and a partly set-up connection if
     * a later step failed.
     */
    private static CloseableConnection buildConnection(Properties props) {
        String p4port = ServiceConfiguration.getP4Port();
        CloseableConnection connection = null;
        try {
            UsageOptions options = new UsageOptions(props);
            connection = new CloseableConnection(p4port, props, options);

            // Trust is added before connect, so an ssl connection already carries the fingerprint
            // when it connects.
            setTrust(connection, p4port);

            connection.connect();

            //Set ignore file
            String p4ignore = ServiceConfiguration.getP4IGNORE();
            connection.setIgnoreFileName(p4ignore);
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
        }

        return connection;
    }

    private static void setTrust(CloseableConnection iserver, String p4port) throws Exception {

        String p4trust = ServiceConfiguration.getP4Trust();

        // The test looks for "ssl" anywhere in the port string, not only as a prefix.
        if (p4port.contains("ssl") && iserver != null) {
            // With no fingerprint configured, the server's own is fetched and stored back in
            // ServiceConfiguration, so later connections reuse it.
            if (p4trust == null || p4trust.isEmpty()) {
                p4trust = iserver.getTrust();
                ServiceConfiguration.setP4Trust(p4trust);
            }
            iserver.addTrust(p4trust);
        }
    }

    private static Properties getDefaultProperties() {
        // A copy of the JVM-wide system properties, so the puts here stay with one connection.
        Properties props = (Properties) System.getProperties().clone();
        props.put("com.telsalix.p4java.programName", ServiceConfiguration.getProduct());
        props.put("com.telsalix.p4java.programVersion", ServiceConfiguration.getBuildVersion());
        props.put("relaxCmdNameChecks", "true");
        props.put("sockSoTimeout", "0");

        return props;
    }

    /**
     * Returns null, after logging, when the local host name cannot be resolved.
     */
    private static String getLocalhostAddress() {
        String localhostAddress = null;
        try {
            localhostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException uhe) {
            LOGGER.error(uhe.getLocalizedMessage());
        }
        return localhostAddress;
    }
}
