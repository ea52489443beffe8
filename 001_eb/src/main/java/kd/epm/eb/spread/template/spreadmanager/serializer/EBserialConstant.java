/*
 * Holds the field names ESheetSerializer writes for a sheet and ESheetDeSerializer reads back.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

/**
 * Key names of a serialized sheet; changing one breaks reading of data already saved.
 */
public class EBserialConstant {

	public static final String SHEETNAME = "sheetName";
	public static final String STYLECELL = "styleCell";
	public static final String VALUEAREAROWSTART = "vRowStart";
	public static final String VALUEAREACOLSTART = "vColStart";
	public static final String DIMROWSTART = "dRowStart";
	public static final String DIMCOLSTART = "dColStart";
	public static final String SHEETDEFAULTS = "sheetDefaults";
	/**
	 * The sheet's row count and column count are written under these two names, but the reader
	 * rebuilds the sheet from the table and does not read them.
	 */
	public static final String ROWCOUNT = "rows";
	public static final String COLCOUNT = "cols";
	public static final String NEWSERIAL = "newSerial";
	/**
	 * The value is an array with one Base64 string per row, in row order.
	 */
	public static final String TABLE = "table";
}
