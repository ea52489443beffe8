/*
 * Validator for change-type members. Outside EB models, it replaces the inherited number and name
 * uniqueness checks with its own queries, whose messages name the view that holds the clash. In EB
 * models, both checks defer to the base class. On a clash, each check adds its message against
 * dataEntities and returns false; otherwise it returns true.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

public class ChangeTypeMemberSaveValidator extends DimensionMemberSaveValidator {
    @Override
    public void validate() {
        super.validate();
    }
    protected boolean checkNumberOnly(List<QFilter> qFilters, String number) {
        if (isEB()) return super.checkNumberOnly(qFilters, number);
        // Fetches every row matching the caller's filters and compares numbers in Java without
        // case; for example, "ct01" clashes with "CT01". The first match decides the message.
        DynamicObjectCollection query = QueryServiceHelper.query(this.entityKey, "number,view.name", qFilters.toArray(new QFilter[0]));
        for (DynamicObject dy : query) {
            if (number.equalsIgnoreCase(dy.getString("number"))) {
                String tips = ResManager.loadResFormat("编码 %1 在该体系下已存在。", "ChangeTypeMemberSaveValidator_0", "epm-eb-cube", new Object[] { number });
                String viewName = dy.getString("view.name");
                // When the clashing row has a view, the message names that view.
                if (StringUtils.isNotEmpty(viewName))
                    tips = ResManager.loadResFormat("编码 %1 在该体系的 %2 视图下已存在。", "ChangeTypeMemberSaveValidator_1", "epm-eb-cube", new Object[] { number, viewName });
                addErrorMessage(this.dataEntities, tips);
                return false;
            }
        }
        return true;
    }

    protected boolean checkNameOnly(List<QFilter> qFilters, DynamicObject member) {
        String name = member.getString("name");
        if (isEB()) return super.checkNameOnly(qFilters, member);
        // An empty name skips the check and passes.
        if (StringUtils.isNotEmpty(name)) {
            // The filters are appended to the caller's list, so that list is changed after this
            // call.
            qFilters.add(new QFilter("name", "=", name.trim()));
            // On edit, the member's own id is excluded so that re-saving an unchanged name does
            // not clash with itself.
            if (this.isedit)
                qFilters.add(new QFilter("id", "!=", Long.valueOf(member.getLong("id"))));
            // Unlike the number check, the name is matched by exact equality in the query.
            DynamicObject exist = QueryServiceHelper.queryOne(this.entityKey, "view.name", qFilters.toArray(new QFilter[0]));
            if (exist != null) {
                String tips = ResManager.loadResFormat("名称“%1”在该体系下已存在。", "ChangeTypeMemberSaveValidator_2", "epm-eb-cube", new Object[] { name });
                String viewName = exist.getString("view.name");
                if (StringUtils.isNotEmpty(viewName))
                    tips = ResManager.loadResFormat("名称 %1 在该体系的 %2 视图下已存在。", "ChangeTypeMemberSaveValidator_3", "epm-eb-cube", new Object[] { name, viewName });
                addErrorMessage(this.dataEntities, tips);
                return false;
            }
        }
        return true;
    }
}
