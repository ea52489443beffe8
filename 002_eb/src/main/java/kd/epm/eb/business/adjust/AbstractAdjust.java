/*
 * Shared helpers for adjustment bills: a model cache lookup, the choice of value field, a pre-save
 * entry check, a bulk status lookup, and pushing occupied amounts to OLAP through the overall
 * adjust service.
 */
package kd.epm.eb.business.adjust;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public abstract class AbstractAdjust {
	// 模型缓存数据上下文
    protected IModelCacheHelper getModelCacheHelper(Long modelId) {
    	return ModelCacheContext.getOrCreate(modelId);
    }

    // 根据是否提交，返回取值字段
    protected String getValueField(boolean submit) {
        return submit ? "adjustdata" : "submitvalue";
    }

    // 公共的保存前校验，直接抛出异常
    protected void verify(DynamicObject[] adjusts, boolean isSubmit) {
        // A null or empty array passes. Otherwise the first bill whose adjdetailentity collection
        // is null or empty stops the check with an exception, and later bills are not examined.
        if (adjusts == null || adjusts.length == 0) {
            return;
        }
        
        for (DynamicObject adjust : adjusts) {
            String formType = "";
            // 分录数据
            DynamicObjectCollection entries = adjust.getDynamicObjectCollection("adjdetailentity");
            // 模型内码
            adjust.getLong("model.id");
            // 获取单据类型
            if (StringUtils.isEmpty(formType)) {
            	formType = adjust.getString("billtype");
            }

            if (entries == null || entries.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("调整、调剂单分录不允许为空。", "Adjust_Submit_4", "epm-eb-business"));
            }
        }

    }

    protected Map<Long, String> queryBillStatus(List<Object> billIds, String entityNumber) {
        // Returns an empty immutable map when the ids or the entity number are missing. Otherwise
        // it loads id and billstatus for all ids in one query. Ids that match no row are simply
        // absent from the result, and try-with-resources closes the DataSet.
        if(billIds == null || billIds.isEmpty() || StringUtils.isEmpty(entityNumber)) {
            return Collections.emptyMap();
        }
        Map<Long, String> billStatus = Maps.newHashMapWithExpectedSize(billIds.size());

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "in", billIds));
        try(DataSet ds = QueryServiceHelper.queryDataSet(
                "queryBillStatus",
                entityNumber,
                "id, billstatus",
                builder.toArrays(),
                null)) {
            if(ds != null) {
                for(Row row : ds) {
                    billStatus.put(row.getLong("id"), row.getString("billstatus"));
                }
            }
        }

        return billStatus;
    }

    protected void submitByBgm(DynamicObject[] bills, boolean isSubmit) {
        // Each bill is converted with the true flag, and its occupied data is written to OLAP one
        // bill at a time. isSubmit is passed straight through to the service.
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        for (DynamicObject billObj : bills) {
            AdjustBill adjustBill = AdjustBillConvertor.dynamic2AdjustBill(billObj, true);
            adjustBillService.saveOccupyData2Olap(adjustBill, isSubmit);
        }
    }
}
