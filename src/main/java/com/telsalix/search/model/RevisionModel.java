/*
 * Captures the metadata of one file revision for indexing: depot path, revision, change number,
 * submit time, name, size, type, action, user and digest. All of it is copied from a changelist
 * and a file spec at construction. No setters follow. The identifier ties the record to its path
 * and revision.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.search.perforce.connection.P4JavaHelper;

public class RevisionModel extends ElasticModel implements IDataModel {

    public static final String TYPE = "revision";
    private String type = "revision";
    private String depotFile;
    private int rev;
    private long change;
    private long date;
    private String fileName;
    private long fileSize;
    private String fileType;
    private String action;
    private String user;
    private String digest;

    public RevisionModel() {
    }

    public RevisionModel(IChangelist changelist, IFileSpec file) throws Exception {
        this.depotFile = file.getDepotPathString();
        this.rev = file.getEndRevision();
        this.change = file.getChangelistId();
        // Stored as milliseconds since the epoch, taken from the changelist's date, while the
        // change number itself comes from the file spec.
        this.date = changelist.getDate().getTime();
        this.fileName = P4JavaHelper.parseFileName(depotFile);
        this.fileType = file.getFileType();
        this.action = file.getAction().toString();
        this.user = file.getUserName();
        // The spec must be an ExtendedFileSpec, which carries size and digest; any other
        // implementation makes this cast throw ClassCastException.
        ExtendedFileSpec extendedFileSpec = (ExtendedFileSpec) file;
        this.fileSize = extendedFileSpec.getFileSize();
        this.digest = extendedFileSpec.getDigest();
    }

    @Override
    public String getId() {
        // For example, revision 5 of //depot/x.txt gives revision-//depot/x.txt#5.
        return "revision-" + depotFile + "#" + rev;
    }

    public String getType() {
        return this.type;
    }

    public long getChange() {
        return change;
    }

    public long getDate() {
        return date;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public String getAction() {
        return action;
    }

    public String getFileType() {
        return fileType;
    }

    public int getRev() {
        return rev;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getDigest() {
        return digest;
    }

}
