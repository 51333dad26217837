/*
 * Maps a user summary to an indexable record of login name, full name and email, identified by the
 * login name alone, so a login of build gives user-build.
 */
package com.telsalix.search.model;

import com.telsalix.p4java.core.IUserSummary;

public class UserModel extends ElasticModel implements IDataModel {

    public static final String TYPE = "user";
    /**
     * Instance copy of TYPE, so each object carries its type and returns it through getType.
     */
    private String type = "user";
    private String user;
    private String fullName;
    private String email;

    public UserModel() {
    }

    public UserModel(IUserSummary userSummary) {
        this.user = userSummary.getLoginName();
        this.fullName = userSummary.getFullName();
        this.email = userSummary.getEmail();
    }

    @Override
    public String getId() {
        return "user-" + user;
    }

    public String getType() {
        return type;
    }

    public String getUser() {
        return this.user;
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getEmail() {
        return this.email;
    }

}
