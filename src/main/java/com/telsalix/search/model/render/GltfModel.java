/*
 * Parses a glTF JSON model with Gson and collects the URIs of its buffers and images as the
 * resources the model depends on. Each collected URI is passed to the inherited printFile. A
 * failure there is only logged, so one bad resource does not stop the others, and the full set is
 * returned either way.
 */
package com.telsalix.search.model.render;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GltfModel extends DefaultVectorModel implements VectorModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(GltfModel.class);

    @Override
    public Set<String> getFiles(final File file) throws IOException {
        String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        Gltf gltf = new Gson().fromJson(json, Gltf.class);
        // A set, so a URI shared by several buffers or images is handled and returned once.
        Set<String> list = new HashSet<>();
        // glTF files without buffers or textures omit these arrays
        if (gltf.buffers != null) {
            for (Buffers b : gltf.buffers) {
                list.add(b.uri);
            }
        }
        if (gltf.images != null) {
            for (Images i : gltf.images) {
                list.add(i.uri);
            }
        }
        for (String resource : list) {
            try {
                printFile(resource);
            } catch (Exception e) {
                LOGGER.warn(e.getLocalizedMessage());
            }
        }

        return list;
    }

    /**
     * Mirrors only the glTF fields read here; Gson skips every other JSON member, and a missing
     * array stays null.
     */
    private class Gltf {
        List<Buffers> buffers;
        List<Images> images;
    }

    private class Buffers {
        int byteLength;
        String uri;
    }

    private class Images {
        String uri;
    }
}
