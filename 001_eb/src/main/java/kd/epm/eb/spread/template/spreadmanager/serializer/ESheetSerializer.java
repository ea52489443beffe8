package kd.epm.eb.spread.template.spreadmanager.serializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Writes one sheet as fields of the object the caller has opened: its name, the starts of its
 * dimension and value areas, its defaults and its cells. The cells (values, formulas, spans and
 * the members kept on them) go in as Java-serialized Base64 text, row by row, so every cell reads
 * back as it was.
 */
public class ESheetSerializer {

	private JsonGenerator jsonGenerator;

	private SerializerProvider serializerProvider;

	private boolean newSerial;

	public void setJsonGenerator(JsonGenerator jsonGenerator) {
		this.jsonGenerator = jsonGenerator;
	}

	public void setSerializerProvider(SerializerProvider serializerProvider) {
		this.serializerProvider = serializerProvider;
	}

	public void setNewSerial(boolean newSerial) {
		this.newSerial = newSerial;
	}

	/**
	 * Writes fields only; the caller opens and closes the object around them. A null sheet writes
	 * nothing and leaves the caller's object empty.
	 */
	public void serialize(ISheet sheet) throws IOException {
		if (sheet == null)
			return;
		jsonGenerator.writeStringField(EBserialConstant.SHEETNAME, sheet.getSheetName());
		jsonGenerator.writeBooleanField(EBserialConstant.STYLECELL, sheet.isStyleCell());
		jsonGenerator.writeNumberField(EBserialConstant.VALUEAREAROWSTART, sheet.getValueAreaRowStart());
		jsonGenerator.writeNumberField(EBserialConstant.VALUEAREACOLSTART, sheet.getValueAreaColStart());
		jsonGenerator.writeNumberField(EBserialConstant.DIMROWSTART, sheet.getDimRowStart());
		jsonGenerator.writeNumberField(EBserialConstant.DIMCOLSTART, sheet.getDimColStart());
		// False unless setNewSerial was called, and DiffAnalyzeSpreadManagerSerializer never calls
		// it.
		jsonGenerator.writeBooleanField(EBserialConstant.NEWSERIAL, newSerial);
		if (sheet.getSheetDefaults() != null) {
			jsonGenerator.writeFieldName(EBserialConstant.SHEETDEFAULTS);
			// Written with the provider's serializers, so the caller's mapper settings apply to
			// the defaults.
			serializerProvider.defaultSerializeValue(sheet.getSheetDefaults(), jsonGenerator);
		}
		List<List<ECell>> table = sheet.getTable();
		// rows is the length of the table, null rows included. cols is the sheet's own maximum
		// column count.
		jsonGenerator.writeNumberField(EBserialConstant.ROWCOUNT, table.size());
		jsonGenerator.writeNumberField(EBserialConstant.COLCOUNT, sheet.getMaxColumnCount());
		jsonGenerator.writeArrayFieldStart(EBserialConstant.TABLE);
		// A null row is written as an empty string, which reads back as an empty row.
		for (List<ECell> row : table) {
			// the row is copied into a plain list, whatever list the sheet keeps
			jsonGenerator.writeString(row == null ? "" : SerializationUtils.serializeToBase64(new ArrayList<>(row)));
		}
		jsonGenerator.writeEndArray();
	}
}
