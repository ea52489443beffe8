/*
 * Validates intercompany dimension members on top of the base checks. A new member's number must
 * not already belong to an entity member of the same model. A new top-level intercompany member
 * (no parent, or parent ICEntity) in a model that is neither EB nor new EB must not be an
 * entity-hierarchy ancestor or descendant of an intercompany member already in the current view.
 * Hierarchy is read from "!"-separated long numbers, and checkChildren runs only when checkParent
 * passes.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class InterCompanyMemberSaveValidator extends DimensionMemberSaveValidator {

    public InterCompanyMemberSaveValidator() {
    }

    @Override
    public void validate() {
        super.validate();
        // Runs even when the base validation stopped early with an error; it relies on isedit
        // having been set by super.validate.
        checkParentAndChild();
    }

    @Override
    protected boolean numberCheck(List<QFilter> qFilters, DynamicObject member) {
        // The base rule and uniqueness checks come first; a failure there skips the
        // entity-dimension lookup.
        if (!super.numberCheck(qFilters, member)) {
            return false;
        }
        if (!isedit) { // 新增
            Long modelId = member.getLong("model.id");
            String number = member.getString("number");
            QFilter crossFilter = new QFilter("model", "=", modelId);
            QFilter numberFilter = new QFilter("number", "=", number);
            // Same-model entity members are matched by an exact "=" filter on the number, unlike
            // the base check's case-insensitive comparison.
            boolean exists = QueryServiceHelper.exists("epm_entitymembertree",
                    new QFilter[]{crossFilter, numberFilter});
            if (exists) {
                this.addErrorMessage(dataEntities, ResManager.loadKDString("在组织维度成员中存在同编码成员，请修改编码。", "InterCompanyMemberSaveValidator_0", "epm-eb-cube"));
                return false;
            }

        }
        return true;
    }

    protected void checkParentAndChild() {  // 检查父子关系
        dataEntities = this.getDataEntities()[0];
        DynamicObject member = dataEntities.getDataEntity();
        if (isedit) { // 只校验新增操作
            return;
        }
        // EB 与新 EB 模型不校验
        DynamicObject modelObject = member.getDynamicObject("model");
        Model model = Model.of(modelObject);
        if (model.isModelByEB() || model.isModelByNewEB()) {
            return;
        }
        Long modelId = member.getLong("model.id");
        Long dimensionId = member.getLong("dimension.id");
        String number = member.getString("number");
        DynamicObject parent = member.getDynamicObject("parent");
        // A member whose parent is anything other than ICEntity is not top-level and is skipped.
        if (parent != null && !StringUtils.equals("ICEntity", parent.getString("number"))) {
            // 非顶层的内部往来成员不校验
            return;
        }
        String viewIdString = this.getOption().getVariableValue("viewId", "0");
        // An empty option means view 0; a non-numeric value throws here without being caught.
        Long viewId = StringUtils.isEmpty(viewIdString)? 0 : Long.parseLong(viewIdString);
        
        // 获取组织维度
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", "Entity");
        // The Entity dimension's id is what checkParent and checkChildren use to read entity view
        // members.
        DynamicObject entityDim = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension", "id", builder.toArray());
        boolean re = checkParent(modelId, dimensionId, viewId, number, entityDim);
        if (re) {
            checkChildren(modelId, dimensionId, viewId, number, entityDim);
        }

    }

    protected boolean checkParent(Long modelId, Long dimensionId, Long viewId, String number, DynamicObject entityDim) {
        // Collects every segment of the long numbers of entity view members that carry the new
        // number, across all views of the Entity dimension. For example, number "B" with long
        // number "Root!A!B" yields {Root, A, B}, and removing "B" leaves its ancestors {Root, A}.
        Set<String> parents = Sets.newLinkedHashSet();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select flongnumber from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fnumber = ?",
                new Object[]{modelId, entityDim.getLong("id"), number});
        try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    String longNumber = row.getString("flongnumber");
                    if (longNumber != null) {
                        parents.addAll(Arrays.asList(longNumber.split("!")));
                    }
                }
                parents.remove(number);
            }
        }
        QFBuilder builder1 = new QFBuilder();
        builder1.add("model", "=", modelId);
        builder1.add("view", "=", viewId);
        builder1.add("dimension", "=", dimensionId);
        builder1.add("number", "in", parents);
        // Any intercompany member in the current view whose number is one of those ancestors is a
        // conflict, and one such member is named in the error.
        DynamicObject icMember = QueryServiceHelper.queryOne("eb_viewmember", "id,name,number",
                builder1.toArray());
        if (icMember != null) {
            String msg = StringUtils.join(new String[]{icMember.getString("name"), icMember.getString("number")},
                    '-');
            this.addErrorMessage(dataEntities, ResManager.loadResFormat("在当前往来组织视图中存在当前编码的组织成员的上下级内部往来组织成员(%1)，请检查。", "InterCompanyMemberSaveValidator_1", "epm-eb-cube", msg));
            return false;
        }
        return true;
    }

    protected void checkChildren(Long modelId, Long dimensionId, Long viewId, String number, DynamicObject entityDim) {
        // Finds the ICEntity member of the current view, whose id identifies the intercompany
        // members directly under it.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("view", "=", viewId);
        builder.add("number", "=", "ICEntity");
        DynamicObject icEntity = BusinessDataServiceHelper.loadSingleFromCache("eb_viewmember", "id",
                builder.toArray());
        SqlBuilder sql = new SqlBuilder();
        // Returns entity view members whose number matches an intercompany member whose parent is
        // that ICEntity.
        sql.append("select e.fid, e.fnumber, e.flongnumber from t_eb_viewmember e where e.fmodelid = ? "
                        + "and e.fdimensionid = ? and exists (select ic.fnumber from t_eb_viewmember ic where ic"
                        + ".fmodelid = ? and ic.fdimensionid = ? "
                        + "and ic.fparentid = ? and e.fnumber = ic.fnumber)",
                new Object[]{modelId, entityDim.getLong("id"), modelId, dimensionId,
                        icEntity.getLong("id")});
        try (DataSet ds = DB.queryDataSet("queryMember", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    String _number = row.getString("fnumber");
                    String _longNumber = row.getString("flongnumber");
                    // A row conflicts when the new number is one of its path segments but is not
                    // the row's own number, meaning the entity is a descendant: new "A" against
                    // row "C" with "Root!A!C" is an error.
                    if (_longNumber != null && !StringUtils.equals(number, _number) && CollectionUtils.asSet(
                            _longNumber.split("!")).contains(number)) {

                        DynamicObject icMember = BusinessDataServiceHelper.loadSingleFromCache(
                                row.getLong("fid"), "eb_viewmember", "id,number,name");
                        String msg = StringUtils.join(new String[]{icMember.getString("name"),
                                icMember.getString("number")}, '-');
                        this.addErrorMessage(dataEntities, ResManager.loadResFormat("在当前往来组织视图中存在当前编码的组织成员的上下级内部往来组织成员(%1)，请检查。", "InterCompanyMemberSaveValidator_1", "epm-eb-cube", msg));
                        // Only the first descendant conflict is reported.
                        return;
                    }
                }
            }
        }
    }
}
