/*
 * Turns a FixTemplateModel into a single JSON object through Jackson's streaming JsonGenerator.
 * serialize opens the root object and calls the write helpers in a fixed order: hidden, viewpoint
 * and page dimension entries, base info, metric cell styles, row/column dims, area ranges,
 * dimension views, two nested string maps and filter dims. Most sections are left out when their
 * source is null or empty, so a reader has to treat a missing key as empty. One ESheetSerializer
 * is built per call and shares the same generator, so each area's sheet is written inside the
 * "areaSheet" object opened here. Several values, such as row headers and hyperlinks, are stored
 * as JSON text inside string fields rather than as nested JSON.
 */
package kd.epm.eb.spread.template.afix.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.serializer.ESheetSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Holds no fields, and the sheet serializer is made anew on each call, so nothing carries over
 * from one serialize call to the next.
 */
public class FixTemplateSerializer extends JsonSerializer<FixTemplateModel> {
    @Override
    public void serialize(FixTemplateModel fixTemplateModel, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {

        // The sheet serializer gets the same generator and provider so that what it writes goes
        // into the current output stream; one instance is reused for every area range of this
        // template.
        ESheetSerializer eSheetSerializer=new ESheetSerializer();
        eSheetSerializer.setJsonGenerator(jsonGenerator);
        eSheetSerializer.setSerializerProvider(serializerProvider);

        // Every helper below writes named fields or arrays, so each must run between this
        // writeStartObject and the closing writeEndObject; the order of the calls fixes the order
        // of keys in the output.
        jsonGenerator.writeStartObject();
        // Hidden entries use the same dimension/member pair format as viewpoint entries, only
        // under the key "hidentry".
        writeHideEntry(fixTemplateModel.getHidedimentry(),jsonGenerator);

        writeViewEntry(fixTemplateModel.getViewpointmembentry(),jsonGenerator);
        writePageEntry(fixTemplateModel.getPagemembentry(),jsonGenerator);

        // Skipped entirely when the template has no base info, so "baseinfo" can be absent.
        writeBgtemplate(fixTemplateModel.getTemplateBaseInfo(),jsonGenerator);
        writeMetricCellStyle(fixTemplateModel.getMetricCellStyleInfo(),jsonGenerator);

        writeRowColDims(fixTemplateModel.getRowcolDims(),jsonGenerator);

        writeAreaRanges(fixTemplateModel.getAreaRanges(),jsonGenerator,eSheetSerializer);
        writeDimensionViews(fixTemplateModel.getDimemsionViews(),jsonGenerator);
        // 公式扩展
        writeFormulaMap(fixTemplateModel.getFormulaMap(),"formulaMap",jsonGenerator);
        // 区域外的超链接
        writeFormulaMap(fixTemplateModel.getOutAreaHyperLink(),"outAreaHyperLink",jsonGenerator);
        // 筛选维度
        writeFilterDims(fixTemplateModel.getFilterDims(),jsonGenerator);
        jsonGenerator.writeEndObject();
    }

    /**
     * A null or empty list writes nothing at all, not an empty "filterDims" array.
     */
    private void writeFilterDims(List<String> filterDims, JsonGenerator jsonGenerator) throws IOException {
        if (filterDims!=null && filterDims.size()>0){
            jsonGenerator.writeArrayFieldStart("filterDims");
            for (String filterDim : filterDims) {
                jsonGenerator.writeString(filterDim);
            }
            jsonGenerator.writeEndArray();
        }
    }


    /**
     * Serves both formulaMap and outAreaHyperLink, with the caller choosing the key. Each outer
     * entry becomes a nested object of string fields; for example {"A1":{"f":"x"}} under key
     * "formulaMap" gives "formulaMap":{"A1":{"f":"x"}}. The inner maps are iterated without a
     * check, so each one must be non-null.
     */
    private void writeFormulaMap(Map<String, Map<String,String>> formulaMap,String key, JsonGenerator jsonGenerator) throws IOException {
        if (formulaMap !=null && !formulaMap.isEmpty()){
            jsonGenerator.writeObjectFieldStart(key);
            for (Map.Entry<String, Map<String, String>> formula : formulaMap.entrySet()) {
                jsonGenerator.writeObjectFieldStart(formula.getKey());
                for (Map.Entry<String, String> entry : formula.getValue().entrySet()) {
                    jsonGenerator.writeStringField(entry.getKey(),entry.getValue());
                }
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndObject();
        }
    }

    /**
     * Long ids are written as strings; 5 becomes "5", and a null value becomes the text "null"
     * because String.valueOf(Object) is used.
     */
    private void writeDimensionViews(Map<String, Long> dimemsionViews, JsonGenerator jsonGenerator) throws IOException {
        if (dimemsionViews!=null && !dimemsionViews.isEmpty()){
            jsonGenerator.writeObjectFieldStart("dimemsionViews");
            for (Map.Entry<String, Long> dimView : dimemsionViews.entrySet()) {
                jsonGenerator.writeStringField(dimView.getKey(),String.valueOf(dimView.getValue()));
            }
            jsonGenerator.writeEndObject();
        }
    }

    /**
     * Each area setting becomes one object in "areaRanges". Unlike the top-level sections, rowdims
     * and coldims are always written, even when empty, and getRowdims, getColdims and
     * getDimPropertys are read with no null check, so each must return a non-null collection.
     */
    private void writeAreaRanges(List<IMultiAreaSetting> areaRanges, JsonGenerator jsonGenerator, ESheetSerializer eSheetSerializer) throws IOException {
        if (areaRanges!=null && areaRanges.size()>0){
            jsonGenerator.writeArrayFieldStart("areaRanges");
            for (IMultiAreaSetting areaRange : areaRanges) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("areaRange",areaRange.getAreaRange());
                jsonGenerator.writeStringField("startPosition",areaRange.getStartPosition());
                // "areaviewentry" is left out of this area's object when the area has no viewpoint
                // entries.
                writeAreaViewEntry(areaRange.getAreaViewpointmembentry(),jsonGenerator);
                jsonGenerator.writeArrayFieldStart("rowdims");
                for (String rowdim : areaRange.getRowdims()) {
                    jsonGenerator.writeString(rowdim);
                }
                jsonGenerator.writeEndArray();

                jsonGenerator.writeArrayFieldStart("coldims");
                for (String coldim : areaRange.getColdims()) {
                    jsonGenerator.writeString(coldim);
                }
                jsonGenerator.writeEndArray();
                // Headers are stored as a JSON string made by SerializationUtils, so a reader has
                // to parse this field a second time to get the objects back.
                jsonGenerator.writeStringField("rowheaders", SerializationUtils.toJsonString(areaRange.getRowHeaders()));
                jsonGenerator.writeStringField("colheaders",SerializationUtils.toJsonString(areaRange.getColHeaders()));
                // Writes the area's sheet under "areaSheet" through the shared sheet serializer.
                writeSheet(areaRange.getAreaSheet(),jsonGenerator,eSheetSerializer);

                // floatOnWhere is written as a plain number with no null check.
                jsonGenerator.writeNumberField("floatOnWhere",areaRange.getFloatOnWhere());

                writeFloatInfos(areaRange.getFloatInfos(),jsonGenerator);
                writeDynamicTitle(areaRange.getFixTemplateDynTitle(),jsonGenerator);

                Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaRange.getCellHyperLinkMap();
                // "cellHyperLink" is always present; it holds an empty string when there are no
                // links and JSON text otherwise, so a reader must handle both forms.
                String cellHyperLinkInfoStr="";
                if(cellHyperLinkInfo!=null&&cellHyperLinkInfo.size()>0){
                    cellHyperLinkInfoStr= SerializationUtils.toJsonString(cellHyperLinkInfo);
                }
                jsonGenerator.writeStringField("cellHyperLink", cellHyperLinkInfoStr);

                // Same convention as cellHyperLink: an empty string when there are no dimension
                // properties, otherwise their JSON text under the key "DimPropertys".
                String propertysJsonStr="";
                if(areaRange.getDimPropertys().size()>0){
                    propertysJsonStr= SerializationUtils.toJsonString(areaRange.getDimPropertys());
                }
                jsonGenerator.writeStringField("DimPropertys", propertysJsonStr);

                // userStyle is always written, so a reader can rely on this key being present.
                jsonGenerator.writeBooleanField("userStyle",areaRange.isUserStyle());

                // 序列号编码设置
                writeRowSeqSetting(areaRange.getRowSeq(),jsonGenerator);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
        }
    }

    /**
     * A null setting leaves the "fixReportRowSeqDto" key out. Inside it, prefix, suffix, column
     * and start are written only when set, so a missing key means unset, while totalRowNeedSeq is
     * always written.
     */
    private void writeRowSeqSetting(FixReportRowSeqDto fixReportRowSeqDto, JsonGenerator jsonGenerator) throws IOException{
        if (fixReportRowSeqDto==null){
            return ;
        }
        jsonGenerator.writeObjectFieldStart("fixReportRowSeqDto");
        if (fixReportRowSeqDto.getSeqSuffix()!=null){
            jsonGenerator.writeStringField("seqSuffix",fixReportRowSeqDto.getSeqSuffix());
        }
        if (fixReportRowSeqDto.getSeqPrefix()!=null){
            jsonGenerator.writeStringField("seqPrefix",fixReportRowSeqDto.getSeqPrefix());
        }
        if (fixReportRowSeqDto.getSeqcol()!=null){
            jsonGenerator.writeNumberField("seqcol",fixReportRowSeqDto.getSeqcol());
        }
        if (fixReportRowSeqDto.getSeqstart()!=null){
            jsonGenerator.writeNumberField("seqstart",fixReportRowSeqDto.getSeqstart());
        }
        jsonGenerator.writeBooleanField("totalRowNeedSeq",fixReportRowSeqDto.isTotalRowNeedSeq());
        jsonGenerator.writeEndObject();
    }

    // 序列化报表标题行相关信息
    private void writeDynamicTitle(List<FixTemplateDynTitle> fixTemplateDynTitles, JsonGenerator jsonGenerator) throws IOException{
        // A null or empty list leaves "titles" out. Each title uses short keys starting with "t",
        // and all eight fields are written even when their values are null.
        if (fixTemplateDynTitles==null||fixTemplateDynTitles.size()==0){
            return ;
        }
        jsonGenerator.writeArrayFieldStart("titles");
        for (FixTemplateDynTitle fixTemplateDynTitle : fixTemplateDynTitles) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("tRange",fixTemplateDynTitle.getTitleRange());
            jsonGenerator.writeStringField("tPrefix",fixTemplateDynTitle.getTitlePrefix());
            jsonGenerator.writeStringField("tDim",fixTemplateDynTitle.getTitleDimension());
            jsonGenerator.writeStringField("tSpType",fixTemplateDynTitle.getTitleSplitType());
            jsonGenerator.writeNumberField("tSpCount",fixTemplateDynTitle.getTitleSplitCount());
            jsonGenerator.writeStringField("tSuffix",fixTemplateDynTitle.getTitleSuffix());
            jsonGenerator.writeStringField("tSPosition",fixTemplateDynTitle.getTitleStartPosition());
            jsonGenerator.writeStringField("tEPosition",fixTemplateDynTitle.getTitleEndPosition());
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }



    /**
     * Each float info becomes an object holding its four row/column offsets, an optional
     * "lockcols" JSON string, the range type, the top-item filter flag and a "partition" object.
     * The sort and format arrays appear only when non-empty.
     */
    private void writeFloatInfos(List<MultiAreaSetting.FloatInfo> floatInfos, JsonGenerator jsonGenerator) throws IOException{
        if (floatInfos==null||floatInfos.size()==0){
            return ;
        }
        jsonGenerator.writeArrayFieldStart("floatInfos");
        for (MultiAreaSetting.FloatInfo floatInfo : floatInfos) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeNumberField("row_offset",floatInfo.getRow_offset());
            jsonGenerator.writeNumberField("rowEnd_offset",floatInfo.getRowEnd_offset());
            jsonGenerator.writeNumberField("col_offset",floatInfo.getCol_offset());
            jsonGenerator.writeNumberField("colEnd_offset",floatInfo.getColEnd_offset());
            // "lockcols" is embedded as JSON text, and only when at least one locked column
            // exists.
            if(floatInfo.getLockCols()!=null&&floatInfo.getLockCols().size()>0){
                jsonGenerator.writeStringField("lockcols",SerializationUtils.toJsonString(floatInfo.getLockCols()));
            }
            jsonGenerator.writeNumberField("rangeType",floatInfo.getRangeType());

            jsonGenerator.writeBooleanField("filterTopItems",floatInfo.isFilterTopItems());

            // The "partition" object is always opened, so it is {} when the partition has no
            // row/column entries. getPartition must be non-null because writeOneRCPartion reads it
            // straight away.
            jsonGenerator.writeObjectFieldStart("partition");
            writeOneRCPartion(floatInfo.getPartition(),jsonGenerator);
            jsonGenerator.writeEndObject();

            // 合计行排序
            if(floatInfo.getTotalRowSortInfos()!=null&&floatInfo.getTotalRowSortInfos().size()>0){
                // The null/empty check stays with the caller because wtireTotalRowSortInfo
                // iterates the list without one.
                wtireTotalRowSortInfo(floatInfo, jsonGenerator);
            }

            // 合计行格式
            if(floatInfo.getTotalRowFormatInfos()!=null&&floatInfo.getTotalRowFormatInfos().size()>0){
                // Same split as for sorting: the format writer relies on this check before reading
                // the list.
                wtireTotalRowFormatInfo(floatInfo, jsonGenerator);
            }

            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes one object per total-row sort setting, including its position "index" and "custom"
     * flag. Called only after the list has been checked as non-empty.
     */
    private void wtireTotalRowSortInfo(MultiAreaSetting.FloatInfo floatInfo, JsonGenerator jsonGenerator) throws IOException{
        jsonGenerator.writeArrayFieldStart("totalRowSortInfos");
        for (FixReportSortDiminfoDto totalRowSortInfo : floatInfo.getTotalRowSortInfos()) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("dimnumber",totalRowSortInfo.getDimnumber());
            jsonGenerator.writeStringField("levelCombo",totalRowSortInfo.getLevelCombo());
            jsonGenerator.writeStringField("sortOrder",totalRowSortInfo.getSortOrder());
            jsonGenerator.writeStringField("orderBy",totalRowSortInfo.getOrderBy());
            jsonGenerator.writeNumberField("index",totalRowSortInfo.getIndex());
            jsonGenerator.writeBooleanField("custom",totalRowSortInfo.isCustom());
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }
    /**
     * Writes one object per total-row title format. The getter getDimNumber is written under the
     * key "dimnumber", matching the key the sort objects use.
     */
    private void wtireTotalRowFormatInfo(MultiAreaSetting.FloatInfo floatInfo, JsonGenerator jsonGenerator) throws IOException{
        jsonGenerator.writeArrayFieldStart("totalRowFormatInfos");
        for (FixReportTotalTitleFormatDto totalTitleFormatDto : floatInfo.getTotalRowFormatInfos()) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("dimnumber",totalTitleFormatDto.getDimNumber());
            jsonGenerator.writeStringField("format",totalTitleFormatDto.getFormat());
            jsonGenerator.writeStringField("suffix",totalTitleFormatDto.getSuffix());
            jsonGenerator.writeStringField("prefix",totalTitleFormatDto.getPrefix());
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Opens the "areaSheet" object here and lets the sheet serializer fill in its fields through
     * the shared generator; the open and close must stay paired around that call.
     */
    private void writeSheet(ISheet areaSheet, JsonGenerator jsonGenerator, ESheetSerializer eSheetSerializer) throws IOException {
        jsonGenerator.writeObjectFieldStart("areaSheet");
        eSheetSerializer.serialize(areaSheet);
        jsonGenerator.writeEndObject();
    }

    /**
     * Written only when there is at least one dimension, under "rowcolDims".
     */
    private void writeRowColDims(List<String> rowcolDims, JsonGenerator jsonGenerator) throws IOException{
        if (rowcolDims!= null && rowcolDims.size()>0){
            jsonGenerator.writeArrayFieldStart("rowcolDims");
            for (String rowcolDim : rowcolDims) {
                jsonGenerator.writeString(rowcolDim);
            }
            jsonGenerator.writeEndArray();
        }
    }

    /**
     * The JSON keys do not follow the getter names: getId goes under "templateid", getModelID
     * under "model", getVarBase under "varbaseforeb" and getStatus under "satatus". Any reader
     * expecting these exact keys breaks if one is renamed.
     */
    private void writeBgtemplate(BgTemplate templateBaseInfo, JsonGenerator jsonGenerator) throws IOException{
        if (templateBaseInfo==null){
            return;
        }
        jsonGenerator.writeObjectFieldStart("baseinfo");
        jsonGenerator.writeNumberField("templateid",templateBaseInfo.getId());
        jsonGenerator.writeStringField("name",templateBaseInfo.getName());
        jsonGenerator.writeStringField("number",templateBaseInfo.getNumber());
        jsonGenerator.writeNumberField("catalog",templateBaseInfo.getCatalog());
        jsonGenerator.writeNumberField("model",templateBaseInfo.getModelID());
        jsonGenerator.writeNumberField("dataset",templateBaseInfo.getDatasetID());
        jsonGenerator.writeStringField("dataunit",templateBaseInfo.getDataunit());
        jsonGenerator.writeNumberField("templatetype",templateBaseInfo.getTemplatetype());
        jsonGenerator.writeStringField("varbaseforeb",templateBaseInfo.getVarBase());
        jsonGenerator.writeStringField("spreadType",templateBaseInfo.getSpreadType());
        jsonGenerator.writeStringField("taskDimMap",templateBaseInfo.getTaskDimMap());
        jsonGenerator.writeStringField("sysDimMap",templateBaseInfo.getSysDimMap());
        jsonGenerator.writeStringField("satatus",templateBaseInfo.getStatus());
        jsonGenerator.writeStringField("isReadOnly",templateBaseInfo.getIsReadOnly());
        jsonGenerator.writeStringField("isDimRelation",templateBaseInfo.getIsDimRelation());

        jsonGenerator.writeEndObject();

    }

    /**
     * Each metric writes number, data type and format. "mustinput", "userptunit" and "unit" appear
     * only when non-null, so a missing key means unset rather than false.
     */
    private void  writeMetricCellStyle(List<MetricCellStyleInfo> metricCellStyleInfo, JsonGenerator jsonGenerator) throws IOException {
        if (metricCellStyleInfo== null || metricCellStyleInfo.isEmpty()){
            return;
        }
        jsonGenerator.writeArrayFieldStart("metriccellstyle");
        for (MetricCellStyleInfo m : metricCellStyleInfo) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("metricnum",m.getMetricNumber());
            jsonGenerator.writeNumberField("dt",m.getDatatype());
            jsonGenerator.writeStringField("fm",m.getFm());
            if (m.getMustInput()!=null){
                jsonGenerator.writeBooleanField("mustinput",m.getMustInput());
            }
            if (m.getUseRptunit()!=null){
                jsonGenerator.writeBooleanField("userptunit",m.getUseRptunit());
            }
            if (m.getUnit()!=null){
                jsonGenerator.writeStringField("unit",m.getUnit());
            }

            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * A null or empty list leaves "pageentry" out; otherwise each entry is wrapped in its own
     * object, and writeOnePageEntry fills in that object's fields.
     */
    private void writePageEntry(List<IPageDimensionEntry> pagemembentrys, JsonGenerator jsonGenerator) throws IOException {
        if ( pagemembentrys== null || pagemembentrys.size()==0){
            return;
        }

        jsonGenerator.writeArrayFieldStart("pageentry");

        for (IPageDimensionEntry pagemembentry : pagemembentrys) {
            jsonGenerator.writeStartObject();
            writeOnePageEntry(pagemembentry, jsonGenerator);
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    /**
     * Writes fields into an object the caller has already opened. The page-entry and
     * row/column-entry paths both use it, so both end up with the same "dimnum", "mem" and
     * "exprop" layout. getDimension must be non-null.
     */
    private void writeOnePageEntry(IPageDimensionEntry pagemembentry, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeStringField("dimnum",pagemembentry.getDimension().getNumber());
        if (pagemembentry.getMembers()!=null&&pagemembentry.getMembers().size()>0){
            jsonGenerator.writeArrayFieldStart("mem");
            for (IDimensionMember iDimensionMember : pagemembentry.getMembers()) {
                jsonGenerator.writeStartObject();
                // "dimmemnum" and "scope" are written for every member, whatever its type.
                jsonGenerator.writeStringField("dimmemnum",iDimensionMember.getNumber());
                // 多层级
                if(iDimensionMember instanceof DefaultDimMember&&((DefaultDimMember) iDimensionMember).getType()!=null){
                    // Reached only for a DefaultDimMember whose type is set; other members get
                    // just their number and scope. For example, a DefaultDimMember with a type
                    // gets five fields, while one without a type gets two.
                    jsonGenerator.writeStringField("dimmemtype",((DefaultDimMember) iDimensionMember).getType());
                    jsonGenerator.writeStringField("dimmemlongnum", ((DefaultDimMember) iDimensionMember).getLongNumber());
                    //不选包含下级与成员一致(排除)
                    jsonGenerator.writeBooleanField("isExclude",((DefaultDimMember) iDimensionMember).getIsExclude());
                }
                jsonGenerator.writeNumberField("scope",iDimensionMember.getScope());
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
        }
        // Each extra property string is wrapped in its own object, so ["a"] becomes
        // [{"expropnum":"a"}].
        if (pagemembentry.getExProp()!=null&&pagemembentry.getExProp().size()>0){
            jsonGenerator.writeArrayFieldStart("exprop");
            for (String entry : pagemembentry.getExProp()) {
                jsonGenerator.writeStartObject();
                jsonGenerator.writeStringField("expropnum",entry);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
        }
    }
    /**
     * Writes into the "partition" object opened by writeFloatInfos. Nothing is written when there
     * are no row/column entries.
     */
    private void writeOneRCPartion(RowColPartition rowColPartition, JsonGenerator jsonGenerator) throws IOException {
        if (rowColPartition.getRowColDimensionEntries()!=null&&rowColPartition.getRowColDimensionEntries().size()>0){
            // 行列维度条目
            jsonGenerator.writeArrayFieldStart("rowColDimensionEntries");
            for (IRowColDimensionEntry iRowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                jsonGenerator.writeStartObject();
                // isFloat is always written, unlike the quick-add flag below it.
                jsonGenerator.writeBooleanField("isFloat", iRowColDimensionEntry.isFloat());

                // "isQAdd" appears only when true, so a missing key means false. "addpnumber" is
                // written only under quick-add and only when a default parent is set.
                if (iRowColDimensionEntry.isQuickAddNew()){
                    jsonGenerator.writeBooleanField("isQAdd",true);
                    if (iRowColDimensionEntry.getDefaultParentNum()!=null){
                        jsonGenerator.writeStringField("addpnumber",iRowColDimensionEntry.getDefaultParentNum());
                    }
                }

                // A row/column entry is written with the page-entry layout, so its dimension
                // number, members and extra properties share the same keys as "pageentry".
                writeOnePageEntry(iRowColDimensionEntry, jsonGenerator);
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndArray();
        }
    }
    /**
     * This wrapper and the two below it differ only in the array key they pass to
     * writeOneDimEntry.
     */
    private void writeViewEntry(List<IViewPointDimensionEntry> viewpointmembentrys, JsonGenerator jsonGenerator) throws IOException {
        writeOneDimEntry(viewpointmembentrys,"viewentry",jsonGenerator);
    }
    private void writeAreaViewEntry(List<IViewPointDimensionEntry> areaviewpointmembentrys, JsonGenerator jsonGenerator) throws IOException{
        writeOneDimEntry(areaviewpointmembentrys,"areaviewentry",jsonGenerator);
    }
    private void writeHideEntry(List<IViewPointDimensionEntry> hidedimentrys, JsonGenerator jsonGenerator) throws IOException{
        writeOneDimEntry(hidedimentrys,"hidentry",jsonGenerator);
    }

    /**
     * Each entry becomes one object holding a single dimension number and a single member number.
     * getDimension and getMember are read with no check, so both must be non-null. A null or empty
     * list writes nothing under the given key.
     */
    private void writeOneDimEntry(List<IViewPointDimensionEntry> entrys,String prefix, JsonGenerator jsonGenerator) throws IOException{
        if (entrys== null || entrys.size()==0){
            return;
        }
        jsonGenerator.writeArrayFieldStart(prefix);
        for (IViewPointDimensionEntry entry : entrys) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeStringField("dimnum",entry.getDimension().getNumber());
            jsonGenerator.writeStringField("dimmemnum",entry.getMember().getNumber());
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }
}
