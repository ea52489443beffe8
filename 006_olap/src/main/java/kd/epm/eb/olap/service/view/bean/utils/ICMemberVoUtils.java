/*
 * Parses one spreadsheet row into an ICMemberExcelVO for the inner-company dimension, reusing the
 * base class's multi-language name handling. Columns are read left to right through a running
 * index: number, then show number (only when the model is not by EB), then name (one column per
 * enabled language when multi-language export is on), then parent number, then aggregation, then
 * one column per custom property of the dimension.
 */
package kd.epm.eb.olap.service.view.bean.utils;

import java.util.List;

import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.olap.service.view.bean.vo.ICMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * 内部公司
 */
public class ICMemberVoUtils extends MemberVoUtils {

    public ICMemberVoUtils(IMemberContext context) {
        super(context);
    }

    @Override
    public IMemberVO toMember(String[] row, int rowIndex) {
        if (row == null || row.length == 0) return null;

        int index = 0;
        MemberExcelVO member = createExcelVo();
        member.setRowIndex(rowIndex);
        member.setNumber(POIUtils.getStringValue(row, index++));
        //模型对接不导入层级
        if (!getContext().getModel().isModelByEB()) {
            member.setShowNumber(POIUtils.getStringValue(row, index++));
        }
        // Key 1 equals NAME, so this fills the name. The returned index points past however many
        // language columns were read.
        index = setMemberExcelVoLangFiled(row, index, member, 1);

        member.setParentNumber(POIUtils.getStringValue(row, index++));
        // The aggregation column is read only under a save context; otherwise it is skipped.
        if (getContext() instanceof SaveMemberContext) {
            member.transAggoprt(POIUtils.getStringValue(row, index++), (SaveMemberContext) getContext());
        } else {
            // The index still advances so that the custom-property columns that follow stay
            // aligned with their headers.
            index++;
        }
        List<CustomProperty> customProperties = getContext().getPropCache()
                .getPropertiesByDim(getContext().getDimNumber());
        for (CustomProperty _property : customProperties) {
            member.addPropValue(_property.getNumber(), POIUtils.getStringValue(row, index++));
        }
        return member;
    }

    @Override
    public ICMemberExcelVO createExcelVo() {
        return new ICMemberExcelVO();
    }

    @Override
    protected boolean isEnableExportMulLangDim() {
        // Always true here, so isExportMulLang depends only on the model's language setting.
        return true;
    }


}
