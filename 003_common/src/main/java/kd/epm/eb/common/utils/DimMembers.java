/*
 * Holds one member list per dimension and walks their cartesian product like an odometer.
 * addMembers and clear change the lists and reset the walk; next then steps through it with the
 * last dimension moving fastest. With [a, b] and [x, y, z], next gives a-x, a-y, a-z, b-x, b-y,
 * b-z, then null.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多维成员组合迭代：每个维度一组成员，依次给出所有组合（最后一个维度变化最快）
 */
public class DimMembers {

    private final List<String> dimensions = new ArrayList<>();
    private final List<List<String>> members = new ArrayList<>();
    private int[] index = null;
    private boolean end = false;

    /**
     * Adds the members of a dimension; a dimension added again gets the members appended.
     */
    public void addMembers(String dimension, List<String> dimMembers) {
        // A null dimension skips the lookup, so each unnamed list becomes a dimension of its own
        // instead of merging with an earlier null entry.
        int pos = dimension == null ? -1 : dimensions.indexOf(dimension);
        if (pos >= 0) {
            members.get(pos).addAll(dimMembers);
        } else {
            dimensions.add(dimension);
            // Copied, so a later append for the same dimension does not change the caller's list.
            members.add(new ArrayList<>(dimMembers));
        }
        reset();
    }

    /**
     * Adds one more (unnamed) dimension with these members.
     */
    public void addMembers(List<String> dimMembers) {
        addMembers(null, dimMembers);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void clear() {
        dimensions.clear();
        members.clear();
        reset();
    }

    /**
     * Starts again from the first combination.
     */
    public void reset() {
        index = new int[members.size()];
        // No dimensions, or any dimension with no members, means there are no combinations at all.
        end = members.isEmpty();
        for (List<String> list : members) {
            if (list.isEmpty()) {
                end = true;
            }
        }
    }

    public boolean hasNext() {
        if (index == null) {
            reset();
        }
        return !end;
    }

    /**
     * The current combination, one member per dimension in the order they were added.
     */
    public String[] next() {
        if (!hasNext()) {
            return null;
        }
        String[] combination = new String[members.size()];
        for (int i = 0; i < combination.length; i++) {
            combination[i] = members.get(i).get(index[i]);
        }
        int pos = index.length - 1;
        // Advance the last index; on overflow set it back to 0 and carry into the previous one.
        // Carrying past the first index means every combination has been given.
        while (pos >= 0 && ++index[pos] == members.get(pos).size()) {
            index[pos] = 0;
            pos--;
        }
        end = pos < 0;
        return combination;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimensions.size(); i++) {
            sb.append(dimensions.get(i)).append('=').append(members.get(i)).append(';');
        }
        return sb.toString();
    }
}
