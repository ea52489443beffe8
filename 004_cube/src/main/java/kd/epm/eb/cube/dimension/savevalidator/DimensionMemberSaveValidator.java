/*
 * Validates a dimension member before it is saved, working only on the first extended data entity.
 * validate decides between add and edit by checking whether the member's id already exists under
 * the entity key. It then runs the name step, a view-level duplicate-name check, a
 * parent-existence check and the validator-service number check. For a new member it either takes
 * a generated code or runs the coding-rule and uniqueness checks. The isedit and dataEntities
 * fields are set in validate and read by the protected helpers, so subclasses overriding those
 * hooks must let validate run first.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.NumberTipTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NameCheckUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.model.utils.DimMemberNumberUtil;
import kd.epm.eb.olap.service.view.bean.vo.MemberVO;
import kd.epm.eb.olap.service.view.valid.MemberValidator;

import org.apache.commons.lang3.StringUtils;

public class DimensionMemberSaveValidator extends AbstractValidator {

    public static final Log log = LogFactory.getLog(DimensionMemberSaveValidator.class);

    /**
     * True when a record with this member's id already exists, so the save is an edit; helpers
     * skip add-only checks when it is set.
     */
    protected boolean isedit = false;
    /**
     * The entity under validation; every error message and bill-number label is attached to it.
     */
    protected ExtendedDataEntity dataEntities;

    @Override
    public void validate() {

        dataEntities = this.getDataEntities()[0];
        DynamicObject dot = dataEntities.getDataEntity();

        long memberIdLong = dot.getLong("id");
        // Existence of the id decides add versus edit for the rest of validation, including in
        // subclasses.
        isedit = QueryServiceHelper.exists(this.getEntityKey(), memberIdLong);

        String nameString = dot.getString("name");
        String number = dot.getString("number");
        String showNumber = dot.getString("shownumber");

        // Base filters limit later member queries to the same model and dimension; nameCheck and
        // numberCheck each receive a copy, so conditions they add do not leak back into this list.
        List<QFilter> qFilters = new ArrayList<>(10);
        long model = dot.getLong("model.id");
        long dimensionIdLong = dot.getLong("dimension.id");
        qFilters.add(new QFilter("model", "=", model));
        qFilters.add(new QFilter("dimension", "=", dimensionIdLong));
        // 名称校验
        boolean passed = nameCheck(qFilters, dot);
        // Stops all further checks when the name step reports failure.
        if (!passed) {
            return;
        }

        Long viewIdLong = IDUtils.toLong(this.getOption().getVariableValue("viewId", "0"));
        //「名称相同时，提示名称重复」：同一TAB
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(Long.valueOf(model));
        Dimension dimension = modelCacheHelper.getDimension(dimensionIdLong);
        String dimensionNumber = dimension.getNumber();
        Long dataset = null;
        // Only Account dimension members pass their dataset id to the duplicate-name check; every
        // other dimension passes null.
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            dataset = dot.getLong("dataset.id");
        }
        String checkViewExistNameBooleanMessageString = NameCheckUtils.getCheckViewExistNameBooleanMessageString(modelCacheHelper, dimensionIdLong, viewIdLong, memberIdLong, nameString, dataset);
        // A non-blank message is the duplicate-name error; validation continues so the parent and
        // number checks can add their own errors.
        if (StringUtils.isNotBlank(checkViewExistNameBooleanMessageString)) {
            this.addErrorMessage(dataEntities, checkViewExistNameBooleanMessageString);
        }
        // 检查上级成员是否存在
        this.checkParent();
        // 编码校验
        try {
            String viewIdString = this.getOption().getVariableValue("viewId", "0");

            // An empty option is treated as view 0, while a non-numeric value throws
            // NumberFormatException, which the catch below reports as an error.
            long viewId = kd.epm.eb.common.utils.StringUtils.isEmpty(viewIdString) ? 0
                    : Long.parseLong(viewIdString);
            MemberValidator validator = MemberValidator
                    .getValidator(modelCacheHelper, dimensionNumber, viewId);
            // 调用校验服务
            MemberVO memberVO = new MemberVO();
            // Only dimensions outside NoViewDimNums in a model that is not an EB model send the
            // view member id as the VO id; otherwise that id is left unset.
            if (!View.NoViewDimNums
                    .contains(dimensionNumber) && !modelCacheHelper.getModelobj()
                    .isModelByEB()) {
                long viewMemberId = IDUtils.toLong(this.getOption().getVariableValue("viewMemberId", "0"));
                memberVO.setId(viewMemberId);
            }
            memberVO.setMemberId(memberIdLong);
            memberVO.setNumber(number);
            memberVO.setShowNumber(showNumber);
            // validNumber signals a problem by throwing; the catch logs it, turns the exception
            // message into an error and ends validation.
            validator.validNumber(memberVO);

        }
        catch (Exception e) {
            log.error(e);
            this.addErrorMessage(dataEntities, e.getMessage());
            return;
        }

        // For a new member, a generated code number replaces the entered one. The number rules of
        // the dimension kind and uniqueness are only checked when no code is generated.
        if (!isedit) {
            DynamicObject parent = dot.getDynamicObject("parent");
            String codeNumber = DimMemberNumberUtil.getCodeNumber(modelCacheHelper, dimensionNumber, parent, false);

            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(codeNumber)) {
                dot.set("number", codeNumber);
            }
            else if (!numberCheck(qFilters, dot)) {
                return;
            }
            dataEntities.setBillNo(ResManager.loadResFormat("编码 %s", "DimensionMemberSaveValidator_0", "epm-eb-cube", number));
        }

    }

    /**
     * Labels the entity with its number, then for a new member requires the coding rule to pass
     * before the uniqueness query runs; && short-circuits, so a rule failure skips the query.
     * Edits always pass.
     */
    protected boolean numberCheck(List<QFilter> qFilters, DynamicObject member) {
        String number = member.getString("number");
        dataEntities.setBillNo(ResManager.loadResFormat("编码 %s", "DimensionMemberSaveValidator_0", "epm-eb-cube", number));
        if (!isedit) {
            return codingRuleCheck(number) && checkNumberOnly(new ArrayList<>(qFilters), number);
        }
        return true;
    }

    /**
     * doCheck runs only for new members, but the "._inv" suffix test applies to edits too and
     * ignores case, so "A01._INV" fails; that path returns before afterCodingRuleCheck, so only
     * the suffix message is added.
     */
    protected boolean codingRuleCheck(String newnumber) {
        boolean check = true;
        if (!isedit) {
            check = this.doCheck(newnumber);
        }
        // 编码不能以_inv结尾
        if (newnumber != null && StringUtils.endsWithIgnoreCase(newnumber, "._inv")) {
            this.addErrorMessage(dataEntities, ResManager.loadKDString("编码不能以'_inv'结尾。", "DimensionMemberSaveValidator_21", "epm-eb-cube"));
            return false;
        }

        this.afterCodingRuleCheck(check, null);
        return check;

    }

    /**
     * Does nothing on success; on failure it picks the CODE tip when asked for explicitly or when
     * the app is EB and the model is not a new EB model, otherwise the INTERNAL_CODE tip. The
     * offset-entry hint is requested only outside EB when the entity key equals the Entity
     * dimension number.
     */
    protected void afterCodingRuleCheck(boolean passedBoolean, NumberTipTypeEnum numberTipTypeEnum) {
        if (passedBoolean) {
            return;
        }
        DynamicObject dot = dataEntities.getDataEntity();
        long modelId = dot.getLong("model.id");
        Boolean needOffsetentryTipBoolean = !isEB() && SysDimensionEnum.Entity.getNumber().equals(this.getEntityKey());
        String msgsString;
        if (NumberTipTypeEnum.CODE == numberTipTypeEnum || (isEB() && !NewEbAppUtil.isNewEbModel(modelId))) {
            msgsString = NumberCheckUtils.getNumberTipString(NumberTipTypeEnum.CODE, false, needOffsetentryTipBoolean);
        }
        else {
            msgsString = NumberCheckUtils.getNumberTipString(NumberTipTypeEnum.INTERNAL_CODE, false, needOffsetentryTipBoolean);
        }
        this.addErrorMessage(dataEntities, msgsString);
        return;
    }

    /**
     * Passes when the number has a valid format and is not a reserved word.
     */
    protected boolean doCheck(String newnumber) {
        if (NumberCheckUtils.checkNumber(newnumber) && !NumberCheckUtils.checkReservedWordNumber(newnumber)) {
            return true;
        }
        return false;
    }

    //预算方案-维度成员
    // VALIDATE SHOWNUMBER
    protected boolean validateShowNumber(Dimension dimension, String showNumberString) {
        // Show-number counterpart of codingRuleCheck: the dimension-specific rule runs only for
        // new members, and a rule failure is always reported with the CODE tip.
        boolean passedBoolean = true;
        if (!isedit) {  // 新增
            passedBoolean = checkShowNumberBoolean(dimension, showNumberString);
        }
        // 编码不能以_inv结尾
        if (showNumberString != null && StringUtils.endsWithIgnoreCase(showNumberString, "._inv")) {
            this.addErrorMessage(dataEntities, ResManager.loadKDString("编码不能以'_inv'结尾。", "DimensionMemberSaveValidator_21", "epm-eb-cube"));
            return passedBoolean;
        }
        this.afterCodingRuleCheck(passedBoolean, NumberTipTypeEnum.CODE);
        return passedBoolean;

    }

    /**
     * Passes when the show number is valid for this dimension and is not a reserved word.
     */
    protected boolean checkShowNumberBoolean(Dimension dimension, String numberString) {
        if (NumberCheckUtils.checkShowNumberBoolean(dimension, numberString) && !NumberCheckUtils.checkReservedWordNumber(numberString)) {
            return true;
        }
        return false;
    }

    protected boolean checkNumberOnly(final List<QFilter> qFilters, final String newNumber) {
        // Reads every member of the same model and dimension and compares in Java with
        // equalsIgnoreCase, so "abc" collides with an existing "ABC".
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberNumber", this.getEntityKey(), "id,number, model.id", qFilters.toArray(new QFilter[0]), null)) {
            if (ds != null) {
                Iterator<Row> iterator = ds.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    if (newNumber.equalsIgnoreCase(row.getString("number"))) {
                        // The wording is chosen by the matching row's model: "code" for an EB app
                        // on a model that is not a new EB model, "internal code" otherwise.
                        if (this.isEB() && !NewEbAppUtil.isNewEbModel(row.getLong("model.id"))) {
                            this.addErrorMessage(dataEntities, ResManager.loadResFormat("编码“%1”已存在于该体系中。", "DimensionMemberSaveValidator_24", "epm-eb-cube", newNumber));
                        }
                        else {
                            this.addErrorMessage(dataEntities, ResManager.loadResFormat("内码“%1”已存在于该体系中。", "DimensionMemberSaveValidator_23", "epm-eb-cube", newNumber));
                        }
                        // Reports only the first collision; a null dataset or no match returns
                        // true.
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected boolean nameCheck(List<QFilter> qFilters, DynamicObject member) {
        // Labels the entity with its name so errors from this step point at that name.
        dataEntities.setBillNo(ResManager.loadResFormat("名称 %s", "DimensionMemberSaveValidator_11", "epm-eb-cube", member.getString("name")));
        return checkNameOnly(new ArrayList<>(qFilters), member);
    }

    protected boolean checkNameOnly(List<QFilter> qFilters, DynamicObject member) {
        String name = member.getString("name");
        // Only entity keys other than the entity and account member trees get a trimmed-name
        // filter; on edit, the member's own id is excluded so it does not match itself. The method
        // itself always returns true.
        if (checkSpcialDemension(this.getEntityKey()) && kd.epm.eb.common.utils.StringUtils.isNotEmpty(name)) {
            qFilters.add(new QFilter("name", "=", name.trim()));
            if (isedit) {
                qFilters.add(new QFilter("id", "!=", member.getLong("id")));
            }
        }
        return true;
    }

    protected void checkParent() {
        // Reloads the first entity itself. A member with no parent is top-level and is not
        // checked; otherwise an error is added when no record with the parent id exists under the
        // entity key.
        dataEntities = this.getDataEntities()[0];
        if (dataEntities != null) {
            DynamicObject member = dataEntities.getDataEntity();
            if (member != null) {
                DynamicObject parent = member.getDynamicObject("parent");
                if (parent != null) {
                    QFBuilder builder = new QFBuilder();
                    builder.add("id", "=", member.getLong("parent.id"));
                    if (!QueryServiceHelper.exists(this.getEntityKey(), builder.toArrays())) {
                        // 上级成员不存在，请检查。
                        this.addErrorMessage(dataEntities, ResManager.loadKDString("上级成员不存在，请检查。", "DimensionMemberSaveValidator_12", "epm-eb-cube"));
                    }

                }
            }
        }
    }

    protected boolean checkSpcialDemension(String treeModelType) {
        // True for every entity key except the entity and account member trees.
        return !"epm_entitymembertree".equals(treeModelType) && !"epm_accountmembertree".equals(treeModelType);
    }

    protected boolean isEB() {
        // A non-empty appnumber option decides the answer directly; only without it does the code
        // fall back to the first entity's model.
        final String appNumber = this.getValidateContext().getOption().getVariableValue("appnumber", "");
        // eb
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(appNumber)){
            return ApplicationTypeEnum.EB.getAppnum().equals(appNumber);
        }
        // 老式更新 可能无法处理模型空的情况
        boolean isEb = false;
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {
            ExtendedDataEntity dataEntity = dataEntities[0];
            if (dataEntity != null) {
                DynamicObject member = dataEntity.getDataEntity();
                if (member != null) {
                    try {
                        final DataEntityPropertyCollection properties = member.getDataEntityType().getProperties();
                        if (properties.containsKey("model")) {
                            long modelId = 0;
                            final Object model = member.get("model");
                            // The model property may hold either a loaded object or a bare id, so
                            // both forms are turned into a long id.
                            if (model instanceof DynamicObject) {
                                modelId = ((DynamicObject) model).getLong("id");
                            }
                            else if (model instanceof Long) {
                                modelId = (long) model;
                            }
                            if (IDUtils.isNotNull(modelId)) {
                                isEb = ModelUtils.isEbModel(modelId);
                            }
                        }
                        // TODO 根据现有逻辑，存在一种：model也没有的情况，这时候无法判断
                    }catch (Exception e){
                        // A failure while reading the model is logged as a warning and leaves the
                        // result false.
                        log.warn(CommonServiceHelper.getStackTraceStr(e));
                    }
                }
            }
        }
        // Also false when there are no entities, no model property or no usable model id.
        return isEb;
    }
}
