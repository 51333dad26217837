/*
 * Renders a thumbnail, a larger preview, a BlurHash string and detected tags for one file
 * revision. The input is either already encoded preview bytes or a temporary file of a given
 * content type. Each route first reduces its input to a BufferedImage, through ImageIO, a key
 * frame grabbed with FFmpeg, or the audio, 3D and PDF renderers. It then hands that image to
 * processImage, which fills all four outputs in turn. The supported flag is set on each route that
 * produces an image, and both scaled images use the pixel type of the configured preview format.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.autodetect.DetectFactory;
import com.telsalix.search.model.autodetect.TagModel;
import com.telsalix.search.model.render.AudioGraphPreview;
import com.telsalix.search.model.render.PdfPreview;
import com.telsalix.search.model.render.Vector3dPreview;

import io.trbl.blurhash.BlurHash;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbModel extends DefaultModel implements IDataModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThumbModel.class);
    public static final String TYPE = "thumb";
    private String type = "thumb";
    private String depotFile;
    private String ext;
    private int rev;
    private boolean supported;
    /**
     * PNG bytes of the image fitted into a 240-pixel square.
     */
    private byte[] thumb;
    /**
     * Bytes of the image fitted into the configured preview size and encoded in the configured
     * preview format.
     */
    private byte[] preview;
    /**
     * BlurHash string computed from the thumbnail, not from the full image.
     */
    private String blur;
    private List<TagModel> tags;

    public ThumbModel() {
    }

    /**
     * Sets supported before decoding; if the bytes cannot be read or processing fails, the
     * constructor throws instead of returning an unsupported model.
     */
    public ThumbModel(byte[] preview, IFileSpec file) throws IOException {
        LOGGER.info("Creating thumb from preview: " + file);
        this.depotFile = file.getDepotPathString();
        this.ext = FilenameUtils.getExtension(depotFile);
        this.rev = file.getEndRevision();
        this.supported = true;

        // ImageIO.read returns null for bytes it cannot decode; that is reported as an IOException.
        InputStream stream = new ByteArrayInputStream(preview);
        BufferedImage image = ImageIO.read(stream);
        if (image == null) {
            throw new IOException("Unable to decode preview: " + file);
        }

        processImage(image);
    }

    /**
     * Each case checks the path's extension against its type list before rendering, except PDF,
     * which tries the renderer on any path. A case that returns leaves supported true, and one
     * that breaks leaves it false, after which the method logs that no thumbnail was made.
     */
    public ThumbModel(
            File tmpFile,
            IFileSpec file,
            ContentType type)
            throws IOException {
        LOGGER.info("Creating thumb from content: " + file);
        this.depotFile = file.getDepotPathString();
        this.ext = FilenameUtils.getExtension(depotFile);
        this.rev = file.getEndRevision();

        switch (type) {
            case IMAGE:
                if (checkImageExt(depotFile)) {
                    // ImageIO.read returns null for content it cannot decode; supported then stays
                    // false.
                    BufferedImage image = ImageIO.read(tmpFile);
                    if (image != null) {
                        this.supported = true;
                        processImage(image);
                        return;
                    }
                }
                break;

            case VIDEO:
                if (checkVideoExt(depotFile)) {
                    // No image when no key frame is grabbed; supported then stays false.
                    BufferedImage image = processVideo(tmpFile);
                    if (image != null) {
                        this.supported = true;
                        processImage(image);
                        return;
                    }
                }
                break;

            case AUDIO:
                if (checkAudioExt(depotFile)) {
                    try {
                        AudioGraphPreview preview = new AudioGraphPreview(tmpFile);
                        BufferedImage image = preview.render();

                        processImage(image);

                        this.supported = true;
                        return;
                    } catch (IOException e) {
                        this.supported = false;
                        LOGGER.info(e.getLocalizedMessage());
                    }
                }
                break;

            case VECTOR:
                if (checkVectorExt(depotFile)) {
                    try {
                        Vector3dPreview preview = new Vector3dPreview(tmpFile, file);
                        BufferedImage image = preview.render();
                        processImage(image);
                        this.supported = true;
                        return;
                    } catch (Exception e) {
                        this.supported = false;
                        LOGGER.info(e.getLocalizedMessage());
                    }
                }
                break;

            case PDF:
                try {
                    PdfPreview preview = new PdfPreview(tmpFile);
                    BufferedImage image = preview.render();
                    processImage(image);
                    this.supported = true;
                    return;
                } catch (Exception e) {
                    this.supported = false;
                    LOGGER.info(e.getLocalizedMessage());
                }
                break;

            default:
                break;
        }

        LOGGER.info("Thumbnail not generated for: " + depotFile);
    }

    /**
     * Order matters: the thumbnail is made first because the blur string and tag detection both
     * use it, and detection receives its PNG bytes. The preview is then scaled from the original
     * image, not from the thumbnail. Preview size and format are read from ServiceConfiguration on
     * every call.
     */
    private void processImage(BufferedImage image) throws IOException {
        BufferedImage imgThumb = scaleImage(image, 240);
        blur = BlurHash.encode(imgThumb);

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ImageIO.write(imgThumb, "png", byteStream);
        thumb = byteStream.toByteArray();

        // Detection failures never propagate; detect turns them into an empty list.
        tags = detect(thumb);

        int previewSize = ServiceConfiguration.getPreviewSize();
        BufferedImage imgPreview = scaleImage(image, previewSize);

        byteStream = new ByteArrayOutputStream();
        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        ImageIO.write(imgPreview, format.getExt(), byteStream);
        preview = byteStream.toByteArray();
    }

    /**
     * Opens the file with FFmpeg, grabs a key frame and converts it to a BufferedImage. The
     * try-with-resources blocks close the converter, frame and grabber in reverse order on every
     * exit. The VIDEO case has no catch, so unlike audio, vector and PDF, an error from the
     * grabber leaves the constructor.
     */
    private BufferedImage processVideo(File tmpFile) throws IOException {
        BufferedImage bufferedImage;
        try (FFmpegFrameGrabber frameGrabber = FFmpegFrameGrabber.createDefault(tmpFile.getPath())) {
            frameGrabber.start();
            try (Frame frame = frameGrabber.grabKeyFrame()) {
                try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
                    bufferedImage = converter.getBufferedImage(frame);
                }
            }
        }

        return bufferedImage;
    }

    @Override
    public String getId() {
        // For example, revision 2 of //depot/a.mov gives thumb-//depot/a.mov#2.
        return "thumb-" + depotFile + "#" + rev;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public String getExt() {
        return ext;
    }

    public int getRev() {
        return rev;
    }

    public boolean isSupported() {
        return supported;
    }

    public byte[] getThumb() {
        return thumb;
    }

    public byte[] getPreview() {
        return preview;
    }

    public String getBlur() {
        return blur;
    }

    public List<TagModel> getTags() {
        return tags;
    }

    /**
     * Compares against every format name ImageIO can read, using the path's case as it is, while
     * the video, audio and vector checks lowercase the path first; the leading dot keeps a path
     * ending in xjpg from matching jpg.
     */
    private boolean checkImageExt(String path) {
        for (String ext : ImageIO.getReaderFormatNames()) {
            if (path.endsWith("." + ext)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkVideoExt(String path) {
        for (String ext : VideoTypes.getExtensions()) {
            if (path.toLowerCase(Locale.ROOT).endsWith("." + ext)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkAudioExt(String path) {
        for (String ext : AudioTypes.getExtensions()) {
            if (path.toLowerCase(Locale.ROOT).endsWith("." + ext)) {
                return true;
            }
        }

        return false;
    }

    private boolean checkVectorExt(String path) {
        for (String ext : VectorTypes.getExtensions()) {
            if (path.toLowerCase(Locale.ROOT).endsWith("." + ext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fits the image inside a size-by-size square and keeps the aspect ratio: a 1920x1080 image at
     * size 240 becomes 240x135. Smaller images are enlarged the same way, since 100x50 at 240
     * becomes 240x120. The target pixel type comes from the preview format, so the thumbnail too
     * is drawn with alpha when the preview is webp.
     */
    private BufferedImage scaleImage(BufferedImage image, int size) {
        Dimension imageDimension = new Dimension(image.getWidth(), image.getHeight());
        Dimension scaledDimension = imageDimension.scale(size, size);

        Image scaledImage = image.getScaledInstance(scaledDimension.getWidth(), scaledDimension.getHeight(), Image.SCALE_SMOOTH);
        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        BufferedImage img = new BufferedImage(scaledDimension.getWidth(), scaledDimension.getHeight(), format.getMode());
        img.createGraphics().drawImage(scaledImage, 0, 0, null);

        return img;
    }

    /**
     * Creates a new DetectFactory on each call and sends it the image bytes; any exception, an
     * unavailable service included, is logged as a warning and replaced by an empty list.
     */
    public List<TagModel> detect(byte[] image) throws IOException {
        try {
            DetectFactory detectFactory = new DetectFactory();

            LOGGER.info("Image detection service on file: " + depotFile);
            List<TagModel> tags = detectFactory.fetch(new ByteArrayInputStream(image));

            LOGGER.info("... found " + tags.size() + "tag(s) on file: " + depotFile);

            return tags;
        } catch (Exception e) {
            LOGGER.warn("Image detection service unavailable.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Holds a width and height plus the factor that produced them; values built directly carry a
     * factor of 1.0.
     */
    private static class Dimension {
        private final int width;
        private final int height;
        private final double ratio;

        public Dimension(int width, int height) {
            this.width = width;
            this.height = height;
            this.ratio = 1.0;
        }

        public Dimension(int width, int height, double ratio) {
            this.width = width;
            this.height = height;
            this.ratio = ratio;
        }

        /**
         * Takes the smaller of the two axis factors so both sides fit the box, rounds each side to
         * the nearest pixel, and records that factor in the result.
         */
        public Dimension scale(int width, int height) {
            float widthRatio = (float) width / this.width;
            float heightRatio = (float) height / this.height;
            float ratio = Math.min(heightRatio, widthRatio);
            int widthScaled = Math.round(this.width * ratio);
            int heightScaled = Math.round(this.height * ratio);
            return new Dimension(widthScaled, heightScaled, ratio);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public double getRatio() {
            return ratio;
        }
    }

}
