/*
 * Fills the origin fields for a variable value. The data string is parsed as a SnapshotConfigInfo,
 * and its replaceData is unpacked from Base64 and gzip into a VariableValueDto. Number, name and
 * dimension id go into their usual fields. The group type and period type are placed in
 * originparentid and originext, which other handlers use for other values. A null data string or a
 * null replaceData leaves the record unchanged.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.VariableValueDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpVariableValueReceiveInitServiceImpl implements IErpReceiveInitService {
    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean,  McToDoListBean mcToDoListBean, DynamicObject dynamicObject){
        String config = mcToDoListBean.getData();
        // Only null is caught; an empty string reaches the parser.
        if(config == null) return;
        SnapshotConfigInfo snapshotConfigInfo = SerializationUtils.fromJsonString(config, SnapshotConfigInfo.class);

        String replaceData = snapshotConfigInfo.getReplaceData();
        if(replaceData != null) {
            VariableValueDto variableValueDto  = NewGzipUtils.unCompressFormBase64(replaceData);
            dynamicObject.set("origindatanumber",  variableValueDto.getNumber());
            dynamicObject.set("origindataname",  variableValueDto.getName());
            dynamicObject.set("origindimensionnid",  variableValueDto.getDimensionId());
            // The group type goes into the parent-id field, so this field's meaning depends on the
            // record type.
            dynamicObject.set("originparentid",  variableValueDto.getGroupType());
            // The period type is kept in the shared extension field.
            dynamicObject.set("originext",  variableValueDto.getPeriodType());
        }
    }

    /**
     * No action after save.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper,  BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {


    }
}
