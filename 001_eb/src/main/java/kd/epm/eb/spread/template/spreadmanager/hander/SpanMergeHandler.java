package kd.epm.eb.spread.template.spreadmanager.hander;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Collects the merged cells met while a sheet is written and writes them as the spreadsheet's
 * "spans" list (row, col, rowCount, colCount).
 */
public class SpanMergeHandler {

	/**
	 * Each entry is {row, col, rowCount, colCount}, in the order the cells were met.
	 */
	private final List<int[]> spans = new ArrayList<>(16);

	/**
	 * Keeps the span of the cell at (row, col) when it covers more than the one cell.
	 */
	public void findAndMergeSpan(ECell cell, int row, int col) {
		if (cell == null)
			return;
		ESpanInfo spanInfo = cell.getSpanInfo();
		if (spanInfo == null)
			return;
		// A count of 0 or less counts as 1, so a (0, 3) span is written as 1 row by 3 columns. A 1
		// x 1 cell is not kept.
		int rowCount = Math.max(spanInfo.getRowcount(), 1);
		int colCount = Math.max(spanInfo.getColcount(), 1);
		if (rowCount > 1 || colCount > 1)
			spans.add(new int[] { row, col, rowCount, colCount });
	}

	public boolean isEmpty() {
		return spans.isEmpty();
	}

	/**
	 * Writes an empty array when no span was kept. Check isEmpty first to leave the field out.
	 */
	public void toJSon(JsonGenerator jsonGenerator) throws IOException {
		jsonGenerator.writeArrayFieldStart("spans");
		for (int[] span : spans) {
			jsonGenerator.writeStartObject();
			jsonGenerator.writeNumberField("row", span[0]);
			jsonGenerator.writeNumberField("col", span[1]);
			jsonGenerator.writeNumberField("rowCount", span[2]);
			jsonGenerator.writeNumberField("colCount", span[3]);
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}
}
