/*
 * Finds the files an OBJ model references. Each mtllib line names a material library, which is
 * passed to the inherited printFile. When that yields a local .mtl file, the library is rewritten
 * and then searched in turn for map_Kd and map_Bump texture lines. Names from both levels go into
 * one returned set.
 */
package com.telsalix.search.model.render;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjModel extends DefaultVectorModel implements VectorModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjModel.class);

    @Override
    public Set<String> getFiles(final File file) throws IOException {
        return getResources(file, "mtllib ");
    }

    private Set<String> getResources(File file, final String pattern) throws IOException {
        List<String> resourceLines;
        try (Stream<String> lines = Files.lines(file.toPath(), StandardCharsets.UTF_8)) {
            // Only lines that start exactly with the prefix, including its trailing space, count,
            // so an indented directive is not matched.
            resourceLines = lines.filter(f -> f.startsWith(pattern)).toList();
        }
        Set<String> list = new HashSet<>();
        for (String m : resourceLines) {
            // Keeps everything after the prefix and strips all double quotes, e.g. mtllib "a
            // b.mtl" gives a b.mtl.
            String f = m.substring(m.indexOf(pattern) + pattern.length());
            f = f.replaceAll("\"", "");
            list.add(f);
            LOGGER.info("found OBJ resource: " + f);
            File resource = printFile(f);
            if (resource != null && f.endsWith(".mtl")) {
                // Cleaning comes before the texture lines are read, so the texture names returned
                // have no leading .\ and no quotes.
                cleanMtlFile(resource);
                list.addAll(getResources(resource, "map_Kd "));
                list.addAll(getResources(resource, "map_Bump "));
            }
        }
        return list;
    }

    private void cleanMtlFile(final File file) throws IOException {
        // Writes the cleaned lines to a sibling .tmp file, then replaces the original with it;
        // each line loses its first .\ sequence and all double quotes.
        String tmpOutput = file.getAbsolutePath() + ".tmp";
        try (Stream<String> input = Files.lines(file.toPath());
             PrintWriter output = new PrintWriter(tmpOutput, StandardCharsets.UTF_8)) {
            input
                .map(s -> s.replaceFirst("\\.\\\\", ""))
                .map(s -> s.replaceAll("\"", ""))
                .forEachOrdered(output::println);
        }
        FileUtils.deleteQuietly(file);
        FileUtils.moveFile(new File(tmpOutput), file);
    }
}
