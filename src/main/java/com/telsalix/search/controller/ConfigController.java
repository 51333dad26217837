/*
 * Exposes HTTP endpoints under api/v1.2/config for reading and changing the service configuration
 * and the Log4j 2 XML file while the process runs. routes() registers the handlers. Each handler
 * reads or writes through static ServiceConfiguration methods, which hold the shared configuration
 * state, and answers with a ReturnModel. getConfig, getProperty and getLogConfig only read.
 * postConfig, putProperty and postLogConfig write, and postLogConfig also reconfigures the running
 * Log4j context from the saved file. reload re-runs configuration loading.
 */
package com.telsalix.search.controller;

import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;
import static io.javalin.apibuilder.ApiBuilder.put;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.SearchConfigModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConfigController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigController.class);

    /**
     * The annotation describes the GET on the base path alone; the log, property and reload routes
     * registered below appear in no OpenAPI annotation.
     */
    @OpenApi(
        summary = "Get the service configuration parameters and their current values",
        description = "Gets the service configuration parameters and their current values.<br/>" +
            "Supports X-Auth-Token authentication and bearer token authentication (admin or greater).",
        operationId = "configuration",
        path = "/config",
        security = {
            @OpenApiSecurity(name = "ApiKeyAuth"),
            @OpenApiSecurity(name = "BearerAuth")
        },
        versions = { "v1.2" },
        methods = HttpMethod.GET,
        tags = {"Config"},
        responses = {
            @OpenApiResponse(
                status = "200",
                content = @OpenApiContent(from = ReturnModel.class),
                description = "Get the current values of the service configuration parameters. For example: <br/>" +
                    "<pre>{<br/>" +
                    "  \"status\": {<br/>" +
                    "    \"code\": 200,<br/>" +
                    "    \"message\": \"OK\"<br/>" +
                    "  },<br/>" +
                    "  \"data\": [<br/>" +
                    "    {<br/>" +
                    "      \"com.telsalix.p4search.service.host\": \"0.0.0.0\",<br/>" +
                    "      \"com.telsalix.p4search.core.p4trust\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.index.restricted\": \"true\",<br/>" +
                    "      \"com.telsalix.p4search.tika.maxfilesize\": \"104857600\",<br/>" +
                    "      \"com.telsalix.p4search.core.service.p4user\": \"p4search\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.tracktotalhits\": \"10000\",<br/>" +
                    "      \"com.telsalix.p4search.service.version\": \"2021.3.2187544\",<br/>" +
                    "      \"com.telsalix.p4search.index.threads\": \"8\",<br/>" +
                    "      \"com.telsalix.p4search.service.keypass\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.service.keystore\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.index.bulksize\": \"10000\",<br/>" +
                    "      \"com.telsalix.p4search.core.allowed\": \"\", <br/>" +
                    "      \"com.telsalix.p4search.core.anonymous.p4ticket\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.service.product\": \"p4search\",<br/>" +
                    "      \"com.telsalix.p4search.index.name\": \"perforce1\",<br/>" +
                    "      \"com.telsalix.p4search.core.service.p4ticket\": \"P4TICKET_PLACEHOLDER\",<br/>" +
                    "      \"com.telsalix.p4search.core.anonymous.p4user\": \"anonymous\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.hosts\": \"http://localhost:9200\",<br/>" +
                    "      \"com.telsalix.p4search.service.port\": \"1601\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.filter\": \"true\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.user\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.elastic.pass\": \"\",<br/>" +
                    "      \"com.telsalix.p4search.service.protocol\": \"http\",<br/>" +
                    "      \"com.telsalix.p4search.core.p4port\": \"localhost:1666\"<br/>" +
                    "    }<br/>" +
                    "  [<br/>" +
                    "} </pre>"
            )
        }
    )
    public static void routes() {
        LOGGER.info("Loading ConfigController.");
        // Paths nest, so the property route resolves to api/v1.2/config/property/{property}. Every
        // handler is registered with Role.ADMIN_PLUS() as its allowed roles.
        path("api/v1.2/config", () -> {
            // GET/POST properties files
            get(ConfigController::getConfig, Role.ADMIN_PLUS());
            post(ConfigController::postConfig, Role.ADMIN_PLUS());

            // GET/POST log4j2.xml
            path("log", () -> {
                get(ConfigController::getLogConfig, Role.ADMIN_PLUS());
                post(ConfigController::postLogConfig, Role.ADMIN_PLUS());
            });

            // GET/PUT configuration entry
            path("property/{property}", () -> {
                get(ConfigController::getProperty, Role.ADMIN_PLUS());
                put(ConfigController::putProperty, Role.ADMIN_PLUS());
            });

            // Reload configuration files
            path("reload", () -> get(ConfigController::reload, Role.ADMIN_PLUS()));
        });
    }

    private static void getConfig(final Context ctx) throws ConfigurationException, IOException, HSModelException {
        // The locale resolved from the request by ValidateParams goes into SearchConfigModel
        // together with the current properties.
        Locale locale = ValidateParams.locale(ctx);
        PropertiesConfiguration config = ServiceConfiguration.getProperties();
        SearchConfigModel model = new SearchConfigModel(config, locale);
        ReturnModel wrapped = ReturnModel.ok(model);
        // ctx.result writes the string already serialized by ReturnModel.toJson, whereas the write
        // handlers below pass a ReturnModel to ctx.json.
        ctx.result(wrapped.toJson());
    }

    private static void postConfig(final Context ctx) throws ConfigurationException, HSException {
        String requestBody = ctx.body();
        PropertiesConfiguration properties = new PropertiesConfiguration();
        // The body must be a JSON object. An array or a bare value makes getAsJsonObject throw
        // before any property is collected.
        JsonElement jsonElement = JsonParser.parseString(requestBody);
        JsonObject rootObject = jsonElement.getAsJsonObject();
        for (String key : rootObject.keySet()) {
            // getAsString turns primitives into text, so {"x": 8} stores "8". A nested object or a
            // JSON null has no string form and Gson throws, which aborts the request before
            // anything is saved.
            String value = rootObject.get(key).getAsString();
            properties.setProperty(key, value);
        }
        try {
            // Only the keys sent in this request are handed over; how they combine with the stored
            // configuration is up to saveConfiguration. An IOException is logged and rethrown
            // wrapped in HSException, while a ConfigurationException propagates unchanged.
            ServiceConfiguration.saveConfiguration(properties);
            ctx.json(ReturnModel.ok());
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            throw new HSException(e);
        }
    }

    private static void getLogConfig(final Context ctx) throws IOException {
        // Read configuration file
        File destFile = new File(ServiceConfiguration.getLog4j2Config());
        // A missing file raises an IOException with a fixed message instead of producing an empty
        // result.
        if (!destFile.exists()) {
            String msg = "Error: log4j2.xml not found!";
            LOGGER.error(msg);
            throw new IOException(msg);
        }

        String cfg = FileUtils.readFileToString(destFile, StandardCharsets.UTF_8);
        // The whole XML text becomes a single string payload of the ReturnModel.
        ReturnModel wrapped = ReturnModel.ok(cfg);
        ctx.result(wrapped.toJson());
    }

    private static void postLogConfig(final Context ctx) throws IOException, HSRequestException {
        String requestBody = ctx.body();
        JsonElement jsonElement = JsonParser.parseString(requestBody);
        JsonObject rootObject = jsonElement.getAsJsonObject();
        // The request must be a JSON object whose "data" member holds the complete XML as one
        // string. Without "data", get returns null and getAsString then throws a
        // NullPointerException.
        String value = rootObject.get("data").getAsString();

        // Save ex: log4j2.xml
        File destFile = new File(ServiceConfiguration.getLog4j2Config());
        // A failed permission change is only logged. The write below still runs and throws an
        // IOException if the file cannot be written.
        if (!destFile.setWritable(true)) {
            LOGGER.error("Unable to change the writable permission.");
        }
        // Malformed XML is refused before the file is touched, so the live file stays as it was.
        try {
            // The parsed document is discarded; parsing serves only as a well-formedness check.
            // SAX and parser-setup errors become HSRequestException, while an IOException from
            // parse propagates.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(value)));
        } catch (SAXException | ParserConfigurationException e) {
            throw new HSRequestException(e);
        }
        LOGGER.info("Saving log4j2.xml: " + destFile.getAbsolutePath());
        FileUtils.writeStringToFile(destFile, value, StandardCharsets.UTF_8);

        // The configuration is read back from the file just written rather than from the request
        // text, so logging is set up from exactly what was saved.
        try (FileInputStream is = new FileInputStream(destFile)) {
            ConfigurationSource configurationSource = new ConfigurationSource(is);
            Configurator.initialize(null, configurationSource);

            ConfigurationFactory factory = XmlConfigurationFactory.getInstance();
            // The context is cast to the Log4j core type. Starting it with the configuration built
            // from the saved file applies the new logging setup to the running process.
            LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
            Configuration configuration = factory.getConfiguration(loggerContext, configurationSource);
            loggerContext.start(configuration);
        }
        ctx.json(ReturnModel.ok());
    }

    private static void getProperty(final Context ctx) {
        // Only keys beginning with "com.telsalix.p4search" pass the check. Any other key fails
        // validation inside Javalin before the configuration is read.
        String property = ctx.pathParamAsClass("property", String.class)
            .check(p -> p.startsWith("com.telsalix.p4search"), "Unknown property key").get();
        // A key that is not set gives null from getString, so the response carries a null payload
        // rather than an error.
        String value = ServiceConfiguration.getProperties().getString(property);
        ReturnModel wrapped = ReturnModel.ok(value);
        ctx.result(wrapped.toJson());
    }

    private static void putProperty(final Context ctx) throws ConfigurationException, IOException {
        // The same prefix check as in getProperty limits writes to the service's own keys.
        String property = ctx.pathParamAsClass("property", String.class)
                .check(p -> p.startsWith("com.telsalix.p4search"), "Unknown property key").get();
        // The raw body text, not JSON, becomes the value; a body of 8 stores the string "8".
        String body = ctx.body();
        ServiceConfiguration.setProperty(property, body);
        ctx.json(ReturnModel.ok());
    }

    private static void reload(final Context ctx) throws ConfigurationException, IOException {
        // No request data is read. A ConfigurationException or IOException from loading
        // propagates, and OK is sent only after loading returns.
        ServiceConfiguration.loadConfiguration();
        ctx.json(ReturnModel.ok());
    }
}
