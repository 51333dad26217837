// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.core.file;

/** Action of a file revision; toString() gives the server's name for it. */
public enum FileAction {
    ADD("add"), EDIT("edit"), DELETE("delete"), BRANCH("branch"), INTEGRATE("integrate"), MOVE_ADD("move/add"),
    MOVE_DELETE("move/delete"), IMPORT("import"), PURGE("purge"), ARCHIVE("archive");

    private final String name;

    FileAction(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
