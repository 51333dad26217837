/*
 * Lists the video formats whose key frame can become a thumbnail, each pairing a lowercase
 * extension with its MIME type. The helpers return those values in declaration order, or as
 * capabilities.
 */
package com.telsalix.search.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum VideoTypes {

    _TS("ts", "video/mp2t"),
    _MPEG("mpeg", "video/mpeg"),
    _WEBM("webm", "video/webm"),
    _MOV("mov", "video/quicktime"),
    _3GP("3gp", "video/3gpp"),
    _3G2("3g2", "video/3gpp2"),
    _AVI("avi", "video/x-msvideo"),
    _MP4("mp4", "video/mp4"),
    _OGV("ogv", "video/ogg");

    private String ext;
    private String mime;

    private VideoTypes(String ext, String mime) {
        this.ext = ext;
        this.mime = mime;
    }

    public String getExt() {
        return this.ext;
    }

    public String getMime() {
        return this.mime;
    }

    public static List<String> getMIMETypes() {
        return Arrays.stream(values())
                .map(e -> e.mime)
                .collect(Collectors.toList());
    }

    /**
     * Every extension is lowercase, matching the lowercased path the thumbnail check compares
     * against.
     */
    public static List<String> getExtensions() {
        return Arrays.stream(values())
                .map(e -> e.ext)
                .collect(Collectors.toList());
    }

    /**
     * Sorted by Capability's natural ordering, unlike the two lists above.
     */
    public static List<Capability> getCapabilities() {
        return Arrays.stream(values())
                .map(e -> new Capability(e.ext, e.mime))
                .sorted()
                .collect(Collectors.toList());
    }

}
