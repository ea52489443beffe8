/*
 * Adds a duplicate-alias check for period members on top of the inherited dimension member checks.
 * The alias query runs only when the inherited validation has produced no errors. The shared
 * fields dataEntities, entityKey and isedit come from the parent validator. A save is rejected
 * when another row of the same entity, model and dimension already has the same simplename.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 期间成员保存校验器.
 */
public class PeriodMemberSaveValidator extends DimensionMemberSaveValidator{

    @Override
    public void validate() {
        super.validate();
        // Stops here when earlier checks already failed, which avoids a database query and stacks
        // no alias error on top of them.
        if (getValidateResult().getAllErrorInfo().size() > 0) return;
        if (IsExistSimplName() ){
            // Sets the bill number to the alias caption before the error is added, so the error is
            // shown against that caption.
            dataEntities.setBillNo(ResManager.loadKDString("别名 ", "PeriodMemberSaveValidator_0", "epm-eb-cube", new Object[0]));
            addErrorMessage(dataEntities, ResManager.loadKDString("期间别名已存在。", "PeriodMemberSaveValidator_1", "epm-eb-cube", new Object[0]));
        }
    }

    private boolean IsExistSimplName(){
        DynamicObject dot = dataEntities.getDataEntity();
        String simplename=dot.get("simplename").toString();
        // An empty alias returns false, so blank aliases are never compared for duplicates.
        if (!StringUtils.isEmpty(simplename)) {
            QFilter qfModel = new QFilter("model", "=",((DynamicObject)dot.get("model")).getLong("id"));
            QFilter qfDim = new QFilter("dimension", "=",((DynamicObject)dot.get("dimension")).getLong("id"));
            QFilter qfSimpName = new QFilter("simplename","=",simplename);
            QFilter qdId = new QFilter("id","!=",dot.get("id"));
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(qfModel);
            qFilters.add(qfDim);
            qFilters.add(qfSimpName);
            // When editing, the member's own row is excluded, so re-saving with an unchanged alias
            // does not match itself.
            if (isedit) {
                qFilters.add(qdId);
            }
            return QueryServiceHelper.exists(entityKey, qFilters.toArray(new QFilter[]{}));
        }
        return false;
    }
}
