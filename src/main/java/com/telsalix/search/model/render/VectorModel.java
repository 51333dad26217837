package com.telsalix.search.model.render;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.perforce.connection.CloseableConnection;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Finds the resource files a model format references. init must be called before getFiles, in the
 * order fetchChildren uses. Returned names keep the form written in the model file.
 */
public interface VectorModel {

    /**
     * Reads a local model file and returns the set of resource files it references.
     *
     * @param file local file
     * @return set of referenced resource files
     * @throws IOException if there is an IO issue
     */
    Set<String> getFiles(final File file) throws IOException;

    /**
     * Initialize model with connection, file spec and local temp dir.
     *
     * @param p4 perforce connection
     * @param fileSpec file spec of the model file
     * @param tmpDir local temp dir
     */
    void init(CloseableConnection p4, final IFileSpec fileSpec, final File tmpDir);
}
