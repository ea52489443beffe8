/*
 * An ECell that also carries display style: colors, alignment, formatter, font, lock flag, text
 * indent and decoration. toJSon writes the value and a style object holding only the fields that
 * are set, plus the same four borders for every cell; ESheet creates these cells when it is a
 * style sheet.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

public class StyleCell extends ECell {

	private static final long serialVersionUID = 8380695097818618171L;
	
	private String backColor;
	private String foreColor;
	private int hAlign;
	private int vAlign;
	private String formatter;
	private String font;
	private boolean locked;
	private int textIndent;
	private int textDecoration;

	public StyleCell() {
	}
	
	/**
	 * Copies value, formula, span, each user-data entry and position. The float flag and newValue
	 * are not copied, and setValue marks the copy changed when the value is non-empty; a 1x1 span
	 * is dropped by setSpanInfo.
	 */
	public StyleCell(ECell cell) {
		super();
		setValue(cell.getValue());
		setFormula(cell.getFormula());
		setSpanInfo(cell.getSpanInfo());
		if(cell.hasUserObject()){
			cell.getUserObject().forEach(this::setUserObject);
		}
		setRowAndCol(cell.getRow(),cell.getCol());
	}

	@Override
	public String toJSon(JsonGenerator jsonGenerator) throws IOException {

		Object value = getValue();
		// As in ECell, a null value writes no "value" field.
		if (value != null) {
			jsonGenerator.writeObjectField("value", value);
		}
		jsonGenerator.writeObjectFieldStart("style");
		// Null strings and zero alignments are omitted, so the client keeps its own defaults;
		// locked is always written, even when false.
		if (null != backColor) jsonGenerator.writeStringField("backColor", backColor);
		if (null != foreColor) jsonGenerator.writeStringField("foreColor", foreColor);
		if (0 != hAlign) jsonGenerator.writeNumberField("hAlign", hAlign);
		if (0 != vAlign) jsonGenerator.writeNumberField("vAlign", vAlign);
		if (null != formatter) jsonGenerator.writeStringField("formatter", formatter);
		if (null != font) jsonGenerator.writeStringField("font", font);
		jsonGenerator.writeBooleanField("locked", locked);
		// Zero or negative indent and decoration are omitted.
		if (textIndent > 0) jsonGenerator.writeNumberField("textIndent", textIndent);
		if (textDecoration > 0) jsonGenerator.writeNumberField("textDecoration", textDecoration);
		// Every style cell gets the same color and border style on all four sides, whatever its
		// other fields.
		String borderColor = "#4c4c4c";
		jsonGenerator.writeObjectFieldStart("borderLeft");
		jsonGenerator.writeStringField("color", borderColor);
		jsonGenerator.writeNumberField("style", 1);
		jsonGenerator.writeEndObject();
		jsonGenerator.writeObjectFieldStart("borderTop");
		jsonGenerator.writeStringField("color", borderColor);
		jsonGenerator.writeNumberField("style", 1);
		jsonGenerator.writeEndObject();
		jsonGenerator.writeObjectFieldStart("borderRight");
		jsonGenerator.writeStringField("color", borderColor);
		jsonGenerator.writeNumberField("style", 1);
		jsonGenerator.writeEndObject();
		jsonGenerator.writeObjectFieldStart("borderBottom");
		jsonGenerator.writeStringField("color", borderColor);
		jsonGenerator.writeNumberField("style", 1);
		jsonGenerator.writeEndObject();
		// Closes only the style object; the caller closes the cell object, and the return value is
		// always null.
		jsonGenerator.writeEndObject();
		return null;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public void sethAlign(int hAlign) {
		this.hAlign = hAlign;
	}

	public void setvAlign(int vAlign) {
		this.vAlign = vAlign;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}

	public String getFormatter() {
		return formatter;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setTextIndent(int textIndent) {
		this.textIndent = textIndent;
	}

	public int getTextIndent() {
		return textIndent;
	}

	public int getTextDecoration() {
		return textDecoration;
	}

	public void setTextDecoration(int textDecoration) {
		this.textDecoration = textDecoration;
	}
}
