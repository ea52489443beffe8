/*
 * Fills the origin fields for a custom property. The item's data string is JSON for a
 * SnapshotConfigInfo, and its replaceData is a Base64, gzip-compressed payload that is unpacked
 * into a CusPropertyDto. The payload's name, number and dimension id are copied onto the record. A
 * null data string or a null replaceData leaves the record unchanged, and afterSave does nothing.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.CusPropertyDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpPropReceiveInitServiceImpl implements IErpReceiveInitService {
    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean,  McToDoListBean mcToDoListBean, DynamicObject dynamicObject){
        String config = mcToDoListBean.getData();
        // Only null is caught here; an empty string still goes to the JSON parser.
        if(config == null) return;
        SnapshotConfigInfo snapshotConfigInfo = SerializationUtils.fromJsonString(config, SnapshotConfigInfo.class);

        String replaceData = snapshotConfigInfo.getReplaceData();
        if(replaceData != null) {
            // The unpack call is generic, so its result type comes from this assignment alone, and
            // nothing checks the payload's shape first.
            CusPropertyDto cusPropertyDto = NewGzipUtils.unCompressFormBase64(replaceData);
            dynamicObject.set("origindataname",  cusPropertyDto.getName());
            dynamicObject.set("origindatanumber",  cusPropertyDto.getNumber());
            dynamicObject.set("origindimensionnid",  cusPropertyDto.getDimensionId());
        }
    }

    /**
     * No action after save.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper,  BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {


    }
}
