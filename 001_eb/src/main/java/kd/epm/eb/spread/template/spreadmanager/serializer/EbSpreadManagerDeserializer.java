/*
 * Rebuilds an EbSpreadManager from a JSON tree with the field layout that
 * EbSpreadManagerSerializer writes. The base object comes from the byte-serialized string under
 * "sm". The optional metric column and row indexes and the display type under "mdt" are then
 * applied on top of it. Next the workbook is rebuilt sheet by sheet through ESheetDeSerializer,
 * and finally dimension view ids are merged into the manager's map. The base object must be
 * created first because every later step sets fields on it.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class EbSpreadManagerDeserializer extends JsonDeserializer<EbSpreadManager> {

	@Override
	public EbSpreadManager deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
		
		// The whole value is read as a tree so that fields can be looked up by name regardless of
		// the order they were written in.
		JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		
		EbSpreadManager ebSpreadManager = readSpreadManager(node);
		
		JsonNode colJsonNode = node.get("metricColIndex");
		
		// A missing index leaves whatever value the restored "sm" object already holds.
		if (colJsonNode != null) {
			ebSpreadManager.setMetricColIndex(colJsonNode.asInt());
		}
		
		JsonNode rowJsonNode = node.get("metricRowIndex");
		
		if (rowJsonNode != null) {
			ebSpreadManager.setMetricRowIndex(rowJsonNode.asInt());
		}
		JsonNode memberDisplayType = node.get("mdt");
		if (memberDisplayType != null) {
			ebSpreadManager.setDimMemDefaultDisplayType(memberDisplayType.asInt());
		}
		readBook(node, ebSpreadManager, deserializationContext);
		
		// putAll merges into the map the restored manager already has, so entries from "sm" stay
		// unless the same key also appears under "dimemsionViews".
		ebSpreadManager.getDimemsionViews().putAll(readDimensionViews(node));
		
		return ebSpreadManager;
	}
	
	/**
	 * Always replaces the manager's book with a new EBook. Without a "book" field a single empty
	 * ESheet is added, so that case still yields one sheet; otherwise each non-null array element
	 * becomes one sheet, in array order.
	 */
	private void readBook(JsonNode node, IEbSpreadManager ebSpreadManager, DeserializationContext deserializationContext) {
		
		// One sheet deserializer carrying the Jackson context is reused for every sheet in the
		// array.
		ESheetDeSerializer eSheetDeSerializer = new ESheetDeSerializer(deserializationContext);
		IEBook eBook = new EBook();
		ebSpreadManager.setEbook(eBook);
		
		JsonNode bookeNode = node.get("book");
		if (bookeNode == null) {
			eBook.addSheet(new ESheet());
		}
		else {
			Iterator<JsonNode> sheets = bookeNode.elements();
			while ( sheets!=null && sheets.hasNext()) {
				
				JsonNode sheetNode = sheets.next();
				if ( sheetNode!=null ) {
					ISheet sheet = eSheetDeSerializer.readSheet(sheetNode);
					eBook.addSheet(sheet);
				}
			}
		}
	}
	
	
	/**
	 * Falls back to a fresh manager when the node or "sm" is missing or its text is empty;
	 * otherwise the string is decoded by ObjectSerialUtil and cast to EbSpreadManager.
	 */
	private EbSpreadManager readSpreadManager(JsonNode node) {
		if ( node==null || node.get("sm")==null ) {
			return new EbSpreadManager();
		}
		
		String smStr = node.get("sm").asText();
		
		if ( StringUtils.isNotEmpty(smStr) ) {
			return (EbSpreadManager)ObjectSerialUtil.deSerializedBytes(smStr);
		}else {
			return new EbSpreadManager();
		}
		

	}
	
	private Map<String, Long> readDimensionViews(JsonNode rootNode) {
		Map<String, Long> dimensionViews = new HashMap<String, Long>();
		JsonNode node = rootNode.get("dimemsionViews");
		if (node != null) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				// Values are parsed from text because the serializer writes them as strings; for
				// example {"Entity":"1001"} gives Entity -> 1001L.
				dimensionViews.put(field.getKey(), field.getValue() != null ? Long.parseLong(field.getValue().asText()) : 0);
			}
		}
		return dimensionViews;
	}
}
