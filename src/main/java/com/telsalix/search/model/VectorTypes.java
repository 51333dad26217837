/*
 * Lists the 3D model formats that can be previewed, each with its extension, MIME type and the
 * VectorModel instance that handles it. One model object is created per constant when the enum
 * loads, and every caller shares it. The static helpers look constants up by extension or list
 * their fields for capability reporting.
 */
package com.telsalix.search.model;

import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.model.render.BasicModel;
import com.telsalix.search.model.render.GltfModel;
import com.telsalix.search.model.render.ObjModel;
import com.telsalix.search.model.render.VectorModel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum VectorTypes {

    _GLTF("gltf", "text/plain", new GltfModel()),
    _GLB("glb", "application/octet-stream", new BasicModel()),
    _FBX("fbx", "application/octet-stream", new BasicModel()),
    _OBJ("obj", "text/plain", new ObjModel());

    private VectorModel model;
    private String ext;
    private String mime;

    private VectorTypes(String ext, String mime, VectorModel model) {
        this.ext = ext;
        this.mime = mime;
        this.model = model;
    }

    public VectorModel getModel() {
        return this.model;
    }

    public String getExt() {
        return this.ext;
    }

    public String getMime() {
        return this.mime;
    }

    /**
     * Matches the extension in any case and returns the first constant in declaration order; an
     * unknown or null extension throws HSModelException.
     */
    public static VectorTypes extOf(String extension) throws HSModelException {
        return Arrays.stream(values())
                .filter(f -> f.ext.equalsIgnoreCase(extension))
                .findFirst()
                .orElseThrow(() -> new HSModelException("Video type unknown: " + extension));
    }

    public static List<String> getMIMETypes() {
        return Arrays.stream(values())
                .map(e -> e.mime)
                .collect(Collectors.toList());
    }

    public static List<String> getExtensions() {
        return Arrays.stream(values())
                .map(e -> e.ext)
                .collect(Collectors.toList());
    }

    /**
     * Sorted by Capability's natural ordering, not by declaration order.
     */
    public static List<Capability> getCapabilities() {
        return Arrays.stream(values())
                .map(e -> new Capability(e.ext, e.mime))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Both parts must match one constant, the extension in any case and the MIME type exactly, so
     * text/plain with GLTF is true but application/octet-stream with obj is false.
     */
    public static boolean isVector(String mime, String ext) {
        for (VectorTypes v : values()) {
            if (v.ext.equalsIgnoreCase(ext) && v.mime.equals(mime)) {
                return true;
            }
        }

        return false;
    }

}
