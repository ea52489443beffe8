/*
 * Walks every combination of cube members and returns each as a Member[] whose slots follow the
 * order of the constructor's dimension list. The members come from three sources: row tuples,
 * column tuples and a DimMembers set of other dimensions. Callers first register each dimension's
 * members with addDimension, then assign each dimension to exactly one of rows, columns or others.
 * Every setter reruns check(), and iteration yields nothing until check() passes. Each hasNext()
 * call moves to the next combination, with other members changing fastest, then columns, then
 * rows, while next() hands back the same shared array.
 */
package kd.epm.eb.business.expr;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 按行、列及其他维度成员组合遍历立方体成员
 */
public class CubeIteratorByFloat implements ICubeIterator{

    @Override
    public List<String> getDimNumbers() {
        return dimNumbers;
    }

    /**
     * Sets the slot order of the produced Member[]; the constructor maps each number to its slot
     * in dimIndexMap.
     */
    private final List<String> dimNumbers;

    /**
     * Maps a dimension number to its member number and Member; buildMember resolves tuple strings
     * through it, so a member number not registered here fills its slot with null.
     */
    private final Map<String, Map<String, Member>> dimensionMap = Maps.newHashMapWithExpectedSize(32);

    protected Map<String, Map<String, Member>> getDimensionMap() {
        return dimensionMap;
    }

    /**
     * Holds the dimensions already claimed by rows, columns or others, which stops one dimension
     * from being placed in two groups.
     */
    private final Set<String> dimNumberSet = Sets.newLinkedHashSet();

    protected Set<String> getDimNumberSet() {
        return dimNumberSet;
    }

    @Override
    public void addDimension(@NotNull String dimension, @NotNull List<Member> members) {
        if (StringUtils.isEmpty(dimension) || CollectionUtils.isEmpty(members)) {
            return;
        }
        // Repeated calls for the same dimension merge into one map, and a member number seen again
        // replaces the earlier Member.
        Map<String, Member> memberMap = getDimensionMap().computeIfAbsent(dimension, key -> Maps.newHashMapWithExpectedSize(members.size()));
        for (Member member : members) {
            memberMap.put(member.getNumber(), member);
        }
        check();
    }

    // 返回 false 表示维度已被使用
    protected boolean checkDimension(String dimension) {
        return getDimNumberSet().add(dimension);
    }

    private final Map<String, Integer> dimIndexMap = Maps.newHashMapWithExpectedSize(16);

    protected Map<String, Integer> getDimIndexMap() {
        return dimIndexMap;
    }

    /**
     * Each row is a tuple of member numbers in rowDims order; rowIndexes[i] is the result-array
     * slot of rowDims.get(i).
     */
    private List<String> rowDims = Collections.emptyList();
    private List<String[]> rows = Collections.emptyList();
    private int[] rowIndexes;

    public void setRowRelation(@NotNull List<String> rowDims, @NotNull List<String[]> rows) {
        if (CollectionUtils.isEmpty(rowDims)) {
            return;
        }
        this.rowDims = rowDims;
        rowDims.forEach(
                dim -> {
                    // A dimension already used by columns or others, or listed twice in rowDims,
                    // aborts with KDBizException.
                    if(!checkDimension(dim)) {
                        throw new KDBizException("dimension is repeat.");
                    }
                }
        );
        this.rows = rows;
        this.rowIndexes = new int[rowDims.size()];
        for (int i = 0; i < rowDims.size(); i++) {
            // Every row dimension must be one of the constructor's dimension numbers, otherwise
            // get returns null and the unboxing throws NullPointerException.
            this.rowIndexes[i] = getDimIndexMap().get(rowDims.get(i));
        }
        check();
    }

    public void resetRowRelation(@NotNull List<String> rowDims, @NotNull List<String[]> rows) {
        if (CollectionUtils.isEmpty(rowDims)) {
            return;
        }
        // Releasing the previous row dimensions first lets the new list reuse them without the
        // repeat check throwing.
        if (CollectionUtils.isNotEmpty(getRowDims())) {
            getRowDims().forEach(
                    dim -> getDimNumberSet().remove(dim)
            );
        }

        setRowRelation(rowDims, rows);
    }

    public List<String> getRowDims() {
        return rowDims;
    }

    public List<String[]> getRows() {
        return rows;
    }

    protected int[] getRowIndexes() {
        return rowIndexes;
    }

    private List<String> colDims = Collections.emptyList();
    private List<String[]> cols = Collections.emptyList();
    private int[] colIndexes;

    public void setColRelation(@NotNull List<String> colDims, @NotNull List<String[]> cols) {
        if (CollectionUtils.isEmpty(colDims)) {
            return;
        }
        this.colDims = colDims;
        colDims.forEach(
                dim -> {
                    if(!checkDimension(dim)) {
                        throw new KDBizException("dimension is repeat.");
                    }
                }
        );
        this.cols = cols;
        this.colIndexes = new int[colDims.size()];
        for (int i = 0; i < colDims.size(); i++) {
            this.colIndexes[i] = getDimIndexMap().get(colDims.get(i));
        }
        check();
    }

    public void resetColRelation(@NotNull List<String> colDims, @NotNull List<String[]> cols) {
        if (CollectionUtils.isEmpty(colDims)) {
            return;
        }
        if (CollectionUtils.isNotEmpty(getColDims())) {
            getColDims().forEach(
                    dim -> getDimNumberSet().remove(dim)
            );
        }

        setColRelation(colDims, cols);
    }

    public List<String> getColDims() {
        return colDims;
    }

    public List<String[]> getCols() {
        return cols;
    }

    protected int[] getColIndexes() {
        return colIndexes;
    }

    private DimMembers otherMembers = null;

    protected DimMembers getOtherMembers() {
        return otherMembers;
    }

    protected void setOtherMembers(DimMembers otherMembers) {
        this.otherMembers = otherMembers;
    }

    /**
     * Unlike the row and column setters, an already used dimension is skipped silently here. The
     * DimMembers holder is created on first use.
     */
    public void addRangMembers(String dimension, List<String> members) {
        if (StringUtils.isEmpty(dimension) || CollectionUtils.isEmpty(members)) {
            return;
        }
        if (checkDimension(dimension)) {
            if (getOtherMembers() == null) {
                setOtherMembers(new DimMembers());
            }
            getOtherMembers().addMembers(dimension, members);
            check();
        }
    }

    /**
     * Stays null until the first hasNext(). After that it is the single array every next()
     * returns, so a caller that keeps a result must copy it.
     */
    private Member[] currentMembers = null;

    public CubeIteratorByFloat(@NotNull List<String> dimNumbers) {
        this.dimNumbers = dimNumbers;
        for (int i = 0; i < dimNumbers.size(); i++) {
            dimIndexMap.put(dimNumbers.get(i), i);
        }
    }

    /**
     * A value of -1 means the axis has no dimensions, so getRow/getCol return null and buildMember
     * leaves those slots untouched.
     */
    private int rowIndex = -1;
    private int colIndex = -1;

    @Override
    public boolean hasNext() {
        boolean hasNext = false;
        // An invalid configuration makes hasNext() return false instead of throwing.
        if (isCheck()) {
            if (currentMembers != null) {
                // Each call advances, so calling hasNext() twice without next() skips a
                // combination.
                hasNext = moveNext();
                if (hasNext) {
                    buildMember(getRow(rowIndex), getCol(colIndex), getOther());
                }
            } else {
                // The first call does not move: it builds row 0, column 0 and the first other
                // combination.
                currentMembers = new Member[getDimNumbers().size()];
                if (CollectionUtils.isNotEmpty(getRowDims())) {
                    rowIndex = 0;
                }
                if (CollectionUtils.isNotEmpty(getColDims())) {
                    colIndex = 0;
                }

                buildMember(getRow(rowIndex), getCol(colIndex), getOther());

                hasNext = true;
            }
        }
        return hasNext;
    }

    /**
     * Example: 2 rows, 3 columns and 2 other combinations give (r0,c0,o0), (r0,c0,o1), (r0,c1,o0)
     * and so on. After (r0,c2,o1) the column wraps to 0 and the row advances, for 2×3×2 = 12
     * combinations. The call that would reach row 2 returns false.
     */
    private boolean moveNext() {
        // 先遍历其他
        if (getOtherMembers() != null && getOtherMembers().hasNext()) {
            return true;
        }
        // 再遍历列
        if (CollectionUtils.isNotEmpty(getColDims())) {
            // Resetting the others before stepping the column makes the next getOther() start
            // again from their first combination.
            if (getOtherMembers() != null) {
                getOtherMembers().reset();
            }
            colIndex++;
            if (colIndex < getCols().size()) {
                return true;
            } else if (CollectionUtils.isEmpty(getRowDims())) {
                return false;
            }
        }
        // 最后遍历行
        if (CollectionUtils.isNotEmpty(getRowDims())) {
            if (CollectionUtils.isNotEmpty(getColDims())) {
                // The others were already reset in the column branch, so they are reset here only
                // when there are no columns.
                colIndex = 0;
            } else if (getOtherMembers() != null) {
                getOtherMembers().reset();
            }
            rowIndex++;
            return rowIndex < getRows().size();
        }
        return false;
    }

    private String[] getRow(int row) {
        return row >= 0 && row < getRows().size() ? getRows().get(row) : null;
    }

    private String[] getCol(int col) {
        return col >= 0 && col < getCols().size() ? getCols().get(col) : null;
    }

    private String[] getOther() {
        if (getOtherMembers() != null && getOtherMembers().hasNext()) {
            return getOtherMembers().next();
        }
        return null;
    }

    /**
     * Writes only the slots of the parts passed as non-null, and every other slot keeps its value
     * from the previous combination. For the others, tuple position i is matched to
     * getOtherMembers().getDimensions().get(i).
     */
    protected void buildMember(String[] row, String[] col, String[] members) {
        if (row != null) {
            for (int index = 0; index < getRowIndexes().length; index++) {
                String dimNumber = getRowDims().get(index);
                String memberNumber = row[index];
                currentMembers[getRowIndexes()[index]] = getDimensionMap().get(dimNumber).get(memberNumber);
            }
        }
        if (col != null) {
            for (int index = 0; index < getColIndexes().length; index++) {
                String dimNumber = getColDims().get(index);
                String memberNumber = col[index];
                currentMembers[getColIndexes()[index]] = getDimensionMap().get(dimNumber).get(memberNumber);
            }
        }
        if (members != null) {
            for (int index = 0; index < members.length; index++) {
                String dimNumber = getOtherMembers().getDimensions().get(index);
                String memberNumber = members[index];
                currentMembers[getDimIndexMap().get(dimNumber)] = getDimensionMap().get(dimNumber).get(memberNumber);
            }
        }
    }

    private boolean check = false;

    public boolean isCheck() {
        return check;
    }

    protected void check() {
        // The first gate compares counts only: the number of dimensions with registered members
        // must equal the number of dimension numbers.
        check = CollectionUtils.isNotEmpty(getDimNumbers()) && getDimensionMap().size() == getDimNumbers().size();
        if (!check) {
            return;
        }
        int rowSize = getRowDims().size();
        int colSize = getColDims().size();
        int otherSize = getOtherMembers() != null ? getOtherMembers().getDimensions().size() : 0;

        // 维度和非空
        check = getDimNumbers().size() == rowSize + colSize + otherSize;
        if (!check) {
            return;
        }
        // 行、列校验
        check = checkRows() && checkCols();
    }

    protected boolean checkRows() {
        // An axis is consistent when its dimensions and its tuples are both empty or both
        // non-empty.
        return (CollectionUtils.isEmpty(getRowDims()) && CollectionUtils.isEmpty(getRows()))
                || (CollectionUtils.isNotEmpty(getRowDims()) && CollectionUtils.isNotEmpty(getRows()));
    }

    protected boolean checkCols() {
        return (CollectionUtils.isEmpty(getColDims()) && CollectionUtils.isEmpty(getCols()))
                || (CollectionUtils.isNotEmpty(getColDims()) && CollectionUtils.isNotEmpty(getCols()));
    }


    @Override
    public Member[] next() {
        // Does not advance: it returns the array filled by the last hasNext(), or null before the
        // first call.
        return currentMembers;
    }
}
