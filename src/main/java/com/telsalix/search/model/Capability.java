package com.telsalix.search.model;

/**
 * A supported file extension and its MIME type.
 */
public class Capability implements Comparable<Capability> {
    private final String ext;
    private final String mime;

    /**
     * @param ext  file extension
     * @param mime MIME type
     */
    public Capability(String ext, String mime) {
        this.ext = ext;
        this.mime = mime;
    }

    /**
     * @return a Markdown row for the table "| Extension | MIME type |"
     */
    public String doc() {
        return "| " + ext + " | " + mime + " |";
    }

    /**
     * Orders by extension, then MIME type.
     */
    @Override
    public int compareTo(Capability other) {
        // Both fields must be non-null, or this throws NullPointerException. A sorted list gives
        // table rows in extension order.
        int order = ext.compareTo(other.ext);
        return order != 0 ? order : mime.compareTo(other.mime);
    }
}
