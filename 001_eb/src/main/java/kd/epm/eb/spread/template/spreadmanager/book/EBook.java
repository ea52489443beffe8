/*
 * Holds a report's sheets in insertion order and writes them as one JSON object for the
 * spreadsheet control. Each sheet writes its own part inside the shared "sheets" object.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * A book of sheets; made with a sheet name it starts with one empty sheet of that name.
 */
public class EBook implements IEBook {

	private static final long serialVersionUID = 1L;

	/**
	 * Sized for a single sheet, the usual case when the book is made with a sheet name.
	 */
	private final List<ISheet> sheets = new ArrayList<>(1);

	public EBook() {
	}

	public EBook(String sheetName) {
		sheets.add(new ESheet(sheetName));
	}

	@Override
	public ISheet getSheet(int index) {
		// Follows ArrayList: an index outside 0..count-1 throws rather than giving null.
		return sheets.get(index);
	}

	@Override
	public int getSheetCount() {
		return sheets.size();
	}

	@Override
	public void addSheet(ISheet sheet) {
		sheets.add(sheet);
	}

	@Override
	public Iterator<ISheet> iterator() {
		return sheets.iterator();
	}

	@Override
	public String toJsonWithRealRowCol() throws IOException {
		StringWriter out = new StringWriter();
		// The try-with-resources closes the generator, which flushes its buffer into the writer
		// before out.toString() is read below.
		try (JsonGenerator jsonGenerator = new JsonFactory().createGenerator(out)) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeNumberField("sheetCount", sheets.size());
			// "sheets" is an object, not an array, so each sheet's getSpreadJson has to write a
			// named field inside it; for two sheets the result is {"sheetCount":2,"sheets":{...}}.
			jsonGenerator.writeObjectFieldStart("sheets");
			for (ISheet sheet : sheets) {
				sheet.getSpreadJson(jsonGenerator);
			}
			// The first call closes "sheets", the second closes the root object.
			jsonGenerator.writeEndObject();
			jsonGenerator.writeEndObject();
		}
		return out.toString();
	}
}
