/*
 * Builds a searchable record of one file revision, including its extracted text. The constructor
 * copies the file metadata. If the size is under the configured maximum, it streams the revision
 * from the server into a temp file and detects the MIME type. It then may generate and store a
 * thumbnail with blur and tags, and extracts text with Tika under a timeout. Images tagged as
 * text, and PDFs whose extracted text is blank, are sent to an OCR service instead. The connection
 * and the file spec are kept only so the stream and attribute calls can reach the server.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.impl.generic.core.TempFileInputStream;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.search.Service;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.autodetect.OcrFactory;
import com.telsalix.search.model.autodetect.TagModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.exception.ZeroByteFileException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.TaggedSAXException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentModel extends PartialContentModel implements IDataModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentModel.class);
    private long change;
    private long date;
    private long fileSize;
    private String fileType;
    private String action;
    private String user;
    private String contentType;
    private String content;
    /**
     * Transient, so serialization skips both; only the full constructor sets them.
     */
    private transient CloseableConnection p4;
    private transient IFileSpec file;

    public ContentModel() {
    }

    public ContentModel(CloseableConnection p4, IChangelist changelist, IFileSpec file) throws Exception {
        super(file);
        this.change = file.getChangelistId();
        this.date = changelist.getDate().getTime();
        this.fileType = file.getFileType();
        this.action = file.getAction().toString();
        this.user = file.getUserName();
        ExtendedFileSpec extendedFileSpec = (ExtendedFileSpec) file;
        this.fileSize = extendedFileSpec.getFileSize();
        this.file = file;
        this.p4 = p4;
        long maxSize = ServiceConfiguration.getMaxFileSize();
        // The comparison is strict, so a file exactly at the maximum is not parsed: a maximum of
        // 100 with a size of 100 is skipped. Skipped files keep a null content and contentType.
        if (maxSize > fileSize) {
            parseContentAndType();
        } else {
            LOGGER.warn("File exceeds MaxFileSize(" + maxSize + ">" + fileSize + "): " + this.getId());
        }
    }

    public long getChange() {
        return change;
    }

    public long getDate() {
        return date;
    }

    public String getFileType() {
        return fileType;
    }

    public String getAction() {
        return action;
    }

    public String getUser() {
        return user;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public TempFileInputStream getContentStream() throws Exception {
        GetFileContentsOptions opts = new GetFileContentsOptions();
        // Without the header line, the stream holds only the file's bytes.
        opts.setNoHeaderLine(true);
        // The server call goes through Service.retry. The result must be a TempFileInputStream
        // because later steps read its temp file on disk.
        InputStream stream = Service.retry(() -> p4.getFileContents(Collections.singletonList(file), opts));
        if (stream instanceof TempFileInputStream) {
            return (TempFileInputStream) stream;
        } else {
            throw new Exception("Stream not a TempFileInputStream.");
        }
    }

    private void parseContentAndType() throws Exception {
        AutoDetectParser parser = new AutoDetectParser();
        Metadata metadata = new Metadata();
        metadata.set("resourceName", getFileName());
        // try-with-resources closes the temp stream on every branch, including the early returns.
        try (TempFileInputStream stream = getContentStream()) {
            // Buffering gives the detector mark and reset support, so the bytes are still there
            // for the later parse.
            BufferedInputStream bufIn = new BufferedInputStream(stream);
            String ext = FilenameUtils.getExtension(getDepotFile());
            MediaType mediaType = parser.getDetector().detect(bufIn, metadata);
            // The base type drops parameters, so "text/plain; charset=UTF-8" becomes "text/plain",
            // the form ContentType.parse splits on.
            contentType = mediaType.getBaseType().toString();

            ContentType type = ContentType.parse(contentType, ext);
            // The thumbnail is made before any early return, so vector files and OCR images still
            // get one; it reads the temp file, not the buffered stream.
            generateThumb(stream.getTmpFile(), type);

            // Vector files get no text content.
            if (ContentType.VECTOR == type) {
                return;
            }

            // Relies on tags that generateThumb may have just set, so these two calls must stay in
            // this order.
            if (isTextImage(type)) {
                LOGGER.info("OCR scanning image...");
                content = scanWithOCR(stream.getTmpFile());
                return;
            }

            // Parse failures are logged and swallowed, so the model is still built, only without
            // content.
            try {
                parseWithTimeout(parser, bufIn, metadata);
            } catch (ZeroByteFileException e) {
                LOGGER.warn("Tika: (empty file): " + getId());
            } catch (TaggedSAXException e) {
                LOGGER.warn("Tika TaggedSAXException: (Tika size limit reached): " + getId());
            } catch (Exception e) {
                // getMessage() can be null here; StringUtils.contains is then false.
                if (StringUtils.contains(e.getMessage(), "Your document contained more than")) {
                    LOGGER.warn("Tika Exception: (Tika size limit reached): " + getId());
                } else {
                    LOGGER.warn("Tika error - Unable to index content: " + getId() + " " + e.getLocalizedMessage());
                    LOGGER.debug("Tika error: " + e.getLocalizedMessage(), e);
                }
            }

            // A PDF with no extractable text is treated as scanned and sent to OCR. Tika gives
            // line breaks for a page without text, so blank content counts as none.
            if (ContentType.PDF == type && StringUtils.isBlank(content)) {
                LOGGER.info("OCR scanning PDF...");
                content = scanWithOCR(stream.getTmpFile());
            }
        } catch (RequestException e) {
            LOGGER.error("Unable to get content: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * True only for images whose detected tags match text, handwriting or document at a confidence
     * of 0.9; TagModel.contains decides each match.
     */
    private boolean isTextImage(ContentType type) {
        List<TagModel> textOcr = new ArrayList<>();
        textOcr.add(new TagModel("text", 0.9f));
        textOcr.add(new TagModel("Handwriting", 0.9f));
        textOcr.add(new TagModel("Document", 0.9f));

        if (type != ContentType.IMAGE)
            return false;

        for (TagModel t: getDetected()) {
            for (TagModel match: textOcr) {
                if (t.contains(match))
                    return true;
            }
        }

        return false;
    }

    /**
     * Opens the temp file again and joins the returned tag strings with single spaces, so the tags
     * "Invoice" and "Total" become the content "Invoice Total".
     */
    private String scanWithOCR(File tempFile) throws IOException, HSException, InterruptedException {
        try (InputStream image = FileUtils.openInputStream(tempFile)) {
            OcrFactory ocr = new OcrFactory();
            LOGGER.info("OCR detection service on file: " + getDepotFile());
            List<TagModel> tags = ocr.fetch(image);
            LOGGER.info("... found " + tags.size() + "tag(s) on file: " + getDepotFile());
            return tags.stream().map(TagModel::getTag).collect(Collectors.joining(" "));
        }
    }

    private void parseWithTimeout(AutoDetectParser parser, BufferedInputStream bufIn, Metadata metadata) throws Exception {
        long timeout = ServiceConfiguration.getParseTimeout();
        // A fresh single-thread executor on each call lets the parse be abandoned after the
        // timeout; shutdownNow in finally interrupts the worker on every path.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(() -> {
            TesseractOCRConfig config = new TesseractOCRConfig();
            boolean tess = ServiceConfiguration.getTesseract();
            // Tika's own Tesseract OCR is skipped unless configuration enables it.
            config.setSkipOcr(!tess);
            ParseContext context = new ParseContext();
            context.set(TesseractOCRConfig.class, config);
            LOGGER.debug("Started Tika parser: " + getId());
            // The write limit caps the collected characters; when it is exceeded Tika throws, and
            // the caller logs that as a size limit.
            BodyContentHandler handler = new BodyContentHandler(tikaWriteLimit());
            parser.parse(bufIn, handler, metadata, context);
            LOGGER.debug("Finished Tika parser: " + getId());
            return handler.toString();
        });
        try {
            // The timeout is in milliseconds; on timeout, content stays as it was.
            content = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LOGGER.warn("Tika Timeout Exception - exceeded " + timeout + "ms.");
            // cancel(true) interrupts the worker thread that is running the parse.
            future.cancel(true);
        } catch (ExecutionException e) {
            // The parse error comes back wrapped; it is rethrown as is for the caller's handlers.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Reuses the maximum file size as a character limit. Values above Integer.MAX_VALUE become -1,
     * which BodyContentHandler treats as no limit, so the cast never overflows.
     */
    private int tikaWriteLimit() {
        long maxFileSize = ServiceConfiguration.getMaxFileSize();
        if (maxFileSize > Integer.MAX_VALUE) {
            maxFileSize = -1;
        }
        return (int) maxFileSize;
    }

    /**
     * Does nothing when thumbnails are disabled or the type is UNKNOWN. If blur, thumb and preview
     * attributes already exist, the stored blur and autotags are reused and nothing is
     * regenerated. A preview attribute on its own seeds the thumb; otherwise the thumb is built
     * from the temp file. The blur is then taken from the thumb, tags only for image, video and
     * vector files, and the thumb is saved back as attributes, with save failures only logged.
     */
    private void generateThumb(File tempFile, ContentType type) {
        if (!ServiceConfiguration.getImageThumbnail()) {
            return;
        }
        if (ContentType.UNKNOWN.equals(type)) {
            LOGGER.debug("Unknown MIME type: " + contentType);
            return;
        }

        ThumbModel thumb = null;
        try {
            Map<String, byte[]> attributes = P4JavaHelper.fetchAllAttributes(p4, file);
            if (attributes.containsKey("blur") && attributes.containsKey("thumb") && attributes.containsKey("preview")) {
                LOGGER.info("Skipping thumb generation, already exits for: " + file);
                setBlur(readBlur(attributes));
                setDetected(readAutoTags(attributes));
                return;
            }
            if (attributes.containsKey("preview")) {
                thumb = new ThumbModel(attributes.get("preview"), file);
            }
        } catch (IOException e) {
            // An IOException ends all thumbnail work, while server or service errors fall through
            // to generating the thumb from the file.
            LOGGER.warn("Unable to create thumb for: " + file, e);
            return;
        } catch (P4JavaException | HSException e) {
            // attributes unavailable; the thumb is generated from the file below
        }

        if (thumb == null) {
            try {
                thumb = new ThumbModel(tempFile, file, type);
            } catch (Exception e) {
                LOGGER.warn("Unable to create thumb for: " + file, e);
                return;
            }

            // Unsupported formats get no blur, no tags and no saved attributes.
            if (!thumb.isSupported()) {
                return;
            }
        }

        setBlur(thumb.getBlur());

        switch (type) {
            case IMAGE:
            case VIDEO:
            case VECTOR:
                setDetected(thumb.getTags());
                break;
        }

        try {
            P4JavaHelper.saveAttributes(p4, file, thumb);
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
        }
    }

    private String readBlur(Map<String, byte[]> attributes) {
        // Decodes with the platform default charset.
        return new String(attributes.get("blur"));
    }

    private List<TagModel> readAutoTags(Map<String, byte[]> attributes) {
        List<TagModel> list = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
            String key = entry.getKey();
            // Each attribute with this prefix becomes a tag at full confidence 1; the key suffix
            // is dropped and the order follows the map's iteration.
            if (key.startsWith("dam_autotag_")) {
                String value = new String(entry.getValue());
                list.add(new TagModel(value, 1f));
            }
        }
        return list;
    }

}
