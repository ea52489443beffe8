/*
 * Fills a receive row from an examine snapshot. The data string is JSON for a config object whose
 * origin data is Base64-encoded gzip content. That content is decompressed into an examine DTO,
 * whose number, name and formula name are copied onto the row. No post-save step exists.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.dto.ExamineSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpExamineInitServiceImpl implements IErpReceiveInitService{
    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean, McToDoListBean mcToDoListBean, DynamicObject dynamicObject) {
        String configStr = mcToDoListBean.getData();
        // An empty data string leaves the row unchanged.
        if (StringUtils.isEmpty(configStr))
            return;
        SnapshotConfigInfo configInfo = SerializationUtils.fromJsonString(configStr, SnapshotConfigInfo.class);
        // The decompressed object must be an ExamineSnapshotDto for this cast to succeed.
        ExamineSnapshotDto examineSnapshotDto = (ExamineSnapshotDto) NewGzipUtils.unCompressFormBase64(configInfo.getOriginData());
        //基本信息
        dynamicObject.set("origindatanumber", examineSnapshotDto.getNumber());
        dynamicObject.set("origindataname", examineSnapshotDto.getName());
        // originext receives the formula name for this entity type.
        dynamicObject.set("originext",examineSnapshotDto.getFormulaName());
    }

    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {

    }
}
