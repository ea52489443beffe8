/*
 * Builds a MultiAreaManager for a fixed multi-area from a JSON tree, setting each field only when
 * it is present. Range, start point, area index and page-view dimensions are read first. Then come
 * the partition members and dimension lists, then the header lists and sequence settings, which
 * are stored as embedded JSON strings, then the delete and update key sets. Last come the area's
 * sheet, built through ESheetDeSerializer, the dimension properties and two flags. The
 * DeserializationContext is kept on the instance for the sheet step, so each instance serves one
 * call at a time.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.serializer.FixSerializerCommonUtils;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.serializer.ESheetDeSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class FixMulAreaManagerDeserializer {
	
	// 每次反序列化单独保存，用于ISheet反序列化
	private DeserializationContext deserializationContext;

	public MultiAreaManager deserialize(final JsonNode rootNode, 
			final DeserializationContext deserializationContext) throws IOException {
		
		// Stored first because readAreaDataInfo, called further down, builds its sheet
		// deserializer from this field.
		this.deserializationContext = deserializationContext;
		
		final MultiAreaManager multiAreaManager = new MultiAreaManager();
		// 基本信息
        multiAreaManager.setAreaRange(this.readRangeModel(rootNode));
        
        JsonNode jsonNode = null;
        if ((jsonNode = rootNode.get("startpoint")) != null) {
           multiAreaManager.setStartpoint(jsonNode.asText()); 		
        }
        if ((jsonNode = rootNode.get("areaIndex")) != null) {
            multiAreaManager.setAreaIndex(jsonNode.asText()); 		
         }
        // Results are added to the collections the new manager already owns rather than replacing
        // them.
        multiAreaManager.getAreaPageViewDims().putAll(this.readAPVDims(rootNode));
        // 基本信息
        multiAreaManager.getColpartitionDimMems().addAll(this.readPartitionDimMembs(rootNode, "colMembs"));
        multiAreaManager.getRowpartitionDimMems().addAll(this.readPartitionDimMembs(rootNode, "rowMembs"));
        // Dimension lists are read as ordered lists that keep duplicates, while the delete and
        // update data further down are read as sets, so repeated keys there collapse.
        multiAreaManager.getRowpartitionDims().addAll(this.readStringCollection(rootNode, "rowdims", false));
        multiAreaManager.getColpartitionDims().addAll(this.readStringCollection(rootNode, "coldims", false)); 
        
        // 表头信息
        if ((jsonNode = rootNode.get("rowheaders")) != null) {
           // The field holds a JSON string, which is parsed a second time into a list of maps and
           // then converted into HeaderInfo objects.
           multiAreaManager.setRowHeaders(this.readHeaderInfo(SerializationUtils
        		   .fromJsonString(jsonNode.asText(), List.class))); 		
        }
        if ((jsonNode = rootNode.get("colheaders")) != null) {
           multiAreaManager.setColHeaders(this.readHeaderInfo(SerializationUtils
        		   .fromJsonString(jsonNode.asText(), List.class))); 		
        }
        // 序列维度seq
        if ((jsonNode = rootNode.get("seqDto")) != null) {
           // Sequence settings are likewise an embedded JSON string, parsed directly into a
           // FixReportRowSeqDto.
           multiAreaManager.setFixReportRowSeqDto(SerializationUtils
        		   .fromJsonString(jsonNode.asText(), FixReportRowSeqDto.class)); 		
        }
        // 待删除的数据
        multiAreaManager.getToDeleteData().addAll(this.readStringCollection(rootNode, "delData", true)); 
        // 需要更新的数据
        multiAreaManager.getUpdatedData().addAll(this.readStringCollection(rootNode, "uptData", true));
        if ((jsonNode = rootNode.get("floatOnWhere")) != null) {
           multiAreaManager.setFloatonWhere(jsonNode.asInt()); 		
        }
        // 区域数据
        multiAreaManager.setData(this.readAreaDataInfo(rootNode, multiAreaManager)); 
       
        // Called even when "DimPropertys" is absent, in which case a null node is passed on to
        // FixSerializerCommonUtils.
        setDimPropertys(multiAreaManager,rootNode.get("DimPropertys"));
        
        if ((jsonNode = rootNode.get("userStyle")) != null) {
           multiAreaManager.setUserStyle(jsonNode.asBoolean()); 		
        }
        // 单元格超链接信息
        if ((jsonNode = rootNode.get("hasCellHyperLinkInfo")) != null) {
           multiAreaManager.setHasCellHyperLinkInfo(jsonNode.asBoolean()); 		
        }
        return multiAreaManager;
	}
	
	
	/**
	 * Replaces the manager's property map with whatever FixSerializerCommonUtils builds from the
	 * node.
	 */
	private void setDimPropertys(MultiAreaManager multiAreaManager, JsonNode propertyNode) {
		Map<String,List<PropertyObj>> propertys = new HashMap<>();
		
		propertys = FixSerializerCommonUtils.getDimPropertys(propertyNode);
		
		multiAreaManager.setDimPropertys(propertys);
		
	}
	
	/**
	 * Returns null when "areaData" is absent; otherwise the node is read as a sheet and wrapped in
	 * an inner AreaDataInfo bound to the given manager.
	 */
	private MultiAreaManager.AreaDataInfo readAreaDataInfo(JsonNode rootNode, MultiAreaManager multiAreaManager) {
		MultiAreaManager.AreaDataInfo dataInfo = null;
		
		JsonNode dataInfoNode = rootNode.get("areaData");
		
		if ( dataInfoNode!=null ) {
			
			ESheetDeSerializer eSheetDeSerializer = new ESheetDeSerializer(deserializationContext);				
			ISheet eSheet = eSheetDeSerializer.readSheet(dataInfoNode);
			
			dataInfo = multiAreaManager.new AreaDataInfo(eSheet);
		}
		return dataInfo;
	}

	/**
	 * Returns null without "areaRange". Otherwise it reads four integer fields into a RangeModel;
	 * if any of them is missing, asInt is called on null and throws a NullPointerException.
	 */
	public RangeModel readRangeModel(JsonNode rootNode) {
		JsonNode rangeNode = rootNode.get("areaRange");
		RangeModel rangeModel = null;
        if ( rangeNode != null ) {
            final int s_x = rangeNode.get("pos_sx").asInt();
            final int s_y = rangeNode.get("pos_ex").asInt();
            final int e_x = rangeNode.get("pos_sy").asInt();
            final int e_y = rangeNode.get("pos_ey").asInt();
            rangeModel = new RangeModel(s_x, s_y, e_x, e_y);
        }
		return rangeModel;
	}

	/**
	 * Reads an array of arrays into rows of members, with one CellDimMember per inner element. An
	 * element without "number" becomes a null placeholder, so positions within a row are kept. For
	 * example, [[{"number":"A"},{}]] gives one row [A, null].
	 */
	public List<List<CellDimMember>> readPartitionDimMembs(JsonNode rootNode, String fieldKey) {
		List<List<CellDimMember>> dimMembs = new SPArrayList<List<CellDimMember>>();
		List<CellDimMember> membs = null;
		JsonNode colPartNode = rootNode.get(fieldKey);
		CellDimMember cellMemb = null;
        if ( colPartNode != null ) {
    		Iterator<JsonNode> listNodes = colPartNode.elements();
    		while (listNodes.hasNext()) {
    			JsonNode listNode = listNodes.next();
    			membs = new SPArrayList<CellDimMember>();
    			Iterator<JsonNode> membNodes = listNode.elements();
    			while (membNodes.hasNext()) {
    				JsonNode membNode = membNodes.next();
    				if (membNode.get("number") == null) {
    					membs.add(null);
    					continue;
    				}
    				// Metric members take "leaf" (false when absent) and "datatype" (null when
    				// absent); "decimalnum" and "sign" are set only when present and not JSON
    				// null.
    				if (membNode.get("isMetric") != null && membNode.get("isMetric").asBoolean()) {
    					JsonNode jsonNode = membNode.get("leaf");
    					cellMemb = new MetricCellDimMember(jsonNode == null ? false : jsonNode.asBoolean(),
    							membNode.get("number").asText());
    					cellMemb.setMetric(true);
    					final JsonNode node = membNode.get("datatype");
    					((MetricCellDimMember)cellMemb).setDatatype(node == null ? null : node.asInt());
    					JsonNode node1 = membNode.get("decimalnum");
    					((MetricCellDimMember)cellMemb).setDecimalnum((node1 != null && !(node1 instanceof NullNode)) ? node1.asText(): null);
    					node1 = membNode.get("sign");
    					((MetricCellDimMember)cellMemb).setSign((node1 != null && !(node1 instanceof NullNode)) ? node1.asText(): null);
    				}
    				else {
    					// Plain members set the leaf flag only when "leaf" exists, otherwise
    					// keeping the CellDimMember default.
    					cellMemb = new CellDimMember(membNode.get("number").asText());
    					if (membNode.get("leaf") != null)
    					   cellMemb.setIsleaf(membNode.get("leaf").asBoolean());
    				}
    				// These four optional attributes apply to both metric and plain members.
    				if (membNode.get("isProperty") != null) {
    					cellMemb.setProperty(membNode.get("isProperty").asBoolean());
    				}
    				if(membNode.get("format") != null){
    					cellMemb.setFormat(membNode.get("format").asText());
    				}
    				if(membNode.get("suffix") != null){
    					cellMemb.setSuffix(membNode.get("suffix").asText());
    				}
    				if(membNode.get("prefix") != null){
    					cellMemb.setPrefix(membNode.get("prefix").asText());
    				}
    				membs.add(cellMemb);
    			}
    			dimMembs.add(membs);
    		}
        }
		return dimMembs;
	}

	/**
	 * Elements are read with textValue, so any non-string element is added as null; a missing
	 * field yields an empty collection.
	 */
	public Collection<String> readStringCollection(final JsonNode rootNode, final String fieldKey, boolean isSet) {
		JsonNode node = rootNode.get(fieldKey);
		Collection<String> collection = isSet ? new HashSet<String>() : new SPArrayList<String>();
		if (node != null) {
			Iterator<JsonNode> list = node.elements();
			while (list.hasNext()) {
				collection.add(list.next().textValue());
			}
		}
		return collection;
	}
	
	/**
	 * Each field name is a dimension key mapped to a page-view member built from the value's
	 * "number" and "leaf"; if either is missing, the call throws.
	 */
	private Map<String, PageViewDimMember> readAPVDims(JsonNode rootNode){
		Map<String, PageViewDimMember> pvDims = new HashMap<String, PageViewDimMember>();
		JsonNode node = rootNode.get("APVDimMembs");
		Set<String> membNums = null;
		if (node != null) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			PageViewDimMember dimMember = null;
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				JsonNode memb = field.getValue();
				if (memb != null) {
					dimMember = new PageViewDimMember(memb.get("number").asText(), memb.get("leaf").asBoolean());
				}
				pvDims.put(field.getKey(), dimMember);
			}
		}
		return pvDims;
	}
	
	/**
	 * Each non-null map becomes a HeaderInfo whose type, number and refDimension are converted to
	 * strings, with missing keys kept as null. Null maps are skipped, and a null list returns
	 * null.
	 */
	private List<IHeaderInfo> readHeaderInfo(List<Map<String, Object>> listOfMaps) {
		if (listOfMaps != null) {
			List<IHeaderInfo> headerInfos = new ArrayList<>(listOfMaps.size());
			for (int i = 0; i < listOfMaps.size(); i++) {
				Map<String, Object> map = listOfMaps.get(i);
				if (map != null) {
					String type = map.get("type") == null ? null : String.valueOf(map.get("type"));
					String number = map.get("number") == null ? null : String.valueOf(map.get("number"));
					String refDimension = map.get("refDimension") == null ? null
							: String.valueOf(map.get("refDimension"));
					IHeaderInfo headerInfo = new HeaderInfo(type, number, refDimension);
					headerInfos.add(headerInfo);
				}
			}
			return headerInfos;
		}
		return null;
	}

}
