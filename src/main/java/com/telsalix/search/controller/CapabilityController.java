/*
 * Publishes read-only endpoints that report which file formats the service recognizes. The data
 * comes from Apache Tika's default configuration, from the Java ImageIO registry of image readers,
 * and from fixed lists in the audio, video and vector model classes. routes() must run first,
 * because it loads the shared Tika configuration that media, parse and tikaDoc read. Six endpoints
 * return a list wrapped in ReturnModel and written as JSON text. The two doc endpoints instead
 * return Markdown tables built from the same sources, and imageCapabilities is shared by image and
 * thumbDoc.
 */
package com.telsalix.search.controller;

import com.telsalix.search.model.AudioTypes;
import com.telsalix.search.model.Capability;
import com.telsalix.search.model.ReturnModel;
import com.telsalix.search.model.VectorTypes;
import com.telsalix.search.model.VideoTypes;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.Context;
import io.javalin.openapi.HttpMethod;
import io.javalin.openapi.OpenApi;
import io.javalin.openapi.OpenApiContent;
import io.javalin.openapi.OpenApiResponse;
import io.javalin.openapi.OpenApis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageReaderWriterSpi;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilityController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapabilityController.class);

    /**
     * Set once in routes() and read on later requests; it is null until then, so every handler
     * that uses it depends on routes() having run.
     */
    private static TikaConfig config;

    @OpenApis(value = {
            @OpenApi(
                    summary = "Get media capabilities for Helix Search",
                    description = "Gets a list of media file formats that are supported by Helix Search.",
                    operationId = "media",
                    path = "/capability/media",
                    versions = {"v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Capability"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(
                                            from = ReturnModel.class
                                    ) 
                            )
                    } 
            ), 
            @OpenApi(
                    summary = "Get parsing capabilities for Helix Search",
                    description = "Gets a list of parsing file formats that are supported by Helix Search.",
                    operationId = "parse",
                    path = "/capability/parse",
                    versions = {"v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Capability"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(
                                            from = ReturnModel.class
                                    ) 
                            )
                    } 
            ), 
            @OpenApi(
                    summary = "Get image capabilities for Helix Search",
                    description = "Gets a list of image file formats that are supported by Helix Search.",
                    operationId = "image",
                    path = "/capability/image",
                    versions = {"v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Capability"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(
                                            from = ReturnModel.class
                                    ) 
                            )
                    } 
            ), 
            @OpenApi(
                    summary = "Get video capabilities for Helix Search",
                    description = "Gets a list of video file formats that are supported by Helix Search.",
                    operationId = "video",
                    path = "/capability/video",
                    versions = {"v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Capability"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(
                                            from = ReturnModel.class
                                    ) 
                            )
                    } 
            ), 
            @OpenApi(
                    summary = "Get audio capabilities for Helix Search",
                    description = "Gets a list of audio file formats that are supported by Helix Search.",
                    operationId = "audio",
                    path = "/capability/audio",
                    versions = {"v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Capability"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(
                                            from = ReturnModel.class
                                    ) 
                            )
                    } 
            ), 
            @OpenApi(
                    summary = "Get vector capabilities for Helix Search",
                    description = "Gets a list of vector file formats that are supported by Helix Search.",
                    operationId = "vector",
                    path = "/capability/vector",
                    versions = {"v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Capability"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(
                                            from = ReturnModel.class
                                    ) 
                            )
                    } 
            ), 
            @OpenApi(
                    summary = "Get thumbnail capabilities for Helix Search",
                    description = "Gets a list of file types that Helix Search can generate thumbnails for.",
                    operationId = "thumb",
                    path = "/capability/doc/thumb",
                    versions = {"v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Capability"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(
                                            from = ReturnModel.class
                                    ) 
                            )
                    } 
            ), 
            @OpenApi(
                    summary = "Get Tika capabilities for Helix Search",
                    description = "Gets a list of Tika capabilities for Helix Search.",
                    operationId = "tika",
                    path = "/capability/doc/tika",
                    versions = {"v1.2"},
                    methods = HttpMethod.GET,
                    tags = {"Capability"},
                    responses = {
                            @OpenApiResponse(
                                    status = "200",
                                    content = @OpenApiContent(
                                            from = ReturnModel.class
                                    ) 
                            )
                    } 
            )
    } )
    public static void routes() {
        LOGGER.info("Loading CapabilityController.");

        // Loaded before the routes are registered, so the value is already set when the handlers
        // below are attached.
        config = TikaConfig.getDefaultConfig();

        // No handler reads the {ver} segment, so every version value in the path reaches the same
        // code; each route accepts the roles in Role.ALL().
        ApiBuilder.path("api/{ver}/capability", () -> {
                ApiBuilder.get("media", CapabilityController::media, Role.ALL());
                ApiBuilder.get("parse", CapabilityController::parse, Role.ALL());
                ApiBuilder.get("image", CapabilityController::image, Role.ALL());
                ApiBuilder.get("video", CapabilityController::video, Role.ALL());
                ApiBuilder.get("audio", CapabilityController::audio, Role.ALL());
                ApiBuilder.get("vector", CapabilityController::vector, Role.ALL());
                ApiBuilder.get("doc/thumb", CapabilityController::thumbDoc, Role.ALL());
                ApiBuilder.get("doc/tika", CapabilityController::tikaDoc, Role.ALL());
        });
    }

    private static void media(Context ctx) {
        // Each registered type becomes its string form, such as text/plain, and the list keeps the
        // order of the registry's returned collection.
        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        List<String> list = registry.getTypes().stream()
                .map(MediaType::toString)
                .collect(Collectors.toList());
        ReturnModel wrapped = ReturnModel.ok(list);
        ctx.result(wrapped.toJson());
    }

    private static void parse(Context ctx) {
        // The cast throws ClassCastException if the configured parser is not a CompositeParser. A
        // fresh ParseContext is passed because no per-document settings apply when only the
        // supported types are listed.
        CompositeParser parser = (CompositeParser) config.getParser();
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        // The set is converted without sorting, so the list order is whatever the set yields;
        // tikaDoc sorts the same set before printing it.
        List<String> list = parsers.stream()
                .map(MediaType::toString)
                .collect(Collectors.toList());
        ReturnModel wrapped = ReturnModel.ok(list);
        ctx.result(wrapped.toJson());
    }

    private static void video(Context ctx) {
        // video, audio and vector differ only in their source, a fixed list from the matching
        // model class returned unchanged inside ReturnModel.
        List<Capability> list = VideoTypes.getCapabilities();
        ReturnModel wrapped = ReturnModel.ok(list);
        ctx.result(wrapped.toJson());
    }

    private static void audio(Context ctx) {
        List<Capability> list = AudioTypes.getCapabilities();
        ReturnModel wrapped = ReturnModel.ok(list);
        ctx.result(wrapped.toJson());
    }

    private static void vector(Context ctx) {
        List<Capability> list = VectorTypes.getCapabilities();
        ReturnModel wrapped = ReturnModel.ok(list);
        ctx.result(wrapped.toJson());
    }

    private static void image(Context ctx) {
        // Unlike the fixed lists, image formats are discovered on each request from the ImageIO
        // registry, so the result depends on which image reader providers the running JVM has
        // registered; the list is unsorted here.
        List<Capability> list = imageCapabilities();
        ReturnModel wrapped = ReturnModel.ok(list);
        ctx.result(wrapped.toJson());
    }

    private static void thumbDoc(Context ctx) {
        // Produces Markdown rather than a ReturnModel: each section is a two-column table whose
        // rows are Capability.doc() strings, each followed by a newline.
        StringBuffer sb = new StringBuffer();
        sb.append("# Capabilities\n");

        sb.append("\n## Vector\n");
        sb.append("| Extension | MIME type |\n");
        sb.append("| :-------- | :-------- |\n");

        // Vector, audio and video rows keep the order in which their model classes return them.
        for (Capability c : VectorTypes.getCapabilities()) {
            sb.append(c.doc());
            sb.append("\n");
        }

        sb.append("\n## Audio\n");
        sb.append("| Extension | MIME type |\n");
        sb.append("| :-------- | :-------- |\n");
        for (Capability c : AudioTypes.getCapabilities()) {
            sb.append(c.doc());
            sb.append("\n");
        }

        sb.append("\n## Video\n");
        sb.append("| Extension | MIME type |\n");
        sb.append("| :-------- | :-------- |\n");
        for (Capability c : VideoTypes.getCapabilities()) {
            sb.append(c.doc());
            sb.append("\n");
        }

        sb.append("\n## Image\n");
        sb.append("| Extension | MIME type |\n");
        sb.append("| :-------- | :-------- |\n");

        List<Capability> list = imageCapabilities();
        // Only the image rows are sorted, using Capability's natural ordering, because the
        // registry scan yields them in provider order with one row per MIME type and suffix pair.
        Collections.sort(list);
        for (Capability c : list) {
            sb.append(c.doc());
            sb.append("\n");
        }

        ctx.result(sb.toString());
    }

    private static void tikaDoc(Context ctx) {
        // Builds two single-column Markdown tables: first the MIME types Tika can parse, then
        // every type in Tika's media type registry.
        StringBuffer sb = new StringBuffer();
        sb.append("# Tika capabilities\n");
        sb.append("\n## Parseable content\n");
        sb.append("| MIME type |\n");
        sb.append("| :-------- |\n");
        CompositeParser parser = (CompositeParser) config.getParser();
        Set<MediaType> parsers = parser.getSupportedTypes(new ParseContext());
        // Copied into a list because a Set cannot be sorted in place; sorting by MediaType's
        // natural ordering makes the table order independent of the set's iteration order.
        List<MediaType> parserList = new ArrayList<>(parsers);
        Collections.sort(parserList);
        for (MediaType c : parserList) {
            // Each row is the type's string form between pipes, e.g. |application/pdf|.
            sb.append("|").append(c).append("|\n");
        }

        sb.append("\n## Detected media types\n");
        sb.append("| MIME type |\n");
        sb.append("| :-------- |\n");
        MediaTypeRegistry registry = config.getMediaTypeRegistry();
        // The registry section is printed in the registry's own order, without sorting.
        for (MediaType r : registry.getTypes()) {
            sb.append("|").append(r).append("|\n");
        }
        ctx.result(sb.toString());
    }

    private static List<Capability> imageCapabilities() {
        List<Capability> list = new ArrayList<>();
        IIORegistry registry = IIORegistry.getDefaultInstance();
        // Passing true asks the registry for providers in its configured ordering, so readers with
        // a set order among them are visited in that order.
        for (Iterator<ImageReaderSpi> iter = registry.getServiceProviders(ImageReaderSpi.class, true);
                iter.hasNext(); )
        {
            // Held as the shared reader/writer supertype because only the MIME type and file
            // suffix getters are used.
            ImageReaderWriterSpi spi = iter.next();
            // Every MIME type is paired with every suffix of the same reader, so a reader with 2
            // MIME types and 3 suffixes adds 6 entries. nullToEmpty turns a missing array into no
            // entries instead of a NullPointerException. Pairs repeated across different readers
            // are all kept.
            for (String mime : ArrayUtils.nullToEmpty(spi.getMIMETypes())) {
                for (String ext : ArrayUtils.nullToEmpty(spi.getFileSuffixes())) {
                    Capability capability = new Capability(ext, mime);
                    list.add(capability);
                }
            }
        }
        // A new list is built on each call, so callers such as thumbDoc can sort it without
        // affecting other requests.
        return list;
    }
}
