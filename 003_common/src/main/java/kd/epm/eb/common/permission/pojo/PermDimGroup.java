/*
 * Names a group of dimensions given permission together, holding the dimension rows and their
 * short numbers joined as one string; getDimNums lists their numbers in group order.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * A group of dimensions whose members are given permission together.
 */
public class PermDimGroup {

    private final String name;

    private final List<BasedataPojo> dimGroup;

    /** Short numbers of the dimensions, as "!A!B!". */
    private final String dimShortNumStr;

    public PermDimGroup(String name, List<BasedataPojo> dimGroup, String dimShortNumStr) {
        this.name = name;
        this.dimGroup = dimGroup;
        this.dimShortNumStr = dimShortNumStr;
    }

    public String getName() {
        return name;
    }

    public List<BasedataPojo> getDimGroup() {
        return dimGroup;
    }

    /**
     * Builds a new list on each call, one number per dimension in list order; an empty group gives
     * an empty list.
     */
    public List<String> getDimNums() {
        List<String> dimNums = new ArrayList<>(dimGroup.size());
        dimGroup.forEach(dim -> dimNums.add(dim.getNumber()));
        return dimNums;
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }
}
