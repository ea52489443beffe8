/*
 * Exports internal company members and writes its own row layout instead of the base one. When a
 * view is set, the query is filtered by view and also selects memberid. Each row holds: number;
 * show number (non-EB models only); the name in each enabled language, or the single name; parent
 * number; then aggregation and custom properties. Only "name" is offered for multi-language
 * export.
 */
package kd.epm.eb.cube.dimension.ImportAndExport.Export;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.inte.api.EnabledLang;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class InternalCompanyMemberExport extends DimMemberExportBasePlugin {
    public InternalCompanyMemberExport(String memberKey, long modelId, long dimensionId, long viewId) {
        super(memberKey, modelId, dimensionId, viewId);
    }

    @Override
    protected String getQueryFields() {
        String fields = super.getQueryFields();
        if (hasView()) {
            // The contains check avoids adding memberid twice when the base list already has it.
            // It is a substring match, so any field text containing "memberid" also counts.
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

    private QFBuilder getQueryDefaultBuilder() {
        return super.getQueryBuilder();
    }

    /**
     * Unlike the private default builder, this one is protected, so subclasses can override the
     * view filter.
     */
    protected QFBuilder getQueryViewBuilder() {
        QFBuilder builder = super.getQueryBuilder();
        builder.add("view", "=", getViewId());
        return builder;
    }

    @Override
    protected void writeRow(int rowIndex, Sheet sheet, Map<String, Object> object, Map<String, Integer> headRowMap) {
        int cellNum = 0;
        Row row = sheet.createRow(rowIndex);
        setCellValue(row.createCell(cellNum++), (String) object.get("number"));
        // The column count depends on the model type. EB models have no show-number column, so
        // every later cell shifts left by one.
        if(!getModel().isModelByEB()) {
            setCellValue(row.createCell(cellNum++), (String) object.get("shownumber"));
        }
        //多语
        if(isExportMulLang()){
            // One column per enabled language, in list order, reading keys of the form "name."
            // plus the language number.
            List<EnabledLang> enabledLangList = getEnabledLangList();
            for(EnabledLang enabledLang : enabledLangList){
                setCellValue(row.createCell(cellNum++), (String) object.get("name." + enabledLang.getNumber()));
            }
        }else{
            setCellValue(row.createCell(cellNum++), (String) object.get("name"));
        }
        setCellValue(row.createCell(cellNum++), (String) object.get("parent.number"));
        // cellNum is now the first free column after the parent number.
        setSelfDataToBook(row, cellNum, object, headRowMap);
    }

    @Override
    protected List<String> getExportMulLangFiled() {
        return Collections.singletonList("name");
    }

    @Override
    protected boolean isEnableExportMulLangDim(){
        return true;
    }

    @Override
    protected void setSelfDataToBook(Row row, int cellNum, Map<String, Object> object, Map<String, Integer> numberRowHeadMap) {
        setCellValue(row.createCell(cellNum++), getVoUtils().getAggOprt(object.get("aggoprt")));
        exportCustomProperty(row, cellNum, object);
    }
}
