/*
 * Builds the Javalin configuration before the server starts. It sets JSON as the default content
 * type, normalises slashes, serves classpath static files, and adds SSL from a keystore when the
 * protocol is https. It also registers OpenAPI and Swagger documentation on one shared path, a
 * role-based access manager, CORS and a route overview. Private helpers fill in each generated
 * OpenAPI definition with info, a versioned server URL and security schemes, and turn the
 * configured origin into allowed CORS hosts. Every setting is read from ServiceConfiguration at
 * the moment config runs.
 */
package com.telsalix.search;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.security.Authorisation;
import com.telsalix.search.security.Role;

import io.javalin.community.ssl.SSLPlugin;
import io.javalin.config.JavalinConfig;
import io.javalin.http.staticfiles.Location;
import io.javalin.openapi.ApiKeyAuth;
import io.javalin.openapi.BasicAuth;
import io.javalin.openapi.BearerAuth;
import io.javalin.openapi.JsonSchemaLoader;
import io.javalin.openapi.JsonSchemaResource;
import io.javalin.openapi.OpenApiContact;
import io.javalin.openapi.OpenApiInfo;
import io.javalin.openapi.OpenApiLicense;
import io.javalin.openapi.OpenApiServer;
import io.javalin.openapi.plugin.OpenApiPlugin;
import io.javalin.openapi.plugin.OpenApiPluginConfiguration;
import io.javalin.openapi.plugin.SecurityComponentConfiguration;
import io.javalin.openapi.plugin.swagger.SwaggerConfiguration;
import io.javalin.openapi.plugin.swagger.SwaggerPlugin;
import io.javalin.plugin.bundled.CorsContainer;
import io.javalin.plugin.bundled.CorsPluginConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; config is passed to Javalin.create as the configuration callback.
 */
public class JavalinSetup {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavalinSetup.class);

    /**
     * Configure the Javalin web site via configuration API.
     *
     * @param config for Javalin
     */
    public static void config(JavalinConfig config) {
        LOGGER.info("Starting Javalin...");
        // Handlers that never set a content type therefore answer as JSON.
        config.http.defaultContentType = "application/json";
        // Together with the next line, a request such as //api//search/ matches the route
        // /api/search.
        config.routing.treatMultipleSlashesAsSingleSlash = true;
        config.routing.ignoreTrailingSlashes = true;
        config.staticFiles.add("/public", Location.CLASSPATH);
        config.showJavalinBanner = true;
        // add SSL
        String protocol = ServiceConfiguration.getProtocol();
        // Only the exact lowercase value https turns on SSL; any other value, including null or
        // HTTPS, leaves the server on plain HTTP.
        if ("https".equals(protocol)) {
            String location = ServiceConfiguration.getKeystoreLocation();
            String password = ServiceConfiguration.getKeystorePass();
            SSLPlugin sslPlugin = new SSLPlugin(conf -> conf.keystoreFromPath(location, password));
            config.plugins.register(sslPlugin);
        }
        // configure the OpenAPI capabilities
        String deprecatedDocsPath = "/openapi";
        // The definition callback receives each documentation version. That version is passed to
        // getServer, so each definition's server URL ends in /api/ plus that version.
        OpenApiPluginConfiguration openApiPluginConfiguration = new OpenApiPluginConfiguration()
                .withDocumentationPath(deprecatedDocsPath)
                .withRoles(Role.ALL())
                .withDefinitionConfiguration((version, definition) -> definition
                        .withOpenApiInfo(JavalinSetup::getOpenApiInfo)
                        .withServer(openApiServer -> getServer(openApiServer, version))
                        .withSecurity(getSecurity())
                        .withDefinitionProcessor(JavalinSetup::getDefinitionProcessor));
        config.plugins.register(new OpenApiPlugin(openApiPluginConfiguration));

        SwaggerConfiguration swaggerConfiguration = new SwaggerConfiguration();
        swaggerConfiguration.setUiPath("/swagger");
        // Swagger UI loads its definition from the same path as the OpenAPI plugin, so the two
        // paths must stay equal.
        swaggerConfiguration.setDocumentationPath(deprecatedDocsPath);
        swaggerConfiguration.setRoles(Role.ALL());
        config.plugins.register(new SwaggerPlugin(swaggerConfiguration));

        JsonSchemaLoader jsonSchemaLoader = new JsonSchemaLoader();
        // Each generated schema's name and full content is written to standard output, not to the
        // logger, every time config runs.
        Set<JsonSchemaResource> jsonSchemes = jsonSchemaLoader.loadGeneratedSchemes();
        for (JsonSchemaResource generatedJsonSchema : jsonSchemes) {
            System.out.println(generatedJsonSchema.getName());
            System.out.println(generatedJsonSchema.getContentAsString());
        }

        // only allow requests whose user role matches the route roles
        config.accessManager((handler, ctx, routeRoles) -> {
            Role userRole = Authorisation.getUserRole(ctx);
            if (routeRoles.contains(userRole)) {
                handler.handle(ctx);
            } else {
                // JavalinFilters maps this exception to ReturnModel::unauthorized.
                throw new HSUnauthorized("Unauthorized");
            }
        });
        config.plugins.enableCors(JavalinSetup::allowedOrigins);
        // Serves a listing of registered routes at the path routes, open to every role.
        config.plugins.enableRouteOverview("routes", Role.ALL());
    }

    /**
     * Configure the allowed origins.
     *
     * @param cors container to listen to config for CB
     */
    private static void allowedOrigins(CorsContainer cors) {
        String origin = ServiceConfiguration.getAllowedOrigin();
        // For example, * allows any host, an empty value allows only localhost, and any other
        // value allows just that one host.
        if ("*".equals(origin)) {
            cors.add(CorsPluginConfig::anyHost);
        } else if (origin.isEmpty()) {
            cors.add(h -> h.allowHost("localhost"));
        } else {
            cors.add(h -> h.allowHost(origin));
        }
    }

    /**
     * Fill in the OpenAPI info block.
     */
    private static void getOpenApiInfo(OpenApiInfo openApiInfo) {
        OpenApiContact openApiContact = new OpenApiContact();
        openApiContact.setName("Product Support");
        openApiContact.setUrl("https://www.vendor.example/support");
        OpenApiLicense openApiLicense = new OpenApiLicense();
        openApiLicense.setName("Software license agreement for Helix Search");
        openApiLicense.setIdentifier("Vendor EULA");
        openApiLicense.setUrl("https://www.vendor.example/doc.current/user/p4search_license.txt");
        openApiInfo.setTitle("Helix Search REST API");
        openApiInfo.setSummary("OpenAPI documentation for Helix Search REST API");
        openApiInfo.setDescription("Helix Search service indexes Helix Core metadata and file content.<br/>" +
                "It allows searching for code, libraries, and images using thumbnail generation " +
                "and Artificial Intelligence (AI) tags for a wide range of digital assets.");
        openApiInfo.setTermsOfService("https://www.vendor.example/license-agreements");
        openApiInfo.setContact(openApiContact);
        openApiInfo.setLicense(openApiLicense);
        // The documented API version follows the build version, so it changes with every build.
        openApiInfo.setVersion(ServiceConfiguration.getBuildVersion());
    }

    /**
     * Rebuilds the server URL from the configured external URL, keeping only its protocol, host
     * and port and replacing any path with /api/ plus the version. For example, an https external
     * URL without a port yields port 443.
     */
    private static void getServer(OpenApiServer openApiServer, String version) {
        String external = ServiceConfiguration.getExternalUrl();
        try {
            URL extURL = new URL(external);
            String protocol = extURL.getProtocol();
            String host = extURL.getHost();
            // fall back to the protocol's default port when the URL has none
            int portNumber = extURL.getPort() == -1 ? extURL.getDefaultPort() : extURL.getPort();
            String port = Integer.toString(portNumber);
            openApiServer.setUrl(protocol + "://" + host + ":" + port + "/api/" + version);
        } catch (MalformedURLException e) {
            // Only logs; the OpenAPI server URL is then left unset for this definition.
            LOGGER.error("Bad external URL: " + e.getLocalizedMessage());
        }
    }

    private static SecurityComponentConfiguration getSecurity() {
        // Declares the three authentication schemes shown in the documentation; the API key is
        // described as the X-Auth-Token request header.
        return new SecurityComponentConfiguration()
                .withSecurityScheme("BasicAuth", new BasicAuth())
                .withSecurityScheme("BearerAuth", new BearerAuth())
                .withSecurityScheme("ApiKeyAuth", new ApiKeyAuth("header", "X-Auth-Token"));
    }

    /**
     * Serialises every generated OpenAPI document.
     */
    private static String getDefinitionProcessor(ObjectNode content) {
        // Returns the definition as indented JSON, and that text is what the documentation path
        // serves.
        return content.toPrettyString();
    }

}
