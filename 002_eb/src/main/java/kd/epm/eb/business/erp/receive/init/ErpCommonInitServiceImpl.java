/*
 * Receive-init handler that leaves the row and the saved batch unchanged, because both callbacks
 * have empty bodies.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

/**
 * 通用的，默认不处理
 *
 */
public class ErpCommonInitServiceImpl implements IErpReceiveInitService {

    /**
     * Sets no fields, so the row keeps whatever values the caller already put on it.
     */
    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean, McToDoListBean mcToDoListBean, DynamicObject dynamicObject) {
    }

    /**
     * No post-save work is done for entities routed to this handler.
     */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean) {

    }
}
