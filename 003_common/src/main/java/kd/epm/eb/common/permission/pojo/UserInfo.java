/*
 * Holds the id, number and name of a user or user group that permissions go to, all fixed at
 * construction.
 */
package kd.epm.eb.common.permission.pojo;

/**
 * A user or a user group that permissions are given to.
 */
public class UserInfo {

    private final Long id;
    private final String number;
    private final String name;
    /**
     * True for a user group, false for a single user.
     */
    private final boolean userGroup;

    public UserInfo(Long id, String number, String name, boolean userGroup) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.userGroup = userGroup;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isUserGroup() {
        return userGroup;
    }
}
