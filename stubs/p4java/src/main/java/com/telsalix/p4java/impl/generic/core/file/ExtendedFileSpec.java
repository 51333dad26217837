// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.generic.core.file;

import com.telsalix.p4java.core.file.IExtendedFileSpec;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** A file spec with file status data: size, digest and attributes. */
public class ExtendedFileSpec extends FileSpec implements IExtendedFileSpec {
    private final long fileSize;
    private final String digest;
    private final Map<String, byte[]> attributes = new HashMap<>();

    /**
     * @param map server result: the FileSpec keys plus fileSize, digest and "attr-&lt;name&gt;" (base64)
     */
    public ExtendedFileSpec(Map<String, Object> map) {
        super(map);
        Object size = map.get("fileSize");
        fileSize = size == null ? 0L : (long) Double.parseDouble(size.toString());
        digest = (String) map.get("digest");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getKey().startsWith("attr-") && e.getValue() != null) {
                attributes.put(e.getKey().substring(5), Base64.getDecoder().decode(e.getValue().toString()));
            }
        }
    }

    /** @return size in bytes (0 for deleted revisions) */
    public long getFileSize() {
        return fileSize;
    }

    /** @return MD5 of the content, upper-case hex, or null */
    public String getDigest() {
        return digest;
    }

    @Override
    public Map<String, byte[]> getAttributes() {
        return attributes;
    }
}
