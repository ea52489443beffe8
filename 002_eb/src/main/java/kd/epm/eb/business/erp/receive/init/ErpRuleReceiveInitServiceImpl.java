/*
 * Fills the origin name and the formula display text for a rule. The data string only decides
 * whether to go on. The values come from the item's remark, which is unpacked from Base64 and gzip
 * into a RuleRemarkPojo. setSchemeContext and afterSave are not overridden, so the interface
 * defaults, which do nothing, apply.
 */
package kd.epm.eb.business.erp.receive.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.erp.dto.RuleRemarkPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

import org.apache.commons.lang3.StringUtils;

public class ErpRuleReceiveInitServiceImpl implements IErpReceiveInitService {


    @Override
    public void addProperty(IModelCacheHelper modelCacheHelper, BizEntityLoadProperty bizEntityLoadProperty,
                            McSchemeNoticeBean mcSchemeNoticeBean, McToDoListBean mcToDoListBean,
                            DynamicObject dynamicObject) {
        String configString = mcToDoListBean.getData();
        // isBlank also treats a string of only whitespace as absent, so such data skips the
        // record.
        if (StringUtils.isBlank(configString)) {
            return;
        }
        // Decodes the remark, not the data string checked above; the data is never parsed here.
        RuleRemarkPojo ruleRemarkPojo = NewGzipUtils.unCompressFormBase64(mcToDoListBean.getRemark());
        // A remark that unpacks to null leaves both fields unset.
        if (ruleRemarkPojo == null) {
            return;
        }
        //规则属性名称
        dynamicObject.set("origindataname", ruleRemarkPojo.getNameString());

        // The formula display string goes into the shared originext field.
        dynamicObject.set("originext", ruleRemarkPojo.getFormulashowString());
    }

}
