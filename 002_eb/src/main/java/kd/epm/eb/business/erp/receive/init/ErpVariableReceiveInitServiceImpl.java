/*
 * Fills the origin fields for a variable. The data string is parsed as a SnapshotConfigInfo, and
 * its replaceData is unpacked from Base64 and gzip into a VariableDto. The variable's number, name
 * and dimension id are copied onto the record. The still-compressed replaceData text is also kept
 * in originext. A null data string or a null replaceData leaves the record unchanged.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.VariableDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpVariableReceiveInitServiceImpl implements IErpReceiveInitService {
    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean,  McToDoListBean mcToDoListBean, DynamicObject dynamicObject){
        String config = mcToDoListBean.getData();
        // Only null is caught; an empty string reaches the parser.
        if(config == null) return;
        SnapshotConfigInfo snapshotConfigInfo = SerializationUtils.fromJsonString(config, SnapshotConfigInfo.class);

        String replaceData = snapshotConfigInfo.getReplaceData();
        if(replaceData != null) {
            // The type comes from this assignment to the generic unpack result.
            VariableDto variableDto = NewGzipUtils.unCompressFormBase64(replaceData);
            dynamicObject.set("origindatanumber",  variableDto.getNumber());
            dynamicObject.set("origindataname",  variableDto.getName());
            dynamicObject.set("origindimensionnid",  variableDto.getDimensionId());

            // Stores the raw Base64 text itself, not a decoded field, so the whole compressed
            // variable snapshot stays on the record.
            dynamicObject.set("originext",  replaceData);
        }
    }

    /**
     * No action after save.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper,  BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {


    }
}
