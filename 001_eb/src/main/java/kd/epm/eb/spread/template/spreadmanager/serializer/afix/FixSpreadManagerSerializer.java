/*
 * Writes a FixSpreadManager as one JSON object, using the field names FixSpreadManagerDeserializer
 * reads back. serialize calls its helpers in a fixed order on a single generator. Map-valued
 * sections are left out when null or empty. areaManager is always written as an array, and one
 * shared FixMultiAreaManagerSerializer emits each area. The process fields are written only as a
 * group, and only when a process id and a type exist.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

/**
 * 固定报表
 */
public class FixSpreadManagerSerializer extends JsonSerializer<FixSpreadManager> {
    @Override
    public void serialize(FixSpreadManager fixSpreadManager, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();
        this.writeAllDimAndMembs(fixSpreadManager.getAlldimensionWithMembers(), jsonGenerator);
        this.writeDimensionViews(fixSpreadManager.getDimemsionViews(), jsonGenerator);
        this.writePageViewDimMembs(fixSpreadManager.getPageViewDims(), jsonGenerator);

        // getModelobj() is dereferenced with no check, so the model entry must be set before
        // serializing.
        jsonGenerator.writeStringField("modelNum", fixSpreadManager.getModelobj().getNumber());
        jsonGenerator.writeNumberField("modelid", fixSpreadManager.getModelobj().getId());
        jsonGenerator.writeNumberField("busModelid", fixSpreadManager.getBusModelid());
        jsonGenerator.writeNumberField("datasetid", fixSpreadManager.getDatasetid());
        jsonGenerator.writeBooleanField("isShowNum", fixSpreadManager.isShowNumber());
        this.writeAreaManager(fixSpreadManager.getMultiAreaManager(), jsonGenerator, serializerProvider);
        jsonGenerator.writeBooleanField("isFloat", fixSpreadManager.isHasFloat());
        this.writeFormulaMap(fixSpreadManager.getFormulaMap(),"formulaMap",  jsonGenerator);
        this.writeFormulaMap(fixSpreadManager.getOutAreaHyperLink(),"outAreaHyperLink",  jsonGenerator);
        this.writeProcess(fixSpreadManager.getReportProcessId(),fixSpreadManager.getProcessId(),
                fixSpreadManager.getProcessType(),  jsonGenerator);
        jsonGenerator.writeEndObject();
    }
    /**
     * Writes formulaMap or outAreaHyperLink as an object of objects with all values as strings, or
     * nothing when the map is null or empty; the reader then yields an empty map. Each inner map
     * is dereferenced, so it must be non-null.
     */
    private void writeFormulaMap(Map<String, Map<String, String>> formulaMap,String key,JsonGenerator jsonGenerator) throws IOException {
        if(formulaMap != null && !formulaMap.isEmpty()){
            jsonGenerator.writeObjectFieldStart(key);
            for (Map.Entry<String, Map<String, String>> formula : formulaMap.entrySet()) {
                jsonGenerator.writeObjectFieldStart(formula.getKey());
                for (Map.Entry<String, String> entry : formula.getValue().entrySet()) {
                    jsonGenerator.writeStringField(entry.getKey(), entry.getValue());
                }
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndObject();
        }
    }

    /**
     * Writes allDimMembs as one array per dimension. A null set gives an empty array, and a null
     * member number is written as the text "null".
     */
    private void writeAllDimAndMembs(Map<String, Set<String>> alldimensionWithMembers, JsonGenerator jsonGenerator) throws IOException {
        if(alldimensionWithMembers != null && !alldimensionWithMembers.isEmpty()){
            jsonGenerator.writeObjectFieldStart("allDimMembs");
            for (Map.Entry<String, Set<String>> dimMembs : alldimensionWithMembers.entrySet()) {
                jsonGenerator.writeArrayFieldStart(dimMembs.getKey());
                if(dimMembs.getValue() != null){
                    for (String membNum : dimMembs.getValue()) {
                        jsonGenerator.writeString(membNum == null ? "null" : membNum);
                    }
                }
                jsonGenerator.writeEndArray();
            }
            jsonGenerator.writeEndObject();
        }
    }
    /**
     * Values go out as decimal strings through String.valueOf, so 42L becomes "42", which the
     * reader parses back with Long.parseLong.
     */
    private void writeDimensionViews(Map<String, Long> dimensionViews, JsonGenerator jsonGenerator) throws IOException {
        if(dimensionViews != null && !dimensionViews.isEmpty()){
            jsonGenerator.writeObjectFieldStart("dimemsionViews");
            for (Map.Entry<String, Long> dimView : dimensionViews.entrySet()) {
                if(dimView != null){
                    jsonGenerator.writeStringField(dimView.getKey(), String.valueOf(dimView.getValue()));
                }
            }
            jsonGenerator.writeEndObject();
        }
    }
    /**
     * Uses the same layout as the area-level page-view writer but under PVDimMembs. Each value
     * must be non-null.
     */
    private void writePageViewDimMembs(Map<String, PageViewDimMember> pageViewDims, JsonGenerator jsonGenerator) throws IOException {
        if(pageViewDims != null && !pageViewDims.isEmpty()){
            jsonGenerator.writeObjectFieldStart("PVDimMembs");
            PageViewDimMember member = null;
            for (Map.Entry<String, PageViewDimMember> dimMemb : pageViewDims.entrySet()) {
                jsonGenerator.writeObjectFieldStart(dimMemb.getKey());
                member = dimMemb.getValue();
                jsonGenerator.writeStringField("number", member.getNumber());
                jsonGenerator.writeBooleanField("leaf", member.isIsleaf());
                jsonGenerator.writeEndObject();
            }
            jsonGenerator.writeEndObject();
        }
    }

    /**
     * The areaManager array is always written, and is empty when the list is null or empty. One
     * area serializer is bound to this generator and provider before the loop, so each area's
     * sheet output lands inside that area's object.
     */
    private void writeAreaManager(List<MultiAreaManager> multiAreaManager, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeArrayFieldStart("areaManager");
        if(multiAreaManager != null && ! multiAreaManager.isEmpty()){
            FixMultiAreaManagerSerializer areaManagerSerializer = new FixMultiAreaManagerSerializer();
            areaManagerSerializer.seteSheetSerializerInfo(jsonGenerator, serializerProvider);
            for (MultiAreaManager areaManager : multiAreaManager) {
                areaManagerSerializer.serialize(areaManager, jsonGenerator, serializerProvider);
            }
        }
        jsonGenerator.writeEndArray();
    }
    /**
     * Writes nothing unless processId is non-null and processType is non-empty. In that case the
     * ids go out as strings, with reportprocessId written only when non-null. For example, process
     * id 7 with type "X" and no report process gives "processId":"7","processType":"X".
     */
    private void writeProcess(Long reportProcessId,Long processId,String processType,JsonGenerator jsonGenerator) throws IOException {
        if(processId != null && StringUtils.isNotEmpty(processType)){
            if(reportProcessId != null){
                jsonGenerator.writeStringField("reportprocessId", reportProcessId.toString());
            }
            if(processId != null){
                jsonGenerator.writeStringField("processId", processId.toString());
            }
            jsonGenerator.writeStringField("processType", processType);
        }
    }

}
