/*
 * Rebuilds an ESheet from the JSON object ESheetSerializer wrote. It reads the name and style
 * flag, then the four area starts, then the defaults map, then the rows of cells. Once all rows
 * are in, it recomputes the sheet's real extents.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Reads a sheet written by ESheetSerializer back into an ESheet.
 */
public class ESheetDeSerializer {

	/**
	 * Used only when no parser codec that is an ObjectMapper is at hand.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final DeserializationContext deserializationContext;

	public ESheetDeSerializer(DeserializationContext deserializationContext) {
		this.deserializationContext = deserializationContext;
	}

	@SuppressWarnings("unchecked")
	public ISheet readSheet(JsonNode sheetNode) {
		ESheet sheet = new ESheet();
		// A null node gives an empty ESheet rather than an error.
		if (sheetNode == null)
			return sheet;
		JsonNode node = sheetNode.get(EBserialConstant.SHEETNAME);
		if (node != null && !node.isNull())
			sheet.setSheetName(node.asText());
		node = sheetNode.get(EBserialConstant.STYLECELL);
		if (node != null)
			sheet.setStyleCell(node.asBoolean());
		// Through intOf, a missing key, or a value Jackson cannot read as an int, gives -1; a
		// sheet written without "vRowStart" comes back with a value area row start of -1.
		sheet.setValueAreaRowStart(intOf(sheetNode, EBserialConstant.VALUEAREAROWSTART));
		sheet.setValueAreaColStart(intOf(sheetNode, EBserialConstant.VALUEAREACOLSTART));
		sheet.setDimRowStart(intOf(sheetNode, EBserialConstant.DIMROWSTART));
		sheet.setDimColStart(intOf(sheetNode, EBserialConstant.DIMCOLSTART));
		node = sheetNode.get(EBserialConstant.SHEETDEFAULTS);
		if (node != null && node.isObject()) {
			// Prefers the parser's own ObjectMapper so its configuration applies to the defaults;
			// falls back to the shared MAPPER when the context, its parser or the codec is missing
			// or of another kind.
			ObjectMapper mapper = deserializationContext != null && deserializationContext.getParser() != null
					&& deserializationContext.getParser().getCodec() instanceof ObjectMapper
							? (ObjectMapper) deserializationContext.getParser().getCodec()
							: MAPPER;
			sheet.setSheetDefaults(mapper.convertValue(node, Map.class));
		}
		node = sheetNode.get(EBserialConstant.TABLE);
		if (node != null) {
			int r = 0;
			Iterator<JsonNode> rows = node.elements();
			while (rows.hasNext()) {
				String text = rows.next().asText();
				// An empty string, which the writer puts for a null row, becomes an empty list;
				// any other text is Java-deserialized back into the row's cells.
				List<ECell> row = text == null || text.isEmpty() ? new ArrayList<>() : (List<ECell>) SerializationUtils.deSerializeFromBase64(text);
				// The running index r places each row at its array position; for three strings,
				// rows 0, 1 and 2 are set.
				sheet.setRow(r, row);
				r++;
			}
			// Runs only after every row is set, so the real extents reflect the whole table.
			sheet.resetRealMaxRows();
			sheet.resetRealMaxCols();
		}
		return sheet;
	}

	private static int intOf(JsonNode sheetNode, String key) {
		JsonNode node = sheetNode.get(key);
		return node == null ? -1 : node.asInt(-1);
	}
}
