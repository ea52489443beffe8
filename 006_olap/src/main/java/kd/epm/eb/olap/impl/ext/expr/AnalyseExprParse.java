/*
 * Chooses the analysis-expression object for a data row from its expression text and wires in the
 * shared inputs. A whole-string match of name(args) selects year-on-year or month-on-month by
 * case-insensitive name and splits the arguments. Anything else, including a null row, a null
 * expression or an unknown function name, yields an EmptyExpr with no parameters. Every returned
 * expression gets the parameter list, the model cache, the row map and a non-null common-member
 * map.
 */
package kd.epm.eb.olap.impl.ext.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.MonthOnMonth;
import kd.epm.eb.olap.impl.ext.expr.impl.YearOnYear;

/**
 * 解析分析列的公式：YearOnYear(A1) 为同比、MonthOnMonth(A1) 为环比（不区分大小写），参数为引用列 "A" + 列id；
 * 其余公式为普通公式（EmptyExpr）
 */
public class AnalyseExprParse {

    /**
     * Group 1 is the function name and group 2 is everything up to the last ')' because .* is
     * greedy; spaces around the call are allowed.
     */
    private static final Pattern FUNCTION = Pattern.compile("^\\s*(\\w+)\\s*\\((.*)\\)\\s*$");

    private AnalyseExprParse() {
    }

    public static IAnalyseExpr parse(IDataRow dataRow, IModelCacheHelper modelCacheHelper, Map<String, IDataRow> dataRowMap,
                                     Map<String, String> commMemberMap) {
        String expression = dataRow == null ? null : dataRow.getExpression();
        IAnalyseExpr expr = null;
        List<String> params = new ArrayList<>(1);
        if (expression != null) {
            Matcher matcher = FUNCTION.matcher(expression);
            if (matcher.matches()) {
                String name = matcher.group(1);
                if ("YearOnYear".equalsIgnoreCase(name)) {
                    expr = new YearOnYear();
                } else if ("MonthOnMonth".equalsIgnoreCase(name)) {
                    expr = new MonthOnMonth();
                }
                if (expr != null) {
                    // Blank arguments are dropped and the rest are trimmed: "YearOnYear( A1 ,
                    // ,A2)" gives [A1, A2].
                    for (String param : matcher.group(2).split(",")) {
                        if (!param.trim().isEmpty()) {
                            params.add(param.trim());
                        }
                    }
                }
            }
        }
        // Non-matching text and unknown names both end here, so the caller can always test for
        // EmptyExpr instead of null.
        if (expr == null) {
            expr = new EmptyExpr();
        }
        expr.setParams(params);
        expr.setModelCacheHelper(modelCacheHelper);
        expr.setDataRowMap(dataRowMap);
        // A null map is replaced with an empty one so implementations can read it without a null
        // check.
        expr.setCommMemberMap(commMemberMap == null ? new HashMap<>(4) : commMemberMap);
        return expr;
    }
}
