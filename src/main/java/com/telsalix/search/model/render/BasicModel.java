/*
 * Vector model with no dependent files: getFiles returns a new empty set for any file.
 */
package com.telsalix.search.model.render;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class BasicModel extends DefaultVectorModel implements VectorModel {
    @Override
    public Set<String> getFiles(File file) throws IOException {
        return new HashSet<>();
    }
}
