/*
 * Looks up members and datasets of a model through the cache helper from
 * ModelCacheContext.getOrCreate and through DatasetServiceHelper, and normalizes numeric strings.
 * Callers describe a cell by a map from dimension number to member number, and may pass an
 * optional map from dimension number to view id. The account dimension is always looked up without
 * a view.
 */
package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class OlapUtils {

    private static final Log log = LogFactory.getLog(OlapUtils.class);

    public static final String FMONEY = "FMONEY";

    /**
     * 通过科目编码获取数据集
     */
    public static Dataset getDatasetByAccountMember(Long modelIdLong, String accountMemberNumberString) {
        // The account number is resolved to a member with no view, and the id overload then does
        // the dataset lookup.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
        return getDatasetByAccountMember(accountMember.getId());
    }

    /**
     * 通过科目成员获取数据集
     */
    public static Dataset getDatasetByAccountMember(Long accountMemberIdLong) {
        // Takes two steps: account member id to dataset id, then dataset id to the Dataset.
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        Long dateSetIdLong = datasetServiceHelper.queryDatasetByAccountId(accountMemberIdLong);
        return datasetServiceHelper.getDataSet(dateSetIdLong);
    }

    /**
     * For example, "1.500" gives "1.5" and "100.00" gives "100", because toPlainString avoids the
     * "1E+2" form that stripTrailingZeros produces. A blank string is returned unchanged, and a
     * non-numeric string makes the BigDecimal constructor throw.
     */
    public static String getNumberString(Object numberObject) {
        if (numberObject == null) {
            return null;
        }
        String string = ObjUtils.getString(numberObject);
        if (StringUtils.isBlank(string)) {
            return string;
        }
        BigDecimal bigDecimal = new BigDecimal(string);
        return bigDecimal.stripTrailingZeros().toPlainString();
    }

    /**
     * Returns 0L when the map has no non-blank account number or when no account member matches
     * it. Otherwise it asks the cache helper for the business model of that member's dataset.
     */
    public static Long getBusModelByDataSet(Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap) {
        //获取数据集
        String accountMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        if (StringUtils.isBlank(accountMemberNumberString)) {
            return 0L;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
        if (accountMember == null) {
            log.info("Could not find account member by: " + accountMemberNumberString);
            return 0L;
        }
        return modelCacheHelper.getBusModelByDataSet(accountMember.getDatasetId());
    }

    /**
     * The view id is null when viewMap is empty or has no entry for this dimension, and the member
     * is then looked up without a view.
     */
    public static Member getMember(Long modelIdLong, String dimensionNumberString, Map<String, Long> viewMap, String memberNumberString) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Long viewIdLong = getViewIdLong(dimensionNumberString, viewMap);
        return modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberNumberString);
    }
    
    private static Long getViewIdLong(String dimensionNumberString, Map<String, Long> viewMap) {
        if (MapUtils.isEmpty(viewMap)) {
            return null;
        } else {
            return viewMap.get(dimensionNumberString);
        }
    }

    /**
     * Uses the same view selection as getViewIdLong, but with a cache helper the caller already
     * holds.
     */
    public static Member getMember(IModelCacheHelper modelCacheHelper, String dimensionNumberString, Map<String, Long> viewMap, String memberNumberString) {
        if (MapUtils.isEmpty(viewMap)) {
            return modelCacheHelper.getMember(dimensionNumberString, null, memberNumberString);
        } else {
            return modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberNumberString);
        }
    }

    /**
     * 从dimensionAndMemberNumberMap获取科目成员
     * 需要先以科目维度编码为键放入科目成员编码
     */
    public static Member getAccountMember(IModelCacheHelper modelCacheHelper, Map<String, String> dimensionAndMemberNumberMap) {
        // If the map has no account entry, a null member number is passed to getMember.
        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
    }

}
