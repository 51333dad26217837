// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.generic.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** File content spooled to a temp file; closing the stream deletes the file. */
public class TempFileInputStream extends FileInputStream {
    private final File tmpFile;

    /**
     * @param tmpFile the spooled content
     * @throws FileNotFoundException when the file is gone
     */
    public TempFileInputStream(File tmpFile) throws FileNotFoundException {
        super(tmpFile);
        this.tmpFile = tmpFile;
    }

    /** @return the temp file, present until close() */
    public File getTmpFile() {
        return tmpFile;
    }

    @Override
    public void close() throws IOException {
        super.close();
        Files.deleteIfExists(tmpFile.toPath());
    }
}
