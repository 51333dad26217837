/*
 * Turns one file revision and its changelist into an asset record. The parent constructor captures
 * the depot path and revision. This constructor adds the change number, the changelist time in
 * epoch milliseconds, the file name parsed from the depot path, and the type, action, user and
 * size. The no-argument constructor leaves every field at its default.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.search.perforce.connection.P4JavaHelper;

public class AssetModel extends PartialAssetModel implements IDataModel {
    private long change;
    private long date;
    private String fileName;
    private long fileSize;
    private String fileType;
    private String action;
    private String user;

    public AssetModel() {
    }

    public AssetModel(IChangelist changelist, IFileSpec file) throws Exception {
        super(file);
        this.change = file.getChangelistId();
        this.date = changelist.getDate().getTime();
        // Reads the depot path that the parent constructor set from the file spec.
        this.fileName = P4JavaHelper.parseFileName(this.getDepotFile());
        this.fileType = file.getFileType();
        this.action = file.getAction().toString();
        this.user = file.getUserName();
        // The spec must be an ExtendedFileSpec; any other IFileSpec makes this cast throw
        // ClassCastException, which leaves the constructor.
        ExtendedFileSpec extendedFileSpec = (ExtendedFileSpec) file;
        this.fileSize = extendedFileSpec.getFileSize();
    }

    public long getChange() {
        return change;
    }

    public long getDate() {
        return date;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public String getAction() {
        return action;
    }

    public String getUser() {
        return user;
    }

}
