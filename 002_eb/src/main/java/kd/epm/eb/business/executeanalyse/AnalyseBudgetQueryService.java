/*
 * Builds the rows of a budget execution-analysis report as Object arrays, one array per
 * combination of row-dimension members. Each column's position comes from the parameter's
 * colKeyMap. The code settles the member set for every dimension and loads cube cells into a map
 * keyed by MembersKey. It then walks the row dimensions recursively, and for each row that has
 * data it fills cube columns, preset formula columns, user formula columns, plugin columns and
 * budget-control columns. All per-query state lives on AnalyseQueryParameter: column layout,
 * denied column types per column member, paging counters, and the tmpData/balanceMemberList
 * buffers that hold rows until their budget balances are fetched in one batch. The permission
 * filters populate the denied-type lists and the permission groups before the row walk, which
 * reads them back; filterColDimPerm relies on the groups that filterPageDimPerm stores.
 */
package kd.epm.eb.business.executeanalyse;

import static kd.epm.eb.common.execanalyse.AnalysePreColType.ACTUAL;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.BALANCE;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.BUDGET;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.BUD_OCCUPY;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.CONTROL_ACTUAL;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.CONTROL_BALANCE;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.CONTROL_BUD_ACT_RATE;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.CONTROL_EXECUTE;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.CONTROL_OCCUPY;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.CONTROL_TYPE;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.EXECUTE;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.INIT_ACTUAL;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.OCCUPY;
import static kd.epm.eb.common.execanalyse.AnalysePreColType.TOTAL_ADJUST;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.common.execanalyse.SplitMemberRange;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MathUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.calc.eums.CalculatorTypeEnum;
import kd.epm.eb.control.calc.face.Calculator;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.ext.expr.AnalyseExprParse;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.EmptyExpr;
import kd.epm.eb.olap.impl.ext.expr.impl.MonthOnMonth;
import kd.epm.eb.olap.impl.ext.expr.impl.YearOnYear;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 编制分析查询服务
 *
 */
public class AnalyseBudgetQueryService {

    /**
     * Single shared instance: the class has no mutable fields, so one object serves every query
     * and all query state travels in AnalyseQueryParameter.
     */
    private static final AnalyseBudgetQueryService instance = new AnalyseBudgetQueryService();

    /**
     * Logger used for balance tracing, cube query sizes, formula errors and plugin load failures.
     */
    private static final Log log = LogFactory.getLog(AnalyseBudgetQueryService.class);

    /**
     * Returns the shared instance; static helpers elsewhere in the class also go through it, for
     * example getAllBalances building balance keys.
     */
    public static AnalyseBudgetQueryService getInstance() {
        return instance;
    }

    /**
     * 查询分析数据, 按行维度逐层填充成员并计算各列的值.
     *
     * @param queryParameter 查询参数
     * @return 查询结果
     */
    public List<Object[]> getAnalyseData(AnalyseQueryParameter queryParameter) {
        // 1. 需要拆分时, 计算查询数据的拆分范围
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            // Split ranges are only computed when a page size is set and splitting is requested;
            // getSplitRanges also fills olapParam, which reQueryOlap later reads member lists
            // from.
            queryParameter.setSplitDimRanges(getSplitRanges(queryParameter));
        }

        // dataMap collects cube cells across every query issued for this report; dataKeyList
        // holds, per row depth, the set of "m1!m2" member prefixes that have data, and
        // existOlapData tests rows against it.
        Map<MembersKey, IKDCell> dataMap = new HashMap<>(16);
        List<Set<String>> dataKeyList = new ArrayList<>(16); // 存储每个维度的汇总key

        // 2. 未拆分时, 立马查询
        if (!queryParameter.isNeedSplit()) {
            // Without splitting, all cube data is loaded once before the walk; with splitting,
            // loading happens lazily inside isNotNextSplitExistData as the walk moves past ranges
            // already loaded.
            reQueryOlap(queryParameter, null, dataMap, dataKeyList);
        }

        // 3. 收集结果
        // 保留显示列及参与计算的预设列
        List<SchemeColSetting> schemeCol_afterFilter = queryParameter.getColSettings().stream().filter(e -> e.getShow()
                || SchemeColType.PRESET == e.getColType()
                && !AnalysePreColType.BUD_ACT_RATE.getNumber().equals(e.getNumber())
                && !AnalysePreColType.BALANCE.getNumber().equals(e.getNumber()))
                .collect(Collectors.toList());
        // The filter above keeps shown columns plus hidden preset columns other than the
        // achievement rate and balance ones, so formulas can still reference hidden preset values;
        // on a duplicate id the later setting wins in this map.
        Map<Long, SchemeColSetting> colSettingMap = schemeCol_afterFilter.stream()
                .collect(Collectors.toMap(SchemeColSetting::getId, e -> e, (n1, n2) -> n2));

        // The data rows carry index "A<id>" and are the variable table that analyse expressions
        // resolve references against.
        List<IDataRow> dataRows = convertToDataRows(schemeCol_afterFilter, queryParameter);
        // When resuming a later page, this advances the range counters past the combinations
        // emitted on earlier pages before the walk starts.
        updateCountByNextPageStartRowMembers(queryParameter);
        // Control dimensions must be known before any balance lookup, because getCtlKey builds
        // keys from them and addDimMember may flush a balance batch once 5000 rows are buffered.
        this.fillControlDimensions(queryParameter);
        // Starts the recursive walk at row depth 0 with no parent row values.
        this.addDimMember(queryParameter, null, dataMap, dataKeyList, colSettingMap, dataRows, 0);

        // 处理剩余未加载的余额列
        if (queryParameter.getTmpData().size() != 0) {
            Map<String, IBudgetBalance> balanceMap = getAllBalances(queryParameter);
            // 记录分析余额日志
            CommonServiceHelper.handleLogBySign(log, "AnalyseBudgetQueryService_queryBalance: ", () -> {
                return balanceMap.toString();
            }, "AnalyseBudgetQueryService", "queryBalance");
            dealOtherCols(queryParameter, null, balanceMap);
            dealControlCols(queryParameter, balanceMap, null);
        }
        return queryParameter.getAnalyseData();
    }

    /**
     * 根据下一页起始行成员, 更新 curRangeCount 和 curQueryDataCount 的值
     *
     * @param queryParameter
     */
    private void updateCountByNextPageStartRowMembers(AnalyseQueryParameter queryParameter) {

        // Null means this is the first page, so counters keep their initial values.
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();

        // 没有下一页起始行成员时不处理
        if (nextPageStartRowMembers == null) {
            return;
        }

        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();

        // 累加每个行维度起始成员之前的所有组合数
        int index;
        for (int i = 0; i < rowDimKeys.size(); i++) {
            // indexOf finds the start member's position in dimension i; updateRangeCount scales it
            // by the sizes of all deeper dimensions. With dimensions of 3 and 4 members and start
            // members at positions 1 and 2, the count grows by 1*4 + 2 = 6, the combinations
            // before the start row.
            index = queryParam.get(rowDimKeys.get(i)).indexOf(nextPageStartRowMembers[i]);
            updateRangeCount(index, queryParameter, i);
        }
        // Converts the combination count into the index of the split range already consumed. For
        // example, with curRangeCount 100 and maxQueryData 50, integer division gives 2, minus 1
        // gives 1.
        queryParameter.setCurQueryDataCount(queryParameter.getCurRangeCount() / queryParameter.getMaxQueryData() - 1);
    }

    /**
     * 设置指定列的值
     *
     * @param values    整行的数值
     * @param colKey    列别名
     * @param value     值
     * @param colKeyMap 列别名和是第几列的映射关系
     */
    protected void setValue(Object[] values, String colKey, Object value, Map<String, Integer> colKeyMap) {
        // Quietly ignores null inputs and unknown or out-of-range column keys, so callers can
        // write columns that may not be laid out.
        if (values == null || colKey == null || colKeyMap == null) {
            return;
        }

        Integer colIndex = colKeyMap.get(colKey);
        if (colIndex != null && colIndex >= 0 && colIndex < values.length) {
            values[colIndex] = value;
        }
    }

    /**
     * 填充管控列数据
     *
     * @param queryParameter 查询参数
     * @param balanceMap     余额计算
     */
    public void dealControlCols(AnalyseQueryParameter queryParameter, Map<String, IBudgetBalance> balanceMap,
                                AnalyseExportParameter exportParameter) {
        // balanceCols are the CONTROL_BALANCE helper keys registered by classifyAnalyseColType;
        // colKeys maps each column key to its column code, and colKeyMap maps it to its array
        // position.
        List<String> balanceCols = queryParameter.getAnalyseColTypeGroup().getBalanceCols();
        Map<String, String> colKeys = queryParameter.getColKeys(); // 列key-列编码的映射关系
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        Map<String, Map<String, String>> controlCols = analyseColTypeGroup.getControlCols(); // 数值列-管控列
        // Control columns are rounded to 2 decimals regardless of metric display settings.
        int defaultScale = 2; // 管控列按2位小数显示
        DimMemberPermChecker checker;
        // A null checker means no cell-level permission check is needed, either because checking
        // is off or because the page and column filters already covered the relevant dimensions.
        checker = getDimPermChecker(queryParameter);
        // tmpData and balanceMemberList are parallel lists: fillOtherData appends one entry to
        // each per row, so index i pairs a buffered row with its member map.
        for (int i = 0; i < balanceMemberList.size(); i++) {
            Object[] analyseData = queryParameter.getTmpData().get(i);
            Map<String, String> balanceMemberMap = balanceMemberList.get(i);

            for (String balanceCol : balanceCols) {
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }

                // colMember is the column-group part of the key, such as a period key; it is null
                // for the amount-range total column because addToColMemberMap never records that
                // group.
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod; // 额度期间
                // Chooses the key into maxMonthMap. Totals use "amountRange"; with the budget
                // period as column dimension the column's own period is used; otherwise the row's
                // period is used and the column member is written into the shared member map, the
                // same change getAllBalances made, so both build identical keys.
                if (colMember == null) {
                    // 额度期间维度未参与布局
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    // 额度期间维度参与布局
                    bPeriod = colKeys.get(colMember);
                } else {
                    // 预算期间维度参与布局
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // 这里balanceMember只处理了行维度, 因此补充其他列维度
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }

                // Two copies are needed: the lookup copy takes the largest leaf month of the
                // period, while the permission copy keeps the row's period except for totals,
                // which also use the largest leaf month.
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                Map<String, String> balanceMemberMap_perm = new HashMap<>(balanceMemberMap);
                // 列值为合计时, 预算期间取最大的叶子成员
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(),
                        queryParameter.getMaxMonthMap().get(bPeriod));
                if ("amountRange".equals(bPeriod)) {
                    balanceMemberMap_perm.put(SysDimensionEnum.BudgetPeriod.getNumber(),
                            queryParameter.getMaxMonthMap().get(bPeriod));
                }

                // The key uses only control dimensions, and any member missing from the map falls
                // back to the dimension number; a row with no balance leaves all its control
                // columns empty.
                IBudgetBalance budgetBalance = balanceMap.get(getCtlKey(balanceMemberMap_new, queryParameter.getControlDimensions()));
                if (budgetBalance == null) {
                    continue;
                }
                // 检查列类型是否有权限
                Map<AnalysePreColType, Boolean> permMap = new HashMap<>(16);
                // permMap caches the denial result per column type for this cell, so the several
                // checks below run the checker at most once per type.
                boolean showBalanceValue = false;
                // The balance is shown only when none of budget, control occupy, control execute,
                // initial actual and budget occupy is denied for "#" or this column member, and
                // the calculator yields an actual or a budget value.
                if (!checkCurColTypeNotHasPerm(queryParameter, Arrays.asList(BUDGET,
                        CONTROL_OCCUPY, CONTROL_EXECUTE, INIT_ACTUAL, BUD_OCCUPY),
                        Arrays.asList("#", colMember == null ? "amountRange" : colMember), balanceMemberMap_perm, permMap, checker)) {
                    // 有预算/实际数据才展示预算余额
                    if (Calculator.calc(budgetBalance, CalculatorTypeEnum.ACTUAL.getNumber()) != null
                            || Calculator.calc(budgetBalance, CalculatorTypeEnum.BUDGET.getNumber()) != null) {
                        showBalanceValue = true;
                        // A null setting counts as controlled; only an explicit no-control setting
                        // leaves the balance blank.
                        if (budgetBalance.getSetting() == null || !budgetBalance.getSetting().isNoCtrl()) {
                            // 不管控时余额展示空
                            BigDecimal balance = budgetBalance.getBalance();
                            if (balance != null) {
                                // HALF_UP to 2 places, so a balance of 1234.567 is written as
                                // 1234.57.
                                setValue(analyseData, balanceCol, balance.setScale(defaultScale, RoundingMode.HALF_UP), colKeyMap);
                            }
                        }
                    }
                }

                // controlCols maps each balance key to the control columns that depend on it,
                // keyed by column type code.
                if (controlCols == null) {
                    continue;
                }

                // 预算余额-实际列 管控规则-实际列 预算余额-预算列 管控规则-预算列...
                Map<String, String> controlColMap = controlCols.get(balanceCol);
                // A balance column with no dependent control columns needs nothing more.
                if (controlColMap == null) {
                    continue;
                }
                for (Entry<String, String> entry : controlColMap.entrySet()) {
                    String colType = entry.getKey(); // 列类型
                    String colKey = entry.getValue(); // 实际/预算列key
                    AnalysePreColType preColType_1 = AnalysePreColType.getColByNumber(colType);
                    if (preColType_1 == null) {
                        continue;
                    }

                    // Under a no-control setting only the control-type column gets the no-control
                    // rule text, and only when the balance was shown; rate, actual and other
                    // control columns stay blank.
                    if (budgetBalance.getSetting() != null && budgetBalance.getSetting().isNoCtrl()) {
                        if (CONTROL_TYPE == preColType_1 && budgetBalance.getSetting() != null && showBalanceValue) {
                            setValue(analyseData, colKey, ControlException.getNoCtrlRule(), colKeyMap);
                        }
                    } else {
                        if (CONTROL_TYPE == preColType_1 && budgetBalance.getSetting() != null && showBalanceValue) {
                            setValue(analyseData, colKey, budgetBalance.getSetting().getSettingType().getName(), colKeyMap);
                        } else if (CONTROL_BUD_ACT_RATE == preColType_1) {
                            BigDecimal actualData = null;
                            if (!checkCurColTypeNotHasPerm(queryParameter, Arrays.asList(CONTROL_OCCUPY, CONTROL_EXECUTE, INIT_ACTUAL, BUD_OCCUPY),
                                    Arrays.asList("#", colMember == null ? "amountRange" : colMember), balanceMemberMap_perm, permMap, checker)) {
                                actualData = ConvertUtils.toDecimal(Calculator.calc(budgetBalance, CalculatorTypeEnum.ACTUAL.getNumber()));
                            }
                            BigDecimal budgetData = null;
                            if (!checkCurColTypeNotHasPerm(queryParameter, Collections.singletonList(BUDGET),
                                    Arrays.asList("#", colMember == null ? "amountRange" : colMember), balanceMemberMap_perm, permMap, checker)) {
                                budgetData = ConvertUtils.toDecimal(Calculator.calc(budgetBalance, CalculatorTypeEnum.BUDGET.getNumber()));
                            }
                            if (actualData == null || budgetData == null) {
                                continue;
                            }
                            if (budgetData.compareTo(BigDecimal.ZERO) == 0 || actualData.compareTo(BigDecimal.ZERO) == 0) {
                                // 预算或实际为0时, 百分比显示0.00%, 保留两位小数
                                setValue(analyseData, colKey, BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP) + "%", colKeyMap);
                            } else {
                                setValue(analyseData, colKey, actualData.multiply(BigDecimal.TEN.pow(2))
                                                .divide(budgetData, defaultScale, RoundingMode.HALF_UP) + "%",
                                        colKeyMap);
                            }
                        } else if (CONTROL_ACTUAL == preColType_1) {
                            CalculatorTypeEnum calculatorType = getCalculateType(preColType_1);
                            if (calculatorType == null) {
                                continue;
                            }
                            if (!checkCurColTypeNotHasPerm(queryParameter, Arrays.asList(CONTROL_OCCUPY, CONTROL_EXECUTE, INIT_ACTUAL, BUD_OCCUPY),
                                    Arrays.asList("#", colMember == null ? "amountRange" : colMember), balanceMemberMap_perm, permMap, checker)) {
                                setValue(analyseData, colKey,
                                        ConvertUtils.toDecimal(Calculator.calc(budgetBalance, calculatorType.getNumber())),
                                        colKeyMap);
                            }
                        } else {
                            CalculatorTypeEnum calculatorType = getCalculateType(preColType_1);
                            if (calculatorType == null) {
                                continue;
                            }
                            if (!checkCurColTypeNotHasPerm(queryParameter, Collections.singletonList(preColType_1),
                                    Arrays.asList("#", colMember == null ? "amountRange" : colMember), balanceMemberMap_perm, permMap, checker)) {
                                setValue(analyseData, colKey,
                                        ConvertUtils.toDecimal(Calculator.calc(budgetBalance, calculatorType.getNumber())),
                                        colKeyMap);
                            }
                        }
                    }
                }
            }
            // 数据行全为空时,不添加
            if (!isAllColEmpty(analyseData, colKeys, colKeyList, queryParameter.getModelCacheHelper())) {
                // Rows whose value columns are all empty are dropped; for exports the buffer index
                // is recorded so exported rows can be matched back to their positions in the
                // batch.
                queryParameter.getAnalyseData().add(analyseData);
                if (exportParameter != null) {
                    exportParameter.getEnableRowIndex().add(i);
                }
            }
        }
        // Both buffers are cleared together so the next batch starts again at index 0 with
        // matching entries.
        queryParameter.getTmpData().clear();
        queryParameter.getBalanceMemberList().clear();
    }

    /**
     * Maps the three control column types onto calculator types; any other type, or null, returns
     * null, which callers treat as nothing to compute.
     */
    private CalculatorTypeEnum getCalculateType(AnalysePreColType preColType) {
        if (preColType == null) {
            return null;
        }
        CalculatorTypeEnum calculatorType = null;
        // 判断是否是占用数、执行数、实际数
        switch (preColType) {
            case CONTROL_OCCUPY:
                calculatorType = CalculatorTypeEnum.OCCUPATION;
                break;
            case CONTROL_EXECUTE:
                calculatorType = CalculatorTypeEnum.EXECUTE;
                break;
            case CONTROL_ACTUAL:
                calculatorType = CalculatorTypeEnum.ACTUAL;
                break;
            default:
                ;
        }
        return calculatorType;
    }


    /**
     * 通过浮动查询获取行维度的有数成员, 生成查询的拆分范围
     *
     * @param queryParameter 查询参数
     * @return 划分好的范围信息
     */
    public List<SplitDimRange> getSplitRanges(AnalyseQueryParameter queryParameter) {
        // Issues a single float query to learn which row-member combinations hold data, and
        // returns at most one range that covers all of them.
        List<SplitDimRange> splitDimRanges = new ArrayList<>(16);
        // The request number "exeAnalyse" tags the float query; model and dataset scope it.
        FloatQueryRequest request = new FloatQueryRequest();
        request.setModelId(queryParameter.getModelId());
        request.setDatasetId(queryParameter.getDatasetId());
        request.setNumber("exeAnalyse");

        Map<String,
                Set<String>> memberInfo = Maps.newHashMapWithExpectedSize(queryParameter.getQueryParam().size());
        // Copies each member list into a set, then dealQueryParam adds default members, amount
        // periods, page members, special members and referenced periods, as for a real data query.
        queryParameter.getQueryParam().forEach((k, v) -> memberInfo.put(k, new HashSet<>(v)));
        dealQueryParam(memberInfo, queryParameter);
        request.setMemberInfo(memberInfo);

        // Row dimensions float so only combinations with data come back; the column dimension is
        // fixed, with one group per column member.
        request.setFloatDims(new ArrayList<>(queryParameter.getRowDimKeys()));
        FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
        fixedDim.setDimNumbers(Lists.newArrayList(queryParameter.getColDimKey()));
        List<List<String>> memberNumbers = Lists.newArrayListWithExpectedSize(1);
        List<String> colMembers = queryParameter.getQueryParam().get(queryParameter.getColDimKey());
        //  添加列维度成员
        for (String colMember : colMembers) {
            memberNumbers.add(Lists.newArrayList(colMember));
        }
        fixedDim.setMemberNumbers(memberNumbers);
        request.setFixedDim(fixedDim);

        OlapFloatOption floatOption = new OlapFloatOption();
        // Exceeding the row limit does not raise an error, and calculation rules are not applied
        // to this probe.
        floatOption.setDataOverLimitThrowErr(false);
        floatOption.setNeedCalcRule(false);
        long colShowCnt = queryParameter.getColSettings().stream().filter(SchemeColSetting::getShow).count();
        // 按列成员数和显示列数限制浮动行数
        long floatRowCnt = 1000000 / ((long) colMembers.size() * (colShowCnt - 1) + 1);
        // Caps float rows by total cell count. With 12 column members and 6 shown columns,
        // 1,000,000/(12*5+1) gives 16393, then the cap of 10,000 applies; with 30 members and 40
        // shown columns the limit is 853.
        floatOption.setFloatRowCnt(floatRowCnt > (10 * 1000) ? (10 * 1000) : floatRowCnt);
        List<FloatRows> floatMember = OlapReportService.getInstance().getFloatMember(null, Collections.singletonList(request), floatOption);
        if (CollectionUtils.isEmpty(floatMember)) {
            return splitDimRanges;
        }
        FloatRows floatRows = floatMember.get(0);
        List<FloatRows.FloatRow> rows = floatRows.getFloatRows();
        if (rows.isEmpty()) {
            return splitDimRanges;
        }
        // 获取行维度的 当前页全部成员
        List<String> floatDims = request.getFloatDims();
        // Transposes the returned rows into one member list per float dimension; colItems are in
        // floatDims order, so position i belongs to dimension i.
        List<List<String>> memberList = Lists.newArrayListWithExpectedSize(floatDims.size());
        floatDims.forEach(dim -> memberList.add(Lists.newArrayListWithExpectedSize(10)));
        for (FloatRows.FloatRow row : rows) {
            List<String> colItems = row.getColItems();
            for (int i = 0; i < colItems.size(); i++) {
                memberList.get(i).add(colItems.get(i));
            }
        }
        // Sets remove repeated members, since the same member appears in many combinations.
        Map<String, Set<String>> rowDimMap = Maps.newHashMapWithExpectedSize(floatDims.size());
        for (int i = 0; i < floatDims.size(); i++) {
            rowDimMap.put(floatDims.get(i), new HashSet<>(memberList.get(i)));
        }
        // olapParam starts as the full query members, then row dimensions are narrowed to the
        // members that actually hold data.
        queryParameter.getQueryParam().forEach((k, v) -> queryParameter.getOlapParam().put(k, new ArrayList<>(v)));
        rowDimMap.forEach((k, v) -> queryParameter.getOlapParam().put(k, new ArrayList<>(v)));

        // Every member range is marked contain-all, so whichever position reQueryOlap reads, it
        // gets the full narrowed member list of that dimension.
        SplitDimRange onePage = new SplitDimRange();
        queryParameter.getOlapParam().forEach((k, v) -> onePage.addMemberRange(new SplitMemberRange(0, v.size() - 1, true)));
        splitDimRanges.add(onePage);
        return splitDimRanges;
    }

    /**
     * 检查当前层级是否可以全取
     *
     * @param retainSize       剩余的层级数
     * @param preSize          当前层级一页可以处理的最大数据量
     * @param curDimRetainSize 当前层级剩余成员数
     * @return 当前层级是否可以全取
     */
    public boolean checkIsContainsAll(int retainSize, int preSize, int curDimRetainSize) {
        // With no levels left nothing can be taken whole. At the last level, the level is taken
        // whole only if the page capacity is at least the remaining members; for example, capacity
        // 20 and 15 members gives false. With more levels left it is always true.
        if (retainSize == 0) {
            return false;
        }
        if (retainSize == 1) {
            return preSize <= curDimRetainSize;
        }
        return true;
    }

    /**
     * Order matters: default members must exist first because the later steps read each
     * dimension's set directly, and referenced periods are added after amount periods into the
     * same budget period set.
     */
    public void dealQueryParam(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        // 查询参数填充成员
        this.fillCustomMembers(queryParam, queryParameter);

        // 添加额度期间成员
        this.addAmountPeriodRange(queryParam, queryParameter);

        this.addPageDims(queryParam, queryParameter);

        // 根据方案列类型，修改特殊维度的成员，更改为指定的成员
        this.addSpecialMembers(queryParam, queryParameter);

        // 增加引用列对应的期间
        this.addRefPeriods(queryParam, queryParameter);
    }

    /**
     * Referenced periods are lead periods found by addFormulaRelDataCols that the query would not
     * otherwise contain.
     */
    private void addRefPeriods(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        List<String> refPeriods = queryParameter.getRefPeriods();
        if (refPeriods != null) {
            queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(refPeriods);
        }
    }

    /**
     * Builds one deduplicated member map per row and balance column, queries all balances in one
     * call, and indexes them by control key for dealControlCols.
     */
    public Map<String, IBudgetBalance> getAllBalances(AnalyseQueryParameter queryParameter) {
        List<String> controlDimensions = queryParameter.getControlDimensions();
        List<Map<String, String>> balanceMemberList = queryParameter.getBalanceMemberList();
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> balanceCols = analyseColTypeGroup.getBalanceCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<Map<String, String>> balanceMemberList_new = new ArrayList<>(16);
        Set<String> balanceMemberJson = new HashSet<>(16);
        for (Map<String, String> balanceMemberMap : balanceMemberList) {
            for (String balanceCol : balanceCols) {

                AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(balanceCol));
                if (preColType == null) {
                    continue;
                }

                // Same period selection as in dealControlCols; writing the column member into the
                // shared row map here makes the later lookup in dealControlCols see an identical
                // map.
                String colMember = analyseColTypeGroup.getColMemberMap().get(balanceCol);
                String bPeriod; // 额度期间
                if (colMember == null) {
                    // 额度期间维度未参与布局
                    bPeriod = "amountRange";
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(queryParameter.getColDimKey())) {
                    // 额度期间维度参与布局
                    bPeriod = colKeys.get(colMember);
                } else {
                    // 预算期间维度参与布局
                    bPeriod = balanceMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // 这里balanceMember只处理了行维度, 因此补充其他列维度
                    balanceMemberMap.put(queryParameter.getColDimKey(), colKeys.get(colMember));
                }

                // Budget period is replaced by the largest leaf month of the chosen period, so
                // totals and parent periods look up the balance at their last month.
                Map<String, String> balanceMemberMap_new = new HashMap<>(balanceMemberMap);
                // 列值为合计时, 预算期间取最大的叶子成员
                balanceMemberMap_new.put(SysDimensionEnum.BudgetPeriod.getNumber(),
                        queryParameter.getMaxMonthMap().get(bPeriod));
                // The JSON form serves as a dedupe key, so rows that share control members cause
                // only one balance request.
                String membersJson = SerializationUtils.toJsonString(balanceMemberMap_new);
                if (balanceMemberJson.add(membersJson)) {
                    balanceMemberList_new.add(balanceMemberMap_new);
                }
            }
        }
        List<String> types = new ArrayList<>(16);
        // Only monthly control settings are requested.
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        // 记录分析余额日志
        CommonServiceHelper.handleLogBySign(log, "AnalyseBudgetQueryService_queryBalance(members): ", () -> {
            return balanceMemberList_new.toString();
        }, "AnalyseBudgetQueryService", "queryBalance");
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(queryParameter.getModelId(),
                balanceMemberList_new, types, true, true, queryParameter.getBizModelId());
        Map<String, IBudgetBalance> balanceMap = new HashMap<>(16);
        // Keys are built from each balance's own control-dimension members, giving the same
        // "Dim_member!" form that dealControlCols builds from row members.
        balances.forEach(e -> balanceMap.put(instance.getCtlKey(e, controlDimensions), e));
        return balanceMap;
    }

    /**
     * 按列类型对方案列进行分类
     *
     * @param queryParameter 查询参数
     * @return 列分类结果
     */
    public AnalyseColTypeGroup classifyAnalyseColType(AnalyseQueryParameter queryParameter) {
        // Sorts every non-dimension column into data, preset-formula, formula, custom, balance or
        // control groups, and adds hidden helper columns that those groups need.
        AnalyseColTypeGroup analyseColTypeGroup = new AnalyseColTypeGroup();
        Map<String, String> colKeys = queryParameter.getColKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        // Helper columns collected here are merged into colKeys at the end so later lookups can
        // resolve their column type codes.
        Map<String, String> toAddKeyMap = new HashMap<>(16);
        for (Entry<String, String> colKey : colKeys.entrySet()) {
            String key = colKey.getKey();
            String value = colKey.getValue();
            // 维度列不进行处理
            if (isDimensionCol(value, modelCacheHelper)) {
                continue;
            }
            // Records the column group (key without prefix and type suffix) for every value
            // column; totals get no entry.
            addToColMemberMap(analyseColTypeGroup, key, value);
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
            if (preColType == null) {
                // A code of "formula" followed by digits is a user formula; for example,
                // "formula1001" stores id 1001. Codes starting with "defcol" are custom columns
                // filled by a plugin.
                if (value.startsWith("formula")) {
                    analyseColTypeGroup.addFormulaCol(key);
                    analyseColTypeGroup.addFormulaInfo(key, Long.parseLong(value.replace("formula", "")));
                } else if (value.startsWith("defcol")) {
                    analyseColTypeGroup.addDefCols(key);
                } else {
                    analyseColTypeGroup.addOtherCol(key);
                }
            } else {
                switch (preColType) {
                    // The achievement rate needs occupy, execute, initial actual and budget
                    // columns of the same group; EXECUTE is listed twice, and the second entry is
                    // absorbed by the duplicate checks in addRelateDataCol.
                    case BUD_ACT_RATE:
                        analyseColTypeGroup.addPreFormulaCol(key);
                        addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, Arrays.asList(OCCUPY,
                                EXECUTE, EXECUTE, INIT_ACTUAL, BUDGET), null, key);
                        break;
                    case ACTUAL:
                        analyseColTypeGroup.addPreFormulaCol(key);
                        addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, Arrays.asList(OCCUPY,
                                EXECUTE, EXECUTE, INIT_ACTUAL), null, key);
                        break;
                    // Balance needs budget and every amount that is subtracted from it, including
                    // budget occupy.
                    case BALANCE:
                        analyseColTypeGroup.addPreFormulaCol(key);
                        addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, Arrays.asList(OCCUPY,
                                EXECUTE, BUDGET, INIT_ACTUAL, BUD_OCCUPY), null, key);
                        break;
                    // A CONTROL_BALANCE column is itself the balance column that control columns
                    // attach to.
                    case CONTROL_BALANCE:
                        analyseColTypeGroup.addBalanceCol(key);
                        break;
                    default:
                        // Control-referenced types hang off a CONTROL_BALANCE key of the same
                        // group; if that key is not laid out it is appended at the end of
                        // colKeyMap, so row arrays sized by colKeyMap.size() still have room for
                        // it.
                        if (preColType.getControlRefCol()) {
                            String balanceKey = getPreColKey(analyseColTypeGroup.getColMemberMap(), key, CONTROL_BALANCE);
                            analyseColTypeGroup.addControlCol(balanceKey, key, preColType);
                            if (!queryParameter.getColKeyMap().containsKey(balanceKey)) {
                                queryParameter.getColKeyMap().put(balanceKey, queryParameter.getColKeyMap().size());
                                queryParameter.getColKeyList().add(balanceKey);
                                addToColMemberMap(analyseColTypeGroup, balanceKey, CONTROL_BALANCE.getNumber());
                                toAddKeyMap.put(balanceKey, CONTROL_BALANCE.getNumber());
                            }
                        } else {
                            // Plain data columns are read straight from cube cells in
                            // dealDataCols.
                            analyseColTypeGroup.addDataCol(key);
                        }
                }
            }
        }

        // 引用数值列的公式列，也需引用被引用的数值列并计算引用列的值
        addFormulaRelDataCols(analyseColTypeGroup, queryParameter, colKeys, toAddKeyMap);

        // Merging last keeps iteration over colKeys above unaffected by the added keys.
        colKeys.putAll(toAddKeyMap);
        return analyseColTypeGroup;
    }

    /**
     * Loads each formula's expression, finds the data columns it references and the periods it
     * reaches, and adds those columns as hidden helpers so the formula has values to read.
     */
    private void addFormulaRelDataCols(AnalyseColTypeGroup analyseColTypeGroup, AnalyseQueryParameter queryParameter,
                                       Map<String, String> colKeys, Map<String, String> toAddKeyMap) {
        Map<String, Long> formulaMap = analyseColTypeGroup.getFormulaMap();
        if (formulaMap.size() == 0) {
            return;
        }
        // One query fetches all formula definitions by the ids collected during classification.
        QFilter qFilter = new QFilter("id", "in", formulaMap.values());
        DynamicObjectCollection cols = QueryServiceHelper.query("eb_execcolentity",
                "id, formula", new QFilter[]{qFilter});
        if (cols.size() == 0) {
            return;
        }
        List<String> toAddPeriods = new ArrayList<>(16);
        Map<String, Set<String>> formulaRelPeriodMap = new HashMap<>(16);
        List<Long> relDataIds = new ArrayList<>(16);
        Map<Long, List<Long>> formulaRelDataMap = new HashMap<>(16);
        for (DynamicObject col : cols) {
            long id = col.getLong("id");
            String formulaString = col.getString("formula");
            // The formula field is JSON whose "expr" entry holds the expression text.
            Map<String, String> formulaInfoMap = SerializationUtils.fromJsonString(formulaString, Map.class);
            String expr = formulaInfoMap.get("expr");

            List<Long> relDataList = new ArrayList<>(16);
            DataRow dataRow = new DataRow();
            dataRow.setExpression(expr);
            IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(), null, null);
            // When parsing yields EmptyExpr, the text is handled as an Excel formula and its
            // references are collected from the operand tree, so "A1001+A1002" yields ids 1001 and
            // 1002.
            if (analyseExpr instanceof EmptyExpr) {
                Expr expression = FormulaEngine.parseFormula(expr);
                if (expression instanceof BinaryExpr) {
                    BinaryExpr binaryExpr = (BinaryExpr) expression;
                    addRelDataId(binaryExpr, relDataList);
                }
            } else {
                // Analyse-expression parameters look like "A<id>"; dropping the first character
                // gives the referenced column id, and each gets an empty data row so the
                // expression can resolve metadata.
                List<String> params = analyseExpr.getParams();
                Map<String, IDataRow> dataRowMap = new HashMap<>(16);
                params.forEach(e -> {
                    relDataList.add(Long.parseLong(e.substring(1)));
                    DataRow row = new DataRow();
                    row.setIndex(e);
                    Map<String, Set<String>> metas = new HashMap<>(16);
                    row.setMetas(metas);
                    dataRowMap.put(e, row);
                });
                analyseExpr.setDataRowMap(dataRowMap);
                // Finds the periods this expression reads beyond the queried ones, per formula
                // column key when budget period is the column dimension.
                this.addPeriod(analyseExpr, queryParameter, dataRow, formulaMap, colKeys, toAddPeriods, formulaRelPeriodMap, id);
            }
            formulaRelDataMap.put(id, relDataList);
            relDataIds.addAll(relDataList);
        }
        // Replaces any earlier list, so referenced periods reflect this classification only.
        queryParameter.setRefPeriods(toAddPeriods);
        QFilter qf = new QFilter("id", "in", relDataIds);
        DynamicObjectCollection execCols = QueryServiceHelper.query("eb_execcolentity",
                "id, number", new QFilter[]{qf});
        if (execCols.size() == 0) {
            return;
        }
        // Maps referenced column ids to their type codes for the loop below.
        Map<Long, String> colInfo = execCols.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number")));
        for (Entry<Long, List<Long>> entry : formulaRelDataMap.entrySet()) {
            Long formulaId = entry.getKey();
            List<Long> colIds = entry.getValue();
            for (Long colId : colIds) {
                String colKey = colInfo.get(colId);
                AnalysePreColType analysePreColType;
                analysePreColType = AnalysePreColType.getColByNumber(colKey);
                List<String> formulaKeys = this.getKeysByValue(formulaMap, formulaId);
                // A formula appears once per column group. Without recorded lead periods the
                // helper sits in the same group; otherwise one helper is added per lead period,
                // and that period is also noted for amount handling.
                formulaKeys.forEach(e -> {
                    Set<String> refPeriods = formulaRelPeriodMap.get(e);
                    if (refPeriods == null) {
                        this.addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, analysePreColType, null, e);
                        queryParameter.addRefColTypes(analysePreColType);
                    } else {
                        for (String refPeriod : refPeriods) {
                            this.addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, analysePreColType, refPeriod, e);
                            queryParameter.addRefColTypes(analysePreColType);
                            queryParameter.addReferAmountPeriods(refPeriod);
                        }
                    }
                });
            }
        }
        // Stored so relDataColNotHasPerm can deny a formula when any referenced column type is
        // denied.
        queryParameter.setFormulaRelDataMap(formulaRelDataMap);
    }

    private void addPeriod(IAnalyseExpr analyseExpr, AnalyseQueryParameter queryParameter, DataRow dataRow, Map<String, Long> formulaMap, Map<String, String> colKeys, List<String> toAddPeriods, Map<String, Set<String>> formulaRelPeriodMap, long id) {
        String colDimKey = queryParameter.getColDimKey();
        List<String> controlKeys = null;
        List<String> curPeriods = new ArrayList<>(16);
        List<String> periodNumbers = queryParameter.getQueryParam().get(SysDimensionEnum.BudgetPeriod.getNumber());
        Map<String, String> commonMap = new HashMap<>(16);
        analyseExpr.setCommMemberMap(commonMap);
        // With budget period as the column dimension, each formula key names one period, so the
        // expression is re-parsed per period to learn which periods it leads to.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(colDimKey)) {
            controlKeys = this.getKeysByValue(formulaMap, id);
            for (String controlKey : controlKeys) {
                boolean checkContain = true;
                // Reduces a key such as "entryentity_<member>_formula<id>" to its member part.
                String replace = controlKey.replace("_formula" + id, "");
                replace = replace.replace("entryentity_", "");
                Set<String> periods = new HashSet<>(16);
                // The total column spans all amount periods, and every lead period is added even
                // if already queried.
                if ("amountrange".equals(replace)) {
                    periods.addAll(queryParameter.getAmountPeriods());
                    checkContain = false;
                } else {
                    // colKeys maps the member part to the period number; periods outside the query
                    // are ignored.
                    String colDimNumber = colKeys.get(replace);
                    if (periodNumbers.contains(colDimNumber)) {
                        periods.add(colDimNumber);
                    }
                }
                Set<String> allLeadPeriods = new HashSet<>(16);
                for (String period : periods) {
                    commonMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), period);
                    // Re-parsing with the current period in commonMap makes the expression report
                    // the periods it reads in its metas.
                    IAnalyseExpr analyseExpr_new = AnalyseExprParse.parse(dataRow, analyseExpr.getModelCacheHelper(), analyseExpr.getDataRowMap(), commonMap);
                    Map<String, Set<String>> metas = analyseExpr_new.getMetas();
                    if (metas == null) {
                        continue;
                    }
                    Set<String> leadPeriods = metas.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if (leadPeriods == null) {
                        continue;
                    }
                    allLeadPeriods.addAll(leadPeriods);
                    for (String leadPeriod : leadPeriods) {
                        // Periods already queried need no extra loading, except for totals as
                        // noted above.
                        if (checkContain && periodNumbers.contains(leadPeriod)) {
                            continue;
                        }
                        toAddPeriods.add(leadPeriod);
                    }
                }
                // All lead periods per formula key are kept so addFormulaRelDataCols can add one
                // helper column per period.
                formulaRelPeriodMap.put(controlKey, allLeadPeriods);
            }
            return;
        } else {
            // For other column dimensions every queried period is a starting point.
            curPeriods.addAll(periodNumbers);
        }

        // A fresh expression of the same class per period shares commonMap, so setting the period
        // just before leadPeriod makes its metas reflect that period.
        for (String curPeriod : curPeriods) {
            Class<? extends IAnalyseExpr> aClass = analyseExpr.getClass();
            IAnalyseExpr tmp = TypesContainer.createInstance(aClass);
            tmp.setParams(analyseExpr.getParams());
            tmp.setCommMemberMap(analyseExpr.getCommMemberMap());
            tmp.setDataRowMap(analyseExpr.getDataRowMap());
            tmp.setModelCacheHelper(analyseExpr.getModelCacheHelper());
            commonMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), curPeriod);
            this.leadPeriod(tmp, toAddPeriods, periodNumbers);
        }
    }

    /**
     * Reverse lookup: one formula id can back several column keys, one per column group, and all
     * of them are returned.
     */
    private List<String> getKeysByValue(Map<String, Long> map, Long entryKey) {
        List<String> keyList = new ArrayList<>(16);
        if (map.size() == 0) {
            return keyList;
        }
        map.forEach((key, value) -> {
            if (value.equals(entryKey)) {
                keyList.add(key);
            }
        });
        return keyList;
    }

    /**
     * Walks the binary operand tree recursively and collects ids from CompoundId leaves with the
     * leading letter dropped; other leaf kinds such as constants are ignored.
     */
    private void addRelDataId(BinaryExpr binaryExpr, List<Long> relDataList) {
        Expr left = binaryExpr.getLeft();
        if (left instanceof BinaryExpr) {
            addRelDataId((BinaryExpr) left, relDataList);
        } else if (left instanceof CompoundId) {
            CompoundId compoundId = (CompoundId) left;
            relDataList.add(Long.parseLong(compoundId.toString().substring(1)));
        }
        Expr right = binaryExpr.getRight();
        if (right instanceof BinaryExpr) {
            addRelDataId((BinaryExpr) right, relDataList);
        } else if (right instanceof CompoundId) {
            CompoundId compoundId = (CompoundId) right;
            relDataList.add(Long.parseLong(compoundId.toString().substring(1)));
        }
    }

    /**
     * Adds only periods the query does not already contain; a missing metas map or period entry
     * adds nothing.
     */
    private void leadPeriod(IAnalyseExpr analyseExpr, List<String> toAddPeriods, List<String> periodNumbers) {
        Map<String, Set<String>> metas = analyseExpr.getMetas();
        if (metas == null) {
            return;
        }
        Set<String> periods = metas.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (periods == null) {
            return;
        }
        for (String period : periods) {
            if (!periodNumbers.contains(period)) {
                toAddPeriods.add(period);
            }
        }
    }

    /**
     * Strips the "entryentity_" prefix and the "_<code>" suffix: key "entryentity_m1_x" with code
     * "x" yields group "m1". The total group "amountrange" is not recorded, so lookups for total
     * columns return null.
     */
    private void addToColMemberMap(AnalyseColTypeGroup analyseColTypeGroup, String key, String colNumber) {
        String controlKey = key.replace("entryentity_", "");
        controlKey = controlKey.replace("_" + colNumber, "");
        if (!"amountrange".equals(controlKey)) {
            analyseColTypeGroup.addColMember(key, controlKey);
        }
    }

    /**
     * Single-type convenience overload.
     */
    private void addRelateDataCol(AnalyseColTypeGroup analyseColTypeGroup, Map<String, String> toAddKeyMap,
                                  AnalyseQueryParameter queryParameter, AnalysePreColType colType, String period, String colKey) {
        this.addRelateDataCol(analyseColTypeGroup, toAddKeyMap, queryParameter, Collections.singletonList(colType), period, colKey);
    }

    /**
     * Adds hidden helper columns of the given types for one visible column, either in the same
     * group or, when a period is given, in that period's group.
     */
    private void addRelateDataCol(AnalyseColTypeGroup analyseColTypeGroup, Map<String, String> toAddKeyMap,
                                  AnalyseQueryParameter queryParameter, List<AnalysePreColType> colTypes, String period, String colKey) {
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        Set<String> colSet = new HashSet<>();
        // 添加被引用的数值列
        for (AnalysePreColType colType : colTypes) {
            String preColKey;
            if (period == null) {
                preColKey = getPreColKey(colMemberMap, colKey, colType);
            } else {
                // A period-based key lowercases the period number and turns dots into underscores,
                // so "A.B" becomes group "a_b".
                preColKey = "entryentity_" + period.replaceAll("\\.", "_").toLowerCase() + "_" + colType.getNumber();
            }
            // colSet stops repeats within this call and colKeyMap stops repeats across calls; a
            // new column takes the next free position at the end.
            if (!colKeyMap.containsKey(preColKey) && colSet.add(preColKey)) {
                colKeyMap.put(preColKey, colKeyMap.size());
                colKeyList.add(preColKey);
                addToColMemberMap(analyseColTypeGroup, preColKey, colType.getNumber());
                // Control-referenced types register under a balance key through addControlCol;
                // other types become plain cube-read data columns.
                if (colType.getControlRefCol()) {
                    String balanceKey = getPreColKey(colMemberMap, preColKey, AnalysePreColType.BALANCE);
                    analyseColTypeGroup.addControlCol(balanceKey, preColKey, colType);
                    if (!colKeyMap.containsKey(preColKey) && colSet.add(balanceKey)) {
                        colKeyMap.put(balanceKey, colKeyMap.size());
                        colKeyList.add(balanceKey);
                        addToColMemberMap(analyseColTypeGroup, balanceKey, BALANCE.getNumber());
                        toAddKeyMap.put(balanceKey, BALANCE.getNumber());
                    }
                } else {
                    analyseColTypeGroup.addDataCol(preColKey);
                }
                // The type code is recorded so colKeys can later resolve the helper column's type.
                toAddKeyMap.put(preColKey, colType.getNumber());
            }
        }


    }

    /**
     * Widens the four fixed-member dimensions so the same cube query also returns occupy, execute,
     * initial actual and budget occupy cells.
     */
    private void addSpecialMembers(Map<String, Set<String>> queryInfo, AnalyseQueryParameter queryParameter) {
        Set<String> tmp = queryInfo.get(SysDimensionEnum.ChangeType.getNumber());
        Set<String> changeTypeMembers = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.AuditTrail.getNumber());
        Set<String> auditTrails = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.DataType.getNumber());
        Set<String> dataTypes = new HashSet<>(tmp);
        tmp = queryInfo.get(SysDimensionEnum.Version.getNumber());
        Set<String> versions = new HashSet<>(tmp);

        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        // Without permission data every needed member is added, including the adjust audit trails
        // chosen by queryAuditTrail.
        if (!queryParameter.isCheckDimPerm() || notHasPermColTypes == null) {
            changeTypeMembers.add("Occupation");
            changeTypeMembers.add("Execute");
            changeTypeMembers.add("ActualChanges");
            auditTrails.add("EntityInput");
            auditTrails.add("BudgetOccupation");
            String adjustAuditTrail = queryParameter.getAdjustAuditTrail();
            if (StringUtils.isNotEmpty(adjustAuditTrail)) {
                auditTrails.add(adjustAuditTrail);
            }
            String adjpstAuditTrail = queryParameter.getAdjpstAuditTrail();
            if (StringUtils.isNotEmpty(adjpstAuditTrail)) {
                auditTrails.add(adjpstAuditTrail);
            }

            dataTypes.add("Actual");
            versions.add("ACTUAL");
        } else {
            // Column types denied under "#" decide what to keep: if budget is denied the original
            // audit trails go, and if budget occupy is also denied the other three dimensions lose
            // their original members.
            List<AnalysePreColType> analysePreColTypes = notHasPermColTypes.get("#");
            if (analysePreColTypes.contains(BUDGET)) {
                auditTrails.clear();
                if (analysePreColTypes.contains(BUD_OCCUPY)) {
                    changeTypeMembers.clear();
                    dataTypes.clear();
                    versions.clear();
                }
            }
            // Each permitted actual-side type adds back the members it reads, matching
            // replaceDimRangeByPreColType.
            if (!analysePreColTypes.contains(OCCUPY)) {
                changeTypeMembers.add("Occupation");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(EXECUTE)) {
                changeTypeMembers.add("Execute");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(INIT_ACTUAL)) {
                changeTypeMembers.add("ActualChanges");
                auditTrails.add("EntityInput");
                dataTypes.add("Actual");
                versions.add("ACTUAL");
            }
            if (!analysePreColTypes.contains(BUD_OCCUPY)) {
                auditTrails.add("BudgetOccupation");
            }
        }
        // The sets are put back as new objects, so the caller's original sets are not changed.
        queryInfo.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeMembers);
        queryInfo.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrails);
        queryInfo.put(SysDimensionEnum.DataType.getNumber(), dataTypes);
        queryInfo.put(SysDimensionEnum.Version.getNumber(), versions);
    }

    /**
     * Union of amount periods and queried periods, so total columns can sum every amount period.
     */
    private void addAmountPeriodRange(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        Set<String> members = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
        Set<String> periods = new HashSet<>(amountPeriods);
        periods.addAll(members);
        queryParam.put(SysDimensionEnum.BudgetPeriod.getNumber(), periods);
    }

    /**
     * Every dataset dimension missing from the query gets one default member, recorded in
     * dimMembers too so cell keys contain it.
     */
    public void fillCustomMembers(Map<String, Set<String>> queryParam, AnalyseQueryParameter queryParameter) {
        Long datasetId = queryParameter.getDatasetId();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
        dimensionList.forEach(e -> {
            String number = e.getNumber();
            if (!queryParam.containsKey(number)) {
                Set<String> customMembers = new HashSet<>(16);
                String defaultMember;
                // Internal company defaults to its none member; other dimensions default to the
                // root member of their dataset view.
                if (SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
                    defaultMember = e.getNoneNumber(); // 内部单位取非内部单位成员
                } else {
                    // A dimension without a root member in its view stops the query with a
                    // business exception after logging the dimension and view.
                    Member rootMember = modelCacheHelper.getRootMember(number, dimViewMap.get(number));
                    if (rootMember == null) {
                        log.info(String.format("dim:%s,view:%d", number, dimViewMap.get(number)));
                        throw new KDBizException(ResManager.loadResFormat("维度%1未查询到根成员，请检查。",
                                "AnalyseBudgetQueryService_1", "epm-eb-business",
                                new Object[]{number}));
                    }
                    defaultMember = rootMember.getNumber();
                }
                customMembers.add(defaultMember);
                queryParam.put(number, customMembers);
                dimMembers.put(number, defaultMember);
            }
        });
    }

    public void fillOtherData(AnalyseQueryParameter queryParameter,
                              Object[] analyseData, Map<MembersKey, IKDCell> dataMap,
                              Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows, Boolean dealBalance,
                              Boolean hasRowPerm) {
        // Starts from the fixed dimension members and overlays this row's members, read from the
        // row array by control key.
        Map<String, String> dimMembers_new = new HashMap<>(queryParameter.getDimMembers());
        Map<String, String> colKeys = queryParameter.getColKeys();

        // 根据行维度列填充维度成员
        queryParameter.getRowDimControlKeys().forEach(e -> dimMembers_new.put(colKeys.get(e),
                getDimMemberFromObjectArray(analyseData, e, queryParameter.getColKeyMap())));

        // Order matters: cube columns come first, preset formulas read them, and user formulas
        // read both.
        this.dealDataCols(queryParameter, analyseData, dataMap, dimMembers_new, hasRowPerm);
        this.dealPreFormulaCols(queryParameter, analyseData);
        // 填充公式列数据
        this.dealFormulaCols(queryParameter, analyseData, colSettingMap, dataRows, dimMembers_new, dataMap);

        // A copy is buffered because addDimMember reuses the same array for the next member.
        Object[] tmp = new Object[analyseData.length];
        System.arraycopy(analyseData, 0, tmp, 0, analyseData.length);
        queryParameter.getTmpData().add(tmp);
        queryParameter.addBalanceMember(dimMembers_new);

        // Balances are fetched in batches of 5000 buffered rows; with dealBalance false the caller
        // flushes later.
        if (dealBalance && queryParameter.getTmpData().size() >= 5000) {
            Map<String, IBudgetBalance> balanceMap = getAllBalances(queryParameter);
            // 记录分析余额日志
            CommonServiceHelper.handleLogBySign(log, "AnalyseBudgetQueryService_queryBalance: ", () -> {
                return JSONUtils.toString(balanceMap);
            }, "AnalyseBudgetQueryService", "queryBalance");
            dealOtherCols(queryParameter, analyseData, balanceMap);
            dealControlCols(queryParameter, balanceMap, null);
        }
    }

    /**
     * Builds data rows for shown non-formula columns plus referenced preset types; the condition
     * reads as (shown and not formula) or referenced.
     */
    public List<IDataRow> convertToDataRows(List<SchemeColSetting> schemeColSettings, AnalyseQueryParameter
            queryParameter) {
        List<IDataRow> dataRows = new ArrayList<>(16);
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            if (schemeColSetting.getShow() && schemeColSetting.getColType() != SchemeColType.FORMULA
                    || isRefCol(schemeColSetting.getNumber(), queryParameter)) {
                DataRow dataRow = new DataRow();
                dataRow.setIndex("A" + schemeColSetting.getId());
                dataRow.setDataRowType(DataRowEnum.DATA);
                dataRow.setLead("0");

                dataRows.add(dataRow);
            }
        }
        return dataRows;
    }

    /**
     * Without referenced types nothing counts as referenced.
     */
    private boolean isRefCol(String number, AnalyseQueryParameter queryParameter) {
        Set<AnalysePreColType> refColTypes = queryParameter.getRefColTypes();
        if (refColTypes == null) {
            return false;
        }
        AnalysePreColType preColType = AnalysePreColType.getColByNumber(number);
        return refColTypes.contains(preColType);
    }

    /**
     * Skips dimension columns; a row is kept when any other value is a nonzero BigDecimal, or has
     * a string form that is not empty, "0" or "notPermCell".
     */
    public boolean isAllColEmpty(Object[] analyseData, Map<String, String> colKeys, List<String> colKeyList, IModelCacheHelper modelCacheHelper) {
        if (analyseData == null) {
            return true;
        }
        for (int i = 0; i < analyseData.length; i++) {
            String colKey = colKeyList.get(i);
            if (!isDimensionCol(colKeys.get(colKey), modelCacheHelper)) {
                Object value = analyseData[i];
                if (this.isNotZero(value) || this.isNotEmptyStr(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only BigDecimal values are tested here; other types fall to the string test.
     */
    private boolean isNotZero(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal decimalValue = (BigDecimal) value;
            return !MathUtils.isZero(decimalValue);
        }
        return false;
    }

    /**
     * The "notPermCell" marker is treated as empty so denied-only rows are dropped.
     */
    private boolean isNotEmptyStr(Object value) {
        if (value == null) {
            return false;
        }
        String strValue = value.toString();
        if (StringUtils.isEmpty(strValue)) {
            return false;
        }
        return StringUtils.notEquals("0", strValue) && StringUtils.notEquals("notPermCell",
                strValue);
    }

    private void dealDataCols(AnalyseQueryParameter queryParameter, Object[] analyseDataMap,
                              Map<MembersKey, IKDCell> dataMap, Map<String, String> dimMembers, Boolean hasRowPerm) {
        // A missing data column list means there is nothing to read from the cube.
        List<String> dataCols = queryParameter.getAnalyseColTypeGroup().getDataCols();
        if (dataCols == null) {
            return;
        }
        Map<String, String> colKeys = queryParameter.getColKeys();
        String colDimKey = queryParameter.getColDimKey();
        String[] dimensionList = queryParameter.getDimensionList();
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        // A null checker skips cell-level checks in checkCellDimNotHasPerm.
        DimMemberPermChecker checker = getDimPermChecker(queryParameter);
        Map<String, Integer> metricDisplay = queryParameter.getMetricDisplay();
        // The label lets the amount-period loop abandon the whole column once one period is
        // denied.
        dataColLoop:
        for (String dataCol : dataCols) {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(dataCol));
            if (preColType == null) {
                continue;
            }

            // A type denied everywhere leaves the cell null rather than marked, so it reads as
            // empty.
            if (checkCurColTypeNotHasPerm(queryParameter, preColType, "#")) {
                continue;
            }
            // Adds the column's member for the column dimension; total columns get a null member
            // and take the summing branch below.
            Map<String, String> memberMap = addColDimMember(queryParameter, dataCol, dimMembers, colDimKey);
            // Sets change type, audit trail, data type and version to the members this column type
            // reads.
            replaceDimRangeByPreColType(queryParameter, memberMap, preColType);
            String colMember = memberMap.get(colDimKey);
            Object result = null;
            Integer colIndex = null;
            // The metric member chooses the display scale at the end.
            String metricNumber = memberMap.get("Metric");
            if (colMember != null) {
                // A denied column member marks the cell with "notPermCell" so formulas and
                // emptiness checks treat it as blocked.
                if (checkCurColTypeNotHasPerm(queryParameter, preColType, colMember)) {
                    result = "notPermCell";
                    setValue(analyseDataMap, dataCol, result, queryParameter.getColKeyMap());
                    continue;
                }
                // A non-null hasRowPerm is the result of checkRowPerm for the whole row; null
                // falls back to a check on this cell's members.
                if (hasRowPerm != null && !hasRowPerm || hasRowPerm == null && checkCellDimNotHasPerm(queryParameter, memberMap, checker)) {
                    result = "notPermCell";
                    setValue(analyseDataMap, dataCol, result, queryParameter.getColKeyMap());
                    continue;
                }
                // The key follows dimensionList order, matching the keys of dataMap.
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                IKDCell cell = dataMap.get(membersKey);
                if (cell != null) {
                    result = cell.getValue().getValue();
                    // Budget occupy is shown with its sign flipped: a stored 300 becomes -300.
                    if (BUD_OCCUPY == preColType) {
                        result = BigDecimal.valueOf(-ConvertUtils.toDecimal(cell.getValue().getValue()).doubleValue());
                    }
                }
            } else {
                // Totals sum the cells of every amount period; denial of the total or of any
                // single period marks the cell instead.
                if (checkCurColTypeNotHasPerm(queryParameter, preColType, "amountRange")) {
                    result = "notPermCell";
                    setValue(analyseDataMap, dataCol, result, queryParameter.getColKeyMap());
                    continue;
                }
                Boolean hasNotCellPerm = null;
                for (String amountPeriod : amountPeriods) {
                    if (checkCurColTypeNotHasPerm(queryParameter, preColType, amountPeriod)) {
                        result = "notPermCell";
                        setValue(analyseDataMap, dataCol, result, queryParameter.getColKeyMap());
                        continue dataColLoop;
                    }
                    memberMap.put(colDimKey, amountPeriod);
                    // The cell-level check runs once, with the first period placed, and its result
                    // is reused for the rest.
                    if (hasNotCellPerm == null) {
                        hasNotCellPerm = hasRowPerm != null && !hasRowPerm || hasRowPerm == null && checkCellDimNotHasPerm(queryParameter, memberMap, checker);
                    }
                    if (hasNotCellPerm) {
                        result = "notPermCell";
                        setValue(analyseDataMap, dataCol, result, queryParameter.getColKeyMap());
                        continue dataColLoop;
                    }
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(memberMap, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    if (cell != null) {
                        // result stays null if no period has a cell, so an empty total stays
                        // blank. Periods holding 100 and 50 give 150, or -150 for budget occupy,
                        // which subtracts each value.
                        if (result == null) {
                            result = BigDecimal.ZERO;
                        }
                        if (result instanceof BigDecimal) {
                            if (BUD_OCCUPY == preColType) {
                                result = ((BigDecimal) result).subtract(ConvertUtils.toDecimal(cell.getValue().getValue()));
                                continue;
                            }
                            result = ((BigDecimal) result).add(ConvertUtils.toDecimal(cell.getValue().getValue()));
                        }
                    }
                }
            }
            // 设置精度
            if (result instanceof BigDecimal && metricDisplay.get(metricNumber) != null) {
                // Scale follows the metric's display setting with HALF_UP; metrics without a
                // setting keep full precision.
                result = ((BigDecimal) result).setScale(metricDisplay.get(metricNumber), RoundingMode.HALF_UP);
            }
            // 设置值
            colIndex = queryParameter.getColKeyMap().get(dataCol);
            // The index overload writes only numeric values or percent strings.
            if (colIndex != null) {
                this.setValue(analyseDataMap, result, colIndex);
            }
        }
    }

    /**
     * Returns null when checking is off, no permission groups exist, no group applies, or the
     * applicable dimensions equal those the page and column filters already checked.
     */
    private DimMemberPermChecker getDimPermChecker(AnalyseQueryParameter queryParameter) {
        if (!queryParameter.isCheckDimPerm()) {
            return null;
        }
        List<PermDimGroup> permDimGroups = queryParameter.getPermDimGroups();
        if (permDimGroups == null) {
            return null;
        }
        List<String> dimNums = Arrays.asList(queryParameter.getDimensionList());
        Set<String> matchedDims = matchNeedCheckPermDims(permDimGroups, dimNums);
        Set<String> hasCheckedPermDims = queryParameter.getHasCheckedPermDims();

        if (matchedDims.isEmpty()) {
            return null;
        }

        if (hasCheckedPermDims != null && matchedDims.containsAll(hasCheckedPermDims) && hasCheckedPermDims.containsAll(matchedDims)) {
            return null;
        }
        return EpmThreadLocalUtils.getDimPermChecker(queryParameter.getModelId(), queryParameter.getBizModelId(),
                dimNums, UserUtils.getUserId(), DimMembPermType.READ);
    }

    /**
     * Members missing from the cache are left out of the check map; a null checker or one granting
     * everything means no denial.
     */
    private boolean checkCellDimNotHasPerm(AnalyseQueryParameter queryParameter, Map<String, String> memberMap, DimMemberPermChecker checker) {
        // 存在校验器且不是全部有权时, 按成员组合校验权限
        if (checker != null && !checker.hasAllPerm()) {
            IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
            Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
            Map<String, PermMemberItem> memberItemMap = new HashMap<>(memberMap.size());
            for (Entry<String, String> entry : memberMap.entrySet()) {
                String dimKey = entry.getKey();
                String member = entry.getValue();
                Member mem = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), member);
                if (mem != null) {
                    memberItemMap.put(dimKey, new PermMemberItem(true, mem));
                }
            }
            return !checker.checkPerm(memberItemMap);
        }
        return false;
    }

    /**
     * Returns true when the type is listed as denied under the given key ("#", a column member, or
     * "amountRange"); the local flag holds that denial.
     */
    private boolean checkCurColTypeNotHasPerm(AnalyseQueryParameter queryParameter, AnalysePreColType preColType, String permKey) {
        boolean hasPerm = false;
        if (queryParameter.isCheckDimPerm() && queryParameter.getNotHasPermColTypes() != null) {
            List<AnalysePreColType> analysePreColTypes = queryParameter.getNotHasPermColTypes().get(permKey);
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                hasPerm = true;
            }
        }
        return hasPerm;
    }

    /**
     * True as soon as any listed type is denied.
     */
    private boolean checkCurColTypeNotHasPerm(AnalyseQueryParameter queryParameter, List<AnalysePreColType> preColTypes, List<String> permKeys, Map<String, String> dimMemberMap, Map<AnalysePreColType, Boolean> permMap, DimMemberPermChecker checker) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        for (AnalysePreColType preColType : preColTypes) {
            if (checkSingleColTypeNotHasPerm(queryParameter, preColType, permKeys, dimMemberMap, permMap, checker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the memo first, then the denied lists for each key, then a cell check with the type's
     * fixed members; the result is memoized in permMap.
     */
    private boolean checkSingleColTypeNotHasPerm(AnalyseQueryParameter queryParameter, AnalysePreColType preColType, List<String> permKeys, Map<String, String> dimMemberMap, Map<AnalysePreColType, Boolean> permMap, DimMemberPermChecker checker) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        Boolean notHasPerm = permMap.get(preColType);
        if (notHasPerm != null) {
            return notHasPerm;
        }
        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        if (notHasPermColTypes != null) {
            for (String permKey : permKeys) {
                List<AnalysePreColType> analysePreColTypes = queryParameter.getNotHasPermColTypes().get(permKey);
                if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                    permMap.put(preColType, true);
                    return true;
                }
            }
        }
        Map<String, String> tmp = new HashMap<>(dimMemberMap);
        replaceDimRangeByPreColType(queryParameter, tmp, preColType);
        notHasPerm = checkCellDimNotHasPerm(queryParameter, tmp, checker);
        permMap.put(preColType, notHasPerm);
        return notHasPerm;
    }

    /**
     * Writes values that convert to a decimal, or strings ending in "%"; anything else leaves the
     * slot as it was.
     */
    private void setValue(Object[] analyseDataMap, Object result, int index) {
        BigDecimal bigDecimal = ConvertUtils.toDecimal(result);
        if (bigDecimal != null || (result != null && result.toString().endsWith("%"))) {
            analyseDataMap[index] = result;
        }
    }

    /**
     * 实际达成率（%）=实际数/预算数
     * 结转余额=预算数-占用数-执行数-初始执行数-预留占用数
     *
     * @param queryParameter
     * @param analyseDataMap
     */
    public void dealPreFormulaCols(AnalyseQueryParameter queryParameter, Object[] analyseDataMap) {
        // Fills the achievement rate, actual and balance columns from helper columns of the same
        // group in the same row.
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        List<String> preFormulaCols = analyseColTypeGroup.getPreFormulaCols();
        Map<String, String> colKeys = queryParameter.getColKeys();
        Map<String, String> colMemberMap = analyseColTypeGroup.getColMemberMap();
        for (String preFormulaCol : preFormulaCols) {
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKeys.get(preFormulaCol));
            if (preColType == null) {
                continue;
            }
            List<String> colKeyList = queryParameter.getColKeyList();
            Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
            // A column without a position is skipped.
            int colIndex = colKeyMap.getOrDefault(preFormulaCol, -1);
            if (colIndex == -1) {
                continue;
            }
            Object actualDataObj;
            Object balanceData;
            switch (preColType) {
                case BUD_ACT_RATE:
                    // Actual is occupy + execute + initial actual; any denied part or denied
                    // budget leaves the rate blank.
                    actualDataObj = getActualData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList, colKeyMap);
                    Object budgetValueObj = getAnalyseValue(analyseDataMap,
                            getPreColKey(colMemberMap, preFormulaCol, BUDGET), colKeyList, colKeyMap);
                    if ("notPermCell".equals(actualDataObj) || "notPermCell".equals(budgetValueObj)) {
                        break;
                    }
                    BigDecimal actualData = ConvertUtils.toDecimal(actualDataObj);
                    BigDecimal budgetValue = ConvertUtils.toDecimal(budgetValueObj);
                    if (actualData == null || budgetValue == null) {
                        break;
                    }
                    // A zero on either side shows 0.00%; otherwise actual*100/budget at 2 places,
                    // so 45 and 120 give 37.50%.
                    if (budgetValue.compareTo(BigDecimal.ZERO) == 0 ||
                            actualData.compareTo(BigDecimal.ZERO) == 0) {
                        analyseDataMap[colIndex] = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP) + "%";
                        break;
                    }
                    analyseDataMap[colIndex] = actualData
                            .multiply(BigDecimal.TEN.pow(2))
                            .divide(budgetValue, 2, RoundingMode.HALF_UP) + "%";
                    break;
                case ACTUAL:
                    // Actual is the sum of its parts; it stays blank when all parts are empty.
                    actualDataObj = getActualData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList, colKeyMap);
                    if ("notPermCell".equals(actualDataObj)) {
                        break;
                    }
                    setValue(analyseDataMap, ConvertUtils.toDecimal(actualDataObj), colIndex);
                    break;
                case BALANCE:
                    // Balance is budget minus occupy, execute, initial actual and budget occupy.
                    // Because budget occupy was stored negated, 1000 - 200 - 300 - 50 - (-100)
                    // gives 550.
                    balanceData = getBalanceData(colMemberMap, preFormulaCol, analyseDataMap, colKeyList, colKeyMap);
                    if ("notPermCell".equals(balanceData)) {
                        break;
                    }
                    setValue(analyseDataMap, ConvertUtils.toDecimal(balanceData), colIndex);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The first argument is the minuend and the rest are subtracted in turn.
     */
    private Object getBalanceData(Map<String, String> colMemberMap, String preFormulaCol, Object[] analyseDataMap, List<String> colKeyList, Map<String, Integer> colKeyMap) {
        return subtractValue(getAnalyseValue(analyseDataMap,
                getPreColKey(colMemberMap, preFormulaCol, BUDGET), colKeyList, colKeyMap),
                getAnalyseValue(analyseDataMap, getPreColKey(colMemberMap, preFormulaCol, OCCUPY),
                        colKeyList, colKeyMap),
                getAnalyseValue(analyseDataMap,
                        getPreColKey(colMemberMap, preFormulaCol, EXECUTE), colKeyList, colKeyMap),
                getAnalyseValue(analyseDataMap,
                        getPreColKey(colMemberMap, preFormulaCol, INIT_ACTUAL), colKeyList, colKeyMap),
                getAnalyseValue(analyseDataMap,
                        getPreColKey(colMemberMap, preFormulaCol, BUD_OCCUPY), colKeyList, colKeyMap)
        );
    }

    /**
     * Empty values count as zero, so the result is a number whenever any argument is given; a
     * "notPermCell" argument returns the marker at once.
     */
    private Object subtractValue(Object... values) {
        BigDecimal retValue = null;
        for (Object value : values) {
            if ("notPermCell".equals(value)) {
                return "notPermCell";
            }
            BigDecimal decimal = ConvertUtils.toDecimal(value);
            if (decimal == null) {
                decimal = BigDecimal.ZERO;
            }
            if (retValue == null) {
                retValue = decimal;
            } else {
                retValue = retValue.subtract(decimal);
            }
        }
        return retValue;
    }

    /**
     * Sums the three parts of actual from the same group.
     */
    private Object getActualData(Map<String, String> colMemberMap, String preFormulaCol, Object[] analyseDataMap, List<String> colKeyList, Map<String, Integer> colKeyMap) {
        return addAllValues(
                getAnalyseValue(analyseDataMap,
                        getPreColKey(colMemberMap, preFormulaCol, OCCUPY), colKeyList, colKeyMap),
                getAnalyseValue(analyseDataMap,
                        getPreColKey(colMemberMap, preFormulaCol, EXECUTE), colKeyList, colKeyMap),
                getAnalyseValue(analyseDataMap,
                        getPreColKey(colMemberMap, preFormulaCol, INIT_ACTUAL), colKeyList, colKeyMap)
        );
    }

    /**
     * Unlike subtraction, empty parts are skipped and the result stays null when every part is
     * empty, so the column shows blank rather than 0.
     */
    private Object addAllValues(Object... values) {
        BigDecimal retValue = null;
        for (Object value : values) {
            if ("notPermCell".equals(value)) {
                return "notPermCell";
            }
            BigDecimal decimal = ConvertUtils.toDecimal(value);
            if (decimal != null) {
                if (retValue == null) {
                    retValue = BigDecimal.ZERO;
                }
                retValue = retValue.add(decimal);
            }
        }
        return retValue;
    }

    /**
     * Returns null for columns without a valid position in this row.
     */
    private Object getAnalyseValue(Object[] analyseDataMap, String preColKey, List<String> colKeyList, Map<String, Integer> colKeyMap) {
        Integer colIndex = colKeyMap.get(preColKey);
        return colIndex != null && colIndex >= 0 && colIndex < analyseDataMap.length ? analyseDataMap[colIndex] : null;
    }

    /**
     * Builds "entryentity_<group>_<code>"; an unknown group falls back to "amountrange", the total
     * group.
     */
    private String getPreColKey(Map<String, String> colMemberMap, String key, AnalysePreColType preColType) {
        String colMember = colMemberMap.get(key);
        if (colMember == null) {
            colMember = "amountrange";
        }
        return "entryentity_" + colMember + "_" + preColType.getNumber();
    }

    /**
     * Groups formula column keys by formula id, then evaluates each formula once per column group
     * in this row.
     */
    public void dealFormulaCols(AnalyseQueryParameter queryParameter, Object[] analyseData, Map<Long,
            SchemeColSetting> colSettingMap, List<IDataRow> dataRows, Map<String, String> memberMap,
                                Map<MembersKey, IKDCell> dataMap) {
        List<String> formulaCols = queryParameter.getAnalyseColTypeGroup().getFormulaCols();
        if (formulaCols == null) {
            return;
        }
        Map<Long, Set<String>> formulaMap = new HashMap<>(16);
        for (String formulaCol : formulaCols) {
            Long colId = queryParameter.getAnalyseColTypeGroup().getFormulaMap().get(formulaCol);
            Set<String> controlKeys = formulaMap.computeIfAbsent(colId, k -> new HashSet<>(16));
            controlKeys.add(formulaCol);
        }
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        for (Entry<Long, Set<String>> formulaEntry : formulaMap.entrySet()) {
            for (String controlKey : formulaEntry.getValue()) {
                Object formulaValue = getFormulaValue(queryParameter, analyseData, colSettingMap,
                        formulaEntry.getKey(), controlKey, dataRows, memberMap, dataMap);
                setValue(analyseData, formulaValue, colKeyMap.get(controlKey));
            }
        }
    }

    /**
     * 计算公式列的值
     */
    private Object getFormulaValue(AnalyseQueryParameter queryParameter, Object[] analyseData,
                                   Map<Long, SchemeColSetting> colSettingMap, Long colId, String controlKey,
                                   List<IDataRow> dataRows, Map<String, String> memberMap,
                                   Map<MembersKey, IKDCell> dataMap) {
        // Data rows indexed by "A<id>" serve as the reference table for the analyse expression.
        Map<String, IDataRow> dataRowMap = dataRows.stream().collect(Collectors.toMap(IDataRow::getIndex, v -> v));
        SchemeColSetting schemeColSetting = colSettingMap.get(colId);
        String formula = schemeColSetting.getFormula();
        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String expr = formulaMap.get("expr");
        DataRow dataRow = new DataRow();
        dataRow.setExpression(expr);
        // The formula's coordinates are the row members plus this column group's member on the
        // column dimension.
        Map<String, String> dimMembers = addColDimMember(queryParameter, controlKey, memberMap,
                queryParameter.getColDimKey());
        IAnalyseExpr analyseExpr = AnalyseExprParse.parse(dataRow, queryParameter.getModelCacheHelper(),
                dataRowMap, dimMembers);
        // If a referenced data column is denied, the formula yields no value.
        if (relDataColNotHasPerm(queryParameter, dimMembers, colSettingMap, colId)) {
            return null;
        }
        Object value = null;
        // Excel-style formulas take their variables from other columns of the same row and group.
        if (analyseExpr instanceof EmptyExpr) {
            Expr expression = FormulaEngine.parseFormula(expr);
            Map<String, Object> variableMap = getAllVariables(analyseData, controlKey, queryParameter, colSettingMap);
            try {
                value = FormulaEngine.execExcelFormula(expression, variableMap);
            } catch (Throwable ex) {
                // Arithmetic and formula errors, such as dividing by zero, are logged and leave
                // the value null; other failures stop the query with a business exception.
                log.error("analyse-calc-error:", ex);
                log.error("analyse-calc-exp: " + expr);
                if (!(ex instanceof ArithmeticException || ex instanceof FormulaException)) {
                    throw new KDBizException(ex.getMessage());
                }
            }
        } else {
            // Dimension positions let leadPeriod swap the period member inside a cell key.
            String[] dimensionList = queryParameter.getDimensionList();
            Map<String, Integer> dimIndexMap = new HashMap<>(16);
            for (int i = 0; i < dimensionList.length; i++) {
                dimIndexMap.put(dimensionList[i], i);
            }
            List<String> params = analyseExpr.getParams();
            if (params == null || params.size() == 0) {
                return null;
            }
            // Only the first parameter picks the referenced column whose type sets the fixed
            // members.
            Long refColId = Long.parseLong(params.get(0).substring(1));
            SchemeColSetting colSetting = colSettingMap.get(refColId);
            if (colSetting == null) {
                return null;
            }
            AnalysePreColType refPreColType = AnalysePreColType.getColByNumber(colSetting.getNumber());
            if (refPreColType != null) {
                replaceDimRangeByPreColType(queryParameter, dimMembers, refPreColType);
            }
            // For totals the growth rate is (sum - lead sum) / lead sum over every amount period
            // at 15 places, with mode 4 being HALF_UP. Current totals of 120 against lead totals
            // of 100 give 0.2.
            if (controlKey.contains("amountrange")) {
                BigDecimal sum = BigDecimal.ZERO;
                BigDecimal divider = BigDecimal.ZERO;
                Map<String, String> dimMember_new = new HashMap<>(dimMembers);
                Set<String> amountPeriods = queryParameter.getAmountPeriods();
                for (String amountPeriod : amountPeriods) {
                    dimMember_new.put(SysDimensionEnum.BudgetPeriod.getNumber(), amountPeriod);
                    IAnalyseExpr analyseExpr_new = AnalyseExprParse.parse(dataRow,
                            queryParameter.getModelCacheHelper(), dataRowMap, dimMember_new);
                    analyseExpr_new.getMetas();
                    MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(dimMember_new, dimensionList);
                    IKDCell cell = dataMap.get(membersKey);
                    sum = sum.add(cell == null ? BigDecimal.ZERO
                            : ConvertUtils.toDecimal(cell.getValue().getValue()));
                    // No lead mapping yields a null key, whose lookup finds no cell and adds zero.
                    MembersKey leadKey = leadPeriod(membersKey, dimIndexMap,
                            getLeadByAnalyseExpr(analyseExpr_new));
                    cell = dataMap.get(leadKey);
                    divider = divider.add(cell == null ? BigDecimal.ZERO
                            : ConvertUtils.toDecimal(cell.getValue().getValue()));
                }
                // A zero lead total leaves the value null rather than dividing.
                if (sum != null && divider != null && divider.compareTo(BigDecimal.ZERO) != 0) {
                    value = sum.subtract(divider).divide(divider,
                            15, 4);
                }
            } else {
                // Non-total columns let the expression compute from the cell map itself.
                analyseExpr.getMetas();
                value = analyseExpr.calc(BgApplyBillUtils.getInstance().getMembersKey(dimMembers, dimensionList),
                        dataMap, dimIndexMap);
            }
        }
        // 设置精度
        String fm = formulaMap.get("fm");
        // A format ending in "%" scales by 100 and appends "%", so 0.2 at scale 2 becomes
        // "20.00%"; a zero rate is left blank.
        if (value instanceof BigDecimal) {
            boolean isRate = false;
            if (fm.endsWith("%")) {
                value = ((BigDecimal) value).multiply(BigDecimal.TEN.pow(2));
                isRate = true;
            }
            // The scale comes from the format string, as read by ExecuteAnalyseUtil.
            int scale = ExecuteAnalyseUtil.getInstance().getScaleByFm(fm);
            value = ((BigDecimal) value).setScale(scale, RoundingMode.HALF_UP);
            if (isRate) {
                if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
                    value = null;
                } else {
                    value = value + "%";
                }
            }
        }
        return value;
    }

    /**
     * Denies a formula if any referenced preset column type is denied under "#" or under this
     * column member, with "amountRange" used for totals.
     */
    private boolean relDataColNotHasPerm(AnalyseQueryParameter queryParameter, Map<String, String> dimMembers, Map<Long, SchemeColSetting> colSettingMap, Long colId) {
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        Map<Long, List<Long>> formulaRelDataMap = queryParameter.getFormulaRelDataMap();
        if (formulaRelDataMap == null || formulaRelDataMap.size() == 0) {
            return false;
        }
        List<Long> refDataColIds = formulaRelDataMap.get(colId);
        if (refDataColIds == null || refDataColIds.size() == 0) {
            return false;
        }
        Map<String, List<AnalysePreColType>> notHasPermColTypes = queryParameter.getNotHasPermColTypes();
        if (notHasPermColTypes == null) {
            return false;
        }
        String colMember = dimMembers.get(queryParameter.getColDimKey());
        for (Long refDataColId : refDataColIds) {
            SchemeColSetting schemeColSetting = colSettingMap.get(refDataColId);
            if (schemeColSetting == null) {
                continue;
            }
            AnalysePreColType preColType = AnalysePreColType.getColByNumber(schemeColSetting.getNumber());
            if (preColType == null) {
                continue;
            }
            List<AnalysePreColType> analysePreColTypes = notHasPermColTypes.get("#");
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                return true;
            }
            if (colMember == null) {
                colMember = "amountRange";
            }
            analysePreColTypes = notHasPermColTypes.get(colMember);
            if (analysePreColTypes != null && analysePreColTypes.contains(preColType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only year-on-year and month-on-month expressions supply a period-to-lead map; others give an
     * empty map, so no lead key is found.
     */
    private Map<String, String> getLeadByAnalyseExpr(IAnalyseExpr analyseExpr) {
        Map<String, String> leads = new HashMap<>(16);
        if (analyseExpr instanceof YearOnYear) {
            leads = ((YearOnYear) analyseExpr).getLeads();
        } else if (analyseExpr instanceof MonthOnMonth) {
            leads = ((MonthOnMonth) analyseExpr).getLeads();
        }
        return leads;
    }

    /**
     * The period sits at its dimension index plus one in the key array; the array is copied so the
     * current key stays unchanged, and a period without a lead returns null.
     */
    private MembersKey leadPeriod(MembersKey currKey, Map<String, Integer> dimIndexMap, Map<String, String> leads) {
        if (currKey == null || dimIndexMap == null) {
            return null;
        }
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (index == null) {
            log.warn("YearOnYear calc error. periodIndex is null.");
            return null;
        }
        int periodIndex = index + 1;
        Object[] metas = currKey.getKeys();
        if (metas == null || metas.length <= periodIndex) {
            return null;
        }
        Object[] clone = new Object[metas.length];
        System.arraycopy(metas, 0, clone, 0, metas.length);
        String leadPeriod = leads.get(metas[periodIndex]);
        if (leadPeriod != null) {
            clone[periodIndex] = leadPeriod;
            return new MembersKey(clone);
        }
        return null;
    }

    /**
     * Turns each column setting into this group's column by swapping the formula code in the key
     * for the setting's code, and passes its value as "A<id>"; empty or denied values are left
     * out.
     */
    private Map<String, Object> getAllVariables(Object[] analyseData, String controlKey,
                                                AnalyseQueryParameter queryParameter,
                                                Map<Long, SchemeColSetting> colSettingMap) {
        Map<String, Object> variableMap = new HashMap<>(16);
        Map<String, String> colKeys = queryParameter.getColKeys();
        List<String> colKeyList = queryParameter.getColKeyList();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        for (Entry<Long, SchemeColSetting> entry : colSettingMap.entrySet()) {
            Long pkId = entry.getKey();
            SchemeColSetting schemeColSetting = entry.getValue();
            String number = schemeColSetting.getNumber();
            String replaceKey = controlKey.replace(colKeys.get(controlKey), number);
            Integer index = colKeyMap.get(replaceKey);
            if (index == null) {
                continue;
            }
            Object value = analyseData[index];
            if (value == null || "notPermCell".equals(value.toString())) {
                continue;
            }
            variableMap.put("A" + pkId, value);
        }
        return variableMap;
    }

    /**
     * 加载表单上实现了 IExecAnalyseColumnService 的插件, 由其填充自定义列数据.
     *
     * @param queryParameter 查询参数
     * @param analyseData    一行数据
     * @param balanceMap     余额
     */
    public void dealOtherCols(AnalyseQueryParameter queryParameter, Object[] analyseData,
                              Map<String, IBudgetBalance> balanceMap) {
        // Looks up the report form's plugins and uses the first enabled one, other than the report
        // plugin itself, that implements IExecAnalyseColumnService; a new instance is created per
        // call.
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig("eb_execanalysereport");
            List<Plugin> plugins = formConfig.getPlugins();
            IExecAnalyseColumnService service = null;
            for (Plugin p : plugins) {
                // The report's own plugin is skipped by class name even if it implements the
                // interface.
                if (!p.isEnabled() || "kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseReportPlugin".equals(p.getClassName())) {
                    continue;
                }
                try {
                    Class<?> clazz = Class.forName(p.getClassName());
                    if (!IExecAnalyseColumnService.class.isAssignableFrom(clazz)) {
                        continue;
                    }
                    service = (IExecAnalyseColumnService) clazz.newInstance();
                    break;
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
                    // 无法加载的插件跳过
                }
            }
            if (service != null) {
                // Without a matching plugin, custom columns stay empty; any failure is logged so
                // the report still completes.
                service.fillDatas(queryParameter, analyseData, balanceMap);
            }
        } catch (Exception e) {
            log.error(ResManager.loadKDString("加载用户自定义列信息失败。",
                    "AnalyseBudgetQueryService_2", "epm-eb-business",
                    new Object[0]), e);
        }
    }

    /**
     * Points the fixed dimensions at the members a column type reads; adjust totals use the audit
     * trails chosen by queryAuditTrail, and unlisted types leave the map unchanged.
     */
    private void replaceDimRangeByPreColType(AnalyseQueryParameter queryParameter, Map<String, String> memberMap, AnalysePreColType preColType) {
        switch (preColType) {
            case OCCUPY: {
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Occupation");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            }
            case EXECUTE: {
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "Execute");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            }
            case INIT_ACTUAL: {
                memberMap.put(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
                memberMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
                memberMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
                break;
            }
            case BUD_OCCUPY: {
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                break;
            }
            case TOTAL_ADJUST:
            case TOTAL_ADJUST_ADJUST: {
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjustAuditTrail());
                break;
            }
            case TOTAL_ADJUST_ADJPST: {
                memberMap.put(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjpstAuditTrail());
                break;
            }
            default: { // 其他列类型不替换成员
            }
        }
    }


    /**
     * MemberItem form used by permission checks; unlike the string form it also maps the control
     * occupy and execute types, and members missing from the view are skipped.
     */
    public void replaceDimRangeByPreColType(AnalyseQueryParameter queryParameter,
                                            Map<String, MemberItem> memberMap, AnalysePreColType preColType,
                                            IModelCacheHelper modelCacheHelper) {
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        switch (preColType) {
            case CONTROL_OCCUPY:
            case OCCUPY: {
                addMember(SysDimensionEnum.ChangeType.getNumber(), "Occupation", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper, viewMap);
                break;
            }
            case CONTROL_EXECUTE:
            case EXECUTE: {
                addMember(SysDimensionEnum.ChangeType.getNumber(), "Execute", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper, viewMap);
                break;
            }
            case INIT_ACTUAL: {
                addMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.DataType.getNumber(), "Actual", memberMap, modelCacheHelper, viewMap);
                addMember(SysDimensionEnum.Version.getNumber(), "ACTUAL", memberMap, modelCacheHelper, viewMap);
                break;
            }
            case BUD_OCCUPY: {
                addMember(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation", memberMap, modelCacheHelper, viewMap);
                break;
            }
            case TOTAL_ADJUST:
            case TOTAL_ADJUST_ADJUST: {
                addMember(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjustAuditTrail(), memberMap, modelCacheHelper, viewMap);
                break;
            }
            case TOTAL_ADJUST_ADJPST: {
                addMember(SysDimensionEnum.AuditTrail.getNumber(), queryParameter.getAdjpstAuditTrail(), memberMap, modelCacheHelper, viewMap);
                break;
            }
            default: { // 其他列类型不替换成员
            }
        }
    }

    /**
     * Adds the member only if the dataset view contains it, so permission checks never receive
     * unknown members.
     */
    private void addMember(String dimKey, String member, Map<String, MemberItem> memberMap,
                           IModelCacheHelper modelCacheHelper, Map<String, Long> viewMap) {
        Member mem = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), member);
        if (mem != null) {
            memberMap.put(dimKey, new MemberItem(true, mem.getId()));
        }
    }

    /**
     * 添加列对应成员
     *
     * @param queryParameter 查询参数
     * @param controlKey     控制key
     * @param dimMembers     维度成员
     * @param colDimKey      列维度 预算期间/额度期间
     * @return 维度成员map
     */
    private Map<String, String> addColDimMember(AnalyseQueryParameter queryParameter, String controlKey,
                                                Map<String, String> dimMembers, String colDimKey) {
        // Works on a copy so the row's member map stays shared across columns.
        Map<String, String> memberMap = new HashMap<>(dimMembers);
        AnalyseColTypeGroup analyseColTypeGroup = queryParameter.getAnalyseColTypeGroup();
        String colMember = analyseColTypeGroup.getColMemberMap().get(controlKey);
        memberMap.put(colDimKey, queryParameter.getColKeys().get(colMember));
        return memberMap;
    }

    /**
     * A code names a dimension column when the model knows a dimension with that number; null
     * never does.
     */
    public boolean isDimensionCol(String dimKey, IModelCacheHelper modelCacheHelper) {
        if (dimKey == null) {
            return false;
        }
        return modelCacheHelper.getDimension(dimKey) != null;
    }

    /**
     * Records one member per page dimension for cell keys; with a set, "first" means first in
     * iteration order, and empty dimensions are skipped.
     */
    public void addPageDims(Map<String, Set<String>> queryInfo, AnalyseQueryParameter queryParameter) {
        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        Map<String, String> dimMembers = queryParameter.getDimMembers();
        for (String pageDimKey : pageDimKeys) {
            Set<String> members = queryInfo.get(pageDimKey);
            if (members.size() == 0) {
                continue;
            }
            // 取第一个成员
            dimMembers.put(pageDimKey, members.iterator().next());
        }
    }

    /**
     * 填充行维度的成员
     *
     * @param dimSize 维度下标
     * @param curData 维度数据
     */
    private void addDimMember(AnalyseQueryParameter queryParameter, Object[] curData,
                              Map<MembersKey,
                                      IKDCell> dataMap, List<Set<String>> dataKeyList,
                              Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows, int dimSize) {
        // Each call handles one row depth; the last depth emits rows. The buffer array is reused
        // for every member at this depth and sized to every laid-out column, helpers included.
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        String rowDimKey = rowDimKeys.get(dimSize);
        List<String> memberList = queryParameter.getQueryParam().get(rowDimKey);
        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        String controlKey = rowDimControlKeys.get(dimSize);
        // Position of this depth's member inside the row array.
        int dimIndex = colKeyMap.get(controlKey);
        StringBuilder memberKey = new StringBuilder();
        // On a resumed page, members before the start member are skipped while the parent prefix
        // equals the start row's prefix; after the first accepted member, no more skipping
        // happens.
        String[] nextPageStartRowMembers = queryParameter.getNextPageStartRowMembers();
        boolean isMatch = false;
        Object[] tmp = new Object[colKeyMap.size()];
        for (String memberNumber : memberList) {
            // 存在查询断点
            if (nextPageStartRowMembers != null && !isMatch && isPreMemberSame(curData, nextPageStartRowMembers,
                    rowDimControlKeys, colKeyMap, dimSize)) {
                // Members before the start member were output on earlier pages.
                if (!nextPageStartRowMembers[dimSize].equals(memberNumber)) {
                    // 过滤掉在上次已经计算过的数据
                    continue;
                }
            }
            isMatch = true;

            // 当前行数据直接封装在object数组内
            if (curData != null) {
                // Copies the parent's member prefix into the reused buffer; at depth 0 it is
                // cleared instead.
                System.arraycopy(curData, 0, tmp, 0, curData.length);
            } else {
                Arrays.fill(tmp, null);
            }
            // The member number goes into its own column so deeper levels and fillOtherData can
            // read it.
            tmp[dimIndex] = memberNumber;

            // Descends when this prefix has loaded data, when a later split range holds it, which
            // may trigger more cube queries, or when custom columns exist, in which case every
            // combination is kept.
            if (existOlapData(tmp, queryParameter, rowDimControlKeys, colKeyMap, dataKeyList, memberKey, true, dimSize)
                    || !isNotNextSplitExistData(queryParameter, null, dataMap, dataKeyList, tmp, memberKey, dimSize)
                    || !queryParameter.getAnalyseColTypeGroup().getDefCols().isEmpty()) {
                // Deeper dimensions remain, so recurse.
                if (dimSize < size) {
                    addDimMember(queryParameter, tmp, dataMap, dataKeyList, colSettingMap, dataRows, dimSize + 1);
                    // 循环过程中判断是否进入查询完成状态
                    if (isQueryFinish(queryParameter, queryParameter.getAnalyseData().size())) {
                        // Stops the walk as soon as a page's quota is reached.
                        return;
                    }
                } else if (dimSize == size) {
                    // At the leaf, row permission and the range count are updated before the row's
                    // values are filled.
                    Boolean isRowPerm = checkRowPerm(queryParameter, tmp);
                    queryParameter.increaseRangeCount();
                    fillOtherData(queryParameter, tmp, dataMap, colSettingMap, dataRows, true, isRowPerm);
                    // 循环过程中判断是否进入查询完成状态
                    if (isQueryFinish(queryParameter, queryParameter.getAnalyseData().size())) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns null when row checking is off so that dealDataCols checks each cell; otherwise it
     * returns whether the user may read the row's member combination.
     */
    public Boolean checkRowPerm(AnalyseQueryParameter queryParameter, Object[] tmp) {
        Boolean isRowPerm = null;
        if (queryParameter.isCheckRowPerm()) {
            Map<String, String> _dimMember = new HashMap<>(queryParameter.getDimMembers());
            queryParameter.getRowDimControlKeys().forEach(e -> _dimMember.put(queryParameter.getColKeys().get(e),
                    getDimMemberFromObjectArray(tmp, e, queryParameter.getColKeyMap())));
            isRowPerm = !checkCellDimNotHasPerm(queryParameter, _dimMember, getDimPermChecker(queryParameter));
        }
        return isRowPerm;
    }

    /**
     * 拆分查询时, 继续查询后续拆分范围, 判断当前节点在后续范围内是否存在数据
     *
     * @param exportParameter 导出参数
     * @param dataMap         原始数据池
     * @param dataKeyList     每个维度的汇总key
     * @param analyseData     当前行数据
     * @param memberKey       当前节点的key
     * @param dimSize         维度下标
     * @return true: 不存在数据, false: 存在数据
     */
    public boolean isNotNextSplitExistData(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter, Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList, Object[] analyseData, StringBuilder memberKey, int dimSize) {
        // Returns true when nothing is split. Otherwise the count is moved past this node's
        // subtree and further ranges are loaded until one holds the prefix; the count is restored
        // when data is found.
        if (queryParameter.getMaxQueryData() == 0 || !queryParameter.isNeedSplit()) {
            return true;
        }
        int curRangeCount = queryParameter.getCurRangeCount();
        updateRangeCount(1, queryParameter, dimSize);
        while (reQueryOlap(queryParameter, exportParameter, dataMap, dataKeyList)) {
            if (this.existOlapData(analyseData, queryParameter, queryParameter.getRowDimControlKeys(),
                    queryParameter.getColKeyMap(), dataKeyList, memberKey, false, dimSize)) {
                queryParameter.setCurRangeCount(curRangeCount);
                return false;
            }
        }
        return true;
    }

    /**
     * Multiplies the step by the sizes of every deeper row dimension. With deeper sizes 4 and 5, a
     * step of 1 at depth 0 adds 20.
     */
    private void updateRangeCount(int increaseSize, AnalyseQueryParameter queryParameter, int dimSize) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        int size = rowDimKeys.size() - 1;
        if (dimSize != size) {
            Map<String, List<String>> queryParam = queryParameter.getQueryParam();
            for (int i = dimSize + 1; i <= size; i++) {
                increaseSize *= queryParam.get(rowDimKeys.get(i)).size();
            }
        }
        queryParameter.setCurRangeCount(queryParameter.getCurRangeCount() + increaseSize);
    }

    /**
     * @param dimSize 维度下标
     * @return boolean
     */
    public boolean existOlapData(Object[] analyseData, AnalyseQueryParameter queryParameter,
                                 List<String> rowDimControlKeys,
                                 Map<String, Integer> colKeyMap, List<Set<String>> dataKeyList,
                                 StringBuilder memberKey, boolean buildKey, int dimSize) {
        // 拼接到当前维度为止的成员key
        if (buildKey) {
            // Builds the "m1!m2" prefix up to this depth; with buildKey false the caller's
            // previous prefix is reused.
            memberKey.setLength(0);
            for (int i = 0; i <= dimSize; i++) {
                String rowDimControlKey = rowDimControlKeys.get(i);
                if (memberKey.length() != 0) {
                    memberKey.append("!");
                }
                memberKey.append(getDimMemberFromObjectArray(analyseData, rowDimControlKey, colKeyMap));
            }
        }
        String memberKeyString = memberKey.toString();
        // Depths not yet filled by any query count as having no data.
        if (dataKeyList.size() <= dimSize) {
            return false;
        }
        Set<String> dataKeys = dataKeyList.get(dimSize);
        // A prefix recorded by the cube query means this node has data below it.
        if (dataKeys.contains(memberKeyString)) {
            return true;
        }
        // 科目维度已处理时, 排除的科目视为存在数据
        int index = queryParameter.getRowDimKeys().indexOf(SysDimensionEnum.Account.getNumber());
        // Once the account level is reached, excepted accounts count as having data so their rows
        // are still walked.
        if (index != -1 && dimSize >= index) {
            String account = getDimMemberFromObjectArray(analyseData, rowDimControlKeys.get(index),
                    colKeyMap);
            if (queryParameter.getExceptAccounts().contains(account)){
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the first dimSize start members with the current range; depth 0 has no prefix and
     * matches.
     */
    public boolean isPreMemberSame(String[] curRange, String[] nextPageStartRowMembers, int dimSize) {
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!curRange[i].equals(nextPageStartRowMembers[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same comparison, reading the current members from the row array by control key.
     */
    public boolean isPreMemberSame(Object[] analyseMap, String[] nextPageStartRowMembers, List<String> controlKeys, Map<String, Integer> colKeyMap, int dimSize) {
        if (dimSize == 0) {
            return true;
        }
        for (int i = 0; i < dimSize; i++) {
            if (!nextPageStartRowMembers[i].equals(getDimMemberFromObjectArray(analyseMap, controlKeys.get(i), colKeyMap))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the order of rowDimKeys, which other code relies on when indexing by depth.
     */
    public List<String> getRowDimControlKeys(List<String> rowDimKeys, Map<String, String> colKeys) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        return rowDimKeys.stream().map(e -> instance.getControlKey(e, colKeys)).collect(Collectors.toList());
    }

    /**
     * Control key to dimension; on a repeated key the first dimension wins.
     */
    public Map<String, String> getRowDimControlKeyMap(List<String> rowDimKeys, Map<String, String> colKeys) {
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        // key重复时保留第一个
        return rowDimKeys.stream().collect(Collectors.toMap(e -> instance.getControlKey(e, colKeys),
                e -> e, (n1, n2) -> n1));
    }

    /**
     * 判定查询已经完成
     *
     * @param queryParameter  查询参数
     * @param analyseDataSize 当前已查询到的数据量
     * @return true-查询完,false-未查询完成
     */
    private boolean isQueryFinish(AnalyseQueryParameter queryParameter, int analyseDataSize) {
        // With empty rows shown, a page ends when the combination count reaches maxQueryData *
        // pageIndex (50 * 3 = 150 for page 3); otherwise it ends when enough rows exist. Zero
        // means no limit.
        int maxQueryData = queryParameter.getMaxQueryData();
        if (queryParameter.isShowEmpty()
                && queryParameter.getCurRangeCount() == (maxQueryData * queryParameter.getPageIndex())) {
            return true;
        }
        return maxQueryData != 0 && analyseDataSize >= maxQueryData;
    }

    /**
     * @param dataMap 数据池
     * @return true: 已查询, false: 无需再查询
     */
    public boolean reQueryOlap(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                               Map<MembersKey, IKDCell> dataMap, List<Set<String>> dataKeyList) {
        // Returns true when a query step ran, even if no data was added; false means nothing is
        // left to load.
        Map<String, Set<String>> queryParam = new HashMap<>(16);
        int curQueryDataCount = queryParameter.getCurQueryDataCount();
        if (queryParameter.getMaxQueryData() != 0 && queryParameter.isNeedSplit()) {
            int curRangeCount = queryParameter.getCurRangeCount();
            List<SplitDimRange> splitDimRanges = queryParameter.getSplitDimRanges();
            // The current range is not used up while the combination count is below its size, so
            // no new query runs.
            if (curQueryDataCount >= 0) {
                if (curRangeCount < getRangeSize(queryParameter, splitDimRanges.get(curQueryDataCount), 0)) {
                    return false;
                }
            }
            // Moves to the next range; past the last one there is nothing left to load.
            if (++curQueryDataCount >= splitDimRanges.size()) {
                return false;
            }
            SplitDimRange splitDimRange = splitDimRanges.get(curQueryDataCount);
            List<String> rowDimKeys = queryParameter.getRowDimKeys();
            // Non-row dimensions keep all their members; row dimensions take only the members
            // inside this range.
            queryParameter.getOlapParam().forEach((key, value) -> {
                int index = rowDimKeys.indexOf(key);
                if (index == -1) {
                    queryParam.put(key, new HashSet<>(value));
                } else {
                    Set<String> rangeMembers = this.getSplitDimRange(value, splitDimRange.getMemberRange(index));
                    // For exports, the main dimension's members are widened with their first-row
                    // member lists.
                    if (exportParameter != null && key.equals(exportParameter.getMainDimKey())) {
                        Map<String, List<String>> firstRowMemberMap = exportParameter.getFirstRowMemberMap();
                        Set<String> tmp = new HashSet<>(rangeMembers);
                        tmp.forEach(e -> rangeMembers.addAll(firstRowMemberMap.get(e)));
                    }
                    queryParam.put(key, rangeMembers);
                }
            });
            queryParameter.setCurQueryDataCount(curQueryDataCount);
        } else {
            // Unsplit loading runs once only: when the counter is -1, and it then becomes 0.
            if (curQueryDataCount != -1) {
                return false;
            }
            queryParameter.getOlapParam().forEach((key, value) -> {
                // Exports swap the main dimension's members for the replacement list.
                if (exportParameter != null && key.equals(exportParameter.getMainDimKey())) {
                    List<String> toReplaceQueryMembers = exportParameter.getToReplaceQueryMembers();
                    queryParam.put(key, new HashSet<>(toReplaceQueryMembers));
                } else {
                    queryParam.put(key, new HashSet<>(value));
                }
            });
            queryParameter.setCurQueryDataCount(++curQueryDataCount);
        }
        // Completes the member sets as for the probe query so cell keys match the row walk.
        this.dealQueryParam(queryParam, queryParameter);

        // An empty dimension would match nothing, so the cube is not queried.
        if (isAllDimExistMember(queryParam)) {
            dataMap.putAll(BgApplyBillUtils.getInstance().queryOlapData_new(
                    queryParameter.getModelCacheHelper(), queryParameter.getModelId(), queryParameter.getDatasetId(),
                    queryParam, dataKeyList, queryParameter.getRowDimKeys()));
        }
        log.info("AnalyseBudgetQueryService --- queryOlapData(" + curQueryDataCount + "): " + dataMap.size());
        return true;
    }

    /**
     * start <= end takes the inclusive slice, with a negative start logged and clamped to 0. start
     * > end wraps: with 10 members, start 8 and end 1 take positions 0, 1, 8 and 9.
     */
    private Set<String> getSplitDimRange(List<String> members, SplitMemberRange memberRange) {
        Set<String> members_new = new HashSet<>(16);
        if (memberRange.isContainAll()) {
            // 全取
            members_new.addAll(members);
        } else {
            int start = memberRange.getStart();
            int end = memberRange.getEnd();
            if (start <= end) {
                if (start < 0) {
                    // 起始下标异常时记录日志并从0开始
                    log.info("AnalyseBudgetQueryService_errorMemberRange: " +
                            memberRange.getStart() + ";" + memberRange.getEnd() + ";" + memberRange.isContainAll());
                    start = 0;
                }
                for (int i = start; i <= end; i++) {
                    members_new.add(members.get(i));
                }
            } else {
                // 取 end 之前及 start 之后的成员
                for (int i = 0; i < members.size(); i++) {
                    if (i <= end || i >= start) {
                        members_new.add(members.get(i));
                    }
                }
            }
        }
        return members_new;
    }

    /**
     * Returns null for keys without a position inside the array.
     */
    private String getDimMemberFromObjectArray(Object[] array, String controlKey, Map<String, Integer> colKeyMap) {
        Integer index = colKeyMap.get(controlKey);
        if (index == null || index == -1 || index >= array.length) {
            return null;
        }
        return array[index].toString();
    }

    /**
     * Indexes rows by their "m1!m2" row-member key; a later row with the same key replaces an
     * earlier one.
     */
    public Map<String, Object[]> convertMap(List<Object[]> analyseData, AnalyseQueryParameter queryParameter) {
        if (analyseData.size() == 0) {
            return new HashMap<>(16);
        }
        Map<String, Object[]> analyseDataMap = new HashMap<>(16);

        List<String> rowDimControlKeys = queryParameter.getRowDimControlKeys();
        analyseData.forEach(e -> {
            List<String> collect = rowDimControlKeys.stream().map(k -> getDimMemberFromObjectArray(e, k,
                    queryParameter.getColKeyMap()))
                    .collect(Collectors.toList());
            analyseDataMap.put(String.join("!", collect), e);
        });

        return analyseDataMap;
    }

    /**
     * 获取管控key--查询预算余额时使用
     *
     * @param memberMap         维度成员
     * @param controlDimensions 控制维度
     * @return 控制key
     */
    public static String getCtlKey(Map<String, String> memberMap, List<String> controlDimensions) {
        // Builds "Dim_member!" for each control dimension in order; a missing member uses the
        // dimension number itself. {Entity: E1} with [Entity, Account] gives
        // "Entity_E1!Account_Account!".
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = memberMap.get(controlDimension);
            if (member == null) {
                member = controlDimension;
            }
            ctrlKey.append(controlDimension).append("_").append(member).append("!");
        }
        return ctrlKey.toString();
    }

    /**
     * Same format built from the balance's own members, so balances and rows yield matching keys.
     */
    public String getCtlKey(IBudgetBalance balance, List<String> controlDimensions) {
        StringBuilder ctrlKey = new StringBuilder();
        for (String controlDimension : controlDimensions) {
            String member = balance.getMember(true, controlDimension).getNumber();
            ctrlKey.append(controlDimension).append("_").append(member).append("!");
        }
        return ctrlKey.toString();
    }

    /**
     * Stores the control dimensions that getCtlKey and the balance lookups rely on.
     */
    public void fillControlDimensions(AnalyseQueryParameter queryParameter) {
        queryParameter.setControlDimensions(getControlDimensions(queryParameter.getDimensionList(),
                queryParameter.getModelId(), queryParameter.getBizModelId()));
    }

    /**
     * Keeps, in dataset order, the dimensions configured as control dimensions for the model and
     * business model; if none match, every dataset dimension is used.
     */
    public List<String> getControlDimensions(String[] dimensionList, Long modelId, Long bizModelId) {
        List<String> controlDimensions = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("businessmodel", "=", bizModelId));
        DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension",
                "entryentity.dimensionid as dimId", builder.toArrays());

        Set<Long> ctrlDimensions = ctrlDims.stream().map(e -> e.getLong("dimId")).collect(Collectors.toSet());

        for (String dimensionNumber : dimensionList) {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            if (ctrlDimensions.contains(dimension.getId())) {
                controlDimensions.add(dimension.getNumber());
            }
        }
        if (controlDimensions.size() == 0) {
            controlDimensions = Arrays.asList(dimensionList);
        }
        return controlDimensions;
    }

    /**
     * Resolves the dataset's dimension numbers first.
     */
    public List<String> getControlDimensions(Long modelId, Long bizModelId, Long datasetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        return getControlDimensions(dimensionNums, modelId, bizModelId);
    }

    /**
     * Resolves the business model from the dataset.
     */
    public List<String> getControlDimensions(Long modelId, Long datasetId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        return getControlDimensions(modelId, modelCacheHelper.getBusModelByDataSet(datasetId), datasetId);
    }


    /**
     * Counts the combinations covered by a range, starting at depth index, without first-dimension
     * weighting.
     */
    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int index) {
        return getRangeSize(queryParameter, range, index, null, null);
    }

    /**
     * 从某个维度划定的范围开始计算
     *
     * @param range    该维度划定范围
     * @param index    层级索引
     * @param memberSumMap 存放层级成员和子成员的关系
     * @return 范围内乘积
     *
     */
    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int index, Map<String,
            Integer> memberSumMap, List<String> firstDimMemberList) {
        // Each depth adds its end position times the product of deeper sizes. Sizes 3 and 4 with
        // ends 1 and 2 give 1*4 + 2 = 6, the same numbering updateCountByNextPageStartRowMembers
        // uses. With memberSumMap, depth 0 instead sums per-member subtotals.
        if (range == null) {
            return 0;
        }
        List<SplitMemberRange> memberRanges = range.getMemberRanges();
        if (index >= memberRanges.size()) {
            return 0;
        }
        SplitMemberRange splitMemberRange = memberRanges.get(index);
        int subtract = splitMemberRange.getEnd();
        if (index == 0) {
            if (splitMemberRange.isContainAll()) {
                subtract = queryParameter.getQueryParam().get(queryParameter.getRowDimKeys().get(0)).size();
            }
            if (memberSumMap != null && firstDimMemberList != null) {
                int sumCount = splitMemberRange.getEnd();
                if (splitMemberRange.isContainAll()) {
                    sumCount = firstDimMemberList.size();
                }
                subtract = 0;
                for (int i = 0; i < sumCount; i++) {
                    subtract += memberSumMap.getOrDefault(firstDimMemberList.get(i), 0);
                }
            }
        }
        int loopSize = 0;
        if (subtract != 0) {
            loopSize = subtract * getNextAllDimMemberSize(queryParameter, index + 1);
        }
        loopSize += getRangeSize(queryParameter, range, index + 1);
        return loopSize;
    }

    /**
     * 获取当前偏移量维度节点所有子集节点的笛卡尔积
     *
     * @param index 维度索引
     * @return 笛卡尔积
     */
    public int getNextAllDimMemberSize(AnalyseQueryParameter queryParameter, int index) {
        // Product of the member counts from this depth to the last; past the last depth it is 1.
        // Sizes 3, 4 and 5 from depth 1 give 20.
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        if (index >= rowDimKeys.size()) {
            return 1;
        }
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        return queryParam.get(rowDimKeys.get(index)).size() * getNextAllDimMemberSize(queryParameter, index + 1);
    }

    /**
     * 是否存在维度没有成员的情况
     *
     * @param queryParam 查询参数
     * @return 都有成员时为true
     */
    public boolean isAllDimExistMember(Map<String, Set<String>> queryParam) {
        // True only if every dimension has at least one member.
        for (Entry<String, Set<String>> entry : queryParam.entrySet()) {
            if (entry.getValue().size() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否有成员无权限
     *
     * @param queryParameter 查询参数
     * @return 权限是否校验通过
     */
    public boolean isAllDimExistMember(AnalyseQueryParameter queryParameter) {
        // Fails on an empty dimension, except the always-kept page dimensions. Dimensions outside
        // the query are then checked at the member numbered like the dimension, or at the none
        // member for internal company.
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        for (Entry<String, List<String>> entry : queryParam.entrySet()) {
            String dimKey = entry.getKey();
            if (ExecAnalyseConstant.NOT_REMOVE_PAGE_DIMS.contains(dimKey)) {
                continue;
            }
            if (entry.getValue().size() == 0) {
                return false;
            }
        }
        DimMemberPermChecker checker = DimMembPermHelper.getReadPermChecker(queryParameter.getModelId(),
                queryParameter.getDatasetId());
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        String[] dimensionList = queryParameter.getDimensionList();
        for (String dimension : dimensionList) {
            if (queryParam.containsKey(dimension)) {
                continue;
            }
            String member = dimension;
            Dimension dim = modelCacheHelper.getDimension(dimension);
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension)) {
                member = dim.getNoneNumber();
            }
            Map<String, MemberItem> memberMap = new HashMap<>(16);
            Member mem = dim.getMember(viewMap.get(dimension), member);
            if (mem != null) {
                memberMap.put(dimension, new MemberItem(true, mem.getId()));
                boolean hasPerm = checker.check(memberMap);
                if (!hasPerm) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Groups touching any given dimension contribute all their dimensions. If the union includes a
     * dimension outside the given ones, the result is empty; for example, group [A, B] with keys
     * [A] gives no match.
     */
    public Set<String> matchNeedCheckPermDims(List<PermDimGroup> permControlDimGroup, Collection<String> dimKeys) {
        Set<String> matchedDims = new HashSet<>(16);
        for (PermDimGroup permDimGroup : permControlDimGroup) {
            List<String> dimNums = permDimGroup.getDimNums();
            if (kd.bos.orm.util.CollectionUtils.containsAny(dimNums, dimKeys)) {
                matchedDims.addAll(dimNums);
            }
        }

        // 存在不在查询参数中且需要检查权限的维度时, 不进行匹配
        Set<String> tmp = new HashSet<>(matchedDims);
        tmp.removeAll(dimKeys);
        if (tmp.size() != 0) {
            matchedDims.clear();
        }
        return matchedDims;
    }

    /**
     * True only when every shown non-formula preset column and every referenced type is denied for
     * this column member. A derived column counts as denied once any component is denied.
     */
    public boolean isAllColNotHasPerm(String colMember, AnalyseQueryParameter queryParameter) {
        Map<String, List<AnalysePreColType>> notHasPermColTypeMap = queryParameter.getNotHasPermColTypes();
        if (notHasPermColTypeMap == null || notHasPermColTypeMap.size() == 0) {
            return false;
        }
        List<AnalysePreColType> notHasPermColTypes = notHasPermColTypeMap.get(colMember);
        if (notHasPermColTypes == null || notHasPermColTypes.size() == 0) {
            return false;
        }
        List<SchemeColSetting> colSettings = queryParameter.getColSettings();
        for (SchemeColSetting colSetting : colSettings) {
            if (!colSetting.getShow() || SchemeColType.FORMULA == colSetting.getColType()) {
                continue;
            }
            String settingNumber = colSetting.getNumber();
            AnalysePreColType colType = AnalysePreColType.getColByNumber(settingNumber);
            if (colType == null) {
                continue;
            }
            switch (colType) {
                case BUD_ACT_RATE:
                case BALANCE:
                    if (!notHasPermColTypes.contains(BUDGET) && !notHasPermColTypes.contains(OCCUPY)
                            && !notHasPermColTypes.contains(EXECUTE) && !notHasPermColTypes.contains(INIT_ACTUAL)) {
                        return false;
                    }
                    break;
                case ACTUAL:
                    if (!notHasPermColTypes.contains(OCCUPY) && !notHasPermColTypes.contains(EXECUTE)
                            && !notHasPermColTypes.contains(INIT_ACTUAL)) {
                        return false;
                    }
                    break;
                default:
                    if (!notHasPermColTypes.contains(colType)) {
                        return false;
                    }
            }
        }

        Set<AnalysePreColType> refColTypes = queryParameter.getRefColTypes();
        return refColTypes == null || containsAllPreTypes(notHasPermColTypes, refColTypes);
    }

    /**
     * Referenced actual counts as denied either directly or when all three of its components are
     * denied.
     */
    private boolean containsAllPreTypes(List<AnalysePreColType> notHasPermColTypes, Set<AnalysePreColType> refColTypes) {
        for (AnalysePreColType refColType : refColTypes) {
            if (!notHasPermColTypes.contains(refColType)
                    && !(ACTUAL == refColType && notHasPermColTypes.contains(OCCUPY) && notHasPermColTypes.contains(EXECUTE) && notHasPermColTypes.contains(INIT_ACTUAL))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据页面维度进行权限过滤
     * 需校验权限的维度有一个不在查询维度中时, 不进行权限控制
     *
     * @param queryParameter 查询参数
     * @return 是否需要进行权限判定
     */
    public boolean filterPageDimPerm(AnalyseQueryParameter queryParameter) {
        // Records types denied by single members, then types denied at the page members under "#".
        // Returns false when no group applies to the queried dimensions; with no groups at all it
        // returns true.
        if (!queryParameter.isCheckDimPerm()) {
            return false;
        }
        List<AnalysePreColType> notHasPermColTypes = new ArrayList<>(16);
        this.dealSingleMemberPerm(queryParameter, notHasPermColTypes);
        notHasPermColTypes.forEach(e -> queryParameter.addNotHasPermColType("#", e));

        List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(queryParameter.getModelId(),
                queryParameter.getBizModelId());

        // Without permission groups, only the single-member denials apply.
        if (permControlDimGroup.size() == 0) {
            return true;
        }
        queryParameter.setPermDimGroups(permControlDimGroup);

        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        List<String> pageDimKeys = new ArrayList<>(queryParameter.getPageDimKeys());
        // Dataset dimensions outside the query are checked too, at their default members.
        addCustomDims(pageDimKeys, queryParameter, queryParam);

        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        Set<String> matchedDims = instance.matchNeedCheckPermDims(permControlDimGroup, pageDimKeys);
        queryParameter.setHasCheckedPermDims(matchedDims);
        if (matchedDims.size() == 0) {
            return false;
        }
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, MemberItem> pageDimMembers = new HashMap<>(16);
        queryParameter.getPageDimKeys().forEach(e -> {
            Dimension dimension = modelCacheHelper.getDimension(e);
            // Page dimensions are checked at their first queried member.
            Member member = dimension.getMember(viewMap.get(e), queryParam.get(e).get(0));
            if (member != null) {
                pageDimMembers.put(e, new MemberItem(true, member.getId()));
            }
        });
        pageDimKeys.forEach(e -> {
            if (!pageDimMembers.containsKey(e)) {
                Dimension dimension = modelCacheHelper.getDimension(e);
                // Other dimensions use the member numbered like the dimension, or the none member
                // for internal company.
                String memberNumber = e;
                if (SysDimensionEnum.InternalCompany.getNumber().equals(e)) {
                    memberNumber = dimension.getNoneNumber();
                }
                Member member = dimension.getMember(viewMap.get(e), memberNumber);
                if (member != null) {
                    pageDimMembers.put(e, new MemberItem(true, member.getId()));
                }
            }
        });
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(queryParameter.getModelId(),
                queryParameter.getBizModelId(), new ArrayList<>(matchedDims), UserUtils.getUserId(),
                DimMembPermType.READ);

        // Each checkable type is tested with its fixed members placed; types already denied are
        // skipped.
        for (AnalysePreColType preColType : AnalysePreColType.values()) {
            if (!preColType.getCheckPerm() || notHasPermColTypes.contains(preColType)) {
                continue;
            }
            Map<String, MemberItem> tmp = new HashMap<>(pageDimMembers);
            instance.replaceDimRangeByPreColType(queryParameter, tmp, preColType, modelCacheHelper);
            boolean check = checker.check(tmp);
            if (!check) {
                queryParameter.addNotHasPermColType("#", preColType);
            }
        }
        return true;
    }


    /**
     * 按变动类型、审计线索、数据类型、版本维度的固定成员权限, 收集无权限的列类型
     *
     * @param queryParameter 查询参数
     * @param notHasPermColTypes 无权限的列类型
     */
    private void dealSingleMemberPerm(AnalyseQueryParameter queryParameter, List<AnalysePreColType> notHasPermColTypes) {
        // Builds a table of dimension, then fixed member, then the column types that read that
        // member; adjust totals depend on whichever audit trail is the adjust one. The adjust
        // audit trail must already be set, as queryAuditTrail does.
        Map<String, Map<String, List<AnalysePreColType>>> checkMemberRefTypes = new HashMap<>(16);
        Map<String, List<AnalysePreColType>> refTypes = new HashMap<>(16);
        refTypes.put("Occupation", Arrays.asList(OCCUPY, CONTROL_OCCUPY));
        refTypes.put("Execute", Arrays.asList(EXECUTE, CONTROL_EXECUTE));
        refTypes.put("ActualChanges", Collections.singletonList(INIT_ACTUAL));
        checkMemberRefTypes.put(SysDimensionEnum.ChangeType.getNumber(), refTypes);

        refTypes = new HashMap<>(16);
        String adjustAuditTrail = queryParameter.getAdjustAuditTrail();
        List<AnalysePreColType> types = Lists.newArrayList(OCCUPY, CONTROL_OCCUPY, EXECUTE, CONTROL_EXECUTE, INIT_ACTUAL);
        if (adjustAuditTrail.equals("EntityInput")) {
            types.add(TOTAL_ADJUST);
        }
        refTypes.put("EntityInput", types);
        types = Lists.newArrayList(BUD_OCCUPY);
        if (adjustAuditTrail.equals("BudgetOccupation")) {
            types.add(TOTAL_ADJUST);
        }
        refTypes.put("BudgetOccupation", types);
        checkMemberRefTypes.put(SysDimensionEnum.AuditTrail.getNumber(), refTypes);

        refTypes = new HashMap<>(16);
        refTypes.put("Actual", Arrays.asList(OCCUPY, CONTROL_OCCUPY, EXECUTE, CONTROL_EXECUTE, INIT_ACTUAL));
        checkMemberRefTypes.put(SysDimensionEnum.DataType.getNumber(), refTypes);

        refTypes = new HashMap<>(16);
        refTypes.put("ACTUAL", Arrays.asList(OCCUPY, CONTROL_OCCUPY, EXECUTE, CONTROL_EXECUTE, INIT_ACTUAL));
        checkMemberRefTypes.put(SysDimensionEnum.Version.getNumber(), refTypes);
        this.checkSingleMemberPerm(queryParameter, checkMemberRefTypes, notHasPermColTypes);
    }

    /**
     * Dimensions without permission data are not restricted. A fixed member outside the user's
     * permitted ids denies every type that reads it, without adding repeats.
     */
    private void checkSingleMemberPerm(AnalyseQueryParameter queryParameter, Map<String,
            Map<String, List<AnalysePreColType>>> checkMemberRefTypes, List<AnalysePreColType> notHasPermColTypes) {
        if (checkMemberRefTypes == null || checkMemberRefTypes.size() == 0) {
            return;
        }
        Map<String, Set<Long>> dimPermMap = queryParameter.getDimPermMap();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        for (Entry<String, Map<String, List<AnalysePreColType>>> checkMemberRefType : checkMemberRefTypes.entrySet()) {
            String dimKey = checkMemberRefType.getKey();
            Set<Long> memberIds = dimPermMap.get(dimKey);
            if (memberIds == null) {
                continue;
            }
            Map<String, List<AnalysePreColType>> refTypes = checkMemberRefType.getValue();
            for (Entry<String, List<AnalysePreColType>> refType : refTypes.entrySet()) {
                String memberNum = refType.getKey();
                List<AnalysePreColType> types = refType.getValue();
                // All types already denied, so the member needs no check.
                if (notHasPermColTypes.containsAll(types)) {
                    continue;
                }
                Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), memberNum);
                if (member == null) {
                    continue;
                }
                Long id = member.getId();
                if (!memberIds.contains(id)) {
                    for (AnalysePreColType type : types) {
                        if (notHasPermColTypes.contains(type)) {
                            continue;
                        }
                        notHasPermColTypes.add(type);
                    }
                }
            }
        }
    }

    /**
     * 过滤出有控制维度权限的数据列、使用该方法前请调用filterPageDimPerm
     * 1. 需校验权限的维度有一个不在查询维度中时, 不进行控制
     * 2. 将所有列均无权限的列成员删除
     *
     * @param queryParameter 查询参数
     */
    public void filterColDimPerm(AnalyseQueryParameter queryParameter, boolean needShowTotal) {
        // Runs after filterPageDimPerm, using its groups and checked dimensions. Records denied
        // types per column member, removes column members with nothing visible, and with
        // needShowTotal also handles amount periods and the total.
        if (!queryParameter.isCheckDimPerm()) {
            return;
        }
        List<PermDimGroup> permDimGroups = queryParameter.getPermDimGroups();
        if (permDimGroups == null || permDimGroups.size() == 0) {
            return;
        }
        List<String> pageDimKeys = queryParameter.getPageDimKeys();
        List<String> toCheckDims = new ArrayList<>(pageDimKeys);
        String colDimKey = queryParameter.getColDimKey();
        toCheckDims.add(colDimKey);
        addCustomDims(toCheckDims, queryParameter, queryParameter.getQueryParam());
        AnalyseBudgetQueryService instance = AnalyseBudgetQueryService.getInstance();
        Set<String> matchedDims = instance.matchNeedCheckPermDims(permDimGroups, toCheckDims);
        if (matchedDims.size() == 0) {
            return;
        }

        Set<String> hasCheckedPermDims = queryParameter.getHasCheckedPermDims();
        // Same dimensions as the page check means the page results already cover the columns.
        if (hasCheckedPermDims != null && matchedDims.containsAll(hasCheckedPermDims) && hasCheckedPermDims.containsAll(matchedDims)) {
            return;
        }
        queryParameter.setHasCheckedPermDims(matchedDims);

        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, MemberItem> pageDimMembers = new HashMap<>(16); // 固定维度有权成员
        pageDimKeys.forEach(e -> {
            Dimension dimension = modelCacheHelper.getDimension(e);
            Member member = dimension.getMember(viewMap.get(e), queryParam.get(e).get(0));
            if (member != null) {
                pageDimMembers.put(e, new MemberItem(true, member.getId()));
            }
        });
        toCheckDims.forEach(e -> {
            if (!pageDimMembers.containsKey(e)) {
                Dimension dimension = modelCacheHelper.getDimension(e);
                String memberNumber = e;
                if (SysDimensionEnum.InternalCompany.getNumber().equals(e)) {
                    memberNumber = dimension.getNoneNumber();
                }
                Member member = dimension.getMember(viewMap.get(e), memberNumber);
                if (member != null) {
                    pageDimMembers.put(e, new MemberItem(true, member.getId()));
                }
            }
        });

        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(queryParameter.getModelId(), queryParameter.getBizModelId(),
                new ArrayList<>(matchedDims), UserUtils.getUserId(), DimMembPermType.READ);
        List<String> toRemoveColMembers = new ArrayList<>(16);

        // Column members are removed from the query's own list, so later steps never query them.
        List<String> colMembers = queryParam.get(colDimKey);
        for (String colMember : colMembers) {
            Map<String, MemberItem> colDimMembers = new HashMap<>(pageDimMembers); // 固定维度+列维度
            Member cacheHelperMember = modelCacheHelper.getMember(colDimKey, viewMap.get(colDimKey), colMember);
            if (cacheHelperMember == null) {
                continue;
            }
            colDimMembers.put(colDimKey, new MemberItem(true, cacheHelperMember.getId()));
            for (AnalysePreColType preColType : AnalysePreColType.values()) {
                if (!preColType.getCheckPerm()) {
                    continue;
                }
                Map<String, MemberItem> tmp = new HashMap<>(colDimMembers);
                instance.replaceDimRangeByPreColType(queryParameter, tmp, preColType, modelCacheHelper);
                boolean check = checker.check(tmp);
                if (!check) {
                    queryParameter.addNotHasPermColType(colMember, preColType);
                }
            }
            if (instance.isAllColNotHasPerm(colMember, queryParameter)) {
                toRemoveColMembers.add(colMember);
            }
        }
        colMembers.removeAll(toRemoveColMembers);
        if (!needShowTotal) {
            return;
        }
        // 合计列上的权限
        Set<String> amountPeriods = queryParameter.getAmountPeriods();
        // A type is denied on the total only when every amount period denies it; single periods
        // are also recorded for dealDataCols.
        for (AnalysePreColType preColType : AnalysePreColType.values()) {
            if (!preColType.getCheckPerm()) {
                continue;
            }
            Set<String> notHasPermPeriods = new HashSet<>(16);
            Map<String, MemberItem> tmp = new HashMap<>(pageDimMembers);
            instance.replaceDimRangeByPreColType(queryParameter, tmp, preColType, modelCacheHelper);
            for (String amountPeriod : amountPeriods) {
                tmp.put(colDimKey, new MemberItem(true, modelCacheHelper.getMember(colDimKey,
                        viewMap.get(colDimKey), amountPeriod).getId()));
                boolean check = checker.check(tmp);
                if (!check) {
                    notHasPermPeriods.add(amountPeriod);
                    queryParameter.addNotHasPermColType(amountPeriod, preColType);
                }
            }
            if (notHasPermPeriods.containsAll(amountPeriods)) {
                queryParameter.addNotHasPermColType("amountRange", preColType);
            }
        }

        // 不显示没有权限的额度期间
        Set<String> toRemoveAmounts = new HashSet<>(16);
        for (String amountPeriod : amountPeriods) {
            if (instance.isAllColNotHasPerm(amountPeriod, queryParameter)) {
                toRemoveAmounts.add(amountPeriod);
            }
        }
        // Amount periods with every column denied are removed from the set that totals sum over.
        amountPeriods.removeAll(toRemoveAmounts);
    }


    /**
     * Appends dataset dimensions that the query does not list; they are checked at default
     * members.
     */
    private void addCustomDims(List<String> pageDimKeys, AnalyseQueryParameter queryParameter, Map<String, List<String>> queryParam) {
        String[] dimensionList = queryParameter.getDimensionList();
        for (String dimension : dimensionList) {
            if (!queryParam.containsKey(dimension)) {
                pageDimKeys.add(dimension);
            }
        }
    }


    /**
     * A leaf returns its own number. A parent returns the smallest or largest number among its
     * detail members, compared as text, so "P10" sorts before "P2". Unsupported types return null,
     * and null input raises a business exception.
     */
    public String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("请重新选择累计数范围。",
                    "ExecuteAnalyseReportPlugin_13", "epm-eb-formplugin",
                    new Object[0]));
        }
        String memberNumber;
        if (period instanceof DynamicObject) {
            DynamicObject periodDynamic = (DynamicObject) period;
            boolean isLeaf = periodDynamic.getBoolean("isleaf");
            if (isLeaf) {
                return periodDynamic.getString("number");
            } else {
                memberNumber = periodDynamic.getString("number");
            }
        } else if (period instanceof String) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, period.toString());
            if (member.isLeaf()) {
                return member.getNumber();
            } else {
                memberNumber = member.getNumber();
            }
        } else if (period instanceof Member) {
            Member member = (Member) period;
            if (member.isLeaf()) {
                return member.getNumber();
            } else {
                memberNumber = member.getNumber();
            }
        } else {
            return null;
        }
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),
                0L, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
        String periodNumber = null;
        for (Member member : members) {
            String number = member.getNumber();
            if (periodNumber == null) {
                periodNumber = number;
            } else if (isMin && periodNumber.compareTo(number) > 0) {
                periodNumber = number;
            } else if (!isMin && periodNumber.compareTo(number) < 0) {
                periodNumber = number;
            }
        }
        return periodNumber;
    }

    /**
     * Both audit trails default to "EntityInput" and are replaced by the members referenced in
     * model parameters BG001 and BG004 when those members exist.
     */
    public void queryAuditTrail(AnalyseQueryParameter queryParameter) {
        Long modelId = queryParameter.getModelId();
        queryParameter.setAdjustAuditTrail("EntityInput");
        // 调整审计线索
        Long adjustAuditId = ParamQueryServiceHelper.getChildLong(modelId, ParamEnum.BG001, "adjust_small");
        if (adjustAuditId != null) {
            Member member = queryParameter.getModelCacheHelper().getMember("AuditTrail", 0L, adjustAuditId);
            if (member != null) {
                queryParameter.setAdjustAuditTrail(member.getNumber());
            }
        }
        queryParameter.setAdjpstAuditTrail("EntityInput");
        Long adjpstAuditId = ParamQueryServiceHelper.getChildLong(modelId, ParamEnum.BG004, "adjust_small");
        if (adjpstAuditId != null) {
            Member member = queryParameter.getModelCacheHelper().getMember("AuditTrail", 0L, adjpstAuditId);
            if (member != null) {
                queryParameter.setAdjpstAuditTrail(member.getNumber());
            }
        }
    }

    /**
     * 查询变动类型、审计线索、数据类型、版本维度的有权成员
     *
     * @param queryParameter 查询参数
     */
    public void queryMemberPerms(AnalyseQueryParameter queryParameter) {
        // Loads permitted member ids only for change type, audit trail, data type and version; a
        // null result leaves the dimension unrestricted in checkSingleMemberPerm.
        Long modelId = queryParameter.getModelId();
        Map<String, Long> viewMap = queryParameter.getModelCacheHelper().getViewsByDataSet(queryParameter.getDatasetId());
        List<Dimension> permControlDims = DimMembPermUtil.getPermControlDim(modelId);
        List<String> pageDimKeys = Arrays.asList(SysDimensionEnum.ChangeType.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.DataType.getNumber(),
                SysDimensionEnum.Version.getNumber());
        for (Dimension permControlDim : permControlDims) {
            String dimNumber = permControlDim.getNumber();
            if (!pageDimKeys.contains(dimNumber)) {
                continue;
            }
            Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(dimNumber, queryParameter.getModelId(),
                    queryParameter.getBizModelId(), viewMap.get(dimNumber), true);
            if (readPermMembIds != null) {
                queryParameter.addDimPerms(dimNumber, readPermMembIds);
            }
        }
    }

    /**
     * Links members by long number, with "!" separating levels, under a root node with id "0"; a
     * member's parent is the nearest ancestor already inserted, so ancestors must come first in
     * the list.
     */
    public TreeNode getDimMemberTree(IModelCacheHelper modelCacheHelper, String dimNum, Long viewId, Collection<String> memNums) {
        TreeNode treeNode = new TreeNode("", "0", "root");
        List<Member> members = modelCacheHelper.getMembers(dimNum, viewId, memNums);
        if (members.isEmpty()) {
            return treeNode;
        }
        // key - longNumber value - member
        Map<String, TreeNode> longNumberMap = new HashMap<>(16);

        // insertNode
        for (Member member : members) {
            // Nodes start with parent id "0" and are re-parented if an ancestor is found.
            TreeNode node = new TreeNode("0", member.getId().toString(), member.getNumber());
            String longNumber = member.getLongNumber();
            String parentLongNumber = "";
            int i;
            if (longNumber.lastIndexOf("!") != -1) {
                parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
            }
            // 逐级向上查找已存在的父节点
            while (!longNumberMap.containsKey(parentLongNumber)) {
                // Trims one level per pass: "A!B!C" with only "A" present is linked under A.
                i = parentLongNumber.lastIndexOf("!");
                if (i == -1) {
                    break;
                }
                parentLongNumber = parentLongNumber.substring(0, i);
            }
            // Members with no inserted ancestor become children of the root.
            if (longNumberMap.containsKey(parentLongNumber)) {
                TreeNode parentNode = longNumberMap.get(parentLongNumber);
                node.setParentid(parentNode.getId());
                parentNode.addChild(node);
            } else {
                // root有多个节点也是这个情况
                treeNode.addChild(node);
            }
            // Registered so later descendants can find this node.
            longNumberMap.put(longNumber, node);
        }
        return treeNode;
    }

    /**
     * Sorts by level, then sequence, then number ignoring case.
     */
    public List<Member> getMemberSort(List<Member> members) {
        return members.stream().sorted((o1, o2) -> {
            int seq = o1.getLevel() - o2.getLevel();
            if (seq == 0) {
                seq = o1.getSeq() - o2.getSeq();
                if (seq == 0) {
                    seq = o1.getNumber().compareToIgnoreCase(o2.getNumber());
                }
            }
            return seq;
        }).collect(Collectors.toList());
    }

}
