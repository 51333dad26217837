/*
 * Submits files of several media kinds and checks that indexing stores a content document with the
 * right content type and a blur value, and that the thumbnail route returns a small picture whose
 * centre has the expected colour. Helpers build the inputs in memory: a flat-colour image, a
 * one-line PDF, mp4 or mp3 recordings through FFmpeg, and PNG bytes. Other helpers fetch
 * thumbnails and document attributes. The remaining tests drive the admin asset refresh, asset
 * delete and obliterate routes and check how the per-revision asset documents and the head
 * document in the -head index change.
 */
package com.telsalix.search.indexer;

import static com.telsalix.search.ServiceStack.INDEX;
import static com.telsalix.search.ServiceStack.admin;
import static com.telsalix.search.ServiceStack.es;
import static com.telsalix.search.ServiceStack.submit;
import static com.telsalix.search.ServiceStack.waitForDoc;
import static com.telsalix.search.indexer.IndexIT.API;
import static com.telsalix.search.indexer.IndexIT.doc;
import static com.telsalix.search.indexer.IndexIT.index;
import static com.telsalix.search.indexer.IndexIT.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.telsalix.search.ServiceStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Content of each kind with its thumbnail, and the asset refresh, asset delete and obliterate jobs.
 */
class AssetIT {
    /**
     * Body for the asset and obliterate routes; %s takes a file spec, with or without #rev.
     */
    static final String REQUEST = "{\"client\":\"bruno-ws\",\"clientcwd\":\"/home/bruno/ws\",\"argsQuoted\":\"%s\"}";

    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
    }

    static BufferedImage picture(Color color) {
        // 64 by 48 pixels of one colour, so a scaled thumbnail should keep that colour at its
        // centre.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        return image;
    }

    /** The colour channel that clearly dominates a pixel: 'r', 'g', 'b', or '-' when none does. */
    static char dominant(int rgb) {
        // Trace: pure red gives r=255, g=0, b=0, which beats both others by more than 80, so 'r'.
        // A mid grey with all three at 128 has no channel 80 above the rest, so '-'.
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        return r > g + 80 && r > b + 80 ? 'r' : g > r + 80 && g > b + 80 ? 'g' : b > r + 80 && b > g + 80 ? 'b' : '-';
    }

    static byte[] pdf(String text) throws Exception {
        // The document and stream are closed on return. The line is drawn in 24-point Helvetica at
        // 72 points from the left and 700 up, and the extracted text is later expected to contain
        // it verbatim.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                s.beginText();
                s.setFont(PDType1Font.HELVETICA, 24);
                s.newLineAtOffset(72, 700);
                s.showText(text);
                s.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A short mp4 video or (with no image) a mono mp3 tone. */
    static byte[] recording(String format, BufferedImage image, short[] samples) throws Exception {
        // The recorder writes to a temporary file, which is read back and deleted once the
        // recorder is closed.
        File file = File.createTempFile("media", "." + format);
        int width = image == null ? 0 : image.getWidth();
        int height = image == null ? 0 : image.getHeight();
        // The last argument is the audio channel count: one for the audio-only case and zero for
        // video, so the video has no sound track.
        try (FFmpegFrameRecorder r = new FFmpegFrameRecorder(file, width, height, image == null ? 1 : 0)) {
            r.setFormat(format);
            if (image == null) {
                r.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
                r.setSampleRate(8000);
                r.start();
                // 8000 samples at 8000 Hz make one second of mono sound; samples must not be null
                // here.
                r.recordSamples(8000, 1, ShortBuffer.wrap(samples));
            } else {
                r.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
                r.setFrameRate(10);
                r.start();
                // Ten frames at 10 frames per second give one second of the same picture.
                for (int i = 0; i < 10; i++) {
                    r.record(new Java2DFrameConverter().convert(image));
                }
            }
        }
        // The bytes are read only after try-with-resources has closed the recorder.
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BufferedImage thumb(String file) throws Exception {
        // # becomes %23 so the revision stays inside the file parameter and is not taken as a URI
        // fragment.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ServiceStack.servicePort + API
                + "view/thumb?file=" + file.replace("#", "%23"))).header("X-Auth-Token", ServiceStack.TOKEN).build();
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode(), file);
        // ImageIO.read returns null for bytes it cannot decode, and callers then fail on first
        // use.
        return ImageIO.read(new ByteArrayInputStream(response.body()));
    }

    static String attributes(String index, String id) throws Exception {
        // The attributes field as JSON text, so callers can search it with contains.
        return doc(index, id).get("attributes").toString();
    }

    /** Submits and indexes two revisions of a text file; the head asset is the second. */
    static void twoRevisions(String file) throws Exception {
        int first = submit("bruno", "add", "text", file, "one\n".getBytes());
        int second = submit("bruno", "edit", "text", file, "two\n".getBytes());
        // Indexes both changes; after the refresh, the head asset must point at revision 2.
        index(first, second, false);
        waitForDoc("change-" + first);
        waitForDoc("change-" + second);
        es("POST", "/" + INDEX + "/_refresh", null);
        assertEquals(2, doc(INDEX + "-head", "asset-" + file + "#head").get("rev").getAsInt());
    }

    @Test
    void contentOfEachKindGetsItsThumbnail() throws Exception {
        // One second of a sine wave at 8000 Hz. A step of 1/5 radian per sample is about 255 Hz,
        // and an amplitude of 12000 stays inside the 16-bit range.
        short[] tone = new short[8000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (Math.sin(i / 5.0) * 12000);
        }
        // Little-endian, to match the signed 16-bit little-endian format passed to the WAV writer.
        ByteBuffer pcm = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(tone);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), new AudioFormat(8000, 16, 1, true, false),
                tone.length), AudioFileFormat.Type.WAVE, wav);
        // the thumbnail's centre is expected in the colour of the model's material, the image and the video frame
        Map<String, Object[]> kinds = new LinkedHashMap<>();
        // Each value holds the bytes, the expected content type and the expected centre colour, or
        // null for audio. The model's face uses material red, which box.mtl defines with Kd 1 0 0.
        kinds.put("box.obj", new Object[]{"mtllib box.mtl\nusemtl red\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n"
                .getBytes(), "text/plain", 'r'});
        kinds.put("pic.png", new Object[]{png(picture(Color.BLUE)), "image/png", 'b'});
        // '-' means the PDF page thumbnail must have no dominant channel.
        kinds.put("report.pdf", new Object[]{pdf("Quarterly walrus report"), "application/pdf", '-'});
        kinds.put("clip.mp4", new Object[]{recording("mp4", picture(Color.GREEN), null), "video/mp4", 'g'});
        kinds.put("tone.wav", new Object[]{wav.toByteArray(), "audio/vnd.wave", null});
        kinds.put("tone.mp3", new Object[]{recording("mp3", null, tone), "audio/mpeg", null});

        // the material of the 3D model is fetched from the server when it is rendered
        int first = submit("bruno", "add", "text", "//depot/asset/box.mtl", "newmtl red\nKd 1 0 0\n".getBytes());
        // The material is submitted before the model. first and last bound the range of changes
        // that index receives.
        int last = first;
        for (Map.Entry<String, Object[]> kind : kinds.entrySet()) {
            last = submit("bruno", "add", "binary", "//depot/asset/" + kind.getKey(), (byte[]) kind.getValue()[0]);
        }
        // The count returned must equal the number of changes, here seven: the material and six
        // kinds.
        assertEquals(last - first + 1, index(first, last, false));
        for (Map.Entry<String, Object[]> kind : kinds.entrySet()) {
            String file = "//depot/asset/" + kind.getKey() + "#1";
            JsonObject content = waitForDoc("content-" + file);
            assertEquals(kind.getValue()[1], content.get("contentType").getAsString(), file);
            // Every kind, audio included, must get a non-empty blur value.
            assertTrue(content.has("blur") && !content.get("blur").getAsString().isEmpty(), file);
            BufferedImage thumb = thumb(file);
            // Thumbnails must be at most 240 pixels on their longer side.
            assertTrue(Math.max(thumb.getWidth(), thumb.getHeight()) <= 240, file);
            if (kind.getValue()[2] != null) {
                assertEquals(kind.getValue()[2], dominant(thumb.getRGB(thumb.getWidth() / 2, thumb.getHeight() / 2)), file);
            }
        }
        assertTrue(doc("content-//depot/asset/report.pdf#1").get("content").getAsString().contains("Quarterly walrus report"));
    }

    @Test
    void contentWithoutPictureIsIndexedWithoutThumbnail() throws Exception {
        // a PNG with a damaged signature and an AVI that holds only sound: no picture, so no thumbnail and no error
        byte[] broken = png(picture(Color.BLUE));
        // Zeroing the first signature byte makes the data unreadable as PNG.
        broken[0] = 0;
        Map<String, byte[]> kinds = Map.of("broken.png", broken, "sound.avi", recording("avi", null, new short[8000]));
        Path log = ServiceStack.work.resolve("service.log");
        // The log's current length marks where this test's output begins.
        int mark = (int) Files.size(log);
        for (Map.Entry<String, byte[]> kind : kinds.entrySet()) {
            int n = submit("bruno", "add", "binary", "//depot/asset/" + kind.getKey(), kind.getValue());
            assertEquals(200, admin("PUT", API + "index/change/content/" + n, null).statusCode());
            assertFalse(doc("content-//depot/asset/" + kind.getKey() + "#1").has("blur"), kind.getKey());
        }
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail and byte offsets equal
        // char offsets; substring(mark) therefore starts at the recorded point.
        String written = Files.readString(log, StandardCharsets.ISO_8859_1).substring(mark);
        assertFalse(written.contains("Unable to create thumb"), written);
    }

    @Test
    void patchAssetRefreshesAttributesOfBothAssetDocuments() throws Exception {
        String file = "//depot/asset/patch.png";
        int n = submit("bruno", "add", "binary", file, png(picture(Color.BLUE)));
        // Indexes the asset and the content of the change; a fresh asset starts with an empty
        // attribute list.
        admin("PUT", API + "index/change/asset/" + n, null);
        admin("PUT", API + "index/change/content/" + n, null);
        assertEquals("[]", attributes(INDEX, "asset-" + file + "#1"));
        // The blur computed by content indexing is the value the patch must copy into both asset
        // documents.
        String blur = doc("content-" + file + "#1").get("blur").getAsString();

        assertEquals(200, admin("PATCH", API + "index/asset", String.format(REQUEST, file)).statusCode());
        // The head document is polled until it holds the blur, and then the per-revision document
        // must hold it too.
        until(() -> attributes(INDEX + "-head", "asset-" + file + "#head").contains(blur));
        assertTrue(attributes(INDEX, "asset-" + file + "#1").contains(blur));
        // with index.tags empty only the blur is an attribute, not the binary thumb
        assertFalse(attributes(INDEX, "asset-" + file + "#1").contains("\"key\":\"thumb\""));
    }

    @Test
    void deleteAssetOfTheHeadPromotesThePreviousRevision() throws Exception {
        String file = "//depot/asset/twice.txt";
        twoRevisions(file);
        // Only revision 2's asset is deleted; its document goes, and the head falls back to
        // revision 1.
        assertEquals(200, admin("DELETE", API + "index/asset", String.format(REQUEST, file + "#2")).statusCode());
        assertNull(doc("asset-" + file + "#2"));
        assertNotNull(doc("asset-" + file + "#1"));
        assertEquals(1, doc(INDEX + "-head", "asset-" + file + "#head").get("rev").getAsInt());
    }

    @Test
    void obliterateRemovesTheRevisionsAndFixesTheHead() throws Exception {
        String file = "//depot/asset/gone.txt";
        twoRevisions(file);
        assertEquals(200, admin("POST", API + "obliterate", String.format(REQUEST, file + "#2")).statusCode());
        // Obliterating #2 must remove its content, revision and asset documents and keep those of
        // #1.
        for (String kind : new String[]{"content-", "revision-", "asset-"}) {
            assertNull(doc(kind + file + "#2"), kind);
            assertNotNull(doc(kind + file + "#1"), kind);
        }
        assertEquals(1, doc(INDEX + "-head", "asset-" + file + "#head").get("rev").getAsInt());

        // A spec without a revision obliterates every remaining revision, and the head asset with
        // it.
        admin("POST", API + "obliterate", String.format(REQUEST, file));
        assertNull(doc("asset-" + file + "#1"));
        assertNull(doc(INDEX + "-head", "asset-" + file + "#head"));
    }
}
