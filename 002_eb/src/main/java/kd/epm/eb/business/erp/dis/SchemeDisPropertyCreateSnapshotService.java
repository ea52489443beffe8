/*
 * Snapshots the custom properties of the dimensions that the scheme distributes, together with the
 * values of those properties. createBizSnapshot selects the property ids and queues both entity
 * types through the inherited addBizEntitySnapshot. fillMcSnapShotBeanOtherInfo then attaches each
 * loaded object to its snapshot bean as compressed replacement data, except in check-only mode.
 */
package kd.epm.eb.business.erp.dis;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.erp.dto.CusPropertyDto;
import kd.epm.eb.business.erp.dto.CusPropertyValue;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpPropHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

public class SchemeDisPropertyCreateSnapshotService extends AbstractSchemeDisCreateSnapService {

    public SchemeDisPropertyCreateSnapshotService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);

    }

    @Override
    public void createBizSnapshot() {
        //自定义维度范围=方案分配的所有维度
        Long modelId = getDisSchemeContext().getSchemeBean().getModelId();
        // Resolves the scheme's distributed dimension numbers to ids through the model cache;
        // ErpPropHelper then returns the property ids defined for those dimensions in this model.
        List<Long> dimensionIds = getModelCache().getDimensionList(getDisSchemeContext().getDisDimNumSet().toArray(new String[0])).stream().map(BaseCache::getId).collect(Collectors.toList());
        Set<Long> propIds = ErpPropHelper.getDimensionPropIds(modelId , dimensionIds);
        //加载维度属性自身
        addBizEntitySnapshot(BizEntityLoadProperty.CUSTOM_PROPERTY, new QFilter("id" , QCP.in , propIds).toArray());
        //加载维度属性相应的属性值
        addBizEntitySnapshot(BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE , new QFilter("property" , QCP.in , propIds).toArray());

    }

    /**
     * In check-only mode the bean's data is left unset. Otherwise the object is wrapped according
     * to its entity type, compressed to Base64, stored as replace data, and the whole info is
     * serialized to JSON as the bean's data. Any other entity type still gets an info with no
     * replace data.
     */
    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {
        if(onlyCheck){
            return;
        }
        SnapshotConfigInfo info = new SnapshotConfigInfo();
        // Properties and property values are wrapped in different DTOs, so the replacement data
        // matches the entity type that was loaded.
        if(bizEntity == BizEntityLoadProperty.CUSTOM_PROPERTY ){
            info.setReplaceData(NewGzipUtils.compressToBase64(new CusPropertyDto(obj)));
        } else if (bizEntity == BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE){
            info.setReplaceData(NewGzipUtils.compressToBase64(new CusPropertyValue(obj)));
        }
        mcSnapshotBean.setData(SerializationUtils.toJsonString(info));
    }

    /**
     * The strategy this service reports; the inherited snapshot flow uses it to tell property rows
     * apart from other kinds.
     */
    @Override
    public EbStrategyEnum getStrategyEnum() {
        return EbStrategyEnum.PROPERTY;
    }
}
