/*
 * Snapshots the variables and variable values of the scheme's model for the distributed dimensions
 * that have variables. createBizSnapshot resolves the dimension numbers to ids through the model
 * cache and keeps only those with existing variables. It then registers both entity types with the
 * same model-and-dimension filter. fillMcSnapShotBeanOtherInfo stores each loaded object
 * compressed as replace data only, with no origin data.
 */
package kd.epm.eb.business.erp.dis;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.VariableDto;
import kd.epm.eb.business.erp.dto.VariableValueDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpVariableHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

/**
 * 变量快照
 */
public class SchemeDisVariableCreateSnapshotService extends AbstractSchemeDisCreateSnapService {

    public SchemeDisVariableCreateSnapshotService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
    }

    @Override
    public void createBizSnapshot() {
        long modelId = getDisSchemeContext().getSchemeBean().getModelId();
        List<Long> dimensionIds = getModelCache().getDimensionList(getDisSchemeContext().getDisDimNumSet().toArray(new String[0])).stream().map(BaseCache::getId).collect(Collectors.toList());

        // Only dimensions that already have variables in this model are kept, and both queries
        // below filter on this narrowed set.
        Set<Long> existVariableDimensionIds = ErpVariableHelper.getExistVariableDimensionIds(modelId, dimensionIds);
        addBizEntitySnapshot(BizEntityLoadProperty.VARIABLE, new QFilter("model", "=", modelId).and("dimension", "in", existVariableDimensionIds).toArray());
        addBizEntitySnapshot(BizEntityLoadProperty.VARIABLE_VALUE, new QFilter("model", "=", modelId).and("dimension", "in", existVariableDimensionIds).toArray());
    }

    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {
        // Check mode returns before any DTO is built or compressed.
        if(onlyCheck){
            return;
        }
        SnapshotConfigInfo snapshotConfigInfo = new SnapshotConfigInfo();
        // Both types store only replace data, and origin data stays unset; any other entity type
        // writes an empty config.
        if (BizEntityLoadProperty.VARIABLE == bizEntity) {
            snapshotConfigInfo.setReplaceData(NewGzipUtils.compressToBase64(new VariableDto(obj)));
        } else if (BizEntityLoadProperty.VARIABLE_VALUE == bizEntity) {
            snapshotConfigInfo.setReplaceData(NewGzipUtils.compressToBase64(new VariableValueDto(obj)));
        }
        mcSnapshotBean.setData(SerializationUtils.toJsonString(snapshotConfigInfo));
    }

    @Override
    public EbStrategyEnum getStrategyEnum() {
        return EbStrategyEnum.VARIABLE;
    }
}
