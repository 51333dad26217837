// Stand-in for the client library com.telsalix.p4java (version-control server client), written from its
// callers in src/main/java because the library itself can't be had. Only the members the service uses.
package com.telsalix.p4java.graph;

import java.util.Date;

/** A commit of a graph repo. */
public interface ICommit {
    /** Commit kind. */
    enum Action {
        COMMIT("commit"), MERGE("merge");

        private final String key;

        Action(String key) {
            this.key = key;
        }

        /** @return action name */
        public String getKey() {
            return key;
        }
    }

    /** @return commit sha */
    String getCommit();

    /** @return tree sha */
    String getTree();

    /** @return commit kind */
    Action getAction();

    /** @return author */
    String getAuthor();

    /** @return author email */
    String getAuthorEmail();

    /** @return author date */
    Date getDate();

    /** @return committer */
    String getCommitter();

    /** @return committer email */
    String getCommitterEmail();

    /** @return commit date */
    Date getCommitterDate();

    /** @return message */
    String getDescription();
}
