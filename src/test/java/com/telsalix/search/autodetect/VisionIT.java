/*
 * Drives the service's image tagging and text recognition against the vision stub, switching the
 * configured models through the config API from case to case. One 400-pixel PNG with three lines
 * of bold text is drawn once and submitted under a new file name in each case. After indexing, the
 * content or asset document is fetched from Elasticsearch and its detected tags, text, attributes
 * or blur value are checked. After each test the model, host, key and tag-prefix settings are
 * reset, which the disabled-status case relies on when it runs after another case.
 */
package com.telsalix.search.autodetect;

import static com.telsalix.search.ServiceStack.admin;
import static com.telsalix.search.ServiceStack.config;
import static com.telsalix.search.ServiceStack.get;
import static com.telsalix.search.ServiceStack.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsalix.search.ServiceStack;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Image tagging and text recognition through every vision model, each configured in turn, with
 * the vision services stand-in answering.
 */
class VisionIT {
    /**
     * The PNG bytes drawn once in start and shared by every test, both as a plain image and inside
     * a PDF page.
     */
    private static byte[] image;

    @BeforeAll
    static void start() throws Exception {
        ServiceStack.start();
        // three short lines with margins: tesseract reads the thumbnail ("text" >= 0.9) and the image
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 400);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // If DejaVu Sans is not installed, Java substitutes a default font, which changes the
        // glyphs the text recognition has to read.
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 64));
        String[] lines = {"HELLO", "SEARCH", "WORLD"};
        for (int i = 0; i < lines.length; i++) {
            // Centres each line horizontally as (400 - width) / 2 and puts the baselines at 120,
            // 200 and 280, leaving margins above and below.
            g.drawString(lines[i], (400 - g.getFontMetrics().stringWidth(lines[i])) / 2, 120 + 80 * i);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the stub and the recognition read exactly the pixels drawn here.
        ImageIO.write(img, "png", png);
        image = png.toByteArray();
    }

    @AfterEach
    void restore() throws Exception {
        // Empty model names switch detection and text recognition off, and the host goes back to
        // the vision stub in case an AWS region was set.
        config("auto-detect.model", "");
        config("auto-ocr.model", "");
        config("auto-detect.host", "http://127.0.0.1:" + ServiceStack.visionPort);
        config("auto-detect.key", "");
        config("index.tags", "");
    }

    /** Configures a detect model (Rekognition models take a region and an "id:secret" key). */
    private static void use(String model) throws Exception {
        boolean aws = model.startsWith("Rekognition");
        // Models not starting with Rekognition get the vision stub's URL as host and the plain
        // value "key" as their key.
        config("auto-detect.host", aws ? "us-east-1" : "http://127.0.0.1:" + ServiceStack.visionPort);
        config("auto-detect.key", aws ? "id:secret" : "key");
        // The model is set last, after the host and key it will use.
        config("auto-detect.model", model);
    }

    /** Submits the content as //depot/main/vision/FILE in a new change, indexes its content synchronously. */
    private static int index(String file, byte[] content) throws Exception {
        // Each file is a binary add in a new change, and the PUT indexes that change's content
        // before it returns, which the 200 check confirms.
        int change = ServiceStack.submit("bruno", "add", "binary", "//depot/main/vision/" + file, content);
        assertEquals(200, admin("PUT", "/api/v1.2/index/change/content/" + change, null).statusCode());
        return change;
    }

    /** The status row of a check, as status and description. */
    private static List<String> status(String name) throws Exception {
        // Scans the rows of /status for the first one with this name and fails the test with an
        // AssertionError when none has it.
        for (JsonElement row : json(get("/api/v1.2/status")).getAsJsonObject().getAsJsonArray("data")) {
            JsonObject r = row.getAsJsonObject();
            if (r.get("name").getAsString().equals(name)) {
                return List.of(r.get("status").getAsString(), r.get("description").getAsString());
            }
        }
        throw new AssertionError("no status row " + name);
    }

    private static List<String> tags(JsonObject doc) {
        List<String> tags = new ArrayList<>();
        // Tags are lowercased so the expected values, all lowercase, match however the model
        // capitalises them.
        doc.getAsJsonArray("detected").forEach(t -> tags.add(
                t.getAsJsonObject().get("tag").getAsString().toLowerCase()));
        return tags;
    }

    @Test
    void detectModelsTagTheImageAndWriteAutotagAttributes() throws Exception {
        // With tag prefix dam_, detected tags become attributes named dam_autotag_ plus the tag.
        config("index.tags", "dam_");
        // Each pair is a model class name and a tag its stub answer must include for this image.
        String[][] models = {{"AzureTagsModel", "white"}, {"AzureObjectsModel", "black region"},
            {"DeepDetectModel", "white"}, {"GoogleLabelModel", "white"}, {"RekognitionLabelsModel", "white"}};
        for (String[] model : models) {
            use(model[0]);
            // The status check runs before indexing, so a model that fails to load stops the loop
            // with its name in the message.
            assertEquals("SUCCESS", status("auto-detect").get(0), model[0]);
            int change = index("detect-" + model[0] + ".png", image);
            // Revision #1 because each model gets its own new file name.
            String file = "//depot/main/vision/detect-" + model[0] + ".png#1";
            JsonObject doc = ServiceStack.waitForDoc("content-" + file);
            assertTrue(tags(doc).contains(model[1]), model[0] + ": " + doc.get("detected"));
            // the asset document carries the attributes written on the server, under the dam_ prefix
            assertEquals(200, admin("PUT", "/api/v1.2/index/change/asset/" + change, null).statusCode());
            String attributes = ServiceStack.waitForDoc("asset-" + file).get("attributes").toString();
            // Only the key replaces spaces: black region gives key dam_autotag_black_region with
            // value "black region".
            String attribute = "{\"key\":\"dam_autotag_" + model[1].replace(' ', '_') + "\",\"value\":\""
                    + model[1] + "\"}";
            assertTrue(attributes.contains(attribute), model[0] + ": " + attributes);
        }
    }

    @Test
    void ocrModelsReadTheWordsOfATextImage() throws Exception {
        // an image goes to OCR only when detection tags it "text" (>= 0.9); each family has its own host and key
        String[][] models = {{"AzureOcrModel", "AzureTagsModel"}, {"GoogleOcrModel", "GoogleLabelModel"},
            {"RekognitionOcrModel", "RekognitionLabelsModel"}};
        for (String[] model : models) {
            // The detect model of the same family is set first, so the host and key suit that
            // family and the image can be tagged text.
            use(model[1]);
            config("auto-ocr.model", model[0]);
            assertEquals("SUCCESS", status("OCR").get(0), model[0]);
            index("ocr-" + model[0] + ".png", image);
            JsonObject doc = ServiceStack.waitForDoc("content-//depot/main/vision/ocr-" + model[0] + ".png#1");
            assertTrue(tags(doc).contains("text"), model[0] + ": " + doc.get("detected"));
            // The three drawn lines come back joined by single spaces.
            assertEquals("HELLO SEARCH WORLD", doc.get("content").getAsString(), model[0]);
        }
    }

    @Test
    void pdfPagesWithoutTextGoToOcr() throws Exception {
        // a scanned page (the image as a picture) and a blank page; Google leaves out the text of the blank one
        config("auto-ocr.model", "GoogleOcrModel");
        // Each pair is a page name and its expected content; an empty expectation also means no
        // image is drawn on that page.
        for (String[] page : new String[][]{{"scan", "HELLO SEARCH WORLD"}, {"blank", ""}}) {
            try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                pdf.addPage(new PDPage());
                if (!page[1].isEmpty()) {
                    try (PDPageContentStream s = new PDPageContentStream(pdf, pdf.getPage(0))) {
                        // The image is placed with its lower-left corner at (100, 300) in PDF
                        // points on a default-size page.
                        s.drawImage(PDImageXObject.createFromByteArray(pdf, image, "scan"), 100, 300);
                    }
                }
                pdf.save(out);
                index(page[0] + ".pdf", out.toByteArray());
            }
            JsonObject doc = ServiceStack.waitForDoc("content-//depot/main/vision/" + page[0] + ".pdf#1");
            assertEquals(page[1], doc.get("content").getAsString(), page[0]);
        }
    }

    @Test
    void unknownModelsFailAndEmptyModelsAreDisabled() throws Exception {
        // Both rows read Disabled here only because the models are empty, either from the initial
        // config or from restore after an earlier case.
        assertEquals(List.of("WARNING", "Disabled"), status("auto-detect"));
        assertEquals(List.of("WARNING", "Disabled"), status("OCR"));
        config("auto-detect.model", "NoSuchModel");
        config("auto-ocr.model", "NoSuchOcr");
        // The failure messages name the factory and the unknown class exactly as configured.
        assertEquals(List.of("FAIL", "DetectFactory does not support class: NoSuchModel"), status("auto-detect"));
        assertEquals(List.of("FAIL", "OcrFactory does not support class: NoSuchOcr"), status("OCR"));
        // a detection failure leaves the image indexed, with its blur and no tags
        index("unknown-model.png", image);
        JsonObject doc = ServiceStack.waitForDoc("content-//depot/main/vision/unknown-model.png#1");
        assertEquals(List.of(), tags(doc));
        assertTrue(doc.get("blur").getAsString().length() > 6);
    }
}
