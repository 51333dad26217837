/*
 * Turns a graph-depot commit into a search document whose id is "graph-commit-" plus the commit
 * string. It copies the tree, the action key, author and committer names, emails and dates, and
 * the description.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.graph.ICommit;

import java.util.Date;

public class GraphCommitModel extends ElasticModel implements IDataModel {
    public static final String TYPE = "graph-commit";
    private String commit;
    private String tree;
    private String action;
    private String author;
    private String authorEmail;
    private Date date;
    private String committer;
    private String committerEmail;
    private Date committerDate;
    private String description;

    /**
     * Leaves every field null.
     */
    public GraphCommitModel() {

    }

    public GraphCommitModel(ICommit commit) throws P4JavaException {
        this.commit = commit.getCommit();
        this.tree = commit.getTree();
        // Only the action's key string is stored, so getAction() must not return null here.
        this.action = commit.getAction().getKey();
        this.author = commit.getAuthor();
        this.authorEmail = commit.getAuthorEmail();
        this.date = commit.getDate();
        this.committer = commit.getCommitter();
        this.committerEmail = commit.getCommitterEmail();
        this.committerDate = commit.getCommitterDate();
        this.description = commit.getDescription();
    }

    @Override
    public String getId() {
        return "graph-commit-" + commit;
    }
}
