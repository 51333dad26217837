package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSize;

import java.util.List;

/**
 * Indexing estimate: {"fileCount": 2357, "totalSize": 134050945, "latency": 6.35, "estimate": 430.6}.
 */
public class SizeEstimateModel {
    // Assumed content transfer and parsing rate, in bytes per second
    private static final float BYTES_PER_SECOND = 1_000_000f;

    private long fileCount;
    private long totalSize;
    private final float latency;
    private final float estimate;

    /**
     * @param sizes   summed file sizes, one entry per file spec
     * @param latency average server round trip in ms
     */
    public SizeEstimateModel(List<IFileSize> sizes, float latency) {
        for (IFileSize size : sizes) {
            fileCount += size.getFileCount();
            totalSize += size.getFileSize();
        }
        this.latency = latency;
        // Seconds: one round trip per file plus the time to fetch and parse all content
        this.estimate = fileCount * latency / 1000f + totalSize / BYTES_PER_SECOND;
    }
}
