/*
 * Fills the origin number and name for a member relation mapping. The data string is parsed as a
 * SnapshotConfigInfo, and its Base64, gzip-compressed replaceData is unpacked into a
 * DimRelationSchemeDto. Only the number and name are copied; no dimension, parent or extra field
 * is set. A null data string or a null replaceData leaves the record unchanged, and afterSave does
 * nothing.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DimRelationSchemeDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpRelationReceiveInitServiceImpl implements IErpReceiveInitService {
    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean,  McToDoListBean mcToDoListBean, DynamicObject dynamicObject){
        String config = mcToDoListBean.getData();
        // Only null is caught; an empty string reaches the parser.
        if(config == null) return;
        SnapshotConfigInfo snapshotConfigInfo = SerializationUtils.fromJsonString(config, SnapshotConfigInfo.class);

        String replaceData = snapshotConfigInfo.getReplaceData();
        if(replaceData != null) {
            // The type comes from this assignment, since the unpack method is generic.
            DimRelationSchemeDto dimRelationSchemeDto = NewGzipUtils.unCompressFormBase64(replaceData);
            dynamicObject.set("origindatanumber",  dimRelationSchemeDto.getNumber());
            dynamicObject.set("origindataname",  dimRelationSchemeDto.getName());
        }
    }

    /**
     * No action after save.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper,  BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {


    }
}
