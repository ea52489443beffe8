/*
 * Static helpers for adjustment bills. They pick the bill service for a bill kind and list the
 * custom (non-preset) dimensions of a model, business model or dataset under numbered keys. They
 * also compare budget balance cells with compare rows, read model parameters, and expand
 * adjustment rule strings into sets of member numbers. Most methods read dimensions and members
 * from ModelCacheContext.getOrCreate(modelId); the rule helpers use a cache helper passed in by
 * the caller. Keys are numbered in the order the cache returns dimensions, so the dataset-level
 * helpers copy keys from a model-level result instead of renumbering. Rule strings separate
 * entries with ";" and the parts of an entry with "!!".
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.ExpenseAdjustBillServiceImpl;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillServiceImpl;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.sdk.annotation.SdkDeprecated;

public class AdjustHelper {

    public static final String SUBMIT_BAR = "submit";
    public static final String SAVE_BAR = "save";

    /**
     * Property keys of the bill's entry collections. refactorDynamicObject walks the rows under
     * ADJ_DETAIL_ENTITY.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String ADJ_DETAIL_ENTITY = "adjdetailentity";

    /**
     * Returns the service singleton for EXPENSE or OVERALL. Any other enum value falls to default
     * and returns null, so callers must check the result. A null argument fails in the switch with
     * a NullPointerException.
     */
    public static IAdjustBillService getInstance(AdjustBillEnum adjustBillEnum) {
        IAdjustBillService adjustBillService = null;
        switch (adjustBillEnum) {
            case EXPENSE:
                adjustBillService = ExpenseAdjustBillServiceImpl.getInstance();
                break;
            case OVERALL:
                adjustBillService = OverallAdjustBillServiceImpl.getInstance();
                break;
            default:
                break;
        }
        return adjustBillService;
    }

    /**
     * Builds one row per non-preset dimension of the whole model. Rows keep the cache order and
     * get controlkey adjcustomdim1, adjcustomdim2 and so on. For example, with dimensions Entity
     * (preset), Project and Channel, Project gets adjcustomdim1 and Channel gets adjcustomdim2. A
     * null model id returns the empty seven-column collection.
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId) {
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo", new String[]{
                "controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"
        });
        if (IDUtils.isNull(modelId)) {
            return customDimInfo;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }

        // seq counts only custom dimensions, so keys have no gaps even when preset dimensions sit
        // between them.
        int seq = 1;
        for (Dimension dimension : customDimList) {
            // The default member is the dimension's "none" member, looked up in view 0 rather than
            // in a business-model view.
            Member member = dimension.getMember(0L, dimension.getNoneNumber());
            customDimInfo.addInfo(new Object[]{
                    "adjcustomdim" + seq++,
                    dimension.getNumber(),
                    dimension.getShortNumber(),
                    dimension.getName(),
                    String.valueOf(dimension.getId()),
                    String.valueOf(member.getId()),
                    member.getNumber()
            });
        }
        return customDimInfo;
    }


    /**
     * Same row layout as the single-argument overload, but only for the dimensions of the given
     * business model. Each dimension's default member is looked up in that dimension's view for
     * the business model.
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        DynamicInfoCollection customDimInfo = new DynamicInfoCollection("customDimInfo", new String[]{
                "controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"
        });
        if (IDUtils.isNull(modelId)) {
            return customDimInfo;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Maps a dimension number to its view id for this business model. A dimension with no
        // entry yields a null view id below.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);

        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }

        int seq = 1;
        for (Dimension dimension : customDimList) {
            Long viewId = dimViewMap.get(dimension.getNumber());
            Member member = dimension.getMember(viewId, dimension.getNoneNumber());
            // When the none member is not found, the row is still added with empty default-member
            // columns. This keeps the adjcustomdimN numbering in step with
            // getCustomDimsByBizModel.
            if (member != null) {
                customDimInfo.addInfo(new Object[]{
                        "adjcustomdim" + seq++,
                        dimension.getNumber(),
                        dimension.getShortNumber(),
                        dimension.getName(),
                        String.valueOf(dimension.getId()),
                        String.valueOf(member.getId()),
                        member.getNumber()
                });
            } else {
                customDimInfo.addInfo(new Object[]{
                        "adjcustomdim" + seq++,
                        dimension.getNumber(),
                        dimension.getShortNumber(),
                        dimension.getName(),
                        String.valueOf(dimension.getId()),
                        "",
                        ""
                });
            }
        }
        return customDimInfo;
    }


    @SdkDeprecated
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Long datasetId) {
        DynamicInfoCollection rowCustomDim = new DynamicInfoCollection("customDimInfo", new String[]{
                "controlkey", "number", "shortnumber", "name", "id", "defMemberId", "defMemberNum"
        });
        // datasetId is unboxed here, so it must be non-null. Zero returns an empty collection.
        if (datasetId == 0L) {
            return rowCustomDim;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }
        for (Dimension dimension : customDimList) {
            String dimensionId = String.valueOf(dimension.getId());

            List<DynamicInfoCollection.InfoObject> customDimsValues = customDims.getValues();
            for (DynamicInfoCollection.InfoObject dimInfo : customDimsValues) {
                // Ids were stored as strings by buildCustomDimInfo, so the match is a string
                // comparison with the dimension id.
                String id = (String) dimInfo.getValueByPropName("id");
                if (id.equals(dimensionId)) {
                    String dimKey = (String) dimInfo.getValueByPropName("controlkey");
                    String number = (String) dimInfo.getValueByPropName("number");
                    String shortNum = (String) dimInfo.getValueByPropName("shortnumber");
                    String name = (String) dimInfo.getValueByPropName("name");
                    String defMemberId = (String) dimInfo.getValueByPropName("defMemberId");
                    String defMemberNum = (String) dimInfo.getValueByPropName("defMemberNum");
                    rowCustomDim.addInfo(new Object[]{
                            dimKey,
                            number,
                            shortNum,
                            name,
                            id,
                            defMemberId,
                            defMemberNum
                    });
                    // Stops at the first matching row, so a duplicated id in customDims produces
                    // only one output row.
                    break;
                }
            }
        }
        return rowCustomDim;
    }


    /**
     * Returns the dataset id stored on the account member row. A null or zero account id returns 0
     * without querying, and the account id must exist in the account member tree.
     */
    public static Long getDatasetId(Long accountId) {
        if (accountId == null || accountId == 0) {
            return 0L;
        } else {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "=", accountId);
            DynamicObject accountObj = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset", qfBuilder.toArray());
            return accountObj.getLong("dataset");
        }

    }


    /**
     * True when the dataset's dimension numbers include the internal company dimension number. The
     * scan stops at the first hit.
     */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        boolean hasInternalCompany = false;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        String[] dimensionNums = modelCache.getDimensionNums(datasetId);
        for (String dimensionNum : dimensionNums) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNum)) {
                hasInternalCompany = true;
                break;
            }
        }
        return hasInternalCompany;
    }


    /**
     * Lists member numbers in the order of dimensionNums, skipping dimensions with no non-empty
     * member in the map. The array length is the map size, so unmatched map entries leave null
     * slots at the end. Example: map {Account:A1, Entity:E1} and dims [Entity, Year, Account] give
     * [E1, A1].
     */
    public static String[] getCellMeta(Map<String, String> dimMemberMap, String[] dimensionNums) {
        int length = dimMemberMap.size();
        String[] cellMeta = new String[length];
        int index = 0;
        for (String dimNum : dimensionNums) {
            String dimMemberNum = dimMemberMap.get(dimNum);
            if (StringUtils.isNotEmpty(dimMemberNum)) {
                cellMeta[index++] = dimMemberNum;
            }
        }

        return cellMeta;
    }

    /**
     * Queries balances with the MONTH control setting type only. When the reduce-bill option is on
     * for this model and form type, it also passes a map of submitValue amounts built from the
     * compare rows.
     */
    public static Collection<IBudgetBalance> queryBgmBalance(Long modelId, Long bizModelId, List<Map<String, String>> dimList, List<CompareDataPojo> compareDataPojoList, String formType) {
        List<String> types = new ArrayList<>(1);
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        Collection<IBudgetBalance> iBudgetBalances;

        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, formType)) {
            Map<String, BigDecimal> submitValueMap = BudgetAdjustCheckUtils.getAdjustValueMap(compareDataPojoList, "submitValue", formType);
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, bizModelId, submitValueMap);
        } else {
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimList, types, true, true, bizModelId);
        }
        return iBudgetBalances;
    }

    /**
     * Matches a balance cell against a compare row. Fixed dimensions must all be equal. For EB
     * business models these are account, org, period, version, year and currency. Otherwise metric
     * and budget period replace year and period. Custom dimensions fail only on a definite
     * mismatch. If the compare row has no custom map, only the fixed dimensions decide.
     */
    public static boolean isDimMemberSame(IBudgetBalance budgetBalance, CompareDataPojo compareData, DynamicInfoCollection customDims) {
        boolean isCustomDimSame = true;
        String version = budgetBalance.getVersion(true).getNumber();
        String currency = budgetBalance.getCurrency(true).getNumber();
        String account = budgetBalance.getAccount(true).getNumber();
        String orgUnit = budgetBalance.getOrgUnit(true).getNumber();
        boolean isEb = budgetBalance.getBizModel().isEBByModel();
        boolean isFixDimSame;
        if (isEb) {
            String year = budgetBalance.getYear(true).getNumber();
            String period = budgetBalance.getPeriod(true).getNumber();
            // getPreiod is compared against the balance period in the EB branch and against the
            // budget period member in the other branch.
            isFixDimSame = account.equals(compareData.getAccountNumber()) && orgUnit.equals(compareData.getOrgnumber()) &&
                    period.equals(compareData.getPreiod()) && version.equals(compareData.getVersionNumber()) &&
                    year.equals(compareData.getYearNumber()) && currency.equals(compareData.getCurrencyNumber());
        } else {
            String metric = budgetBalance.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber();
            String period = budgetBalance.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            isFixDimSame = account.equals(compareData.getAccountNumber()) && orgUnit.equals(compareData.getOrgnumber()) &&
                    metric.equals(compareData.getMetricNumber()) && period.equals(compareData.getPreiod()) && version.equals(compareData.getVersionNumber()) &&
                    currency.equals(compareData.getCurrencyNumber());
        }
        Map<String, String> customDimMap = compareData.getCustomdimMap();
        if (customDimMap != null && customDimMap.size() > 0) {
            for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                String controlKey = (String) customDim.getValueByPropName("controlkey");
                String memberNumber = (String) customDim.getValueByPropName("number");
                // The "number" column holds the dimension number, so this reads the balance's
                // member for that custom dimension. Dimensions absent from the balance are
                // skipped.
                kd.epm.eb.common.model.Member member = budgetBalance.getMember(true, memberNumber);
                if (member == null) {
                    continue;
                }
                String customDimMemNum = customDimMap.get(controlKey);

                // controlkey 形如 adjcustomdimN，取不到时去掉 adj 前缀再取
                if (StringUtils.isEmpty(customDimMemNum)) {
                    customDimMemNum = customDimMap.get(controlKey.substring(3));
                }

                // An empty member number on either side counts as a match. Only two non-empty,
                // different numbers make the result false.
                if (member != null && StringUtils.isNotEmpty(member.getNumber()) &&
                        StringUtils.isNotEmpty(customDimMemNum) && !member.getNumber().equals(customDimMemNum)) {
                    isCustomDimSame = false;
                    break;
                }
            }
        }
        return isFixDimSame && isCustomDimSame;
    }

    /**
     * rowDims has the form "Dim@Member!!Dim@Member", and each segment must contain "@". Every pair
     * must equal the map's value for that dimension; a missing or empty map value fails. Example:
     * "Account@A1!!Entity@E1" against {Account:A1, Entity:E2} returns false. An empty map entry
     * set with pairs present also returns false.
     */
    public static boolean isSameDims(Map<String, String> olapDimMemMap, String rowDims) {
        boolean isSameDims = true;
        String[] dimArr = rowDims.split("!!");
        for (String dimStr : dimArr) {
            String[] dimStrArr = dimStr.split("@");
            String dimNum = dimStrArr[0];
            String dimMem = dimStrArr[1];
            String olapDimMem = olapDimMemMap.get(dimNum);
            if (StringUtils.isEmpty(olapDimMem) || !olapDimMem.equals(dimMem)) {
                isSameDims = false;
                break;
            }
        }
        return isSameDims;
    }

    /**
     * Keys are customdim1, customdim2 and so on, without the adj prefix. The HashMap does not keep
     * numbering order when iterated, unlike the LinkedHashMap in getCustomDimsByBizModel.
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        Map<String, Dimension> customDimMap = new HashMap<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());

        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }

        int seq = 1;
        for (Dimension dimension : customDimList) {
            customDimMap.put("customdim" + seq++, dimension);
        }

        return customDimMap;
    }


    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        // LinkedHashMap keeps the customdimN keys in numbering order for callers that iterate the
        // result.
        Map<String, Dimension> customDimMap = new LinkedHashMap<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());

        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }

        int seq = 1;
        for (Dimension dimension : customDimList) {
            customDimMap.put("customdim" + seq++, dimension);
        }

        return customDimMap;
    }

    /**
     * Map version of getRowCustomDimInfo. It keeps the entries of customDimMap whose dimension id
     * is in the dataset, reusing their keys. The result is ordered by the dataset's dimension
     * list. Ids are compared as Long objects with equals.
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDimMap) {
        Map<String, Dimension> rowCustomDimMap = new LinkedHashMap<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }
        for (Dimension dimension : customDimList) {
            Long dimensionId = dimension.getId();
            Set<Map.Entry<String, Dimension>> entries = customDimMap.entrySet();
            for (Map.Entry<String, Dimension> entry : entries) {
                String dimKey = entry.getKey();
                Dimension customDim = entry.getValue();
                Long id = customDim.getId();
                if (id.equals(dimensionId)) {
                    rowCustomDimMap.put(dimKey, customDim);
                    break;
                }
            }
        }
        return rowCustomDimMap;
    }

    /**
     * Only the first entity is checked. A bill status of "E" throws KDBizException with a
     * localized message; any other status, or a null or empty array, returns true. The method
     * never returns false.
     */
    public static boolean verifyBillStatus(DynamicObject[] dataEntities) {
        if (dataEntities != null && dataEntities.length > 0) {
            DynamicObject dataEntity = dataEntities[0];
            String status = dataEntity.getString("billstatus");
            if ("E".equals(status)) {
                throw new KDBizException(ResManager.loadKDString("单据已审核完成，无法再次审核，请检查工作流配置。", "AdjustHelper_1", "epm-eb-business", new Object[0]));
            }
        }
        return true;
    }

    /**
     * 处理动态对象，去除多余的自定义维度属性
     */
    public static void refactorDynamicObject(DynamicObject doc, List<String> entryEntityKeys, Map<String, Dimension> customDimJsonMap) {
        // Each listed key is first cleared on every detail row. Only keys that had a non-null
        // value and also appear in customDimJsonMap are written back, so any other listed key ends
        // up null.
        DynamicObjectCollection entryEntity = doc.getDynamicObjectCollection(AdjustHelper.ADJ_DETAIL_ENTITY);
        for (DynamicObject dynamicObject : entryEntity) {
            Map<String, DynamicObject> newDynamicObjMap = new HashMap<>(16);
            for (String entryEntityKey : entryEntityKeys) {
                DynamicObject object = (DynamicObject) dynamicObject.get(entryEntityKey);
                Dimension customDimension = customDimJsonMap.get(entryEntityKey);
                if (object != null && customDimension != null) {
                    newDynamicObjMap.put(entryEntityKey, object);
                }
                // Values are kept in newDynamicObjMap before this clear, so a key in
                // customDimJsonMap keeps its value after the restore below.
                dynamicObject.set(entryEntityKey, null);
            }

            Set<Map.Entry<String, DynamicObject>> entries = newDynamicObjMap.entrySet();
            for (Map.Entry<String, DynamicObject> entry : entries) {
                dynamicObject.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Compares the model's report type with the EB application type index. Every call goes through
     * the model cache.
     */
    public static boolean isEb(Long modelId) {
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }


    /**
     * The adjust bill type selects BG051; any other bill type, including null, selects BG053.
     */
    public static boolean isAllowSameDim(Long modelId, String billType) {
        ParamEnum paramEnum = EbAdjBillTypeEnum.adjust.getNumber().equals(billType) ? ParamEnum.BG051 : ParamEnum.BG053;
        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }

    /**
     * Same selection rule: adjust bills read BG003, and every other type reads BG006.
     */
    public static boolean isAllowNegative(Long modelId, String billType) {
        ParamEnum paramEnum = EbAdjBillTypeEnum.adjust.getNumber().equals(billType) ? ParamEnum.BG003 : ParamEnum.BG006;
        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }


    /**
     * Adjust bills read BG052, and every other type reads BG054.
     */
    public static boolean isAllowOnOrderBill(Long modelId, String billType) {
        ParamEnum paramEnum = EbAdjBillTypeEnum.adjust.getNumber().equals(billType) ? ParamEnum.BG052 : ParamEnum.BG054;
        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }

    /**
     * Returns the entity dimension's view for the business model.
     */
    public static Long getDefaultOrgViewId(Long modelId, Long bizModelId) {
        return getDimDefaultViewId(modelId, bizModelId, SysDimensionEnum.Entity.getNumber());
    }


    /**
     * Returns null when the business model has no view for the dimension number.
     */
    public static Long getDimDefaultViewId(Long modelId, Long bizModelId, String dimNumber) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        return dimViewMap.get(dimNumber);
    }

    /**
     * Collects, across all rows and listed keys, the ids of referenced objects grouped by object
     * type. It then calls loadFromCache once per type and merges the results into one map keyed by
     * id alone. Values that are not DynamicObject are skipped. A null collection returns null,
     * while empty input returns an empty map.
     */
    public static Map<Object, DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail, List<String> entryEntityKeys) {
        if (adjdetail == null) {
            return null;
        }
        Map<Object, DynamicObject> cacheDynamicObject = new HashMap<>(16);
        Map<DynamicObjectType, Set<Object>> needQueryObj = new HashMap<>(16);
        for (DynamicObject dynamicObject : adjdetail) {
            for (String entryEntityKey : entryEntityKeys) {
                Object o = dynamicObject.get(entryEntityKey);
                if (o instanceof DynamicObject) {
                    DynamicObjectType dynamicObjectType = ((DynamicObject) o).getDynamicObjectType();
                    Object id = ((DynamicObject) o).get("id");
                    Set<Object> longs = needQueryObj.get(dynamicObjectType);
                    // Sets create themselves on first use per type; putting the same set back is
                    // harmless.
                    if (longs == null) {
                        longs = new HashSet<>(16);
                    }
                    longs.add(id);
                    needQueryObj.put(dynamicObjectType, longs);
                }
            }
        }
        Set<Map.Entry<DynamicObjectType, Set<Object>>> entries = needQueryObj.entrySet();
        for (Map.Entry<DynamicObjectType, Set<Object>> entry : entries) {
            DynamicObjectType key = entry.getKey();
            Set<Object> value = entry.getValue();
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), key);
            // Entries are keyed by id only, so an object loaded for a later type replaces an
            // earlier one with an equal id.
            cacheDynamicObject.putAll(objectDynamicObjectMap);
        }
        return cacheDynamicObject;
    }

    /**
     * ruleEntity is "number!!type" with a third "!!" part for member entries. A property entry
     * looks up the entity property value by number and returns the entity members in entityViewId
     * that carry it. A member entry expands the member by the scope in the third part. Any other
     * type returns an empty set.
     */
    public static Set<String> getEntityMembersByAdjustRule(IModelCacheHelper modelCacheHelper,
                                                           MemberPropCache memberPropCache, String ruleEntity,
                                                           Long entityViewId) {
        Set<String> entityMembers = new HashSet<>(16);

        String[] dimMemArr = ruleEntity.split("!!");
        String memNum = dimMemArr[0];
        String memType = dimMemArr[1];
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(memType)) {
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), memNum);
            List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimension.getId(), entityViewId, propertyValue.getId());
            if (CollectionUtils.isNotEmpty(membersByPropValues)) {
                Set<String> memberNumbers = membersByPropValues.stream()
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                entityMembers.addAll(memberNumbers);
            }
        } else if (RangeF7PropertyCataEnum.Member.getIndex().equals(memType)) {
            // Member entries must have a third part holding an integer scope, or parsing fails.
            int memScope = Integer.parseInt(dimMemArr[2]);
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, memNum, memScope);
            if (CollectionUtils.isNotEmpty(memberList)) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                entityMembers.addAll(memberNumbers);
            }
        }
        return entityMembers;
    }

    /**
     * Gathers the account numbers the rules allow for adjustEntity. A rule row with an entity list
     * applies only when adjustEntity is empty or is among its expanded entity members; a row
     * without one always applies. An applicable row with no account list adds every leaf account
     * of its dataset. Otherwise its account entries are collected for expansion afterwards. The
     * method returns null as soon as such a row has no dataset.
     */
    public static Set<String> getAccountMembersByAdjustRule(IModelCacheHelper modelCacheHelper,
                                                            MemberPropCache memberPropCache, DynamicObjectCollection ruleDetailList,
                                                            String adjustEntity, Long entityViewId) {
        Set<String> accountMembers = new HashSet<>(16);
        Set<String> ruleAccountSet = new HashSet<>(16);
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());

        for (DynamicObject ruleDetail : ruleDetailList) {
            String entityStr = ruleDetail.getString("entity");
            if (StringUtils.isNotEmpty(entityStr)) {
                Set<String> entityMemSet = new HashSet<>(16);
                String[] dimMemberArr = entityStr.split(";");
                for (String dimMember : dimMemberArr) {
                    entityMemSet.addAll(getEntityMembersByAdjustRule(modelCacheHelper, memberPropCache, dimMember, entityViewId));
                }
                // Entity entries are all expanded before testing membership, so a row naming
                // several entities matches any of them.
                if (StringUtils.isEmpty(adjustEntity) || entityMemSet.contains(adjustEntity)) {
                    String ruleAccountStr = ruleDetail.getString("account");
                    if (StringUtils.isEmpty(ruleAccountStr)) {
                        DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                        if (dataset == null) {
                            return null;
                        }
                        List<Member> members = dimension.getAllMembersByDataSetId(dataset.getLong("id"));
                        Set<String> memberNumbers = members.stream().filter(m -> m.isLeaf()).map(m -> m.getNumber()).collect(Collectors.toSet());
                        accountMembers.addAll(memberNumbers);
                    } else {
                        String[] ruleAccountArr = ruleAccountStr.split(";");
                        ruleAccountSet.addAll(Arrays.asList(ruleAccountArr));
                    }
                }
            } else {
                String ruleAccountStr = ruleDetail.getString("account");
                if (StringUtils.isEmpty(ruleAccountStr)) {
                    DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                    if (dataset == null) {
                        return null;
                    }
                    List<Member> members = dimension.getAllMembersByDataSetId(dataset.getLong("id"));
                    Set<String> memberNumbers = members.stream().filter(m -> m.isLeaf()).map(m -> m.getNumber()).collect(Collectors.toSet());
                    accountMembers.addAll(memberNumbers);
                } else {
                    String[] ruleAccountArr = ruleAccountStr.split(";");
                    ruleAccountSet.addAll(Arrays.asList(ruleAccountArr));
                }
            }
        }

        // Account entries are "number!!scope", expanded in view 0. The set removes duplicate
        // entries first, so each distinct entry is expanded once.
        for (String dimMem : ruleAccountSet) {
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            int memScope = Integer.parseInt(dimMemArr[1]);
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, memNum, memScope);
            if (CollectionUtils.isNotEmpty(memberList)) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                accountMembers.addAll(memberNumbers);
            }
        }
        return accountMembers;
    }

    /**
     * Gathers the dimKey entries of the rule rows that apply to adjustAccount, then expands them
     * into member numbers of dimNum in dimViewId. A row whose account list contains adjustAccount
     * applies, and so does any row when adjustAccount is empty. A row without an account list
     * applies when its dataset equals the account's dataset. Null is returned when any row lacks a
     * dataset or an applicable row has an empty dimKey entry.
     */
    public static Set<String> getDimMembersByAdjustRule(IModelCacheHelper modelCacheHelper,
                                                        DynamicObjectCollection ruleDetailList, String adjustAccount,
                                                        String dimKey, String dimNum, Long dimViewId) {
        Set<String> dimMembers = new HashSet<>(16);
        Set<String> ruleDimSet = new HashSet<>(16);
        for (DynamicObject ruleDetail : ruleDetailList) {
            DynamicObject ruleDataset = ruleDetail.getDynamicObject("dataset");
            // This check runs before the row is tested for relevance, so one row without a dataset
            // makes the whole result null.
            if (ruleDataset == null) {
                return null;
            }
            String ruleAccountStr = ruleDetail.getString("account");
            if (StringUtils.isNotEmpty(ruleAccountStr)) {
                Set<String> accountMemSet = new HashSet<>(16);
                String[] accountMemberArr = ruleAccountStr.split(";");
                for (String accountMember : accountMemberArr) {
                    String[] dimMemArr = accountMember.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, memNum, memScope);
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        accountMemSet.addAll(memberNumbers);
                    }
                }
                // With an account list and a given account, rows whose expanded accounts do not
                // include it are skipped silently.
                if (StringUtils.isNotEmpty(adjustAccount)) {
                    if (accountMemSet.contains(adjustAccount)) {
                        String dimMemberStr = ruleDetail.getString(dimKey);
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        } else {
                            String[] dimMemberArr = dimMemberStr.split(";");
                            ruleDimSet.addAll(Arrays.asList(dimMemberArr));
                        }
                    }
                } else {
                    String dimMemberStr = ruleDetail.getString(dimKey);
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        return null;
                    } else {
                        String[] dimMemberArr = dimMemberStr.split(";");
                        ruleDimSet.addAll(Arrays.asList(dimMemberArr));
                    }
                }
            } else {
                if (StringUtils.isEmpty(adjustAccount)) {
                    String dimMemberStr = ruleDetail.getString(dimKey);
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        return null;
                    } else {
                        String[] dimMemberArr = dimMemberStr.split(";");
                        ruleDimSet.addAll(Arrays.asList(dimMemberArr));
                    }
                } else {
                    // An account not found in the cache skips this row instead of failing.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, adjustAccount);
                    if (member == null) {
                        continue;
                    }
                    Long billDatasetId = member.getDatasetId();
                    // Read as a Long object and compared with equals against the dataset of the
                    // account member.
                    Long ruleDatasetId = ruleDetail.getLong("dataset.id");
                    if (!ruleDatasetId.equals(billDatasetId)) {
                        continue;
                    }
                    String dimMemberStr = ruleDetail.getString(dimKey);
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        return null;
                    } else {
                        String[] dimMemberArr = dimMemberStr.split(";");
                        ruleDimSet.addAll(Arrays.asList(dimMemberArr));
                    }
                }
            }
        }
        // The property cache is created lazily, and only when a property entry is met, so
        // member-only rules never touch it.
        MemberPropCache memberPropCache = null;
        for (String dimMem : ruleDimSet) {
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            String memType, range;
            // A segment with three or more "!!" parts is read as number!!type!!range, so
            // "A!!1!!5" gives type "1" and range "5". Anything shorter is treated as a member
            // with the range in the second part, so "A!!5" gives member scope 5.
            if (dimMemArr.length >= 3) {
                memType = dimMemArr[1];
                range = dimMemArr[2];
            } else {
                memType = RangeF7PropertyCataEnum.Member.getIndex();
                range = dimMemArr[1];
            }
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(memType)) {
                if (memberPropCache == null) {
                    memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNum, memNum);
                List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimension.getId(), dimViewId, propertyValue.getId());
                if (CollectionUtils.isNotEmpty(membersByPropValues)) {
                    Set<String> memberNumbers = membersByPropValues.stream()
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    dimMembers.addAll(memberNumbers);
                }
            } else {
                // Member entries read their scope from the range part, which must parse as an
                // integer.
                int memScope = Integer.parseInt(range);
                List<Member> memberList = modelCacheHelper.getMember(dimNum, dimViewId, memNum, memScope);
                if (CollectionUtils.isNotEmpty(memberList)) {
                    List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    dimMembers.addAll(memberNumbers);
                }
            }
        }
        return dimMembers;
    }

    /**
     * Looks up the data type member by model and number. When its long number starts with
     * "DataType!RollBudget!", it takes the first 10 characters of the data type number as a
     * prefix. It returns every leaf budget period of the model whose number is not less than that
     * prefix as text. Any other case, including a missing data type, returns an empty set.
     */
    public static Set<String> getBudgetPeriodNumbers(Long modelId, String dataTypeNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", dataTypeNumber);
        DynamicObject dataType = QueryServiceHelper.queryOne("epm_datatypemembertree", "longnumber", qFilter.toArray());
        
        boolean isRollBudget = false;
        if (dataType != null) {
            String longNumber = dataType.getString("longnumber");
            if (longNumber.startsWith("DataType!RollBudget!")) {
                isRollBudget = true;
            }
        }
        
        Set<String> periodNumbers = new HashSet<>(16);
        // Numbers of 10 characters or fewer are skipped, so substring never runs on a short value.
        // For example, a 12-character number uses its first 10 characters as the prefix.
        if (isRollBudget && dataTypeNumber.length() > 10) {
            String periodPrefix = dataTypeNumber.substring(0, 10);
            QFilter periodFilter = new QFilter("model", "=", modelId);
            // This is a text comparison, so period numbers are ordered by character, not by date
            // or numeric value.
            periodFilter.and("number", ">=", periodPrefix);
            periodFilter.and("isleaf", "=", "1");
            DynamicObjectCollection budgetPeriods = QueryServiceHelper.query("epm_bperiodmembertree", "number", periodFilter.toArray());
            for (DynamicObject budgetPeriod : budgetPeriods) {
                periodNumbers.add(budgetPeriod.getString("number"));
            }
        }
        return periodNumbers;
    }
}
