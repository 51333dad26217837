package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.FileStatAncilliaryOptions;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.p4java.option.server.GetExtendedFilesOptions;
import com.telsalix.p4java.option.server.SetFileAttributesOptions;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.AssetRequestModel;
import com.telsalix.search.model.ExtensionModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.model.autodetect.TagModel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities class for P4Java
 */
public class P4JavaHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(P4JavaHelper.class);

    /**
     * Parse file name from depot file location
     *
     * @param depotFile File location
     * @return File Name
     */
    public static String parseFileName(String depotFile) throws Exception {
        if (depotFile != null && depotFile.contains("/")) {
            return depotFile.substring(depotFile.lastIndexOf("/") + 1);
        } else {
            throw new Exception("Unable to parse depotFile: " + depotFile);
        }
    }

    /**
     * Get extension list now that we store them in the extension
     * @param p4 connection
     * @return list of extensions
     * @throws P4JavaException P4Java Exception
     */
    public static List<ExtensionModel> getExtensions(CloseableConnection p4) throws P4JavaException {
        List<ExtensionModel> list = new ArrayList<>();

        // Returns an empty list, never null, when the server reports no extensions.
        List<ExtensionSummary> extensions = p4.listExtensions("extensions");
        if (extensions == null || extensions.isEmpty()) {
            return list;
        }

        for (ExtensionSummary extSummary : extensions) {
            ExtensionModel extensionModel = new ExtensionModel(extSummary);
            list.add(extensionModel);
        }
        return list;
    }

    /**
     * Get all the file attribute for a perforce file
     *
     * @param p4     p4 connection
     * @param file   file path
     * @return all attributes
     */
    public static Map<String, byte[]> fetchAllAttributes(CloseableConnection p4, IFileSpec file) throws P4JavaException, HSRequestException {
        return getAttributes(p4, file, null);
    }

    /**
     * Get the attribute for a perforce file
     *
     * @param p4     p4 connection
     * @param file   file path
     * @param attribute attribute name
     * @return attribute byte array
     */
    public static byte[] fetchAttribute(CloseableConnection p4, IFileSpec file, String attribute) throws P4JavaException, HSRequestException, HSNotFoundException {
        Map<String, byte[]> map = getAttributes(p4, file, attribute);
        byte[] bytes = map.get(attribute);

        // A missing entry throws here, so callers never receive null bytes.
        if (bytes == null) {
            // The thumbnail is null, throw an exception.
            throw new HSNotFoundException("hs.noThumb");
        }
        return bytes;
    }

    /**
     * A null or empty attribute fetches every attribute of the file.
     */
    private static Map<String, byte[]> getAttributes(CloseableConnection p4, IFileSpec file, String attribute) throws P4JavaException, HSRequestException {
        // Get the attribute from perforce with a fstat.
        GetExtendedFilesOptions extOpts = new GetExtendedFilesOptions();
        FileStatAncilliaryOptions ancillaryOptions = new FileStatAncilliaryOptions();
        ancillaryOptions.setShowAttributes(true);
        extOpts.setAncilliaryOptions(ancillaryOptions);
        if (!StringUtils.isEmpty(attribute)) {
            extOpts.setAttributePattern(attribute);
        }
        List<IExtendedFileSpec> specs = p4.getExtendedFiles(Arrays.asList(file), extOpts);

        // Check that the extended file spec is not empty.
        if (specs.size() != 1) {
            throw new HSRequestException("hs.noImageAttribute");
        }

        IExtendedFileSpec fstat = specs.get(0);
        if (fstat.getOpStatus().equals(FileSpecOpStatus.ERROR)) {
            throw new HSRequestException("hs.fstatImageError");
        }

        return fstat.getAttributes();
    }

    /**
     * Set the perforce attribute for a perforce file
     *
     * @param p4       p4 connection
     * @param file     file path
     * @param thumbs   thumbnails to save
     */
    public static void saveAttributes(CloseableConnection p4, IFileSpec file, ThumbModel thumbs) throws IOException, P4JavaException {

        LOGGER.info("Saving attributes: " + file);

        List<IFileSpec> files = Collections.singletonList(file);
        SetFileAttributesOptions opts = new SetFileAttributesOptions();
        // Attributes are written to submitted revisions, so no changelist needs to be open for the
        // file.
        opts.setSetOnSubmittedFiles(true);

        // Thumb and preview are optional and each is written in its own call; a failure in one
        // stops the rest from being saved.
        if (thumbs.getThumb() != null) {
            try (InputStream thumbStream = new ByteArrayInputStream(thumbs.getThumb())) {
                throwExceptionOnError(p4.setFileAttributes(files, "thumb", thumbStream, opts));
            }
        }

        if (thumbs.getPreview() != null) {
            try (InputStream previewStream = new ByteArrayInputStream(thumbs.getPreview())) {
                throwExceptionOnError(p4.setFileAttributes(files, "preview", previewStream, opts));
            }
        }

        Map<String, String> map = new HashMap<>();
        // The blur value is always put into the map, even when it is null.
        map.put("blur", thumbs.getBlur());
        for (TagModel tag : thumbs.getTags()) {
            String tagString = tag.getTag();
            // Split string at the comma (,) since imagga return a tag with them in it.
            // For example: long, distant , barren, devastation, plant, ecology, landscape, europe, depression, horizon, hills.
            for (String part : tagString.split(",")) { // Replace any space with underscore and use lowercase
                // Whitespace inside a tag becomes an underscore in the key, while the value keeps
                // the original spacing. For example, " Distant Hills" gives the key
                // dam_autotag_distant_hills and the value "distant hills".
                String key = part.trim().replaceAll("\\s+", "_").toLowerCase();
                String value = part.trim().toLowerCase();

                // When split parts normalise to the same key, the later part overwrites the
                // earlier one.
                map.put("dam_autotag_" + key, value);
            }
        }

        throwExceptionOnError(p4.setFileAttributes(files, map, opts));

        LOGGER.info("Saved attributes: " + file);
    }

    /**
     * Only the first error is thrown, so the specs after it are not checked.
     */
    public static void throwExceptionOnError(List<IFileSpec> result) throws P4JavaException {
        for (IFileSpec r : result) {
            if (r.getOpStatus() == FileSpecOpStatus.ERROR) {
                throw new P4JavaException(r.getStatusMessage());
            }
        }
    }

    /**
     * Get file specs from args.
     * + is displayed in the folder name unless it is encode %2B
     * If passed in folderpath is relative, then this method will prepend the current working directory to it.
     * First we have to check to make sure that the filepath is relative,
     * and it is not actually the full path
     *
     * @param cwd  current working directory
     * @param args string of args passed to helix server
     * @return List<IFileSpec>
     */
    public static List<IFileSpec> getDepotFileSpecs(String cwd, String args) throws UnsupportedEncodingException {
        // A cwd starting with "/" is treated as Unix-style; any other cwd uses backslashes.
        String separator = cwd.startsWith("/") ? "/" : "\\";
        String base = cwd.endsWith(separator) ? cwd : cwd + separator;
        List<String> cleanList = new ArrayList<>();
        for (String path : args.split(",")) {
            // A literal "+" is escaped before decoding because URLDecoder would otherwise turn it
            // into a space.
            path = path.replaceAll("\\+", "%2B");
            String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8.name());

            // See if you found a depot path. Then if found use that
            // otherwise prepend the working directory to the path.
            if (!decodedPath.startsWith("//") && !decodedPath.startsWith(base)) {
                decodedPath = base + decodedPath;
            }

            // If there is a "," then this is truly a list of files, and we should not cast # @ to revision
            if (!decodedPath.contains(",")) {
                // Adding "=" after "#" and "@" makes them part of the path, so they are not read
                // as a revision or change specifier.
                decodedPath = decodedPath.replace("#", "#=");
                decodedPath = decodedPath.replace("@", "@=");
            }
            cleanList.add(decodedPath);
        }

        return FileSpecBuilder.makeFileSpecList(cleanList);
    }

    /**
     * Get the asset file to preview
     *
     * @param p4 connection
     * @param request asset request
     * @return file
     * @throws HSRequestException request exception
     */
    public static List<IFileSpec> getAssetFile(CloseableConnection p4, AssetRequestModel request) throws HSRequestException {
        try {
            List<IFileSpec> assetFiles = getDepotFileSpecs(request.getClientcwd(), request.getArgsQuoted());
            IClient client = p4.getClient(request.getClient());
            p4.setCurrentClient(client);

            assetFiles = getSpecsForWindows(client, assetFiles);

            GetDepotFilesOptions opts = new GetDepotFilesOptions();

            assetFiles = p4.getDepotFiles(assetFiles, opts);
            return FileSpecBuilder.getValidFileSpecs(assetFiles);
        } catch (Exception e) {
            // Every failure, including decoding or lookup errors, is wrapped into one request
            // exception.
            throw new HSRequestException(e);
        }
    }

    /**
     * These lines converts the file spec with drive letter like C:\path
     * into an actual depot-file path. This way the asset server can resolve it back...
     *
     * @param client      p4 client
     * @param assetFiles file paths
     * @return actual depot file
     */
    public static List<IFileSpec> getSpecsForWindows(IClient client, List<IFileSpec> assetFiles) {
        // Only a client root holding a drive letter triggers the local-to-depot lookup; other
        // specs pass through unchanged.
        if (client != null && client.getRoot().contains(":\\")) {
            List<IFileSpec> localFiles = client.localWhere(assetFiles);
            List<String> depotPaths = new ArrayList<>();
            for (IFileSpec spec : localFiles) {
                depotPaths.add(spec.getDepotPathString());
            }

            return FileSpecBuilder.makeFileSpecList(depotPaths);
        }

        return assetFiles;
    }
}
