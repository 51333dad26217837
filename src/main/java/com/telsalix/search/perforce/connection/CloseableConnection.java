/*
 * Makes a p4java server connection usable in try-with-resources and responsible for one temporary
 * client workspace. The constructor turns a P4PORT string into a p4java URI, checks the parsed
 * address and initialises the connection from it. setTempClient creates a uniquely named client
 * whose view maps one depot path, registers it and makes it current, keeping it in a field that
 * close reads. close deletes that client's root directory and the client itself, then disconnects
 * if still connected.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.ConfigException;
import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.exception.NullPointerError;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.impl.mapbased.client.Client;
import com.telsalix.p4java.impl.mapbased.rpc.NtsServerImpl;
import com.telsalix.p4java.impl.mapbased.server.ServerAddressBuilder;
import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.p4java.server.IServerAddress;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSP4JavaException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter to make NtsServerImpl class Closeable
 * and auto-deleting temp client when closed.
 */
public class CloseableConnection extends NtsServerImpl implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloseableConnection.class);
    /**
     * Read once when the class loads, so the default root for every temp client is fixed for the
     * life of the process.
     */
    private static final String TEMP_PATH = ServiceConfiguration.getClientTempRoot();

    /**
     * Set only by setTempClient; while it is null, close skips all deletion and only disconnects.
     */
    private Client tempClient;

    public CloseableConnection(String p4port, Properties props, UsageOptions options) throws URISyntaxException, ConnectionException, ConfigException {
        String uri = getP4JavaUri(p4port);
        IServerAddress address = getAddress(uri);

        // For example "ssl:host:1666" becomes a P4JRPCNTSSSL URI, and init gets that address's
        // host, port, secure flag and rsh command.
        init(address.getHost(), address.getPort(), props, options, address.isSecure(), address.getRsh());
        LOGGER.debug("P4: creating connection: " + hashCode());
    }

    @Override
    public void close() throws ConnectionException, AccessException {
        // Directory and client deletion sit in separate try blocks, so a failed directory removal
        // still lets the client be deleted; both failures are only logged and the disconnect below
        // still runs.
        if (tempClient != null) {
            try {
                String tempRoot = tempClient.getRoot();
                LOGGER.info("P4: deleting workspace files: " + tempRoot);
                FileUtils.deleteDirectory(new File(tempRoot));
            } catch (IOException e) {
                LOGGER.error("P4: Unable to delete tempClient's files: ", e);
            }

            try {
                String tempName = tempClient.getName();
                LOGGER.info("P4: deleting tempClient: " + tempName);
                deleteClient(tempName, false);
            } catch (RequestException | ConnectionException | AccessException e) {
                LOGGER.error("P4: Unable to delete tempClient: ", e);
            }
        }

        // Disconnecting only when connected lets close run on a connection that never connected or
        // has already dropped.
        if (isConnected()) {
            LOGGER.debug("P4: closing p4 connection: " + hashCode());
            super.disconnect();
        } else {
            LOGGER.debug("P4: connection already closed: " + hashCode());
        }
    }

    /**
     * Creates a tempClient with unique name.
     * Doesn't write workspace files to temp root. Only view/mapping is set up.
     */
    protected Client setTempClient(File root, String depotPath) throws IOException, HSP4JavaException {
        // The random UUID suffix keeps client names distinct across requests that share one
        // server.
        String clientName = "p4search.ws." + UUID.randomUUID().toString();

        // only builds the path, the temp dir is not created
        String clientRoot = tempClientRoot(clientName);
        // A caller-given root replaces the default path under TEMP_PATH, resolved to its canonical
        // form.
        if (root != null){
            clientRoot = root.getCanonicalPath();
        }

        String description = "p4search temp client.";
        // For depot path "//depot/main" this gives "//depot/main/... //p4search.ws.<uuid>/...",
        // mapping the whole subtree into the client.
        String mapping = depotPath + "/... //" + clientName + "/...";
        tempClient = Client.newClient(this, clientName, description, clientRoot, new String[]{mapping});
        // tempClient is already assigned, so if creation fails close still tries to delete it; any
        // p4java error is rethrown under the "hs.p4javaError^" key followed by its message.
        try {
            this.createClient(tempClient);
            this.setCurrentClient(tempClient);
        } catch (P4JavaException e) {
            throw new HSP4JavaException("hs.p4javaError^" + e.getLocalizedMessage());
        }
        return tempClient;
    }

    private String tempClientRoot(String clientName) throws IOException {
        String path = TEMP_PATH + File.separator + clientName;
        File file = new File(path);
        return file.getCanonicalPath();
    }

    public Client getTempClient() {
        return tempClient;
    }

    private IServerAddress getAddress(String serverUriString) throws URISyntaxException {
        ServerAddressBuilder addressBuilder = new ServerAddressBuilder(serverUriString);
        IServerAddress serverAddress = addressBuilder.build();

        // Each check rejects a URI the builder could not fully parse: no address, no protocol, no
        // host or a negative port, with the reason naming the failed part.
        if (serverAddress == null) {
            throw new NullPointerError("hs.nullP4URI^" + serverUriString);
        }
        if (serverAddress.getProtocol() == null) {
            throw new URISyntaxException(serverUriString, "hs.badProtocol");
        }
        if (serverAddress.getHost() == null) {
            throw new URISyntaxException(serverUriString, "hs.badP4Host");
        }
        if (serverAddress.getPort() < 0) {
            throw new URISyntaxException(serverUriString, "hs.badP4Port");
        }
        return serverAddress;
    }

    private static String getP4JavaUri(String p4port) {

        if (p4port.startsWith("ssl:")) {
            String trim = p4port.substring(4);
            return IServerAddress.Protocol.P4JRPCNTSSSL + "://" + trim;
        }

        if (p4port.startsWith("rsh:")) {
            String trim = p4port.substring(4);
            return IServerAddress.Protocol.P4JRSHNTS + "://" + trim + " --java";
        }

        if (p4port.startsWith("tcp:")) {
            String trim = p4port.substring(4);
            return IServerAddress.Protocol.P4JRPCNTS + "://" + trim;
        }

        return IServerAddress.Protocol.P4JRPCNTS + "://" + p4port;
    }
}
