/*
 * Handles the admin-only obliterate call: it reads a purge request, resolves its file arguments
 * against the caller's client workspace on the Perforce server, and expands them to every revision
 * of each file. The resulting file specs drive purgeAll, which deletes matching data from
 * Elasticsearch. The server connection stays open only while specs are resolved and the purge
 * runs. The success reply is sent only after the whole purge returns, so any failure propagates as
 * an exception instead.
 */
package com.telsalix.search.controller;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.search.elastic.ElasticSearch;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.model.PurgeRequestModel;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.ValidateParams;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;
import com.telsalix.search.perforce.connection.P4JavaHelper;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiRequestBody;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApiSecurity;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permanently remove (obliterate) content from Helix Search. You must have
 * admin (or above) permission to use this command.
 */
public class ObliterateController extends AbstractController {

    // setup logging for use within class
    private static final Logger LOGGER = LoggerFactory.getLogger(ObliterateController.class);

    /**
     * Define routes for crud operations.
     */
    @OpenApi(
            summary = "Remove files and their history permanently from Elasticsearch",
            description = "Executes only when the p4 obliterate command is invoked by the server-side extension.<br/>The user must be a super or admin user to obliterate one or more files.<br/>This API endpoint supports X-Auth-Token and bearer authentication.",
            operationId = "obliterate",
            path = "/obliterate",
            security = {
                            @OpenApiSecurity(name = "ApiKeyAuth"), @OpenApiSecurity(name = "BearerAuth")
            },
            versions = { "v1", "v1.1", "v1.2" },
            methods = { HttpMethod.POST },
            requestBody = @OpenApiRequestBody(description = "PurgeRequestModel", content = { @OpenApiContent(from = PurgeRequestModel.class) }),
            tags = { "Obliterate" },
            responses = {
                            @OpenApiResponse(status = "200", content = { @OpenApiContent(from = ReturnModel.class) }),
                            @OpenApiResponse(status = "401", content = { @OpenApiContent(from = ReturnModel.class) })
            }
    )
    public static void routes() {
        LOGGER.info("Loading ObliterateController.");

        ApiBuilder.path("api/{ver}/obliterate", () -> {
            // The {ver} segment accepts any version string, so api/v1/obliterate and
            // api/v1.2/obliterate reach the same handler, guarded by Role.ADMIN_PLUS.
            ApiBuilder.post(ObliterateController::obliterate, Role.ADMIN_PLUS());
        });
    }

    // #####################################################################
    // private methods
    // #####################################################################
    private static void obliterate(Context ctx) throws IOException, HSElasticException, P4JavaException {
        // read and validate the purge request
        final PurgeRequestModel model = ValidateParams.getPurgeRequestModel(ctx);

        LOGGER.info(model.toJson());

        // The arguments are resolved relative to the client's working directory from the request
        // before any connection is opened.
        List<IFileSpec> fileSpecs = P4JavaHelper.getDepotFileSpecs(model.getClientcwd(), model.getArgsQuoted());
        try (final CloseableConnection p4 = ConnectionSession.getConnection(ctx);) {
            // The client named in the request must be made current, since the Windows-aware
            // conversion below and the depot lookup work in that client's view.
            final IClient client = p4.getClient(model.getClient());
            p4.setCurrentClient(client);
            List<IFileSpec> depotFileSpecs = P4JavaHelper.getSpecsForWindows(client, fileSpecs);

            // get all fileSpecs with their revision info
            GetDepotFilesOptions opts = new GetDepotFilesOptions();
            // get all revisions for the file's full history
            opts.setAllRevs(true);
            // With all revisions requested, a file with three revisions yields three specs, so
            // every revision is purged, not only the head.
            List<IFileSpec> purgeFiles = p4.getDepotFiles(depotFileSpecs, opts);

            // Only the specs this returns are purged.
            purgeFiles = FileSpecBuilder.getValidFileSpecs(purgeFiles);
            purgeAll(purgeFiles);
        }

        // Reached only if the purge finished without throwing.
        ctx.json(ReturnModel.ok());
    }

    /*
     * Purge file details from Elasticsearch: content, revision and head revision.
     */
    private static void purgeAll(List<IFileSpec> purgeList) throws IOException, HSElasticException {
        ElasticSearch elasticSearch = new ElasticSearch();

        // Each spec's depot path and end revision as text (end revision 3 gives "3") identify the
        // content and revision entries removed for it.
        for (IFileSpec fileSpec : purgeList) {
            String depotFile = fileSpec.getDepotPathString();
            String revision = String.valueOf(fileSpec.getEndRevision());

            // delete all content and revisions for this fileSpec
            elasticSearch.purgeContent(depotFile, revision);
            elasticSearch.purgeRevision(depotFile, revision);
        }

        // purge all assets in one pass
        elasticSearch.bulkPurgeAssets(purgeList);

        // purge and reindex the head revision for each fileSpec
        for (IFileSpec fileSpec : purgeList) {
            String depotFile = fileSpec.getDepotPathString();
            String revision = String.valueOf(fileSpec.getEndRevision());
            elasticSearch.purgeAndReindexHeadAsset(depotFile, revision);
        }
    }
}
