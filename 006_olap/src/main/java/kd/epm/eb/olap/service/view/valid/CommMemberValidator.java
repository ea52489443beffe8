/*
 * Adds nothing to MemberValidator; the model cache, dimension number and view id go straight to
 * its constructor.
 */
package kd.epm.eb.olap.service.view.valid;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 通用的成员校验：名称、编码、树形结构等基础校验，不含导入专有的规则
 */
public class CommMemberValidator extends MemberValidator {

    public CommMemberValidator(IModelCacheHelper modelCache, String dimNumber, Long viewId) {
        super(modelCache, dimNumber, viewId);
    }
}
