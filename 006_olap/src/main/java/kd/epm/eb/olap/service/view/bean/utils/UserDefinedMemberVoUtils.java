/*
 * Parses rows for user-defined dimension members into UserDefineMemberExcelVO, adding simple-name
 * and data-type handling to the base conversion. The row layout is number, optional show number,
 * name and simple name (each possibly one column per language), parent, aggregation, one column
 * per custom property, two skipped columns, then description. Update checks fall back to comparing
 * simple names, and new member records get a data type of 0.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.UserDefineMemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class UserDefinedMemberVoUtils extends MemberVoUtils {

    public UserDefinedMemberVoUtils(IMemberContext context) {
        super(context);
    }

    @Override
    public String getFields() {
        // Appends datatype so the stored value is loaded together with the base fields.
        String fields = super.getFields();
        //自定义
        fields += ",datatype";
        return fields;
    }

    @Override
    public IMemberVO toMember(String[] row, int rowIndex) {
        if (row == null || row.length == 0) return null;
        int index = 0;
        UserDefineMemberExcelVO member = createExcelVo();
        member.setRowIndex(rowIndex);
        member.setNumber(POIUtils.getStringValue(row, index++));
        //模型对接不导入层级
        if (!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row, index++));
        }
        index = setMemberExcelVoLangFiled(row, index, member, UserDefinedMemberVoUtils.NAME);
        index = setMemberExcelVoLangFiled(row, index, member, UserDefinedMemberVoUtils.SIMPLE_NAME);

        member.setParentNumber(POIUtils.getStringValue(row, index++));
        // The context is cast without the instanceof check the base class makes, so parsing here
        // expects a SaveMemberContext.
        member.transAggoprt(POIUtils.getStringValue(row, index++), (SaveMemberContext)getContext());
        //自定义属性
        List<CustomProperty> customProperties = getContext().getPropCache()
                .getPropertiesByDim(getContext().getDimNumber());
        // One column per property of the dimension, in the order the cache returns them.
        for (CustomProperty _property : customProperties) {
            member.addPropValue(_property.getNumber(), POIUtils.getStringValue(row, index++));
        }
        //排除标签、数据类型
        index += 2;
        // Description is read only after the two skipped columns, so it must be the last group of
        // columns.
        index = setMemberExcelVoLangFiled(row, index, member, DESCRIPTION);
        return member;
    }

    @Override
    public UserDefineMemberExcelVO createExcelVo() {
        return new UserDefineMemberExcelVO();
    }

    @Override
    public boolean checkUpdate(MemberExcelVO excelVO, DimensionViewMember current) {
        // Simple name is compared only when the base checks found no change, passing the same
        // extra option as the name comparison.
        boolean isUpdate = super.checkUpdate(excelVO, current);
        if (!isUpdate) {
            isUpdate = StringUtils.notEquals(excelVO.getSimpleName(), current.getSimpleName(), true);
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

    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        DynamicObject object = super.toMemberObject(excelVO, updateObjects);
        // Only new members get datatype 0; updated members keep their stored value.
        if (object != null && excelVO.isAddNew()) {
            object.set("datatype", "0");
        }
        return object;
    }

    @Override
    protected boolean isEnableExportMulLangDim() {
        return true;
    }

}
