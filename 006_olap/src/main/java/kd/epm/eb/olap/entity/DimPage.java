/*
 * Immutable pairing of a dimension number with one page of its members. The list is kept as
 * passed, not copied, so later changes to it show through.
 */
package kd.epm.eb.olap.entity;

import java.util.List;

/**
 * 按维度分页时一个维度的一页成员
 */
public class DimPage {

    private final String dimNumber;

    private final List<String> members;

    public DimPage(String dimNumber, List<String> members) {
        this.dimNumber = dimNumber;
        this.members = members;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public List<String> getMembers() {
        return members;
    }
}
