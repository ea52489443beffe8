/*
 * Fills the origin fields for a custom property value. It follows the same steps as the custom
 * property handler: the JSON config is read first, then the Base64, gzip-compressed replaceData is
 * unpacked into a CusPropertyValue. The value's number and name are copied, and its property id
 * goes into originpropid. A null data string or a null replaceData leaves the record unchanged,
 * and afterSave does nothing.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.CusPropertyValue;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpPropValueReceiveInitServiceImpl implements IErpReceiveInitService {
    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean,  McToDoListBean mcToDoListBean, DynamicObject dynamicObject){
        String config = mcToDoListBean.getData();
        // Only null stops here; an empty string reaches the parser.
        if(config == null) return;
        SnapshotConfigInfo snapshotConfigInfo = SerializationUtils.fromJsonString(config, SnapshotConfigInfo.class);

        String replaceData = snapshotConfigInfo.getReplaceData();
        if(replaceData != null) {
            // The result type comes from this assignment because the unpack method is generic.
            CusPropertyValue cusPropertyValue = NewGzipUtils.unCompressFormBase64(replaceData);
            dynamicObject.set("origindatanumber",  cusPropertyValue.getNumber());
            dynamicObject.set("origindataname",  cusPropertyValue.getName());
            // Holds the id of the property that owns this value, where the other handlers store a
            // dimension id.
            dynamicObject.set("originpropid",  cusPropertyValue.getPropertyId());
        }
    }

    /**
     * No action after save.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper,  BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {


    }
}
