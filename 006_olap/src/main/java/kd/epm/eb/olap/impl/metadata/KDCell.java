/*
 * Represents one multidimensional cell: an ordered array of member numbers held in a KDCellMeta,
 * plus a current value, an optional previous value, an id and a detail flag. Factories build cells
 * from member arrays, or from query rows whose column 0 is the value. isDetail, hasWrite and
 * dimKey pair member i with dimension i of a caller-supplied array, skip positions whose dimension
 * is the "null" placeholder, and stop at the shorter array. The string key joins the numbers with
 * "#", while the dim keys fold member ids into a long hash.
 */
package kd.epm.eb.olap.impl.metadata;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCellMeta;
import kd.epm.eb.olap.api.metadata.IOlapBase;
import kd.epm.eb.olap.impl.base.KDValue;

/**
 * 多维数据单元：按维度顺序的成员编码与值
 */
public class KDCell implements IKDCell {

    /** 维度编码为空时使用的空维度 */
    public static final String DIMENSION_NULL_NUMBER = "null";

    private final IKDCellMeta meta;

    private Long id;

    private IKDValue value;

    private IKDValue oldValue;

    /**
     * Set only through setDetail; isDetail computes its answer afresh and neither reads nor writes
     * this field.
     */
    private boolean detail;

    private KDCell(IKDCellMeta meta) {
        this.meta = meta;
    }

    public static KDCell of(String[] members) {
        return new KDCell(new KDCellMeta(members, null));
    }

    public static KDCell of(String[] members, String[] dimensions) {
        return new KDCell(new KDCellMeta(members, dimensions));
    }

    /**
     * 一行查询结果（读取器的行）：第0列是值，其后都是成员编码；有空成员时不能组成单元，返回 null
     */
    public static KDCell of(Object[] row) {
        return of(row, false);
    }

    /**
     * @param allowEmpty 为 true 时空成员按空串处理，总能组成单元
     */
    public static KDCell of(Object[] row, boolean allowEmpty) {
        // A row needs the value column plus at least one member column, so a null or shorter row
        // gives null.
        if (row == null || row.length < 2) {
            return null;
        }
        String[] members = new String[row.length - 1];
        for (int i = 0; i < members.length; i++) {
            Object member = row[i + 1];
            // Blank means null or whitespace only. With allowEmpty the original text is kept, so a
            // row [5, " "] yields member " " and a null member yields "".
            if (member == null || member.toString().trim().isEmpty()) {
                if (!allowEmpty) {
                    return null;
                }
                members[i] = member == null ? "" : member.toString();
            } else {
                members[i] = member.toString();
            }
        }
        KDCell cell = of(members);
        // The value is taken from column 0 only after every member column has passed.
        cell.setValue(KDValue.valueOf(row[0]));
        return cell;
    }

    @Override
    public IKDCellMeta getMeta() {
        return meta;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public IKDValue getValue() {
        return value;
    }

    @Override
    public void setValue(IKDValue value) {
        this.value = value;
    }

    @Override
    public IKDValue getOldValue() {
        return oldValue;
    }

    @Override
    public void setOldValue(IKDValue oldValue) {
        this.oldValue = oldValue;
    }

    /**
     * 各维度成员都是末级时为明细单元
     */
    @Override
    public boolean isDetail(IModelCacheHelper modelCacheHelper, String[] dimArray, Long bizModelId) {
        String[] number = meta.getNumber();
        for (int i = 0; i < dimArray.length && i < number.length; i++) {
            if (DIMENSION_NULL_NUMBER.equals(dimArray[i])) {
                continue;
            }
            // A member missing from the model cache counts as not a leaf, so one unknown number
            // makes the whole cell non-detail.
            Member member = modelCacheHelper.getMember(dimArray[i], null, number[i]);
            if (member == null || !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    @Override
    public boolean getDetail() {
        return detail;
    }

    @Override
    public boolean hasWrite(IMemberPermCache memberPermCache, String[] allDims, Map<String, Long> entityMemberIds) {
        // A null permission cache, or root permission, grants write on every cell without looking
        // at its members.
        if (memberPermCache == null || memberPermCache.isHasRootPerm()) {
            return true;
        }
        String[] number = meta.getNumber();
        // Every non-placeholder position needs write permission on its member; the first one
        // without it ends the check with false.
        for (int i = 0; i < allDims.length && i < number.length; i++) {
            if (DIMENSION_NULL_NUMBER.equals(allDims[i])) {
                continue;
            }
            if (!memberPermCache.hasWritePerm(allDims[i], number[i], null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param entityItems 参与锁定判断的维度位置
     */
    @Override
    public boolean isLock(IBgmdDataLockCache cache, int[] entityItems) {
        // Without a lock cache nothing is treated as locked.
        if (cache == null) {
            return false;
        }
        String[] number = meta.getNumber();
        String[] dims = meta.getDimensions();
        Map<String, String> dimMembers = new HashMap<>(entityItems.length);
        for (int index : entityItems) {
            // Each index must lie within the numbers, and within the dimensions when present.
            // Without dimension names the index text becomes the key, e.g. index 2 maps "2" to
            // number[2].
            dimMembers.put(dims != null ? dims[index] : String.valueOf(index), number[index]);
        }
        return cache.isDataLock(dimMembers);
    }

    @Override
    public boolean compareValue(IKDCell other) {
        if (other == null) {
            return false;
        }
        // Only current values are compared, via Objects.equals, so two cells whose values are both
        // null count as equal.
        return Objects.equals(value, other.getValue());
    }

    @Override
    public String getKey() {
        // e.g. numbers {"A","B","C"} give "A#B#C".
        return String.join("#", meta.getNumber());
    }

    @Override
    public String getKey(IOlapBase ctx) {
        // ctx is ignored; the key depends only on the member numbers.
        return getKey();
    }

    @Override
    public Long getDimKey(IOlapBase ctx) {
        return getDimKey(ctx, null);
    }

    /**
     * 由各维度成员 id 组合出的单元键，只看数据集维度，跳过空维度
     */
    @Override
    public Long getDimKey(IOlapBase ctx, LogStats log) {
        return dimKey(ctx, false);
    }

    @Override
    public Long getDimKeyByAll(IOlapBase ibase) {
        return getDimKeyByAll(ibase, null);
    }

    /**
     * 同 getDimKey，但空维度也参与组合
     */
    @Override
    public Long getDimKeyByAll(IOlapBase ibase, LogStats log) {
        return dimKey(ibase, true);
    }

    /**
     * Starts at 17 and, for each position used, computes key*31+memberKey, with long overflow
     * wrapping silently. E.g. two members with ids 5 and 7 give 17*31+5=532, then 532*31+7=16499.
     */
    private Long dimKey(IOlapBase ctx, boolean all) {
        String[] dims = ctx.getDimensions();
        String[] number = meta.getNumber();
        long key = 17L;
        for (int i = 0; i < dims.length && i < number.length; i++) {
            boolean nullDim = DIMENSION_NULL_NUMBER.equals(dims[i]);
            if (nullDim && !all) {
                continue;
            }
            long memberKey;
            if (nullDim) {
                // A placeholder dimension included by the all variant adds 0, but it still shifts
                // the key through the multiply step.
                memberKey = 0L;
            } else {
                Member member = ctx.getModelCache().getMember(dims[i], null, number[i]);
                // A number not found in the model cache falls back to its string hash code instead
                // of a member id.
                memberKey = member == null ? number[i].hashCode() : member.getId();
            }
            key = key * 31 + memberKey;
        }
        return key;
    }

    @Override
    public String toString() {
        // The output is the joined key, "=", then the value's own toString, e.g. A#B=... for two
        // members.
        return getKey() + "=" + value;
    }
}
