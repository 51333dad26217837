/*
 * Holds the service settings in one shared PropertiesConfiguration, loaded by the static
 * initializer when the class is first used; a load failure ends the process. loadConfiguration
 * finds the file, reads it through a layout that keeps comments, and compares its stored
 * service.version with the build version. On a mismatch, upgrade backs up the file, removes,
 * renames and adds keys, and saves using the layout of the bundled default file. Each load and
 * save ends in refresh, which reloads index settings and points Log4j2 at the configured file.
 * Getters read keys under BASE and fall back to fixed defaults when a value is missing or
 * unparsable.
 */
package com.telsalix.search.configuration;

import com.telsalix.search.Main;
import com.telsalix.search.elastic.DefaultIndex;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.model.PreviewTypes;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access point for service configuration properties read from
 * config.properties, or the file named by com.telsalix.search.config.
 */
public class ServiceConfiguration {

    /**
     * Shared by every getter and replaced by a new instance on each loadConfiguration call; saves
     * write its current contents.
     */
    private static PropertiesConfiguration properties;
    /**
     * Kept in memory only and never written to the configuration file, so it resets when the
     * process restarts.
     */
    private static Date lastIndexed;

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceConfiguration.class);
    private static final String LOCAL_CONFIG = "config.properties";
    /**
     * Every key this class reads or writes is this prefix followed by a dot-led suffix such as
     * ".index.name".
     */
    public static final String BASE = "com.telsalix.p4search";
    public static final String HS_PREFIX = "p4search";

    static {
        try {
            LOGGER.info("Loading configuration...");
            // If loading throws, the process exits with status -1, so no getter runs against a
            // null configuration.
            loadConfiguration();
        } catch (Exception e) {
            LOGGER.error("Configuration error", e);
            LOGGER.warn("Terminating");
            System.exit(-1);
        }
    }

    /**
     * Lookup order is the JVM system property, then an environment variable with the same name,
     * then config.properties in the working directory. The canonical path is returned whether or
     * not the file exists, so a missing file only fails later, when it is read.
     */
    public static String findConfiguration() throws IOException {
        String configFile = System.getProperty("com.telsalix.search.config");
        if (configFile == null) {
            configFile = System.getenv("com.telsalix.search.config");
        }
        File file;
        if (configFile == null) {
            file = new File(LOCAL_CONFIG);
        } else {
            file = new File(configFile);
        }
        return file.getCanonicalPath();
    }

    /**
     * A missing file surfaces as an IOException from the FileReader. Because properties is
     * replaced first, a failed read leaves it empty rather than holding the old values.
     */
    public static void loadConfiguration() throws IOException, ConfigurationException {
        properties = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();

        // need to specify key=value otherwise ends up with key = value
        layout.setGlobalSeparator("=");
        properties.setLayout(layout);

        String configFile = findConfiguration();
        LOGGER.info("Loading configuration from " + configFile);
        try (Reader fileReader = new FileReader(configFile)) {
            layout.load(properties, fileReader);
        }

        // A missing service.version also triggers upgrade, because equals(null) is false; a build
        // without a manifest version reports "unspecified", which matches only a file that stores
        // that exact text.
        String build = getBuildVersion();
        if (!build.equals(getConfigurationVersion())) {
            LOGGER.warn("Configuration file was generated with an older version of " + getProduct());
            upgrade(build);
        }

        refresh();
    }

    /**
     * Comments and key order come from the bundled config.properties resource, not from the file
     * that was read. The new layout stays attached to properties after the save, and synchronized
     * keeps concurrent saves from interleaving their writes.
     */
    private static synchronized void saveConfiguration() throws IOException, ConfigurationException {
        ClassLoader loader = ServiceConfiguration.class.getClassLoader();
        String configFile = findConfiguration();
        LOGGER.info("Saving configuration to " + configFile);
        try (InputStream stream = loader.getResourceAsStream(LOCAL_CONFIG); FileWriter writer = new FileWriter(configFile)) {
            // write using the layout and comments of the bundled default configuration
            PropertiesConfiguration defaultProperties = new PropertiesConfiguration();
            // The new layout starts as a copy of an empty configuration's layout and is then
            // filled by loading the bundled file's keys and comments into it.
            PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(defaultProperties.getLayout());
            layout.load(defaultProperties, new InputStreamReader(stream));
            properties.setLayout(layout);
            layout.save(properties, writer);
        }
        // Refreshing after every save applies a changed log path or index setting without a
        // restart.
        refresh();
    }

    /**
     * Reloads the index settings and the Log4j2 configuration
     */
    private static void refresh() {
        // Failures are logged as warnings and not rethrown, so a bad log path or an index error
        // never aborts a load or save.
        try {
            DefaultIndex.refresh();

            // getContext(false) gives the context for this class loader, and the cast needs the
            // Log4j2 core implementation; setConfigLocation makes Log4j2 reconfigure from the
            // given URI.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            File file = new File(getLog4j2Config());
            if (file.exists()) {
                context.setConfigLocation(file.toURI());
            } else {
                LOGGER.warn("Log4J2 configuration not found: " + file);
                ClassLoader loader = ServiceConfiguration.class.getClassLoader();
                // When the configured file is missing, the log4j2.xml bundled on the classpath is
                // used instead.
                URL url = loader.getResource("log4j2.xml");
                context.setConfigLocation(url.toURI());
            }
        } catch (URISyntaxException | HSElasticException | IOException e) {
            LOGGER.warn("Unable to refresh configuration: " + e.getLocalizedMessage());
        }
    }

    /**
     * Only keys in the incoming layout, which are the keys read into props from its source, are
     * copied, and each is copied as a string. Keys absent from props keep their current values,
     * and one write then covers the whole batch.
     */
    public static synchronized void saveConfiguration(PropertiesConfiguration props) throws IOException, ConfigurationException {
        PropertiesConfigurationLayout layout = props.getLayout();
        for (String key : layout.getKeys()) {
            String value = props.getString(key);
            properties.setProperty(key, value);
        }
        saveConfiguration();
    }

    /**
     * Before any change, the current file is copied to "<canonical path>.pre.<version>", for
     * example config.properties.pre.2.1, so the old settings remain on disk. Retired keys are then
     * removed, renamed keys moved, and new keys given defaults, and service.version is stamped
     * last.
     */
    private static void upgrade(String version) throws IOException, ConfigurationException {
        String srcConfig = findConfiguration();
        File srcFile = new File(srcConfig);
        File destFile = new File(srcFile.getCanonicalPath() + ".pre." + version);
        FileUtils.copyFile(srcFile, destFile);

        String current = getConfigurationVersion();
        LOGGER.info("Upgrading Configuration: " + current + " -> " + version);

        properties.clearProperty(BASE + ".demo");

        // The timeout is rewritten from getParseTimeout, which reads tika.timeout and falls back
        // to 20000.
        properties.setProperty(BASE + ".timeout", String.valueOf(getParseTimeout()));
        properties.clearProperty(BASE + ".index.tag");
        if (StringUtils.isEmpty(getHelpUrl())) {
            properties.setProperty(BASE + ".help.url", "https://www.telsalix.com/manuals/p4search/Content/P4Search/Home-p4search.html");
        }

        properties.clearProperty(BASE + ".security.required");

        // some property names have changed
        renameProperties();

        // Writes into the file the same fallback that getIndexUser and getIndexTicket apply at
        // read time: an empty index user or ticket becomes the service user or ticket.
        if (StringUtils.isEmpty(properties.getString(BASE + ".core.index.p4user"))) {
            properties.setProperty(BASE + ".core.index.p4user", getServiceUser());
        }
        if (StringUtils.isEmpty(properties.getString(BASE + ".core.index.p4ticket"))) {
            properties.setProperty(BASE + ".core.index.p4ticket", getServiceTicket());
        }
        // Stores the tags in normalized form, joined by commas with no whitespace; a blank value
        // stays an empty string.
        properties.setProperty(BASE + ".index.tags", String.join(",", getAttributeTags()));

        // properties added
        properties.setProperty(BASE + ".service.external-url", getExternalUrl());
        // The containsKey checks keep any value the user already set, including false, whereas the
        // unconditional setProperty calls rewrite each value through its getter's fallback.
        if (!properties.containsKey(BASE + ".index.thumbnail")) {
            properties.setProperty(BASE + ".index.thumbnail", true);
        }

        // The model falls back to "", the threshold to 0.1 and best to 10, while host, lang and
        // key are written back as they were read.
        properties.setProperty(BASE + ".auto-detect.model", getAutoDetectModel());
        properties.setProperty(BASE + ".auto-detect.host", getAutoDetectHost());
        properties.setProperty(BASE + ".auto-detect.lang", getAutoDetectLang());
        properties.setProperty(BASE + ".auto-detect.key", getAutoDetectKey());
        properties.setProperty(BASE + ".auto-detect.threshold", getAutoThreshold());
        properties.setProperty(BASE + ".auto-detect.best", getAutoBest());

        // The preview size becomes 1440 when the key is missing or not an integer.
        properties.setProperty(BASE + ".index.preview-size", getPreviewSize());
        properties.setProperty(BASE + ".auto-ocr.model", getOcrModel());
        if (!properties.containsKey(BASE + ".index.tesseract")) {
            properties.setProperty(BASE + ".index.tesseract", false);
        }
        if (!properties.containsKey(BASE + ".index.preview-ext")) {
            properties.setProperty(BASE + ".index.preview-ext", "jpg");
        }
        if (!properties.containsKey(BASE + ".core.extension.auto-update")) {
            properties.setProperty(BASE + ".core.extension.auto-update", true);
        }
        if (!properties.containsKey(BASE + ".auto-detect.service")) {
            properties.setProperty(BASE + ".auto-detect.service", "");
        }

        // Stamping the build version means the next load finds matching versions and skips the
        // upgrade.
        properties.setProperty(BASE + ".service.version", version);

        // This save runs refresh, and loadConfiguration refreshes once more after upgrade returns.
        saveConfiguration();
    }

    /**
     * Renames properties from their old names to the new names listed in
     * config.rename.properties (new name = old name)
     * @throws IOException
     */
    private static void renameProperties() throws IOException {
        // Each bundled entry has the form new=old. If the new key already exists, the old key is
        // just dropped; otherwise the old key's value moves to the new name. Entries with an empty
        // old name are skipped. Example: an entry "x.new=x.old" with only x.old=5 in the file
        // leaves x.new=5.
        LOGGER.info("Going to rename properties...");
        ClassLoader loader = ServiceConfiguration.class.getClassLoader();
        Properties renameProperties = new Properties();
        try (InputStream stream = loader.getResourceAsStream("config.rename.properties")) {
            renameProperties.load(stream);
        }

        Enumeration<?> newKeys = renameProperties.propertyNames();
        while (newKeys.hasMoreElements()) {
            String key = (String) newKeys.nextElement();
            String oldKey = renameProperties.getProperty(key);
            if (properties.containsKey(key)) {
                if (properties.containsKey(oldKey)) {
                    properties.clearProperty(oldKey);
                }
            } else {
                if (StringUtils.isEmpty(oldKey)) {
                    continue;
                }
                String value = properties.getString(oldKey);
                properties.clearProperty(oldKey);
                properties.setProperty(key, value);
            }

        }
    }

    public static PropertiesConfiguration getProperties() {
        return properties;
    }

    /**
     * Each call rewrites the whole file and refreshes, so setting several keys this way writes the
     * file once per key.
     */
    public static void setProperty(String key, String value) throws IOException, ConfigurationException {
        properties.setProperty(key, value);
        saveConfiguration();
    }

    public static String getProduct() {
        return getProperties().getString(BASE + ".service.product");
    }

    public static String getConfigurationVersion() {
        return getProperties().getString(BASE + ".service.version");
    }

    /**
     * The Specification-Version comes from the manifest of the JAR holding Main's package; when
     * none is available, for example when running from unpacked classes, "unspecified" is
     * returned.
     */
    public static String getBuildVersion() {
        Package buildPackage = Main.class.getPackage();
        String version = buildPackage.getSpecificationVersion();
        return version == null ? "unspecified" : version;
    }

    public static String getP4Port() {
        return getProperties().getString(BASE + ".core.p4port");
    }

    public static String getP4Trust() {
        return getProperties().getString(BASE + ".core.p4trust");
    }

    /**
     * The value is saved at once, with the same full rewrite and refresh as setProperty.
     */
    public static void setP4Trust(String trust) throws IOException, ConfigurationException {
        getProperties().setProperty(BASE + ".core.p4trust", trust);
        saveConfiguration();
    }

    public static String getServiceUser() {
        return getProperties().getString(BASE + ".core.service.p4user");
    }

    public static String getServiceTicket() {
        return getProperties().getString(BASE + ".core.service.p4ticket");
    }

    /**
     * Can be different than the service user, which is used when not set
     */
    public static String getIndexUser() {
        String value = getProperties().getString(BASE + ".core.index.p4user");
        if (StringUtils.isEmpty(value)) {
            return getServiceUser();
        }
        return value;
    }

    /**
     * Can be different than the service ticket, which is used when not set
     */
    public static String getIndexTicket() {
        String value = getProperties().getString(BASE + ".core.index.p4ticket");
        if (StringUtils.isEmpty(value)) {
            return getServiceTicket();
        }
        return value;
    }

    public static String getIndexToken() {
        return getProperties().getString(BASE + ".service.token");
    }

    /**
     * A missing key or non-integer text yields 1; for example "4" gives 4, while "four" or an
     * absent key gives 1. The numeric getters below follow the same catch-and-default pattern with
     * their own defaults.
     */
    public static int getIndexThreadPool() {
        try {
            String value = getProperties().getString(BASE + ".index.threads");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 1;
        }
    }

    public static String getAnonymousUser() {
        return getProperties().getString(BASE + ".core.anonymous.p4user");
    }

    public static String getAnonymousTicket() {
        return getProperties().getString(BASE + ".core.anonymous.p4ticket");
    }

    /**
     * Unlike the flags compared against "true", this uses the library's boolean conversion, so a
     * missing key or text it cannot convert throws instead of returning false.
     */
    public static boolean getExtensionUpdate() {
        return getProperties().getBoolean(BASE + ".core.extension.auto-update");
    }

    /**
     * Only the exact lowercase "true" enables this; "TRUE", "yes" or a missing key all give false.
     */
    public static boolean getRestrictedChange() {
        String value = getProperties().getString(BASE + ".index.restricted");
        return "true".equals(value);
    }

    /**
     * Returns 0 when the key is missing or not a number.
     */
    public static long getMaxFileSize() {
        try {
            String value = getProperties().getString(BASE + ".tika.maxfilesize");
            return Long.parseLong(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    public static int getBulkSize() {
        try {
            String value = getProperties().getString(BASE + ".index.bulksize");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    public static String getElasticHosts() {
        return getProperties().getString(BASE + ".elastic.hosts");
    }

    public static String getTrustedAddresses() {
        return getProperties().getString(BASE + ".core.allowed");
    }

    public static boolean getPermissionRequired() {
        String value = getProperties().getString(BASE + ".elastic.filter");
        return "true".equals(value);
    }

    public static String getIndex() {
        return getProperties().getString(BASE + ".index.name");
    }

    /**
     * Returns 10000 when the key is missing or not an integer.
     */
    public static int getTrackTotalHits() {
        try {
            String value = getProperties().getString(BASE + ".elastic.tracktotalhits");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 10000;
        }
    }

    public static String getElasticSearchUser() {
        return getProperties().getString(BASE + ".elastic.user");
    }

    public static String getElasticSearchPass() {
        return getProperties().getString(BASE + ".elastic.pass");
    }

    public static String getHost() {
        return getProperties().getString(BASE + ".service.host");
    }

    /**
     * Returns 1601 when unset, the same port as the default external URL.
     */
    public static int getP4searchPort() {
        try {
            String value = getProperties().getString(BASE + ".service.port");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 1601;
        }
    }

    public static String getProtocol() {
        return getProperties().getString(BASE + ".service.protocol");
    }

    public static String getKeystoreLocation() {
        return getProperties().getString(BASE + ".service.keystore");
    }

    public static String getKeystorePass() {
        return getProperties().getString(BASE + ".service.keypass");
    }

    public static String getLog4j2Config() {
        return getProperties().getString(BASE + ".service.log");
    }

    public static String getAllowedOrigin() {
        return getProperties().getString(BASE + ".service.access-control-allow-origin");
    }

    /**
     * Records the current time; getLastIndexed returns it through Date.toString, or "Unavailable"
     * until this has been called.
     */
    public static void updateLastIndexed() {
        lastIndexed = new Date();
    }

    public static String getLastIndexed() {
        if (lastIndexed == null) {
            return "Unavailable";
        }
        return lastIndexed.toString();
    }

    /**
     * Returns 30000 when the key is missing or not a number.
     */
    public static long getSetupRetryInterval() {
        try {
            String value = getProperties().getString(BASE + ".service.startup-retry");
            return Long.parseLong(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 30000;
        }
    }

    public static long getParseTimeout() {
        try {
            String value = getProperties().getString(BASE + ".tika.timeout");
            return Long.parseLong(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 20000;
        }
    }

    /**
     * Split keeps empty entries between commas, so "a,,b" gives [a, "", b], while trailing empty
     * entries such as in "a,b," are dropped.
     */
    public static List<String> getAttributeTags() {
        String value = getProperties().getString(BASE + ".index.tags");
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>();
        }
        // All whitespace is removed, so " a , b " gives [a, b]; the list returned is fixed-size.
        value = StringUtils.deleteWhitespace(value);
        String[] tags = value.split(",");
        return Arrays.asList(tags);
    }

    public static String getHelpUrl() {
        return getProperties().getString(BASE + ".service.help-url");
    }

    /**
     * A fixed path relative to the working directory, not read from the configuration.
     */
    public static String getClientTempRoot() {
        return "./temp";
    }

    /**
     * An empty or missing key falls back to "hs.p4ignore".
     */
    public static String getP4IGNORE() {
        String p4ignore =  getProperties().getString(BASE + ".core.p4ignore");
        if (StringUtils.isEmpty(p4ignore)) {
            return "hs.p4ignore";
        }
        return p4ignore;
    }

    /**
     * An empty or missing key falls back to a localhost URL on port 1601.
     */
    public static String getExternalUrl() {
        String url = getProperties().getString(BASE + ".service.external-url");
        if (StringUtils.isEmpty(url)) {
            return "http://localhost:1601";
        }
        return url;
    }

    public static boolean getImageThumbnail() {
        String value = getProperties().getString(BASE + ".index.thumbnail");
        return "true".equals(value);
    }

    public static boolean getTesseract() {
        String value = getProperties().getString(BASE + ".index.tesseract");
        return "true".equals(value);
    }

    /**
     * Null becomes "", so callers such as upgrade always get a non-null string.
     */
    public static String getAutoDetectModel() {
        String value = getProperties().getString(BASE + ".auto-detect.model");
        return value == null ? "" : value;
    }

    public static String getOcrModel() {
        String value = getProperties().getString(BASE + ".auto-ocr.model");
        return value == null ? "" : value;
    }

    public static String getAutoDetectHost() {
        return getProperties().getString(BASE + ".auto-detect.host");
    }

    public static String getAutoDetectLang() {
        return getProperties().getString(BASE + ".auto-detect.lang");
    }

    public static String getAutoDetectKey() {
        return getProperties().getString(BASE + ".auto-detect.key");
    }

    /**
     * Float.parseFloat throws NullPointerException on a missing key, so the catch includes it; 0.1
     * is returned for that case and for invalid text.
     */
    public static float getAutoThreshold() {
        try {
            String value = getProperties().getString(BASE + ".auto-detect.threshold");
            return Float.parseFloat(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 0.1f;
        }
    }

    /**
     * Returns 10 when the key is missing or not an integer.
     */
    public static int getAutoBest() {
        try {
            String value = getProperties().getString(BASE + ".auto-detect.best");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 10;
        }
    }

    public static String getAutoDetectService() {
        return getProperties().getString(BASE + ".auto-detect.service");
    }

    /**
     * Returns 1440 when the key is missing or not an integer.
     */
    public static int getPreviewSize() {
        try {
            String value = getProperties().getString(BASE + ".index.preview-size");
            return Integer.parseInt(value);
        } catch (NullPointerException | NumberFormatException e) {
            return 1440;
        }
    }

    /**
     * The stored extension, including a missing one, is interpreted entirely by
     * PreviewTypes.parse.
     */
    public static PreviewTypes getPreviewFormat() {
        String format = getProperties().getString(BASE + ".index.preview-ext");
        return PreviewTypes.parse(format);
    }
}
