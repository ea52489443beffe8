/*
 * Exports members of user-defined dimensions. When a view is set, the query is filtered by the
 * view id and also selects memberid; without a view, the base query is used unchanged. Each row
 * adds the aggregation cell and the custom properties after the base columns, and all base
 * multi-language fields are exported.
 */
package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.QFBuilder;

import org.apache.poi.ss.usermodel.Row;

public class UserDefinedMemberExport extends DimMemberExportBasePlugin {
    public UserDefinedMemberExport(String memberKey, long modelId, long dimensionId, long viewId) {
        super(memberKey, modelId, dimensionId, viewId);
    }

    @Override
    protected String getQueryFields() {
        String fields = super.getQueryFields();
        if (hasView()) {
            // The substring check keeps memberid from being appended when the base field list
            // already contains it.
            return fields.contains("memberid") ? fields : fields + ",memberid";
        } else {
            return fields;
        }
    }

    @Override
    protected QFBuilder getQueryBuilder() {
        if (hasView()) {
            return getQueryViewBuilder();
        } else {
            return getQueryDefaultBuilder();
        }
    }

    @Override
    protected void queryExtData(List<Map<String, Object>> result) {
        // Only delegates, so extra data handling is the same as in the base class.
        super.queryExtData(result);
    }

    private QFBuilder getQueryDefaultBuilder() {
        return super.getQueryBuilder();
    }

    private QFBuilder getQueryViewBuilder() {
        QFBuilder builder = super.getQueryBuilder();
        // The view condition is added on top of the base filter.
        builder.add("view", "=", getViewId());
        return builder;
    }

    @Override
    protected void setSelfDataToBook(Row row, int cellNum, Map<String, Object> object, Map<String, Integer> numberRowHeadMap) {
        // The aggregation cell comes first; custom properties then start at the next column.
        setCellValue(row.createCell(cellNum++), getVoUtils().getAggOprt(object.get("aggoprt")));
        exportCustomProperty(row, cellNum, object);
    }

    @Override
    protected List<String> getExportMulLangFiled() {
        return getBaseExportMulLangFiled();
    }

    @Override
    protected boolean isEnableExportMulLangDim(){
        return true;
    }
}
