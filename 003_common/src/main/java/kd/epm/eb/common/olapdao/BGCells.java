/*
 * Builds BGCell objects from two row sources and flattens them back into rows. From an MDX result,
 * each cell's member context is keyed by dimension caption and completed from fixed members. From
 * object rows, column 0 is the value and column i + 1 is the member of the i-th selected
 * dimension, and toArray reproduces that layout for writing.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.MdxResult;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.common.cache.impl.AbstractDimension;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.utils.StringUtils;

public class BGCells {

    public static List<BGCell> of(MdxResult rst, List<FixMember> fixMembers, List<Dimension> dimensionList) {
        List<BGCell> list = Lists.newArrayListWithExpectedSize(rst.getCellCount());
        // Collectors.toMap throws on duplicate keys, so short numbers and fixed-member dimension
        // numbers must each be unique.
        Map<String, String> shortMap = dimensionList.stream().collect(Collectors.toMap(AbstractDimension::getShortNumber, BaseCache::getNumber));
        List<String> dims = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Map<String, String> fixMemberCollect = fixMembers.stream().collect(Collectors.toMap(k -> k.getDimNumber(), v -> v.getMemberNumber()));
        for (Iterator<Cell> ite = rst.getCellIterator(); ite.hasNext(); ) {
            Cell cell = ite.next();
            list.add(of(cell, fixMemberCollect, shortMap, dims));
        }
        return list;
    }

    /**
     * Only dimensions listed in dims reach the cell, and the MDX member wins over the fixed one.
     * For example, dims [Account, Year] with the cell giving only Account=A1 and a fixed Year=FY1
     * yields {Account=A1, Year=FY1}. When neither source has a member, the entry is null.
     */
    public static BGCell of(Cell cell, Map<String, String> fixMembers, Map<String, String> shortMap, List<String> dims) {
        Member[] members = cell.getMemberContext();
        Map<String, String> mdxCellCollect = Maps.newHashMapWithExpectedSize(members.length);
        for (Member _member : members) {
            mdxCellCollect.put(_member.getDimension().getCaption(), _member.getName());
        }
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(members.length);
        for (String dim : dims) {
            String number = mdxCellCollect.get(dim);
            if (StringUtils.isEmpty(number)) {
                number = fixMembers.get(dim);
            }
            memberMap.put(dim, number);
        }
        return new BGCell(memberMap, cell.getValue());
    }

    /**
     * Produces the value-first row that the Object[] overloads of of read back; dimensions missing
     * from the cell give null.
     */
    public static Object[] toArray(BGCell cell, List<String> writeDims) {
        Object[] values = new Object[writeDims.size() + 1];
        values[0] = cell.getValue();
        Map<String, String> memberMap = cell.getMemberMap();
        for (int i = 0; i < writeDims.size(); i++) {
            String dimNumber = writeDims.get(i);
            values[i + 1] = memberMap.get(dimNumber);
        }
        return values;
    }

    public static BGCell of(Object[] row, List<String> selectDims) {
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(selectDims.size());
        Object value = row[0];
        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            // Members are stored through toString, so a null member column throws a
            // NullPointerException.
            memberMap.put(dimNumber, row[i + 1].toString());
        }
        return new BGCell(memberMap, value);
    }

    public static BGCell of(Object[] row, List<String> selectDims, ObjectCache memberCache) {
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(selectDims.size());
        Object value = row[0];
        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            // Works like the overload above, except that each member string passes through
            // memberCache.valueOf before it is stored.
            memberMap.put(dimNumber, memberCache.valueOf(row[i + 1].toString()));
        }
        return new BGCell(memberMap, value);
    }

    /**
     * For rows without a value column: column i holds the member of dimension i, and the cell
     * value stays null.
     */
    public static BGCell ofDistinct(Object[] row, List<String> selectDims) {
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(selectDims.size());
        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            memberMap.put(dimNumber, row[i].toString());
        }
        return new BGCell(memberMap, null);
    }

}
