/*
 * Lists the two encodings a preview can be written in, pairing each ImageIO file extension with
 * the BufferedImage pixel type used to draw it.
 */
package com.telsalix.search.model;

import java.awt.image.BufferedImage;

public enum PreviewTypes {

    _WEBP("webp", BufferedImage.TYPE_INT_ARGB),
    _JPG("jpg", BufferedImage.TYPE_INT_RGB);

    private String ext;
    private int mode;

    private PreviewTypes(String ext, int mode) {
        this.ext = ext;
        this.mode = mode;
    }

    public String getExt() {
        return this.ext;
    }

    public int getMode() {
        return this.mode;
    }

    public boolean isAlpha() {
        return mode == BufferedImage.TYPE_INT_ARGB;
    }

    /**
     * Any casing of webp selects _WEBP; every other value, null included, falls back to _JPG.
     */
    public static PreviewTypes parse(String format) {
        if ("webp".equalsIgnoreCase(format)) {
            return _WEBP;
        }
        return _JPG;
    }

}
