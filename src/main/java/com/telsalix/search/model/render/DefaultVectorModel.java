/*
 * Base for vector models that copy files referenced by a depot file into a local temporary
 * directory. init must be called first to set the connection, the base file spec and the
 * directory. printFile then resolves a resource against the base file's depot folder, fetches its
 * contents and writes them under the temporary directory. It returns the local File whether or not
 * anything was written. With a null connection, printing only logs the target path.
 */
package com.telsalix.search.model.render;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.search.Service;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DefaultVectorModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultVectorModel.class);

    private CloseableConnection p4;
    private File tmpDir;
    private IFileSpec base;

    public void init(CloseableConnection p4, IFileSpec base, File tmpdir) {
        this.p4 = p4;
        this.base = base;
        tmpDir = tmpdir;
    }

    /**
     * Retrieve a file from the depot and print to local filesystem
     * @param resource the name of the file to print, relative to the directory of the base file
     * @return the file that was printed to local filesystem
     */
    protected File printFile(String resource) {
        // The target is built before any check, so every branch returns the same File, written or
        // not.
        File targetFile = new File(tmpDir, resource);
        if (p4 == null) {
            LOGGER.info("mocked print: " + targetFile.getAbsolutePath());
            return targetFile;
        }
        // Canonical paths catch resources such as "../x" that would land outside the temporary
        // directory; such resources are logged and not fetched.
        if (!isWithinTmpDir(targetFile)) {
            LOGGER.warn("Child file outside of temporary directory: " + resource);
            return targetFile;
        }
        LOGGER.debug("... printing child: " + resource);
        IFileSpec child = buildChild(resource);
        GetFileContentsOptions opts = new GetFileContentsOptions();
        // With the header line turned off, the stream carries only the file's contents, which are
        // copied to disk as is.
        opts.setNoHeaderLine(true);
        // Errors from the fetch or the copy are logged, not thrown. Callers get the File back
        // either way and must check that it exists.
        try (InputStream stream = Service.retry(() -> this.p4.getFileContents(Collections.singletonList(child), opts))) {
            FileUtils.copyInputStreamToFile(stream, targetFile);
            LOGGER.debug("... child location: " + targetFile.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.warn("Unable to access child file: " + e.getLocalizedMessage());
        } catch (Exception e) {
            LOGGER.warn("getResources error: " + e.getLocalizedMessage());
        }
        return targetFile;
    }

    private boolean isWithinTmpDir(File file) {
        File dir = tmpDir != null ? tmpDir : new File("");
        try {
            Path basePath = dir.getCanonicalFile().toPath();
            return file.getCanonicalFile().toPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins the resource onto the folder of the base depot path. For example, base //depot/a/b.svg
     * and resource img/c.png give //depot/a/img/c.png.
     */
    private IFileSpec buildChild(String file) {
        String path = base.getDepotPathString();
        String parentString = path.substring(0, path.lastIndexOf("/"));
        String fileString = parentString + "/" + file;
        LOGGER.debug("... child depotPath: " + fileString);
        return new FileSpec(fileString, false);
    }
}
