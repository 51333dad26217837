// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.impl.generic.core.file;

import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IFileSpec;

import java.util.Map;

/**
 * A file spec. The path is kept literally; toString() gives the form sent to the server: the path
 * with literal '#' and '@' written as "#=" and "@=", followed by the revision or range suffix.
 */
public class FileSpec implements IFileSpec {
    private String path;
    private String suffix = "";
    private int endRevision = -1;
    private int changelistId = -1;
    private String fileType;
    private FileAction action;
    private String userName;
    private FileSpecOpStatus opStatus = FileSpecOpStatus.VALID;
    private String statusMessage;

    /**
     * @param pathString path with an optional suffix (#rev, #head, @change, @date, @from,to);
     *                   "#=" and "@=" stand for literal characters
     */
    public FileSpec(String pathString) {
        this(pathString, true);
    }

    /**
     * @param pathString path
     * @param parse false: the whole string is a literal path without revision
     */
    public FileSpec(String pathString, boolean parse) {
        if (!parse) {
            path = pathString;
            return;
        }
        int i = revisionStart(pathString);
        path = (i < 0 ? pathString : pathString.substring(0, i)).replace("#=", "#").replace("@=", "@");
        suffix = i < 0 ? "" : pathString.substring(i);
        if (suffix.matches("#\\d+")) {
            endRevision = Integer.parseInt(suffix.substring(1));
        }
    }

    /**
     * Builds a result spec from a server result map (keys depotFile, rev, change, type, action, user;
     * "error" or "info" for a failed spec).
     *
     * @param map server result
     */
    public FileSpec(Map<String, Object> map) {
        if (map.containsKey("error") || map.containsKey("info")) {
            opStatus = map.containsKey("error") ? FileSpecOpStatus.ERROR : FileSpecOpStatus.INFO;
            statusMessage = String.valueOf(map.containsKey("error") ? map.get("error") : map.get("info"));
        }
        path = (String) map.get("depotFile");
        endRevision = toInt(map.get("rev"));
        changelistId = toInt(map.get("change"));
        suffix = endRevision > 0 ? "#" + endRevision : "";
        fileType = (String) map.get("type");
        userName = (String) map.get("user");
        for (FileAction a : FileAction.values()) {
            if (a.toString().equals(map.get("action"))) {
                action = a;
            }
        }
    }

    /**
     * @param spec spec string as sent to the server
     * @return index of the revision suffix (first '#' or '@' not followed by '='), or -1
     */
    public static int revisionStart(String spec) {
        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            if ((c == '#' || c == '@') && (i + 1 >= spec.length() || spec.charAt(i + 1) != '=')) {
                return i;
            }
        }
        return -1;
    }

    static int toInt(Object o) {
        return o == null ? -1 : (int) Double.parseDouble(o.toString());
    }

    @Override
    public String getDepotPathString() {
        return path;
    }

    @Override
    public int getEndRevision() {
        return endRevision;
    }

    @Override
    public int getChangelistId() {
        return changelistId;
    }

    @Override
    public String getFileType() {
        return fileType;
    }

    @Override
    public FileAction getAction() {
        return action;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public FileSpecOpStatus getOpStatus() {
        return opStatus;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        if (path == null) {
            return opStatus + ": " + statusMessage;
        }
        return path.replace("#", "#=").replace("@", "@=") + suffix;
    }
}
