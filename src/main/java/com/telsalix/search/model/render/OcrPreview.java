/*
 * Draws OCR tag regions onto an image read from a file. Each tag's positions become a polygon,
 * outlined in black, shaded in translucent grey and labelled with the tag text at the polygon's
 * top-left corner. The image is drawn on in place and returned.
 */
package com.telsalix.search.model.render;

import com.telsalix.search.model.autodetect.TagModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class OcrPreview {
    private final List<TagModel> tags;
    private final BufferedImage image;

    public OcrPreview(final File file, final List<TagModel> tags) throws IOException {
        this.tags = tags;
        this.image = ImageIO.read(file);

    }

    public BufferedImage render() {
        int height = image.getHeight();
        int width = image.getWidth();
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (TagModel tag : tags) {
            Polygon polygon = new Polygon();
            for (Point2D.Float pos : tag.getPositions()) {
                // Positions are scaled by the image size, so they are fractions of it; e.g. x 0.25
                // on a 1440-pixel-wide image gives 360, truncated toward zero.
                int x = (int) (width * pos.x);
                int y = (int) (height * pos.y);
                polygon.addPoint(x, y);
            }
            g2d.setColor(new Color(0x000000));
            g2d.drawPolygon(polygon);
            // An alpha of 64 out of 255 keeps the image under the region visible through the fill.
            g2d.setColor(new Color(204, 204, 204, 64));
            g2d.fillPolygon(polygon);
            g2d.setColor(new Color(0x202020));
            g2d.setFont(new Font("Default", Font.PLAIN, 20));
            g2d.drawString(tag.getTag(), polygon.getBounds().x, polygon.getBounds().y);
        }
        g2d.dispose();
        g2d.drawImage(image, 1, 1, image.getWidth(), image.getHeight(), null);
        return image;
    }
}
