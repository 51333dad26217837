/*
 * Stand-in for the cloud vision services (Azure Computer Vision v3.2, Google Vision, DeepDetect, AWS Rekognition
 * JSON 1.1) that the auto-detect and OCR models call, used because those services can't be had here.
 * Answers are computed from the image sent: words through tesseract, labels from measured colours and brightness
 * (plus "text" when tesseract finds words), objects from the box of the pixels that differ from the background.
 */
package stubs.vision;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * One HTTP server on 127.0.0.1 serving every vision API, told apart by path. Usage: {@code VisionServer <port>}.
 * It reads HTTP/1.1 itself (one request per connection) because the JDK HttpServer rejects a request target
 * starting with "//", which is what the Google model sends.
 */
public final class VisionServer {
    private static final Logger LOGGER = Logger.getLogger(VisionServer.class.getName());
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String AZURE = "/vision/v3.2/";
    private static final String AMZ_JSON = "application/x-amz-json-1.1";
    /** Finished Azure read operations by id, removed when fetched. */
    private static final Map<String, Object> READS = new ConcurrentHashMap<>();

    /** A label or object name with its confidence (0-1). */
    private record Tag(String name, double conf) { }

    /** The box (pixels) of the pixels that differ from the background, named after their main colour. */
    private record Region(String name, double conf, int x, int y, int w, int h) { }

    /** One word read by tesseract; line, par and block are keys grouping the words. */
    private record Word(String text, double conf, int x, int y, int w, int h, String block, String par, String line) { }

    /** The words of the first page read, with its size in pixels. */
    private record Page(int width, int height, List<Word> words) { }

    private VisionServer() {
    }

    /** The answer being built for one request. */
    private static final class Reply {
        private int status = 200;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] body = new byte[0];
    }

    /**
     * Starts the server.
     *
     * @param args the port
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            LOGGER.info("Vision stand-in listening on 127.0.0.1:" + port);
            var pool = Executors.newCachedThreadPool();
            while (true) {
                Socket socket = server.accept();
                pool.execute(() -> serve(socket));
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
            }
            OutputStream out = socket.getOutputStream();
            if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            // The body is read only by Content-Length. A chunked request body is never decoded and
            // is handled as an empty body.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            Reply reply = new Reply();
            handle(line[0], line[1], headers, body, reply);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status < 300 ? "OK" : "Error"));
            reply.headers.put("Content-Length", String.valueOf(reply.body.length));
            reply.headers.put("Connection", "close");
            reply.headers.forEach((k, v) -> head.append("\r\n").append(k).append(": ").append(v));
            out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (Exception e) {
            LOGGER.warning("connection failed: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            line.append((char) c);
        }
        return line.toString().strip();
    }

    private static void handle(String method, String target, Map<String, String> headers, byte[] body, Reply reply) {
        String path = target.replaceFirst("\\?.*", "").replaceAll("/{2,}", "/");
        LOGGER.info(method + " " + path + " (" + body.length + " bytes)");
        try {
            String amzTarget = headers.get("X-Amz-Target");
            if (method.equals("GET") && path.equals(AZURE + "models")) {
                // The model list is always empty, whereas Azure's models call lists its
                // domain-specific models.
                send(reply, 200, Map.of("models", List.of()));
            } else if (method.equals("POST") && path.equals(AZURE + "analyze")) {
                // The query string is stripped, so visualFeatures and similar parameters are
                // ignored and the answer always holds tags. Azure returns only the visual features
                // asked for.
                azureTags(reply, body);
            } else if (method.equals("POST") && path.equals(AZURE + "detect")) {
                azureDetect(reply, body);
            } else if (method.equals("POST") && path.equals(AZURE + "read/analyze")) {
                azureRead(reply, headers.getOrDefault("Host", "127.0.0.1"), body);
            } else if (method.equals("GET") && path.startsWith(AZURE + "read/analyzeResults/")) {
                // A result is removed on its first fetch, so a second poll for the same id gets
                // 404. Azure keeps the result and answers each GET for it. No result is ever
                // reported as running, because the read finished before the 202 was sent.
                Object result = READS.remove(path.substring(path.lastIndexOf('/') + 1));
                send(reply, result == null ? 404 : 200, result == null ? azureError("NotFound", "Operation not found.") : result);
            } else if (method.equals("POST") && path.equals("/v1/images:annotate")) {
                google(reply, body);
            } else if (method.equals("GET") && path.equals("/info")) {
                // The service list is always empty, whereas DeepDetect lists the services that
                // have been created.
                send(reply, 200, map("status", map("code", 200, "msg", "OK"), "head", map("method", "/info", "services", List.of())));
            } else if (method.equals("POST") && path.equals("/predict")) {
                deepDetect(reply, body);
            } else if (method.equals("POST") && path.equals("/") && amzTarget != null) {
                rekognition(reply, amzTarget, body);
            } else {
                send(reply, 404, map("error", "no such path: " + method + " " + path));
            }
        } catch (Exception e) {
            LOGGER.warning("request failed: " + e);
            reply.headers.clear();
            send(reply, 500, map("error", String.valueOf(e)));
        }
    }

    // ---------------------------------------------------------------- Azure Computer Vision v3.2

    private static void azureTags(Reply reply, byte[] body) throws IOException, InterruptedException {
        BufferedImage img = decode(body);
        if (img == null) {
            send(reply, 400, azureError("InvalidImageFormat", "Input data is not a valid image."));
            return;
        }
        List<?> tags = labels(img).stream().map(t -> map("name", t.name(), "confidence", t.conf())).toList();
        send(reply, 200, map("tags", tags, "metadata", metadata(img)));
    }

    private static void azureDetect(Reply reply, byte[] body) throws IOException, InterruptedException {
        BufferedImage img = decode(body);
        if (img == null) {
            send(reply, 400, azureError("InvalidImageFormat", "Input data is not a valid image."));
            return;
        }
        List<Object> objects = new ArrayList<>();
        // At most one object is reported: the single box around all pixels that differ from the
        // background. Azure returns one entry for each object it detects.
        Region r = region(img);
        if (r != null) {
            objects.add(map("rectangle", map("x", r.x(), "y", r.y(), "w", r.w(), "h", r.h()), "object", r.name(),
                    "confidence", r.conf()));
        }
        // The answer lacks the requestId and modelVersion fields that Azure includes.
        send(reply, 200, map("objects", objects, "metadata", metadata(img)));
    }

    /** Reads at once, keeps the result and answers 202 with the absolute URL where it can be fetched. */
    private static void azureRead(Reply reply, String host, byte[] body) throws IOException, InterruptedException {
        Page page = ocr(body);
        List<Object> lines = new ArrayList<>();
        group(page.words(), Word::line).values().forEach(ws -> lines.add(map("boundingBox", corners(union(ws)),
                "text", ws.stream().map(Word::text).collect(Collectors.joining(" ")),
                "words", ws.stream().map(w -> map("boundingBox", corners(new int[] {w.x(), w.y(), w.w(), w.h()}),
                        "text", w.text(), "confidence", round(w.conf() / 100))).toList())));
        // Only page 1 is read and the angle is always 0, whereas Azure reads every page and
        // reports the measured skew.
        Map<String, Object> result = map("status", "succeeded", "analyzeResult", map("readResults", List.of(map(
                "page", 1, "angle", 0, "width", page.width(), "height", page.height(), "unit", "pixel", "lines", lines))));
        String id = UUID.randomUUID().toString();
        READS.put(id, result);
        reply.headers.put("Operation-Location", "http://" + host + AZURE + "read/analyzeResults/" + id);
        reply.status = 202;
    }

    private static Object metadata(BufferedImage img) {
        return map("height", img.getHeight(), "width", img.getWidth());
    }

    private static Object azureError(String code, String message) {
        return map("error", map("code", code, "message", message));
    }

    // ---------------------------------------------------------------- Google Vision

    /** An empty body (the health check) gets {}; each request gets one response per feature asked. */
    private static void google(Reply reply, byte[] body) throws IOException, InterruptedException {
        if (body.length == 0) {
            send(reply, 200, Map.of());
            return;
        }
        List<Object> responses = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonArray("requests")) {
            JsonObject request = e.getAsJsonObject();
            byte[] bytes = Base64.getDecoder().decode(request.getAsJsonObject("image").get("content").getAsString());
            Map<String, Object> response = new LinkedHashMap<>();
            for (JsonElement f : request.getAsJsonArray("features")) {
                JsonObject feature = f.getAsJsonObject();
                int max = feature.has("maxResults") ? feature.get("maxResults").getAsInt() : 0;
                String type = feature.get("type").getAsString();
                if (type.equals("LABEL_DETECTION")) {
                    BufferedImage img = decode(bytes);
                    List<Tag> tags = img == null ? List.of() : labels(img);
                    // Label annotations carry no mid, which Google includes for each label.
                    // Features other than label and text detection get no entry at all.
                    response.put("labelAnnotations", tags.stream().limit(max > 0 ? max : Long.MAX_VALUE)
                            .map(t -> map("description", t.name(), "score", t.conf(), "topicality", t.conf())).toList());
                } else if (type.equals("TEXT_DETECTION")) {
                    // like Google, no text annotation when no word is read
                    Page page = ocr(bytes);
                    // Only fullTextAnnotation is set. For TEXT_DETECTION, Google also returns a
                    // textAnnotations list, whose first entry is the whole text.
                    if (!page.words().isEmpty()) {
                        response.put("fullTextAnnotation", googleText(page));
                    }
                }
            }
            responses.add(response);
        }
        send(reply, 200, map("responses", responses));
    }

    private static Object googleText(Page page) {
        List<Object> blocks = new ArrayList<>();
        group(page.words(), Word::block).values().forEach(bw -> blocks.add(map("blockType", "TEXT",
                "paragraphs", group(bw, Word::par).values().stream().map(pw -> map("words", pw.stream().map(w -> map(
                        "boundingBox", vertices(new int[] {w.x(), w.y(), w.w(), w.h()}),
                        "symbols", w.text().codePoints().mapToObj(c -> map("text", Character.toString(c))).toList()))
                        .toList())).toList())));
        return map("pages", List.of(map("width", page.width(), "height", page.height(), "blocks", blocks)));
    }

    private static Object vertices(int[] box) {
        int[] c = corners(box);
        List<Object> vertices = new ArrayList<>();
        for (int i = 0; i < 8; i += 2) {
            vertices.add(map("x", c[i], "y", c[i + 1]));
        }
        return map("vertices", vertices);
    }

    // ---------------------------------------------------------------- DeepDetect

    /** Labels, or with parameters.output.bbox the region, filtered by confidence_threshold and best. */
    private static void deepDetect(Reply reply, byte[] body) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject output = request.has("parameters") && request.getAsJsonObject("parameters").has("output")
                ? request.getAsJsonObject("parameters").getAsJsonObject("output") : new JsonObject();
        double threshold = output.has("confidence_threshold") ? output.get("confidence_threshold").getAsDouble() : 0;
        int best = output.has("best") ? output.get("best").getAsInt() : 0;
        boolean bbox = output.has("bbox") && output.get("bbox").getAsBoolean();
        // The service name is only echoed back in the head. DeepDetect answers an unknown service
        // with a not-found error, but this code never checks it.
        String service = request.has("service") ? request.get("service").getAsString() : "";
        List<Object> predictions = new ArrayList<>();
        int uri = 0;
        for (JsonElement data : request.getAsJsonArray("data")) {
            BufferedImage img = decode(Base64.getDecoder().decode(data.getAsString()));
            if (img == null) {
                send(reply, 400, map("status", map("code", 400, "msg", "BadRequest", "dd_msg", "image could not be read")));
                return;
            }
            List<Map<String, Object>> classes = new ArrayList<>();
            Region r = bbox ? region(img) : null;
            List<Tag> tags = !bbox ? labels(img) : r == null ? List.of() : List.of(new Tag(r.name(), r.conf()));
            for (Tag t : tags) {
                if (t.conf() >= threshold && (best <= 0 || classes.size() < best)) {
                    Map<String, Object> c = map("cat", t.name(), "prob", t.conf());
                    if (bbox) {
                        c.put("bbox", map("xmin", r.x(), "ymin", r.y(), "xmax", r.x() + r.w(), "ymax", r.y() + r.h()));
                    }
                    classes.add(c);
                }
            }
            if (!classes.isEmpty()) {
                classes.get(classes.size() - 1).put("last", true);
            }
            predictions.add(map("uri", String.valueOf(uri++), "classes", classes));
        }
        send(reply, 200, map("status", map("code", 200, "msg", "OK"), "head", map("method", "/predict", "service", service,
                "time", System.currentTimeMillis() - start), "body", map("predictions", predictions)));
    }

    // ---------------------------------------------------------------- AWS Rekognition (JSON 1.1)

    private static void rekognition(Reply reply, String target, byte[] body) throws IOException, InterruptedException {
        reply.headers.put("x-amzn-RequestId", UUID.randomUUID().toString());
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        // Only inline Image.Bytes is read. An S3Object image makes this line throw, and the caller
        // turns that into a 500, whereas Rekognition accepts S3 images.
        byte[] bytes = Base64.getDecoder().decode(request.getAsJsonObject("Image").get("Bytes").getAsString());
        if (target.equals("RekognitionService.DetectLabels")) {
            BufferedImage img = decode(bytes);
            if (img == null) {
                amzError(reply, "InvalidImageFormatException", "Request has invalid image format");
                return;
            }
            int max = request.has("MaxLabels") ? request.get("MaxLabels").getAsInt() : 1000;
            double min = request.has("MinConfidence") ? request.get("MinConfidence").getAsDouble() : 55;
            List<?> labels = labels(img).stream().filter(t -> t.conf() * 100 >= min).limit(max)
                    .map(t -> map("Name", Character.toUpperCase(t.name().charAt(0)) + t.name().substring(1),
                            "Confidence", round(t.conf() * 100))).toList();
            // Each label carries only Name and Confidence, and the names are colour and brightness
            // words. Rekognition also gives Instances, Parents and a LabelModelVersion.
            send(reply, 200, AMZ_JSON, map("Labels", labels));
        } else if (target.equals("RekognitionService.DetectText")) {
            Page page = ocr(bytes);
            Map<String, List<Word>> byLine = group(page.words(), Word::line);
            List<Object> lines = new ArrayList<>();
            List<Object> words = new ArrayList<>();
            // lines come first, then the words, numbered after the lines
            for (List<Word> ws : byLine.values()) {
                int lineId = lines.size();
                lines.add(textDetection(page, ws.stream().map(Word::text).collect(Collectors.joining(" ")), "LINE",
                        lineId, null, ws.stream().mapToDouble(Word::conf).average().orElse(0), union(ws)));
                for (Word w : ws) {
                    words.add(textDetection(page, w.text(), "WORD", byLine.size() + words.size(), lineId, w.conf(),
                            new int[] {w.x(), w.y(), w.w(), w.h()}));
                }
            }
            lines.addAll(words);
            send(reply, 200, AMZ_JSON, map("TextDetections", lines));
        } else {
            amzError(reply, "UnknownOperationException", "Unknown operation " + target);
        }
    }

    private static Map<String, Object> textDetection(Page page, String text, String type, int id, Integer parent,
            double conf, int[] box) {
        double w = Math.max(page.width(), 1);
        double h = Math.max(page.height(), 1);
        int[] c = corners(box);
        List<Object> polygon = new ArrayList<>();
        for (int i = 0; i < 8; i += 2) {
            polygon.add(map("X", round(c[i] / w), "Y", round(c[i + 1] / h)));
        }
        Map<String, Object> m = map("DetectedText", text, "Type", type, "Id", id);
        if (parent != null) {
            m.put("ParentId", parent);
        }
        m.put("Confidence", round(conf));
        m.put("Geometry", map("BoundingBox", map("Width", round(box[2] / w), "Height", round(box[3] / h),
                "Left", round(box[0] / w), "Top", round(box[1] / h)), "Polygon", polygon));
        return m;
    }

    private static void amzError(Reply reply, String type, String message) {
        reply.headers.put("x-amzn-ErrorType", type);
        send(reply, 400, AMZ_JSON, map("__type", type, "Message", message));
    }

    // ---------------------------------------------------------------- measuring the picture

    /** Colour shares, "bright" or "dark", and "text" (mean word confidence) when tesseract finds words; best first. */
    private static List<Tag> labels(BufferedImage img) throws IOException, InterruptedException {
        Map<String, Integer> counts = new HashMap<>();
        double luma = 0;
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int argb = img.getRGB(x, y);
                if (argb >>> 24 < 128) {
                    continue;
                }
                counts.merge(colour(argb), 1, Integer::sum);
                luma += (0.299 * (argb >> 16 & 255) + 0.587 * (argb >> 8 & 255) + 0.114 * (argb & 255)) / 255;
                n++;
            }
        }
        List<Tag> tags = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            tags.add(new Tag(e.getKey(), round((double) e.getValue() / n)));
        }
        if (n > 0) {
            tags.add(luma / n >= 0.5 ? new Tag("bright", round(luma / n)) : new Tag("dark", round(1 - luma / n)));
        }
        // small pictures (thumbnails) are enlarged so that tesseract can read them
        int scale = Math.max(1, 1000 / Math.max(img.getWidth(), 1));
        BufferedImage big = new BufferedImage(img.getWidth() * scale, img.getHeight() * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = big.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(img, 0, 0, big.getWidth(), big.getHeight(), Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(big, "png", png);
        ocr(png.toByteArray()).words().stream().filter(w -> w.text().codePoints().anyMatch(Character::isLetterOrDigit))
                .mapToDouble(Word::conf).average().ifPresent(c -> tags.add(new Tag("text", round(c / 100))));
        tags.sort(Comparator.comparingDouble(Tag::conf).reversed());
        return tags;
    }

    /** The box of the pixels that differ from the corner colour; named after their main colour. Null if none. */
    private static Region region(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] corners = {img.getRGB(0, 0), img.getRGB(w - 1, 0), img.getRGB(0, h - 1), img.getRGB(w - 1, h - 1)};
        int bg = corners[0];
        int votes = 0;
        for (int c : corners) {
            int v = 0;
            for (int d : corners) {
                v += distance(c, d) < 48 ? 1 : 0;
            }
            if (v > votes) {
                votes = v;
                bg = c;
            }
        }
        int x0 = w;
        int y0 = h;
        int x1 = -1;
        int y1 = -1;
        Map<String, Integer> counts = new HashMap<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                if (distance(argb, bg) >= 48) {
                    counts.merge(colour(argb), 1, Integer::sum);
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        if (x1 < 0) {
            return null;
        }
        Map.Entry<String, Integer> main = counts.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow();
        double share = (double) main.getValue() / counts.values().stream().mapToInt(Integer::intValue).sum();
        return new Region(main.getKey() + " region", round(share), x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    /** Distance of two colours (transparent counts as white). */
    private static int distance(int a, int b) {
        a = a >>> 24 < 128 ? 0xffffffff : a;
        b = b >>> 24 < 128 ? 0xffffffff : b;
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255))
                + Math.abs((a & 255) - (b & 255));
    }

    /** The name of the palette colour nearest to a pixel. */
    private static String colour(int argb) {
        float[] hsb = Color.RGBtoHSB(argb >> 16 & 255, argb >> 8 & 255, argb & 255, null);
        if (hsb[2] < 0.2f) {
            return "black";
        }
        if (hsb[1] < 0.2f) {
            return hsb[2] > 0.8f ? "white" : "gray";
        }
        float hue = hsb[0] * 360;
        String[] names = {"red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink", "red"};
        float[] limits = {15, 45, 70, 165, 195, 255, 290, 345, 361};
        int i = 0;
        while (hue >= limits[i]) {
            i++;
        }
        return i == 1 && hsb[2] < 0.6f ? "brown" : names[i];
    }

    /** An image (or page 1 of a PDF) from its bytes; null when it can't be read. */
    private static BufferedImage decode(byte[] bytes) throws IOException, InterruptedException {
        if (isPdf(bytes)) {
            bytes = pdfPage(bytes);
        }
        return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /** The words tesseract reads in an image (or page 1 of a PDF); no words when it can't be read. */
    private static Page ocr(byte[] bytes) throws IOException, InterruptedException {
        if (isPdf(bytes)) {
            bytes = pdfPage(bytes);
        }
        if (bytes == null) {
            return new Page(0, 0, List.of());
        }
        Path file = Files.createTempFile("vision", ".img");
        String tsv;
        try {
            Files.write(file, bytes);
            tsv = run("tesseract", file.toString(), "stdout", "tsv");
        } finally {
            Files.deleteIfExists(file);
        }
        int width = 0;
        int height = 0;
        List<Word> words = new ArrayList<>();
        // level page block par line word left top width height conf text; level 1 = page, level 5 = word
        for (String row : tsv == null ? new String[0] : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[1].equals("1")) {
                continue;
            }
            if (c[0].equals("1")) {
                width = Integer.parseInt(c[8]);
                height = Integer.parseInt(c[9]);
            } else if (c[0].equals("5") && !c[11].isBlank()) {
                String par = c[2] + "." + c[3];
                words.add(new Word(c[11].trim(), Double.parseDouble(c[10]), Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                        Integer.parseInt(c[8]), Integer.parseInt(c[9]), c[2], par, par + "." + c[4]));
            }
        }
        return new Page(width, height, words);
    }

    private static boolean isPdf(byte[] bytes) {
        return bytes.length > 4 && new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    /** Page 1 of a PDF as PNG through pdftoppm, else ImageMagick convert; null when neither works. */
    private static byte[] pdfPage(byte[] pdf) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("vision");
        Path in = dir.resolve("in.pdf");
        Path out = dir.resolve("page.png");
        try {
            Files.write(in, pdf);
            if (run("pdftoppm", "-r", "150", "-f", "1", "-l", "1", "-singlefile", "-png", in.toString(),
                    dir.resolve("page").toString()) == null || !Files.exists(out)) {
                run("convert", "-density", "150", in + "[0]", out.toString());
            }
            return Files.exists(out) ? Files.readAllBytes(out) : null;
        } finally {
            Files.deleteIfExists(in);
            Files.deleteIfExists(out);
            Files.deleteIfExists(dir);
        }
    }

    /** Runs a tool and returns its output, or null when it is missing or fails. */
    private static String run(String... command) throws InterruptedException {
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? out : null;
        } catch (IOException e) {
            LOGGER.warning(command[0] + " can't be run: " + e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, List<Word>> group(List<Word> words, Function<Word, String> key) {
        return words.stream().collect(Collectors.groupingBy(key, LinkedHashMap::new, Collectors.toList()));
    }

    /** The box {x, y, w, h} around some words. */
    private static int[] union(List<Word> words) {
        int x0 = words.stream().mapToInt(Word::x).min().orElse(0);
        int y0 = words.stream().mapToInt(Word::y).min().orElse(0);
        int x1 = words.stream().mapToInt(w -> w.x() + w.w()).max().orElse(0);
        int y1 = words.stream().mapToInt(w -> w.y() + w.h()).max().orElse(0);
        return new int[] {x0, y0, x1 - x0, y1 - y0};
    }

    /** The four corners of a box {x, y, w, h}, clockwise from the top left, as x,y pairs. */
    private static int[] corners(int[] b) {
        return new int[] {b[0], b[1], b[0] + b[2], b[1], b[0] + b[2], b[1] + b[3], b[0], b[1] + b[3]};
    }

    private static double round(double v) {
        return Math.round(v * 10000) / 10000.0;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static void send(Reply reply, int status, Object body) {
        send(reply, status, "application/json; charset=utf-8", body);
    }

    private static void send(Reply reply, int status, String type, Object body) {
        reply.status = status;
        reply.headers.put("Content-Type", type);
        reply.body = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }
}
