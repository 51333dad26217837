/*
 * Manages server extensions over HTTP routes: listing installed ones, listing packages found in
 * the local lib directory, installing a package from lib or from an uploaded body, and deleting
 * one. Before registering those routes, routes() stores the external URL and index token as server
 * properties and, when enabled, reinstalls out-of-date extensions. Every install first places a
 * package file inside the working directory, with resolveWithin guarding the path.
 * installExtension then installs it, deletes the local copy, writes a global configuration
 * carrying the index user and saves an instance configuration under the index name. Server calls
 * use a CloseableConnection from ConnectionSession, taken per request or as the index connection
 * at startup.
 */
package com.telsalix.search.controller;

import static io.javalin.apibuilder.ApiBuilder.delete;
import static io.javalin.apibuilder.ApiBuilder.get;
import static io.javalin.apibuilder.ApiBuilder.path;
import static io.javalin.apibuilder.ApiBuilder.post;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.Extension;
import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.p4java.option.server.PropertyOptions;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.ExtensionModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.security.Role;

import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiParam;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;
import io.javalin.openapi.OpenApis;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallController extends AbstractController {

   private static final Logger LOGGER = LoggerFactory.getLogger(InstallController.class);
   /**
    * These keys name server properties written once in routes(): the first holds the external URL,
    * the second the index token.
    */
   private static final String URL_KEY = "P4.P4Search.URL";
   private static final String AUTH_TOKEN_KEY = "P4.P4Search.AUTH_TOKEN";

   @OpenApis({
         @OpenApi(
               summary = "Get installed extensions",
               description = "Gets the extensions installed on your Helix Core Server. " +
                     "This API endpoint supports basic authentication and bearer token authentication.",
               path = "/install/extensions",
               security = {
                     @OpenApiSecurity(name = "BearerAuth"),
                     @OpenApiSecurity(name = "ApiKeyAuth")
               },
               versions = {"v1", "v1.1", "v1.2"},
               methods = HttpMethod.GET,
               tags = {"Extension management"},
               responses = {
                     @OpenApiResponse(
                           status = "200",
                           description = "Returns list of installed extensions in the below format.<br/> <br/>" +
                                 "<pre>{<br/>" +
                                 "  \"status\": {<br/>" +
                                 "    \"code\": 200,<br/>" +
                                 "    \"message\": \"OK\"<br/>" +
                                 "  },<br/>" +
                                 "  \"data\": [<br/>" +
                                 "    {<br/>" +
                                 "      \"namespace\": \"Perforce\",<br/>" +
                                 "      \"extension\": \"helix-core-search-asset\",<br/>" +
                                 "      \"rev\": \"1\",<br/>" +
                                 "      \"uuid\": \"153a5190-675f-11ed-9a2a-eb08ed6beb66\",<br/>" +
                                 "      \"version\": \"2022.4.2398113\",<br/>" +
                                 "      \"outOfDate\": false<br/>" +
                                 "    },<br/>" +
                                 "    {<br/>" +
                                 "      \"namespace\": \"Perforce\",<br/>" +
                                 "      \"extension\": \"helix-core-search-indexer\",<br/>" +
                                 "      \"rev\": \"1\",<br/>" +
                                 "      \"uuid\": \"154ac7e6-675f-11ed-b93d-674ed2d25f2b\",<br/>" +
                                 "      \"version\": \"2022.4.2398113\",<br/>" +
                                 "      \"outOfDate\": false<br/>" +
                                 "    },<br/>" +
                                 "    {<br/>" +
                                 "      \"namespace\": \"Perforce\",<br/>" +
                                 "      \"extension\": \"helix-core-search-obliterate\",<br/>" +
                                 "      \"rev\": \"1\",<br/>" +
                                 "      \"uuid\": \"15511fce-675f-11ed-8978-4b3e89f1c0ce\",<br/>" +
                                 "      \"version\": \"2022.4.2398113\",<br/>" +
                                 "      \"outOfDate\": false<br/>" +
                                 "    }<br/>" +
                                 "  ]<br/>" +
                                 "}</pre>",
                           content = @OpenApiContent(from = ExtensionModel.class)
                     ),
                     @OpenApiResponse(
                           status = "401",
                           content = @OpenApiContent(from = ReturnModel.class)
                     )
               }
         ),
         @OpenApi(
               summary = "Get available extension packages",
               description = "Gets the extension packages available for Helix Search in " +
                     "<p4search-installation>/lib directory.<br/>" +
                     "This API endpoint supports basic authentication and bearer token authentication.",
               path = "/install/extensions/available",
               security = {
                     @OpenApiSecurity(name = "BearerAuth"),
                     @OpenApiSecurity(name = "ApiKeyAuth")
               },
               versions = {"v1", "v1.1", "v1.2"},
               methods = HttpMethod.GET,
               tags = {"Extension management"},
               responses = {
                     @OpenApiResponse(
                           status = "200",
                           description = "<pre>{<br/>" +
                                 "  \"status\": {<br/>" +
                                 "    \"code\": 200,<br/>" +
                                 "    \"message\": \"OK\"<br/>" +
                                 "  },<br/>" +
                                 "  \"data\": [<br/>" +
                                 "    \"helix-core-search-asset.p4-extension\",<br/>" +
                                 "    \"helix-core-search-indexer.p4-extension\",<br/>" +
                                 "    \"helix-core-search-obliterate.p4-extension\"<br/>" +
                                 "  ]<br/>" +
                                 "}</pre>",
                           content = @OpenApiContent(from = ReturnModel.class)
                     ),
                     @OpenApiResponse(
                           status = "401",
                           content = @OpenApiContent(from = ReturnModel.class)
                     )
               }
         ),
         @OpenApi(
               summary = "Install an extension.",
               description = "Installs extensions that are packaged with Helix Search in " +
                     "<p4search-installation>/lib directory on your Helix Core Server.<br/>" +
                     "This API endpoint supports basic authentication and bearer token authentication.",
               path = "/install/extension/{package}",
               security = {
                     @OpenApiSecurity(name = "BearerAuth"),
                     @OpenApiSecurity(name = "ApiKeyAuth")
               },
               versions = {"v1", "v1.1", "v1.2"},
               methods = HttpMethod.GET,
               tags = {"Extension management"},
               pathParams = @OpenApiParam(
                     name = "package",
                     description = "Name of the extension to be installed. " +
                           "For example, helix-core-search-indexer.p4-extension",
                     required = true
               ),
               responses = {
                     @OpenApiResponse(
                           status = "200",
                           content = @OpenApiContent(from = ReturnModel.class)
                     ),
                     @OpenApiResponse(
                           status = "401",
                           content = @OpenApiContent(from = ReturnModel.class)
                     )
               }
         ),
         @OpenApi(
               summary = "Delete an installed extension",
               description = "Deletes an extension and all of its configuration from the " +
                     "Helix Core Server.<br/>" +
                     "This API endpoint supports basic authentication and bearer token authentication.",
               path = "/install/extension/{namespace}/{extension}",
               security = {
                     @OpenApiSecurity(name = "BearerAuth"),
                     @OpenApiSecurity(name = "ApiKeyAuth")
               },
               versions = {"v1", "v1.1", "v1.2"},
               methods = HttpMethod.DELETE,
               tags = {"Extension management"},
               pathParams = {
                     @OpenApiParam(
                           name = "namespace",
                           description = "Namespace of the extension to be deleted. " +
                                 "For example, Perforce",
                           required = true
                     ),
                     @OpenApiParam(
                           name = "extension",
                           description = "Extension to be deleted. " +
                                 "For example, helix-core-search-asset",
                           required = true
                     )
               },
               responses = {
                     @OpenApiResponse(
                           status = "200",
                           content = @OpenApiContent(from = ReturnModel.class)
                     ),
                     @OpenApiResponse(
                           status = "401",
                           content = @OpenApiContent(from = ReturnModel.class)
                     )
               }
         )
   })
   public static void routes() {
      LOGGER.info("Loading InstallController.");

      // The URL property is stored without a user option, and the token property with the index
      // user as its user option. A failure in either is only logged.
      addProperty(URL_KEY, ServiceConfiguration.getExternalUrl(), null);
      addProperty(AUTH_TOKEN_KEY, ServiceConfiguration.getIndexToken(), ServiceConfiguration.getIndexUser());
      // This step runs before any route is registered and uses the index connection rather than a
      // request's.
      updateExtension();

      // {ver} is not checked, so v1, v1.1, v1.2 or any other segment reaches the same handlers.
      path("api/{ver}/install/extensions", () -> {
         get(InstallController::getExtensions,  Role.ADMIN_PLUS());
         path("available", () -> {
            get(InstallController::getAvailable, Role.ADMIN_PLUS());
         });
      });
      // Under this prefix, a single segment is read as a package file name and two segments as
      // namespace and extension.
      path("api/{ver}/install/extension", () -> {
         path("{package}", () -> {
            get(InstallController::installExt,  Role.ADMIN_PLUS());
            // The deprecated POST installs from the uploaded body instead of from a package
            // already in lib.
            post(InstallController::_installExt,  Role.ADMIN_PLUS());
         });
         path("{namespace}/{extension}", () -> {
            delete(InstallController::deleteExt,  Role.ADMIN_PLUS());
         });
      });
   }

   private static void getAvailable(final Context ctx) throws HSRequestException {
      // lib is resolved against the process working directory.
      Path libDir = Paths.get("lib");
      // Commons IO matches this suffix with a leading dot, so only names ending in .p4-extension
      // are listed. The false argument keeps subdirectories out of the search.
      String[] fileFilter = new String[] {"p4-extension"};
      try {
         Iterator<File> fileIterator = FileUtils.iterateFiles(libDir.toFile(), fileFilter, false);
         // File names in one directory are unique, so the set drops nothing. Its iteration order
         // is unspecified, though, so the order of the returned array may vary.
         Set<String> fileList = new HashSet<>();
         while (fileIterator.hasNext()) {
            fileList.add(fileIterator.next().getName());
         }
         ReturnModel wrapped = ReturnModel.ok(fileList);
         ctx.result(wrapped.toJson());
      } catch (UncheckedIOException | UnsupportedOperationException e) {
         throw new HSRequestException("hs.notFound^" + e.getLocalizedMessage());
      }
   }

   private static void installExt(final Context ctx) throws HSRequestException {
      String packageName = ctx.pathParam("package");
      // readPackage copies lib/<package> into the working directory. installExtension installs
      // that copy and deletes it, leaving the file in lib untouched.
      File extFile = readPackage(packageName);

      // The connection is obtained for this request and closed by try-with-resources, even when
      // the install fails.
      try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
         installExtension(p4, extFile);
      } catch (P4JavaException e) {
         throw new HSRequestException(e);
      }
      ctx.json(ReturnModel.ok());
   }

   @Deprecated
   private static void _installExt(final Context ctx) throws HSRequestException, IOException {
      String packageName = ctx.pathParam("package");
      // The upload is written straight into the working directory under the requested name.
      // resolveWithin rejects names that would leave it, such as ../x.
      File extPackage = resolveWithin(Paths.get("."), packageName).toFile();
      // The whole body is held in memory as a byte array before it is written.
      FileUtils.writeByteArrayToFile(extPackage, ctx.bodyAsBytes());

      try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
         installExtension(p4, extPackage);
      } catch (P4JavaException e) {
         throw new HSRequestException(e);
      }
      ctx.json(ReturnModel.ok());
   }

   private static File readPackage(String packageName) throws HSRequestException {
      // Both paths pass through resolveWithin: the source must lie under ./lib and the copy under
      // ./, so a name like ../x fails before any file is opened.
      Path extPackage = resolveWithin(Paths.get(".", "lib"), packageName);
      File extFile = resolveWithin(Paths.get("."), packageName).toFile();
      // A missing source raises FileNotFoundException, an IOException, which is logged and
      // rethrown as HSRequestException. The entire package is read into memory before the copy is
      // written.
      try (InputStream in = new FileInputStream(extPackage.toFile())) {
         FileUtils.writeByteArrayToFile(extFile, in.readAllBytes());
         return extFile;
      } catch (IOException e) {
         LOGGER.warn("Unable to find extension: " + e.getLocalizedMessage());
         throw new HSRequestException(e);
      }
   }

   private static Path resolveWithin(Path base, String name) throws HSRequestException {
      // Normalising both sides first means the containment check compares paths with . and ..
      // already removed.
      Path root = base.toAbsolutePath().normalize();
      Path resolved = root.resolve(name).normalize();
      // Path.startsWith compares whole name elements. Take a working directory of /srv/app.
      // "lib/a.p4-extension" resolves to /srv/app/lib/a.p4-extension and passes, while "../a"
      // resolves to /srv/a and fails. "/tmp/a" replaces the base entirely and fails. "." and
      // "x/.." normalise to /srv/app itself, which the equals check rejects.
      if (!resolved.startsWith(root) || resolved.equals(root)) {
         throw new HSRequestException("hs.notFound^" + name);
      }
      return resolved;
   }

   private static void deleteExt(final Context ctx) throws P4JavaException {
      String namespace = ctx.pathParam("namespace");
      String extension = ctx.pathParam("extension");
      try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
         // Unlike the other handlers, this one does not wrap a P4JavaException in
         // HSRequestException; the exception leaves the method as thrown.
         p4.deleteExtension(namespace, extension);
         ctx.json(ReturnModel.ok());
      }
   }

   private static void getExtensions(final Context ctx) throws HSRequestException {
      try (CloseableConnection p4 = ConnectionSession.getConnection(ctx)) {
         // The same helper supplies the list that updateExtension scans for out-of-date entries.
         final List<ExtensionModel> list = P4JavaHelper.getExtensions(p4);
         ReturnModel wrapped = ReturnModel.ok(list);
         ctx.result(wrapped.toJson());
      } catch (P4JavaException e) {
         throw new HSRequestException(e);
      }
   }

   private static void installExtension(final CloseableConnection p4, File extPackage)
         throws HSRequestException {
      try {
         // The server receives the canonical path of the local file, and resolving that path is
         // where an IOException can arise. The local package is deleted as soon as the install
         // call returns, and a failed delete is ignored. If the call throws, the file stays on
         // disk.
         ExtensionSummary extension = p4.installExtension(extPackage.getCanonicalPath(), false);
         FileUtils.deleteQuietly(extPackage);

         String nameSpace = extension.getNameSpace();
         String extName = extension.getExtName();

         LOGGER.info("Global configuration for extension: " + extName);
         // A null instance name fetches the global configuration. It is saved back with its
         // ExtP4USER set to the index user.
         Extension globalConfig = p4.getExtensionConfig(nameSpace, extName, null);
         globalConfig.setExtP4USER(ServiceConfiguration.getIndexUser());
         String global = p4.updateExtensionConfig(globalConfig, nameSpace, null);
         LOGGER.info(global);

         // The instance configuration is keyed by the index name from ServiceConfiguration and is
         // saved back exactly as the server returned it.
         String instanceName = ServiceConfiguration.getIndex();
         LOGGER.info("Instance configuration for extension: " + extName);
         Extension instanceConfig = p4.getExtensionConfig(nameSpace, extName, instanceName);
         String instance = p4.updateExtensionConfig(instanceConfig, nameSpace, instanceName);
         LOGGER.info(instance);
      } catch (IOException | P4JavaException e) {
         throw new HSRequestException(e);
      }
   }

   private static void addProperty(String key, String value, String user) {
      // This runs outside any request, so it uses the index connection, closed by
      // try-with-resources.
      try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
         PropertyOptions opts = new PropertyOptions();
         // isEmpty treats null and "" alike, so either leaves the options without a user, as for
         // the URL property.
         if (!StringUtils.isEmpty(user)) {
            opts.setUser(user);
         }
         LOGGER.info("Set P4 Property: " + key);
         p4.setProperty(key, value, opts);
      } catch (P4JavaException e) {
         // The error is logged and swallowed, so route registration continues even if a property
         // cannot be set.
         LOGGER.error("Unable to add property: " + e.getLocalizedMessage());
      }
   }

   private static void updateExtension() {
      // The whole pass is skipped unless the extension-update setting is on.
      if (ServiceConfiguration.getExtensionUpdate()) {
         try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            final List<ExtensionModel> list = P4JavaHelper.getExtensions(p4);
            for (ExtensionModel extn : list) {
               // For example, an outdated extension named x is reinstalled from
               // lib/x.p4-extension. Because the package is copied before the delete, a missing
               // package stops the pass with the old extension still installed. Any failure ends
               // the loop and leaves later extensions unchecked.
               if (extn.isOutOfDate()) {
                  File extFile = readPackage(extn.getExtension() + ".p4-extension");
                  p4.deleteExtension(extn.getNamespace(), extn.getExtension());
                  installExtension(p4, extFile);
               }
            }
         } catch (P4JavaException | HSRequestException e) {
            // Both failure types are logged once and not rethrown, so startup continues.
            LOGGER.error("Unable to auto-update extension: " + e.getLocalizedMessage());
         }
      }
   }
}
