/*
 * Extends the shared member import/export helpers for the entity dimension. toMember reads a
 * spreadsheet row into an EntityMemberExcelVO. checkUpdate and checkViewUpdate decide whether a
 * stored member or view member needs saving. toMemberObject and toViewMemberObject fill the
 * DynamicObjects the base class builds with initial flags, currency, owner, executor and the
 * offset-entry flag. Owner and executor are compared and written only when checkRefMember returns
 * false for the row.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.enums.OffsetEntrySourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.EntityMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class EntityMemberVoUtils extends MemberVoUtils {

    public EntityMemberVoUtils(IMemberContext context) {
        super(context);
    }

    /**
     * Adds currency, owner and executor ids to the base member fields; getViewFields below adds
     * the view-level isoffsetentry and disable flags.
     */
    @Override
    public String getFields() {
        String fields = super.getFields();
        fields += ",currency.id,owner.id,executor.id";
        return fields;
    }

    @Override
    public String getViewFields() {
        String viewFields = super.getViewFields();
        viewFields += ",isoffsetentry,disable";
        return viewFields;
    }

    /**
     * Column order: number, show number for non-EB models, two multilingual groups, parent number,
     * aggregation (converted only under a SaveMemberContext, otherwise skipped), owner name and
     * number, executor name and number, one skipped column, one column per custom property in
     * property-cache order, six skipped columns, then a third multilingual group. A null or empty
     * row yields null.
     */
    @Override
    public IMemberVO toMember(String[] row, int rowIndex) {
        if (row == null || row.length == 0) {
            return null;
        }
        int index = 0;
        EntityMemberExcelVO member = new EntityMemberExcelVO();
        member.setRowIndex(rowIndex);
        member.setNumber(POIUtils.getStringValue(row, index++));
        if (!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row, index++));
        }
        index = setMemberExcelVoLangFiled(row, index, member, 1);
        index = setMemberExcelVoLangFiled(row, index, member, 2);
        member.setParentNumber(POIUtils.getStringValue(row, index++));
        if (getContext() instanceof SaveMemberContext) {
            member.transAggoprt(POIUtils.getStringValue(row, index++), (SaveMemberContext) getContext());
        } else {
            index += 1;
        }
        member.setOwnerName(POIUtils.getStringValue(row, index++));
        member.setOwnerNumber(POIUtils.getStringValue(row, index++));
        member.setExecutorName(POIUtils.getStringValue(row, index++));
        member.setExecutorNumber(POIUtils.getStringValue(row, index++));
        index += 1;// 跳过一列

        // 自定义属性 -------- start -----------------
        List<CustomProperty> customProperties = getContext().getPropCache().getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty _property : customProperties) {
            member.addPropValue(
                    _property.getNumber(),
                    POIUtils.getStringValue(row, index++)
            );
        }
        // 自定义属性 -------- end -----------------
        index += 6; // 跳过六列


        index = setMemberExcelVoLangFiled(row, index, member, 3);

        return member;
    }

    @Override
    public EntityMemberExcelVO createExcelVo() {
        return new EntityMemberExcelVO();
    }

    /**
     * Runs the extra checks only if the base check finds no change. Simple name and description
     * are compared next, and owner and executor ids last through Objects.equals, so two nulls
     * match.
     */
    @Override
    public boolean checkUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        boolean isUpdate = super.checkUpdate(excelVO, current);
        if (!isUpdate) {
            isUpdate = StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(), true)
                    || StringUtils.notEquals(excelVO.getDescription(), current.getDescription(), true);
            if (!isUpdate && !checkRefMember(excelVO)) {
                EntityMemberExcelVO _entityVO = (EntityMemberExcelVO) excelVO;
                isUpdate = !Objects.equals(_entityVO.getExecutorId(), current.getExecutorId())
                        || !Objects.equals(_entityVO.getOwnerId(), current.getOwnerId());
            }
        }

        return isUpdate;
    }

    @Override
    public boolean checkViewUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        boolean isUpdate = super.checkViewUpdate(excelVO, current);
        if (!isUpdate) {
            isUpdate = StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(), true);
        }
        return isUpdate;
    }

    /**
     * Cached per helper instance; 0L records that the lookup found nothing, so the query is not
     * repeated.
     */
    private Long currencyId = null;

    /**
     * Looks up the member numbered "CNY" in the model's currency tree on the first call only. For
     * example, a hit with id 123 returns 123 on every later call, and a miss returns 0L.
     */
    public Long getCurrencyId() {
        if (currencyId == null) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getContext().getModel().getId());
            builder.add("number", "=", "CNY");
            DynamicObject object = QueryServiceHelper.queryOne(
                    "epm_currencymembertree",
                    "id",
                    builder.toArray()
            );
            if (object != null) {
                currencyId = object.getLong("id");
            } else {
                currencyId = 0L;
            }
        }
        return currencyId;
    }

    /**
     * New members get fixed initial values for offsetsource and the isoffsetentry, mergernode,
     * isinnerorg and isouterorg flags, plus a currency; existing members keep theirs. Owner and
     * executor are written for both new and existing members whenever checkRefMember is false.
     */
    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        DynamicObject object = super.toMemberObject(excelVO, updateObjects);
        if (object != null) {
            EntityMemberExcelVO entityVO = (EntityMemberExcelVO) excelVO;
            if (excelVO.isAddNew()) {
                object.set("offsetsource", OffsetEntrySourceEnum.IGNORE.getIndex());
                object.set("isoffsetentry", "0");
                object.set("mergernode", "0");
                object.set("isinnerorg", "0");
                object.set("isouterorg", "0");
                // The row's own currency id is used when IDUtils.isNotNull accepts it; otherwise
                // the model default from getCurrencyId is used, which may be 0L.
                object.set("currency", IDUtils.isNotNull(entityVO.getCurrencyId()) ? entityVO.getCurrencyId() : getCurrencyId());
            }
            if (!checkRefMember(excelVO)) {
                object.set("owner", entityVO.getOwnerId());
                object.set("executor", entityVO.getExecutorId());
            }
        }
        return object;
    }

    /**
     * The suffix test runs after the INNER_REF copy, so a number ending in "offsetentry" always
     * ends with "1". For example, a row numbered "A_offsetentry" with isoffsetentry "0" is saved
     * as "1".
     */
    @Override
    public DynamicObject toViewMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateViewObjects) {
        DynamicObject object = super.toViewMemberObject(excelVO, updateViewObjects);
        if (object != null) {
            EntityMemberExcelVO entityVO = (EntityMemberExcelVO) excelVO;
            if (ViewMemberSourceEnum.INNER_REF == entityVO.getMemberSource()) {
                object.set("isoffsetentry", entityVO.getIsoffsetEntry());
            }
            if (entityVO.getNumber().endsWith("offsetentry")) {
                object.set("isoffsetentry", "1");
            }
        }

        return object;
    }

    @Override
    protected boolean isEnableExportMulLangDim() {
        return true; // 公司维 启用 导入导出支持多语
    }
}
