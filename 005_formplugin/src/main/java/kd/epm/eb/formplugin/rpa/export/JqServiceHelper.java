/*
 * Helper for JqIniService's [Nexus] pass. processExamineRemark rewrites examine-remark DBFModel
 * entries in place from their matching formula records. parseJQCellCoordinate turns a
 * letters-then-digits cell address into 1-based row and column numbers.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.model.DBFModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class JqServiceHelper {
    /**
     * 处理校验说明的校验信息，按公式的校验类型分为行维校验、列维校验、普通校验三种
     * 行维校验：设置表格行号
     * 列维校验：设置表格列号
     * 普通校验：存在动态区时设置动态区成员及动态区dbf文件
     */
    public static List<DBFModel> processExamineRemark(List<DBFModel> dbfModels, Map<String, DynamicObject> formulaMap,
                                                      String jqTableNumber, int jqRow, int jqCol,
                                                      DynamicObject floatDyObj,
                                                      List<String> floatMemValues) {
        // A null or empty list returns a new immutable empty list; otherwise the same list
        // instance comes back, with its elements changed.
        if (CollectionUtils.isEmpty(dbfModels)) {
            return Collections.emptyList();
        }

        dbfModels.forEach(m -> {
            // Models whose formula number has no entry in formulaMap are left untouched. Matched
            // models get an upper-cased table number, and their formula number is replaced by the
            // jqexamine value, so a later call on the same list looks them up by the new number.
            DynamicObject formulaObj = formulaMap.get(m.getFormulaNumber());
            if (formulaObj != null) {
                m.setTableNumber(jqTableNumber.toUpperCase());
                m.setFormulaNumber(formulaObj.getString("jqexamine"));

                //公式编写类型[行列维、普通类型（因为表格内可能存在动态区）]
                String jqExamineType = formulaObj.getString("jqexaminetype");
                if (RpaConstants.JQExamineType.ROW.getValue().equals(jqExamineType)) {
                    // ROW-type formulas take the table row as given; COL-type formulas add one, so
                    // table column 4 is stored as 5, and the fallback 0 becomes 1.
                    m.setRow(jqRow);
                } else if (RpaConstants.JQExamineType.COL.getValue().equals(jqExamineType)) {
                    m.setColumn(jqCol + 1);
                } else if (RpaConstants.JQExamineType.NORMAL.getValue().equals(jqExamineType)) {
                    // Set only when a dynamic-area record and a non-empty member list are both
                    // supplied; fixed-area calls pass null, so they never set these.
                    if (floatDyObj != null && CollectionUtils.isNotEmpty(floatMemValues)) {
                        m.setFloatMembers(floatMemValues);
                        m.setFloatDbfFileName(floatDyObj.getString("jqdbffile"));
                    }
                }
            }
        });
        return dbfModels;
    }

    /**
     * 根据字符型Excel单元格位置获取其行号和列号
     * @param coordinate 例如B1单元格
     * @return [1,2]
     */
    public static int [] parseJQCellCoordinate(String coordinate){
        if (StringUtils.isBlank(coordinate)){
            return null;
        }
        // 正则表达式：匹配列标（字母）和行号（数字）
        String regex = "([A-Z]+)(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(coordinate);

        // matches() requires the whole string to be upper-case letters followed by digits, so
        // "b1", "$B$1" or "B" all return null.
        if (!matcher.matches()) {
            return null;
        }

        // 提取列标和行号
        String columnPart = matcher.group(1);
        String rowPart = matcher.group(2);

        // 转换列标为列号（从1开始）
        int columnNumber = convertColumnToNumber(columnPart);

        // 解析行号（从1开始）
        int rowNumber = Integer.parseInt(rowPart) ;

        // Row comes first, then column: "B1" gives [1,2].
        return new int[]{rowNumber,columnNumber};
    }

    // 辅助方法：将列标（字母）转换为数字（从1开始，A=1, B=2, ..., Z=26, AA=27, AB=28, ...）
    private static int convertColumnToNumber(String column) {
        int columnNumber = 0;
        for (int i = 0; i < column.length(); i++) {
            char c = column.charAt(i);
            // Base-26 with no zero digit: "AB" gives 1*26 + 2 = 28, and "Z" gives 26.
            columnNumber = columnNumber * 26 + (c - 'A' + 1);
        }
        return columnNumber ;
    }
}
