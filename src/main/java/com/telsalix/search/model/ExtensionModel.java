package com.telsalix.search.model;

import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.search.configuration.ServiceConfiguration;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * An installed server extension, e.g. {"namespace": "...", "extension": "...-asset", "rev": "1",
 * "uuid": "...", "version": "2022.4.2398113", "outOfDate": false}.
 */
public class ExtensionModel {
    private final String namespace;
    private final String extension;
    private final String rev;
    private final String uuid;
    private final String version;
    private final boolean outOfDate;

    /**
     * @param summary extension as listed by the server
     */
    public ExtensionModel(ExtensionSummary summary) {
        this.namespace = summary.getNameSpace();
        this.extension = summary.getExtName();
        // Kept as text, e.g. revision 1 gives "1".
        this.rev = String.valueOf(summary.getRevision());
        this.uuid = summary.getUuid();
        this.version = summary.getVersion();
        // Older than this service's build; a missing version counts as older
        ComparableVersion build = new ComparableVersion(ServiceConfiguration.getBuildVersion());
        // Version parts compare numerically, so "2022.4.9" is older than "2022.4.10", unlike a
        // plain string comparison. A version equal to the build is not out of date.
        this.outOfDate = version == null || new ComparableVersion(version).compareTo(build) < 0;
    }

    /**
     * @return extension name
     */
    public String getExtension() {
        return extension;
    }

    /**
     * @return extension namespace
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @return true if the installed version is older than this service's build
     */
    public boolean isOutOfDate() {
        return outOfDate;
    }
}
