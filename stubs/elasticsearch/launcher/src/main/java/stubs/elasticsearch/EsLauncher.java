/*
 * Launcher for the real Elasticsearch 7.17.29 node from Maven Central, used because no Elasticsearch
 * distribution is installed here. It also installs the stand-in "p4search-filter" plugin zip into the node.
 */
package stubs.elasticsearch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.reindex.ReindexPlugin;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Runs one Elasticsearch node on 127.0.0.1. Args: port dataDir [pluginZip]; the plugin zip defaults to
 * lib/p4search-filter.zip at the repository root (four folders above the launcher jar). A plugin zip that does
 * not exist starts the node without the plugin.
 */
public class EsLauncher {

    /**
     * Installs the filter plugin, starts the node and waits until the JVM is stopped.
     */
    public static void main(String[] args) throws Exception {
        Path home = Path.of(args[1]).toAbsolutePath();
        Path jarDir = Path.of(EsLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path zip = args.length > 2 ? Path.of(args[2]) : jarDir.resolve("../../../../lib/p4search-filter.zip").normalize();
        installPlugin(zip, home.resolve("plugins/p4search-filter"));
        Settings settings = Settings.builder()
                .put("cluster.name", "p4search").put("node.name", "node-0")
                .put("path.home", home.toString()).put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .put("network.host", "127.0.0.1").put("http.port", args[0]).put("transport.port", "9300-9399")
                .put("discovery.type", "single-node").put("http.type", "netty4").put("transport.type", "netty4")
                .build();
        LogConfigurator.configureWithoutConfig(settings);
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "node-0"),
                List.of(Netty4Plugin.class, ReindexPlugin.class), true) { };
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        node.start();
        Thread.currentThread().join();
    }

    /** Replaces the plugin folder with the contents of the plugin zip, or removes it when there is no zip. */
    private static void installPlugin(Path zip, Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        if (!Files.exists(zip)) {
            return;
        }
        Files.createDirectories(dir);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.isDirectory()) {
                    Files.copy(in, dir.resolve(Path.of(e.getName()).getFileName().toString()));
                }
            }
        }
    }
}
