/*
 * Builds the searchable record for one revision of a depot file. The IFileSpec constructor takes
 * the depot path, file name and end revision from the spec. The blur string and the list of
 * detected TagModel entries are filled in later through their setters. The identifier joins a type
 * prefix, the path and the revision, so each revision gets its own record.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.model.autodetect.TagModel;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.util.ArrayList;
import java.util.List;

public class PartialContentModel extends ElasticModel implements IDataModel {

    public static final String TAG_BLUR = "blur";
    public static final String TAG_THUMB = "thumb";
    public static final String TAG_PREVIEW = "preview";
    public static final String TAG_AUTO_DETECT = "dam_autotag_";
    public static final String TAG_CUSTOM = "dam_custom_";
    public static final String TYPE = "content";
    private String type = "content";
    private String depotFile;
    private String fileName;
    private int rev;
    private String blur;
    private List<TagModel> detected;
    /**
     * Marked transient, so serializers that honour the modifier leave the spec out of the stored
     * record; it is set only by the IFileSpec constructor and stays null otherwise.
     */
    private transient IFileSpec file;

    public PartialContentModel() {
    }

    public PartialContentModel(IFileSpec file) throws Exception {
        this.depotFile = file.getDepotPathString();
        this.fileName = P4JavaHelper.parseFileName(depotFile);
        this.rev = file.getEndRevision();
        // Starts empty here but stays null on objects made with the no-argument constructor.
        this.detected = new ArrayList<>();
        this.file = file;
    }

    @Override
    public String getId() {
        // For example, //depot/art/a.png at revision 3 gives content-//depot/art/a.png#3.
        return "content-" + depotFile + "#" + rev;
    }

    public String getDepotFile() {
        return depotFile;
    }

    public int getRev() {
        return rev;
    }

    public String getFileName() {
        return fileName;
    }

    public String getBlur() {
        return blur;
    }

    public void setBlur(String blur) {
        this.blur = blur;
    }

    public List<TagModel> getDetected() {
        return this.detected;
    }

    public void setDetected(List<TagModel> detected) {
        this.detected = detected;
    }

    public String getType() {
        return this.type;
    }

}
