/*
 * Copies a dimension snapshot's number, name and sequence onto a receive row. When the model
 * already has a dimension with that number, it also marks the row as mapped to that dimension.
 * Nothing is done after save.
 */
package kd.epm.eb.business.erp.receive.init;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.business.erp.dto.DimensionSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpDimensionInitServiceImpl implements IErpReceiveInitService {

    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean, McToDoListBean mcToDoListBean, DynamicObject dynamicObject) {
        // The data JSON holds the dimension as a nested JSON string, so it is parsed twice: first
        // into the snapshot DTO, then into a plain map.
        DimensionSnapshotDto jsonMap = JSONUtils.parse(mcToDoListBean.getData(), DimensionSnapshotDto.class);
        Map<String, Object> dimension = JSONUtils.parse(jsonMap.getDimension(), HashMap.class);

        dynamicObject.set("origindatanumber", dimension.get("number"));
        dynamicObject.set("origindataname", LocaleString.fromMap((Map) dimension.get("name")));
        // dseq is converted to a long by IDUtils and then narrowed to int for originseq.
        dynamicObject.set("originseq", IDUtils.toLong(dimension.get("dseq")).intValue());
        Dimension dim = modelCacheHelper.getDimension((String) dimension.get("number"));
        // If the model cache has no dimension with the same number, mappingrelation and tips are
        // left untouched here.
        if (dim != null) {
            dynamicObject.set("mappingrelation", dim.getId());
            dynamicObject.set("tips", ReceiveTypeEnum.CHECK.getValue());
        }
    }

    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {
    }
}
