/*
 * Indexes one user as a single task. The constructor names the task after the login name and marks
 * it loaded. call() wraps the user summary in a UserModel, sends it to the search index, and
 * records either a completed or a failed state.
 */
package com.telsalix.search.indexer.users;

import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.search.elastic.PerforceIndex;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.indexer.IndexException;
import com.telsalix.search.indexer.IndexStats;
import com.telsalix.search.indexer.SimpleIndexTask;
import com.telsalix.search.model.UserModel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserIndexTask extends SimpleIndexTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserIndexTask.class);
    /**
     * Each task creates its own index client when it is constructed.
     */
    final private PerforceIndex index = new PerforceIndex();
    final private IUserSummary userSummary;

    public UserIndexTask(IUserSummary userSummary) throws IOException, HSElasticException {
        super("user-" + userSummary.getLoginName());
        this.userSummary = userSummary;
        update(IndexStats.STATE.LOADED);
    }

    @Override
    public IndexStats call() throws Exception {
        try {
            LOGGER.debug("Starting task: " + getID());
            UserModel userModel = new UserModel(userSummary);
            index.indexData(userModel);
            LOGGER.debug("Finished task: " + getID());
        } catch (Exception e) {
            // The state is set to FAILED before the exception is wrapped and rethrown, so the
            // task's stats show the failure even though call() returns nothing.
            update(IndexStats.STATE.FAILED);
            LOGGER.error("Task run error: " + e.getLocalizedMessage(), e);
            throw new IndexException(e);
        }
        // Reached only when indexing did not throw; the stats returned by update become the task's
        // result.
        return update(IndexStats.STATE.COMPLETED);
    }

}
