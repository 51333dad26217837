/*
 * Lists the supported audio formats as pairs of extension and MIME type, and exposes them as a
 * list of either part or as Capability objects.
 */
package com.telsalix.search.model;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum AudioTypes {
    _WAV("wav", "audio/vnd.wave"),
    _AU("au", "audio/basic"),
    _OGG("ogg", "audio/vorbis"),
    _MP3("mp3", "audio/mpeg"),
    _AIFF("aiff", "audio/x-aiff");

    private String ext;
    private String mime;

    AudioTypes(String ext, String mime) {
        this.ext = ext;
        this.mime = mime;
    }

    public static List<String> getMIMETypes() {
        return Arrays.stream(AudioTypes.values()).map(e -> e.mime).collect(Collectors.toList());
    }

    public static List<String> getExtensions() {
        return Arrays.stream(AudioTypes.values()).map(e -> e.ext).collect(Collectors.toList());
    }

    public static List<Capability> getCapabilities() {
        // Only this list is sorted, using Capability's natural order; the other two keep
        // declaration order, so WAV comes first.
        return Arrays.stream(AudioTypes.values()).map(e -> new Capability(e.ext, e.mime)).sorted().collect(Collectors.toList());
    }
}
