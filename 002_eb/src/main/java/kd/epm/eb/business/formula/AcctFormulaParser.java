/*
 * Parses a budget fetch formula string such as VBud(Model.M1,Cube.C1,Account-V1.A001) into a
 * BudFormulaConfig and resolves every referenced model, dataset, view and member number to its id.
 * The string form splits into a type and comma-separated parameters; each parameter is split by
 * selectNumber into dimension, view and member numbers. The model and dataset ids are then looked
 * up first, because every view and member lookup is scoped to the model cache and the dataset's
 * default views. Database lookups are memoised in ThreadCache maps. Single periods are memoised in
 * a static map that all threads share.
 */
package kd.epm.eb.business.formula;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.formula.AcctFormulaConfig;
import kd.epm.eb.common.formula.BudFormulaConfig;
import kd.epm.eb.common.pojo.DimViewMember;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 科目公式解析
 */
public class AcctFormulaParser {

    /**
     * Single period number to id, filled once by loadPeriod from eb_singleperiod and then only
     * read; the concurrent map allows lock-free reads from many threads.
     */
    private final static Map<String, Long> singlePeriodMap = new ConcurrentHashMap<>(16);

    /**
     * Set only after singlePeriodMap has been completely filled.
     */
    private static volatile boolean periodLoaded = false;


    /**
     * 预算取数函数解析
     */
    public static <T extends AcctFormulaConfig> T parser(String formulaStr) {
        // Rejects an empty formula before any index arithmetic on it.
        if (StringUtils.isEmpty(formulaStr))
            throw new KDBizException(ResManager.loadKDString("公式字符串为空。", "AcctFormulaParser_1", "epm-eb-business", new Object[0]));

        // 提取公式类型和参数
        int leftBracketIndex = formulaStr.indexOf("(");
        int rightBracketIndex = formulaStr.indexOf(")");
        if (leftBracketIndex == -1 || rightBracketIndex == -1)
            throw new KDBizException(ResManager.loadResFormat("公式字符串格式错误：%1", "AcctFormulaParser_2", "epm-eb-business", new Object[]{formulaStr}));
        String type = formulaStr.substring(0, leftBracketIndex);
        String paramStr = formulaStr.substring(leftBracketIndex + 1, rightBracketIndex);
        List<String> params = Arrays.asList(paramStr.split(","));

        return parser(type, params);
    }

    /**
     * Only the VBud type, compared case-insensitively, is accepted. T is an unchecked cast of the
     * BudFormulaConfig built here, so a caller that binds T to an unrelated subclass gets a
     * ClassCastException at its own assignment.
     */
    public static <T extends AcctFormulaConfig> T parser(String type, List<String> params) {
        if (!"VBud".equalsIgnoreCase(type))
            throw new KDBizException(ResManager.loadResFormat("公式类型错误：%1", "AcctFormulaParser_3", "epm-eb-business", new Object[]{type}));
        BudFormulaConfig formulaConfig = new BudFormulaConfig();

        // The three builders are reused for every parameter; selectNumber clears them before
        // filling them again.
        StringBuilder dimBuilder = new StringBuilder();
        StringBuilder memberBuilder = new StringBuilder();
        StringBuilder viewBuilder = new StringBuilder();
        for (String param : params) {
            selectNumber(dimBuilder, viewBuilder, memberBuilder, param);
            String preSign = dimBuilder.toString().trim();
            String viewNumber = viewBuilder.toString().trim();
            String memberNum = memberBuilder.toString().trim();

            // A parameter with no member part, such as a bare Entity, stores null. The resolve
            // loop below tolerates this only for Entity, Year and Period.
            DimViewMember pojo = StringUtils.isEmpty(memberNum) ? null :
                    new DimViewMember(0L, null, memberNum, 0L, StringUtils.isEmpty(viewNumber) ? null : viewNumber);

            if ("Model".equals(preSign)) {//模型
                formulaConfig.setModel(pojo);
            } else if ("Cube".equals(preSign)) {//数据集
                formulaConfig.setDataset(pojo);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(preSign)) {//预算期间组合
                DimViewMember yearPojo = null;//年
                DimViewMember periodPojo = null;//期间
                if (StringUtils.isNotEmpty(memberNum)) {
                    String[] numbers = memberNum.split("\\.");
                    yearPojo = new DimViewMember(0L, null, numbers[0]);
                    if (numbers.length > 1) periodPojo = new DimViewMember(0L, null, numbers[1]);
                }
                formulaConfig.getDimMembers().put(SysDimensionEnum.Year.getNumber(), yearPojo);
                formulaConfig.getDimMembers().put(SysDimensionEnum.Period.getNumber(), periodPojo);
            } else {
                // Any other dimension number is stored as given, so a later parameter for the same
                // dimension replaces an earlier one.
                formulaConfig.getDimMembers().put(preSign, pojo);
            }
        }

        //通过模型编码获得模型id
        Long modelId = getIdFromCache(formulaConfig.getModelNum(), null);
        if (IDUtils.isEmptyLong(modelId))
            throw new KDBizException(ResManager.loadResFormat("获取体系失败：%1", "AcctFormulaParser_4", "epm-eb-business", new Object[]{formulaConfig.getModelNum()}));
        formulaConfig.getModel().setId(modelId);

        //通过数据集编码获得数据集id
        Long datasetId = getIdFromCache(formulaConfig.getDatasetNum(), modelId);
        if (IDUtils.isEmptyLong(datasetId))
            throw new KDBizException(ResManager.loadResFormat("获取数据集失败：%1", "AcctFormulaParser_5", "epm-eb-business", new Object[]{formulaConfig.getDatasetNum()}));
        formulaConfig.getDataset().setId(datasetId);

        //初始化用到的视图id
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> defaultViewIds = modelCacheHelper.getViewsByDataSet(datasetId);

        //查询成员id
        Map<String, DimViewMember> dimMembers = formulaConfig.getDimMembers();
        //加载预算期间
        loadPeriod();
        for (Map.Entry<String, DimViewMember> member : dimMembers.entrySet()) {
            String dimNum = member.getKey();
            DimViewMember memberInfo = member.getValue();
            // Entity, Year and Period may be left without a member and keep a null entry with no
            // id. Any other dimension without a member fails here.
            if (memberInfo == null) {
                if (SysDimensionEnum.Entity.getNumber().equals(dimNum)
                        || SysDimensionEnum.Year.getNumber().equals(dimNum)
                        || SysDimensionEnum.Period.getNumber().equals(dimNum)) {
                    continue;
                }
                throw new KDBizException(ResManager.loadResFormat("获取维度%1的成员失败：%2", "AcctFormulaParser_6", "epm-eb-business", new Object[]{dimNum, null}));
            }
            String membNum = memberInfo.getNumber();

            //通过视图编码、隐含的视图id和数据集id获得视图id和成员id
            if ("@".equals(membNum)) continue;

            Long memberId = null;
            Long viewId = null;
            String viewNumber = memberInfo.getViewNumber();
            // Period members come from the single period table, so they get no view id.
            if (SysDimensionEnum.Period.getNumber().equals(dimNum)) {
                memberId = singlePeriodMap.get(membNum);//预算期间
            } else {
                // Year members are looked up in the BudgetPeriod dimension's members and views.
                // dimNum is reassigned, so the error message below names BudgetPeriod.
                if (SysDimensionEnum.Year.getNumber().equals(dimNum))//年，转预算期间
                    dimNum = SysDimensionEnum.BudgetPeriod.getNumber();
                if (SysDimensionEnum.dimHasView(dimNum)) {
                    // Without an explicit view, the dataset's default view for the dimension is
                    // used and its number is copied back into the config. With an explicit view
                    // number, the id comes from the database lookup, which gives 0 when the number
                    // is unknown.
                    if (StringUtils.isEmpty(viewNumber)) {
                        viewId = defaultViewIds.get(dimNum);
                        View view = modelCacheHelper.getDimension(dimNum).getView(viewId);
                        if (view != null)
                            viewNumber = view.getNumber();
                    } else
                        viewId = getViewIdFromCache(viewNumber, modelId, modelCacheHelper.getDimension(dimNum).getId());
                }
                Member _member = modelCacheHelper.getMember(dimNum, viewId, membNum);
                if (_member != null)
                    memberId = _member.getId();
            }
            // The member lookup found nothing, or singlePeriodMap has no such period number.
            if (memberId == null)
                throw new KDBizException(ResManager.loadResFormat("获取维度%1的成员失败：%2", "AcctFormulaParser_6", "epm-eb-business", new Object[]{dimNum, membNum}));
            memberInfo.setId(memberId);
            memberInfo.setViewId(viewId);
            memberInfo.setViewNumber(viewNumber);
        }

        return (T) formulaConfig;

    }

    //加载预算期间
    private static void loadPeriod() {
        // Double-checked loading: the volatile flag lets later callers skip the lock. Inside the
        // lock, the map being empty decides whether to query, so a second thread that waited does
        // not load again. If the table returns no rows, the flag stays false and the next call
        // queries again.
        if (!periodLoaded) {
            synchronized (AcctFormulaParser.class) {
                if (singlePeriodMap.isEmpty()) {
                    DynamicObjectCollection allPeriod = QueryServiceHelper.query("eb_singleperiod", "number,id", null);
                    for (DynamicObject obj : allPeriod) {
                        singlePeriodMap.put(obj.getString("number"), obj.getLong("id"));
                    }
                    periodLoaded = !singlePeriodMap.isEmpty();
                }
            }

        }

    }

    /**
     * Splits one parameter into dimension, view and member text and skips every double quote.
     * Account-V1.A001 gives dim Account, view V1 and member A001, and Entity.E01 gives dim Entity
     * and member E01. If an '&' appears anywhere after the '-', the '&' marks the member start and
     * dots stay in the view, so Account-V.1&A001 gives view V.1. Once the member has started, '.'
     * and '-' are kept as member text.
     */
    private static void selectNumber(StringBuilder dim, StringBuilder view, StringBuilder member, String paramStr) {
        dim.setLength(0);
        member.setLength(0);
        view.setLength(0);
        if (!StringUtils.isEmpty(paramStr)) {
            boolean matchMember = false;
            boolean matchView = false;
            boolean hasNewViewSign = false;
            for (int i = 0; i < paramStr.length(); i++) {
                char c = paramStr.charAt(i);
                if (c == '"')
                    continue;
                if (((c == '.' && !matchMember) && !hasNewViewSign) || (c == '&' && hasNewViewSign)) {
                    matchMember = true;
                    matchView = true;
                } else if (c == '-' && !matchView) {
                    matchView = true;
                    hasNewViewSign = checkNewViewSign(i + 1, paramStr);
                } else if (matchMember) {
                    member.append(c);
                } else if (matchView) {
                    view.append(c);
                } else {
                    dim.append(c);
                }
            }
        }
        // A parameter that is empty or starts with '.' or '-' yields no dimension and is rejected.
        if (dim.length() == 0)
            throw new KDBizException(ResManager.loadResFormat("参数格式错误：%1。", "AcctFormulaParser_7", "epm-eb-business", new Object[]{paramStr}));
    }

    // 检测字符从beginIndex开始是否有 &
    private static boolean checkNewViewSign(int beginIndex, String paramStr) {
        boolean hasNewViewSign = false;
        for (int i = beginIndex; i < paramStr.length(); i++) {
            char c = paramStr.charAt(i);
            if (c == '&') {
                return true;
            }
        }
        return hasNewViewSign;
    }

    /**
     * Resolves a model by its shownumber when modelId is null, or a dataset by number within that
     * model. Dataset keys are prefixed with the model id, so equal dataset numbers in different
     * models stay apart.
     */
    private static Long getIdFromCache(String number, Long modelId) {
        boolean isModel = modelId == null;
        String cacheKey = isModel ? "modelNumMapModelId" : "datasetNumMapDatasetId";
        String numberKey = isModel ? number : modelId + "_" + number;

        Map<String, Long> cacheId = (Map<String, Long>) ThreadCache.get(cacheKey, () -> new HashMap<>(16));
        return cacheId.computeIfAbsent(numberKey, key -> {
            Long id;
            if (isModel) {
                id = (Long) CommonServiceHelper.getValueFromDB("epm_model", "id", "shownumber", new Object[]{number});
            } else {
                id = (Long) CommonServiceHelper.getValueFromDB("eb_dataset", "id", "number,model", new Object[]{number, modelId});
            }
            // A miss is stored as 0L instead of null, because computeIfAbsent stores nothing for a
            // null result; a miss is therefore not queried again through this map.
            if (id == null) id = 0L;
            return id;
        });
    }

    /**
     * Keeps one map per model and dimension pair, keyed by view number; an unknown view is cached
     * as 0L, as in getIdFromCache.
     */
    private static Long getViewIdFromCache(String viewNumber, Long modelId, Long dimId) {
        String cacheKey = modelId + "_" + dimId;
        Map<String, Long> cacheMap = (Map<String, Long>) ThreadCache.get(cacheKey, () -> new HashMap<>(16));
        return cacheMap.computeIfAbsent(viewNumber, key -> {
            Long id = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview", "id", "number,model,dimension", new Object[]{key, modelId, dimId});
            if (id == null) id = 0L;
            return id;
        });
    }

}
