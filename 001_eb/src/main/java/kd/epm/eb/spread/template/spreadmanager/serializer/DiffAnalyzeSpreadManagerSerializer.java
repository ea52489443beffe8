/*
 * Writes a difference analysis manager as one JSON object. The scheme goes in as a JSON string and
 * the book as an array with one object per sheet. The rest of the manager goes in as Base64 Java
 * serialization, taken while the book and scheme are detached and then put back.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * Writes a difference analysis manager: its scheme as JSON, its book sheet by sheet, and the rest
 * of the manager (without scheme and book) as Java-serialized Base64 text.
 */
public class DiffAnalyzeSpreadManagerSerializer extends JsonSerializer<DiffAnalyzeSpreadManager> {

	@Override
	public void serialize(DiffAnalyzeSpreadManager spreadManager, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
		// One ESheetSerializer is reused for every sheet; its newSerial is never set here, so
		// every sheet is written with newSerial false.
		ESheetSerializer eSheetSerializer = new ESheetSerializer();
		eSheetSerializer.setJsonGenerator(jsonGenerator);
		eSheetSerializer.setSerializerProvider(serializerProvider);

		jsonGenerator.writeStartObject();
		DiffAnalyzeScheme scheme = spreadManager.getDiffAnalyzeScheme();
		if (scheme != null) {
			// Written as a string field holding JSON text, which is why the reader parses
			// scheme.asText().
			jsonGenerator.writeStringField("scheme", SerializationUtils.toJsonString(scheme));
		}
		IEBook book = spreadManager.getEbook();
		if (book != null) {
			jsonGenerator.writeArrayFieldStart("book");
			for (int i = 0; i < book.getSheetCount(); i++) {
				// ESheetSerializer writes only fields, so each sheet needs its own enclosing
				// object here.
				jsonGenerator.writeStartObject();
				eSheetSerializer.serialize(book.getSheet(i));
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();
		}
		// Detaching the book and scheme keeps them out of the Base64 payload; they travel only in
		// the "book" and "scheme" fields. The caller's manager is changed for the length of this
		// call.
		spreadManager.setEbook(null);
		spreadManager.setDiffAnalyzeScheme(null);
		try {
			jsonGenerator.writeStringField("sm", SerializationUtils.serializeToBase64(spreadManager));
		} finally {
			spreadManager.setEbook(book);
			spreadManager.setDiffAnalyzeScheme(scheme);
		}
		jsonGenerator.writeEndObject();
	}
}
