/*
 * Sets the contract for each record type's receive handler. Only addProperty is required; setting
 * the context and the after-save step default to doing nothing.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public interface IErpReceiveInitService {

    /**
     * Does nothing by default, so any handler that needs the context must override this.
     */
    default void setSchemeContext(ReceiveSchemeContext schemeContext){

    }

    /**
     * 扩展接单属性
     */
    void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean, McToDoListBean mcToDoListBean, DynamicObject dynamicObject);


    /**
     * An after-save hook with an empty default; every handler shown here leaves it doing nothing.
     */
    default void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCacheHelper,  BizEntityLoadProperty bizEntityLoadProperty, McSchemeNoticeBean mcSchemeNoticeBean){

    }
}
