package com.telsalix.search;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.configuration.TesseractStatus;
import com.telsalix.search.controller.ApiIndexController;
import com.telsalix.search.indexer.IndexQueue;
import com.telsalix.search.indexer.IndexTask;
import com.telsalix.search.indexer.changes.ChangeIndexerPool;
import com.telsalix.search.model.ReturnModel;

import io.javalin.Javalin;
import io.javalin.http.NotFoundResponse;

import java.util.List;
import java.util.Set;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for P4Search.
 */
public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws Exception {
        LOGGER.info("P4Search build version: " + ServiceConfiguration.getBuildVersion());
        // display some information about the JDK
        LOGGER.info("JDK version: " + System.getProperty("java.version"));
        // Module, media type and parser names are logged only at debug level; info shows just the
        // counts.
        List<String> jdkModules = ModuleLayer.boot().modules().stream().map(Module::getName).toList();
        LOGGER.info("JDK modules: " + jdkModules.size());
        for (String m: jdkModules) {
            LOGGER.debug("... module: " + m);
        }
        // get supported file content types
        TikaConfig config = TikaConfig.getDefaultConfig();
        String version = new Tika(config).toString();
        LOGGER.info("Tika version: " + version);
        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        LOGGER.info("Tika media types: " + registry.getTypes().size());
        for (MediaType type: registry.getTypes()) {
            LOGGER.debug("... media: " + type);
        }
        // Cast assumes the default Tika configuration supplies a CompositeParser; any other parser
        // type throws ClassCastException at startup.
        CompositeParser parser = (CompositeParser)config.getParser();
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        LOGGER.info("Tika CompositeParser types: " + parsers.size());
        for (MediaType type: parsers) {
            LOGGER.debug("... parser: " + type);
        }
        LOGGER.info("Tesseract installed: " + TesseractStatus.hasTesseract());
        LOGGER.info("ImageMagick installed: " + TesseractStatus.hasImageMagick());

        LOGGER.info("Starting Javalin...");
        String host = ServiceConfiguration.getHost();
        int port = ServiceConfiguration.getP4searchPort();
        Javalin javalin = Javalin.create(JavalinSetup::config);
        // The server is already started before filters, exception handlers and routes are added,
        // so early requests may see only part of them.
        javalin.start(host, port);
        JavalinFilters.responses(javalin);
        JavalinFilters.exceptions(javalin);
        // While routes are still being registered, unmatched paths are answered as a configuration
        // problem.
        javalin.exception(NotFoundResponse.class, ReturnModel::badConfig);
        // Blocks until setup completes, because JavalinEndpoints.routes waits on StatusController.
        javalin.routes(JavalinEndpoints::routes);
        // do this after all routes are registered
        javalin.exception(NotFoundResponse.class, ReturnModel::notFound);

        // open or create the indices the index routes use before the service is announced as ready
        ApiIndexController.refresh();

        String protocol = ServiceConfiguration.getProtocol();
        String url = protocol + "://" + host + ":" + port;
        LOGGER.info("P4Search is ready: " + url);

        // keep handing queued tasks to the worker pool
        IndexQueue queue = IndexQueue.getInstance();
        // Never exits: each round resets the pool, submits all queued tasks, waits for them to
        // finish, then pauses one second.
        while (true) {
            // prepare the workers for more work
            ChangeIndexerPool.reset();
            // process all the pending indexing tasks
            while (queue.hasTasks()) {
                // Tasks added after this drain are picked up in the next round.
                IndexTask task = queue.poll();
                ChangeIndexerPool.submit(task);
            }
            // loop until the pending tasks have all been completed
            while (ChangeIndexerPool.isRunning()) {
                Thread.sleep(100);
            }
            // pause before checking for new tasks
            Thread.sleep(1000);
        }
    }
}
