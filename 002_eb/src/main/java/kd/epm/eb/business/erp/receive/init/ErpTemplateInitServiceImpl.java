/*
 * Fills the origin number and name for a template. The data string is parsed as a
 * SnapshotConfigInfo. Unlike the other snapshot handlers, it unpacks originData rather than
 * replaceData, from Base64 and gzip, into a TemplateSnapshot. Empty or null data leaves the record
 * unchanged, and afterSave does nothing.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.TemplateSnapshot;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpTemplateInitServiceImpl implements IErpReceiveInitService {
    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean,  McToDoListBean mcToDoListBean, DynamicObject dynamicObject){
        String configStr = mcToDoListBean.getData();
        // Both null and empty data return here, before any parsing.
        if (StringUtils.isEmpty(configStr)) return;
        SnapshotConfigInfo configInfo = SerializationUtils.fromJsonString( configStr, SnapshotConfigInfo.class);
        // Reads originData, not replaceData; the generic unpack takes its result type from this
        // assignment.
        TemplateSnapshot templateSnapshot = NewGzipUtils.unCompressFormBase64(configInfo.getOriginData());
        dynamicObject.set("origindatanumber", templateSnapshot.getNumber());
        dynamicObject.set("origindataname", templateSnapshot.getName());
    }

    /**
     * No action after save.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper,  BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {

    }
}
