/*
 * Rebuilds a difference analysis manager from three fields: "sm", the Base64 Java-serialized
 * manager; "scheme", its scheme as JSON text; and "book", an array of sheets. Each field is
 * optional, and the scheme and book are set onto the manager after it is read.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import java.io.IOException;
import java.util.Iterator;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * Reads a difference analysis manager written by DiffAnalyzeSpreadManagerSerializer.
 */
public class DiffAnalyzeSpreadManagerDeserializer extends JsonDeserializer<DiffAnalyzeSpreadManager> {

	@Override
	public DiffAnalyzeSpreadManager deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
		// Reads the whole object as a tree so the fields can be taken in any order.
		JsonNode node = jsonParser.getCodec().readTree(jsonParser);
		JsonNode sm = node.get("sm");
		// A missing or empty "sm" gives a new manager; otherwise the Base64 text is deserialized
		// and cast, which throws if it holds another class.
		DiffAnalyzeSpreadManager spreadManager = sm == null || sm.asText().isEmpty() ? new DiffAnalyzeSpreadManager()
				: (DiffAnalyzeSpreadManager) SerializationUtils.deSerializeFromBase64(sm.asText());
		JsonNode scheme = node.get("scheme");
		if (scheme != null && !scheme.isNull()) {
			// The scheme was written as a string holding JSON, so it is parsed from its text
			// rather than mapped as a node.
			spreadManager.setDiffAnalyzeScheme(SerializationUtils.fromJsonString(scheme.asText(), DiffAnalyzeScheme.class));
		}
		JsonNode bookNode = node.get("book");
		// The "sm" payload was written without a book, so when "book" is absent the manager is
		// left without one.
		if (bookNode != null) {
			// Passing the context lets sheet defaults be converted with the parser's own
			// ObjectMapper.
			ESheetDeSerializer eSheetDeSerializer = new ESheetDeSerializer(deserializationContext);
			IEBook book = new EBook();
			Iterator<JsonNode> sheets = bookNode.elements();
			while (sheets.hasNext()) {
				// Sheets are added in array order, so sheet indexes match the order they were
				// written in.
				book.addSheet(eSheetDeSerializer.readSheet(sheets.next()));
			}
			spreadManager.setEbook(book);
		}
		return spreadManager;
	}
}
