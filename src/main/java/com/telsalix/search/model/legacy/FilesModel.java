/*
 * Flat view of one file revision, copied field by field from a ContentModel: time, file type,
 * depot path, revision, action and change number.
 */
package com.telsalix.search.model.legacy;

import com.telsalix.search.model.ContentModel;

public class FilesModel {

    private long time;
    private String type;
    private String depotFile;
    private int rev;
    private String action;
    private long change;

    public FilesModel() {
    }

    public FilesModel(ContentModel contentModel) {
        // time takes the content model's date value unchanged.
        time = contentModel.getDate();
        type = contentModel.getFileType();
        depotFile = contentModel.getDepotFile();
        rev = contentModel.getRev();
        action = contentModel.getAction();
        change = contentModel.getChange();
    }

}
