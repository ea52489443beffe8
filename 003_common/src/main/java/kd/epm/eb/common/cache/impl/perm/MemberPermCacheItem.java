/*
 * Immutable holder for one cache entry: either the read and write member bitsets of one dimension,
 * or the permission rows over a group of dimensions. The unused parts stay null.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.io.Serializable;
import java.util.BitSet;
import java.util.List;

/**
 * 一个用户在一个维度上的成员权限：读、写权限的成员位集（按成员全局序号）；或一组维度的权限行
 */
public class MemberPermCacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BitSet singleDimReadPermInfo;
    private final BitSet singleDimWritePermInfo;
    /** 多维度组合的权限行 */
    private final List<RowRecord> multiDimPermInfo;

    public MemberPermCacheItem(BitSet singleDimReadPermInfo, BitSet singleDimWritePermInfo) {
        // The single-dimension form; the rows are null.
        this(singleDimReadPermInfo, singleDimWritePermInfo, null);
    }

    public MemberPermCacheItem(BitSet singleDimReadPermInfo, BitSet singleDimWritePermInfo, List<RowRecord> multiDimPermInfo) {
        this.singleDimReadPermInfo = singleDimReadPermInfo;
        this.singleDimWritePermInfo = singleDimWritePermInfo;
        this.multiDimPermInfo = multiDimPermInfo;
    }

    public List<RowRecord> getMultiDimPermInfo() {
        return multiDimPermInfo;
    }

    public BitSet getSingleDimReadPermInfo() {
        return singleDimReadPermInfo;
    }

    public BitSet getSingleDimWritePermInfo() {
        return singleDimWritePermInfo;
    }

    /**
     * Whether no member is readable or writable.
     */
    public boolean isEmpty() {
        // A null bitset counts as empty. The permission rows are not considered, so an item that
        // holds only rows reports empty.
        return (singleDimReadPermInfo == null || singleDimReadPermInfo.isEmpty())
                && (singleDimWritePermInfo == null || singleDimWritePermInfo.isEmpty());
    }
}
