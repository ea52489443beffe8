/*
 * Writes one multi-area manager as a JSON object through Jackson. It covers the area range, start
 * point and area index, and the page-view dimension members. It then writes the column and row
 * partition members with their dimension lists and headers, the row sequence data and the area's
 * sheet data. It ends with the pending delete and update lists and the trailing flags. serialize
 * calls the private writers in a fixed order on one generator. The area sheet is handed to the
 * ESheetSerializer field, which gets its generator and provider only through
 * seteSheetSerializerInfo, so that call has to come before serialize.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.serializer.ESheetSerializer;

/**
 * 1、范围范围;
 * 2、页面维度成员的映射关系；
 * 3、区域数据info{编号+数据+状态};
 * 4、行列成员和其编号；
 */
public class FixMultiAreaManagerSerializer extends JsonSerializer<MultiAreaManager> {  
    /**
     * Shared by every serialize call on this instance, and it writes to the generator last passed
     * to seteSheetSerializerInfo.
     */
    private final ESheetSerializer eSheetSerializer = new ESheetSerializer();
    /**
     * Binds the sheet serializer to the generator and provider that serialize will write into.
     * FixSpreadManagerSerializer calls this once before it loops over all areas.
     */
    public void seteSheetSerializerInfo(JsonGenerator jsonGenerator, SerializerProvider serializerProvider){
        eSheetSerializer.setJsonGenerator(jsonGenerator);
        eSheetSerializer.setSerializerProvider(serializerProvider);
    }
    
    @Override
    public void serialize(MultiAreaManager multiAreaManager, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        this.writeAreaRange(multiAreaManager.getAreaRange(), jsonGenerator);
        // A null start point or area index is written as the text "null", not as a JSON null, so a
        // reader sees a string in both cases.
        jsonGenerator.writeStringField("startpoint",
                multiAreaManager.getStartpoint() == null ? "null" : multiAreaManager.getStartpoint());
        jsonGenerator.writeStringField("areaIndex",
                multiAreaManager.getAreaIndex() == null ? "null" : multiAreaManager.getAreaIndex());
        // Written under the key APVDimMembs, and left out entirely when the map is null or empty.
        this.writeAreaPageViewDimMembs(multiAreaManager.getAreaPageViewDims(), jsonGenerator);
        //写入列对应的成员编号集合
        this.writePartitionDimMembs(multiAreaManager.getColpartitionDimMems(), false, jsonGenerator);
        // Column dimension numbers. A null list still gives an empty coldims array.
        this.writeStringCollection("coldims", multiAreaManager.getColpartitionDims(), jsonGenerator);

        // Headers are nested as a JSON string made by SerializationUtils, so a reader has to parse
        // this field a second time. The field is absent when the headers are null.
        if (multiAreaManager.getColHeaders() != null) {
            jsonGenerator.writeStringField("colheaders",
                    SerializationUtils.toJsonString(multiAreaManager.getColHeaders()));
        }
        // 行
        this.writePartitionDimMembs(multiAreaManager.getRowpartitionDimMems(), true, jsonGenerator);
        this.writeStringCollection("rowdims", multiAreaManager.getRowpartitionDims(), jsonGenerator);

        if (multiAreaManager.getRowHeaders() != null) {
            jsonGenerator.writeStringField("rowheaders",
                    SerializationUtils.toJsonString(multiAreaManager.getRowHeaders()));
        }
        // Uses the same string-inside-string encoding as the headers, and is left out when there
        // is no row sequence object.
        if (multiAreaManager.getFixReportRowSeqDto() != null) {
            jsonGenerator.writeStringField("seqDto",
                    SerializationUtils.toJsonString(multiAreaManager.getFixReportRowSeqDto()));
        }
        // getData() is dereferenced inside writeAreaData, so an area must carry data info before
        // it is serialized.
        this.writeAreaData(multiAreaManager.getData(), jsonGenerator);
        // delData and uptData are always present as arrays, and are empty when the lists are null.
        this.writeStringCollection("delData", multiAreaManager.getToDeleteData(), jsonGenerator);
        this.writeStringCollection("uptData", multiAreaManager.getUpdatedData(), jsonGenerator);

        jsonGenerator.writeNumberField("floatOnWhere", multiAreaManager.getFloatonWhere());
        // DimPropertys is always written. It stays the empty string when the map is null or empty;
        // otherwise it holds the whole map as a JSON string.
        String propertysJsonStr = "";
        Map<String, List<PropertyObj>> dimPropertys = multiAreaManager.getDimPropertys();
        if(dimPropertys != null && dimPropertys.size() > 0){
            propertysJsonStr = SerializationUtils.toJsonString(dimPropertys);
        }
        jsonGenerator.writeStringField("DimPropertys", propertysJsonStr);
        jsonGenerator.writeBooleanField("userStyle", multiAreaManager.isUserStyle());
        jsonGenerator.writeBooleanField("hasCellHyperLinkInfo", multiAreaManager.isHasCellHyperLinkInfo());
        jsonGenerator.writeEndObject();
    }
    
    /**
     * Leaves out areaRange when the range is null. Otherwise it writes x start/end as
     * pos_sx/pos_ex and y start/end as pos_sy/pos_ey, so x 1..3 and y 0..5 give
     * {"pos_sx":1,"pos_ex":3,"pos_sy":0,"pos_ey":5}.
     */
    private void writeAreaRange(RangeModel areaRange, JsonGenerator jsonGenerator) throws IOException {
        if(areaRange != null){
            jsonGenerator.writeObjectFieldStart("areaRange");
            jsonGenerator.writeNumberField("pos_sx", areaRange.getX_start());
            jsonGenerator.writeNumberField("pos_ex", areaRange.getX_end());
            jsonGenerator.writeNumberField("pos_sy", areaRange.getY_start());
            jsonGenerator.writeNumberField("pos_ey", areaRange.getY_end());
            jsonGenerator.writeEndObject();
        }
    }
    /**
     * Writes each entry as a nested object, keyed by the map key, holding its number and leaf
     * flag. Values are dereferenced, so every entry needs a non-null member.
     */
    private void writeAreaPageViewDimMembs(Map<String, PageViewDimMember> pageViewDims, JsonGenerator jsonGenerator) throws IOException {
        if(pageViewDims != null && !pageViewDims.isEmpty()){
            jsonGenerator.writeObjectFieldStart("APVDimMembs");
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
     * Writes colMembs or rowMembs as an array of arrays: one inner array per outer entry and one
     * object per cell member. The outer array is always written, a null or empty inner list gives
     * [], and a null member gives {"number":""}. Flags appear only when true and strings only when
     * non-null. Two columns holding leaf A and non-leaf B come out as
     * [[{"leaf":true,"number":"A"}],[{"number":"B"}]].
     */
    private void writePartitionDimMembs(List<List<CellDimMember>> partitionDimMembs, boolean isRow, JsonGenerator jsonGenerator) throws IOException {
        if(!isRow) {
            jsonGenerator.writeArrayFieldStart("colMembs");
        }else {
            jsonGenerator.writeArrayFieldStart("rowMembs");
        }
        if(partitionDimMembs != null && !partitionDimMembs.isEmpty()){
            for (List<CellDimMember> cellMembs : partitionDimMembs) {
                jsonGenerator.writeStartArray();
                if(cellMembs != null && !cellMembs.isEmpty()){
                    for (CellDimMember cellMemb : cellMembs) {
                        jsonGenerator.writeStartObject();
                        if(cellMemb != null){
                            if(cellMemb != null && cellMemb.isIsleaf()){
                                jsonGenerator.writeBooleanField("leaf", cellMemb.isIsleaf());
                            }

                            if(cellMemb.getDimMemberNumber() != null)
                                jsonGenerator.writeStringField("number", cellMemb.getDimMemberNumber());

                            if(cellMemb != null && cellMemb.isMetric()){
                                jsonGenerator.writeBooleanField("isMetric", cellMemb.isMetric());
                            }
                            if(cellMemb != null && cellMemb.isProperty()){
                                jsonGenerator.writeBooleanField("isProperty", cellMemb.isProperty());
                            }

                            if(cellMemb.getFormat() != null)
                                jsonGenerator.writeStringField("format", cellMemb.getFormat());

                            if(cellMemb.getSuffix() != null)
                                jsonGenerator.writeStringField("suffix", cellMemb.getSuffix());

                            if(cellMemb.getPrefix() != null)
                                jsonGenerator.writeStringField("prefix", cellMemb.getPrefix());

                            // Any member whose isMetric is true must be a MetricCellDimMember, or
                            // this cast throws ClassCastException. Its data type, decimal count
                            // and sign are added only when set.
                            if(cellMemb != null && cellMemb.isMetric()){
                                MetricCellDimMember metriccell = (MetricCellDimMember) cellMemb;
                                if(metriccell.getDatatype() != null)
                                    jsonGenerator.writeNumberField("datatype", metriccell.getDatatype());

                                if(metriccell.getDecimalnum() != null)
                                    jsonGenerator.writeStringField("decimalnum", metriccell.getDecimalnum());

                                if(metriccell.getSign() != null)
                                    jsonGenerator.writeStringField("sign", metriccell.getSign());
                            }
                        }else{
                            jsonGenerator.writeStringField("number", "");
                        }
                        jsonGenerator.writeEndObject();
                    }
                }
                jsonGenerator.writeEndArray();
            }
        }
        jsonGenerator.writeEndArray();
    }
    
    /**
     * The sheet serializer receives only the sheet. Its output lands inside this areaData object
     * only because it was bound to the same generator beforehand.
     */
    private void writeAreaData(MultiAreaManager.AreaDataInfo areaDataInfo, JsonGenerator jsonGenerator) throws IOException {
        jsonGenerator.writeObjectFieldStart("areaData");
        eSheetSerializer.serialize(areaDataInfo.getDataSheet());
        jsonGenerator.writeEndObject();
    }
    /**
     * Writes fieldKey as a JSON array of the strings in iteration order. A null collection gives
     * an empty array; the field is never left out.
     */
    private void writeStringCollection(String fieldKey, Collection<String> collection, JsonGenerator jsonGenerator)
			throws IOException {
		jsonGenerator.writeArrayFieldStart(fieldKey);
		if(collection != null) {
			for (String str : collection) {
				jsonGenerator.writeString(str);
			}
		}
		jsonGenerator.writeEndArray();
	}
    
}
