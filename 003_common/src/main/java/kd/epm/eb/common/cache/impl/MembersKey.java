/*
 * Wraps an ordered array of member codes so that it can serve as a hash key. Equality and hash
 * follow the array's contents position by position, so two keys with the same codes in the same
 * order match.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 成员组合键：按维度顺序排列的成员编码，可作 Map 键（按内容比较）
 */
public class MembersKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private String[] keys;

    public MembersKey() {
    }

    public MembersKey(String[] keys) {
        // The array is stored as given and not copied, so changing it after the key is in a map
        // changes its hash and the entry can no longer be found.
        this.keys = keys;
    }

    /**
     * A key from any values, each kept as its text (null stays null).
     */
    public MembersKey(Object[] keys) {
        this.keys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            this.keys[i] = keys[i] == null ? null : keys[i].toString();
        }
    }

    public static MembersKey of(String[] keys) {
        return new MembersKey(keys);
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
