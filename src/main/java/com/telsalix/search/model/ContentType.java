/*
 * Maps a MIME type and a file extension to a coarse content category.
 */
package com.telsalix.search.model;

public enum ContentType {
    AUDIO, VIDEO, IMAGE, VECTOR, PDF, UNKNOWN;

    public static ContentType parse(String mime, String ext) {
        // The mime must contain a slash, otherwise substring gets -1 and throws. Audio, video and
        // image top-level types are checked first; for example, "text/plain" with a vector
        // extension yields VECTOR.
        String type = mime.substring(0, mime.indexOf("/"));
        switch (type) {
            case "audio":
                return AUDIO;
            case "video":
                return VIDEO;
            case "image":
                return IMAGE;
        }
        switch (mime) {
            case "application/pdf":
                return PDF;
            case "application/octet-stream":
            case "text/plain":
                return VectorTypes.isVector(mime, ext) ? VECTOR : UNKNOWN;
        }
        return UNKNOWN;
    }
}
