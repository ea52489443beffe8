/*
 * Names of the spreadsheet control's methods and of their parameter keys, one enum per method or
 * group of methods, so callers pass k() instead of typing the text. The text must stay exactly as
 * the control spells it. Constant names often differ from their text, so send k() rather than
 * name().
 */
package kd.epm.eb.spread.domain.view.js;

/**
 * What the report form sends the spreadsheet control: the methods it invokes on the control and
 * the keys of their parameters. k() gives the text the control knows each by.
 */
public class SpreadProperties {

	public enum AutoFitColumns {
		/**
		 * AUTOFITCOLUMNS names the method and C the parameter key used with it; AutoFitRows below
		 * pairs its method with R the same way.
		 */
		AUTOFITCOLUMNS("autoFitColumns"), C("c");

		private final String code;

		AutoFitColumns(String key) {
			this.code = key;
		}

		/**
		 * Returns the stored text unchanged; every enum below repeats this same field, constructor
		 * and getter.
		 */
		public String k() {
			return code;
		}
	}

	public enum AutoFitRows {
		AUTOFITROWS("autoFitRows"), R("r");

		private final String code;

		AutoFitRows(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum CallBackActionMethod {
		/**
		 * Single-constant enums like this one hold only the method name.
		 */
		CALLBACKACTION("callBackAction");

		private final String code;

		CallBackActionMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum CloseToolBar {
		CLOSETOOLBAR("closeToolBar");

		private final String code;

		CloseToolBar(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum ExportExcelFileMethod {
		EXPORTEXCELFILE("exportExcelFile");

		private final String code;

		ExportExcelFileMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum FieldDelMethod {
		/**
		 * Deleting columns and deleting rows are separate methods; FieldInsertMethod below splits
		 * inserting the same way.
		 */
		FIELDDELCOL("fieldDelCol"), FIELDDELROW("fieldDelRow");

		private final String code;

		FieldDelMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum FieldInsertMethod {
		FIELDINSERTCOL("fieldInsertCol"), FIELDINSERTROW("fieldInsertRow");

		private final String code;

		FieldInsertMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum GetSpreadJsonMethod {
		GETSPREADMETHOD("getSpreadJson");

		private final String code;

		GetSpreadJsonMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum HideContextMenuItemsMethod {
		HIDECONTEXTMENUITEMS("hideContextMenuItems");

		private final String code;

		HideContextMenuItemsMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum LockCellMethod {
		/**
		 * The cell-style proxy sends this method with its collected lock areas; UnlockCellMethod
		 * and SetCellStyleMethod serve its other two calls.
		 */
		LOACKCELL("lockCell");

		private final String code;

		LockCellMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum LockSheetMethod {
		/**
		 * Sheet-wide counterpart of the cell lock; UnLockSheetMethod names the unlocking call.
		 */
		LOACKSHEET("lockSheet");

		private final String code;

		LockSheetMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum LockToolbarItemsMethod {
		LOCKTOOLBARITEMS("lockToolbarItems");

		private final String code;

		LockToolbarItemsMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum RegisterCustomFormulaMethod {
		/**
		 * Registering a custom formula and setting it on cells are separate calls.
		 */
		REGISTERCUSTOMFORMULA("registerCustomFormula");

		private final String code;

		RegisterCustomFormulaMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetCellStyleMethod {
		/**
		 * The proxy sends this only when packaging its collected area styles yields something.
		 */
		SETCELLSTYLE("setCellStyle");

		private final String code;

		SetCellStyleMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetColumnsWidthMethod {
		SETCOLUMNSWIDTH("setColumnsWidth");

		private final String code;

		SetColumnsWidthMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetCustomFormulaCellMethod {
		SETCUSTOMFORMULACELL("setCustomFormulaCell");

		private final String code;

		SetCustomFormulaCellMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetDisplayContentMethod {
		/**
		 * The first constant is the method; the others are parameter keys, to be used as given.
		 */
		SETDISPALYCONTENT("setDisplayContent"), TEXT("text"), fc("fc"), gr("gr"), key("key"), s("s"), w("w");

		private final String code;

		SetDisplayContentMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetF7TypeCellMethod {
		SETF7TYPECELL("setF7TypeCell");

		private final String code;

		SetF7TypeCellMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetFormulaMethod {
		SETFORMULA("setFormula");

		private final String code;

		SetFormulaMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetRowsHeightMethod {
		SETROWSHEIGHT("setRowsHeight");

		private final String code;

		SetRowsHeightMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetSelectionsMethod {
		SETSELECTIONS("setSelections");

		private final String code;

		SetSelectionsMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetShortcutKey {
		SETSHORTCUTKEY("setShortcutKey");

		private final String code;

		SetShortcutKey(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum SetSpreadJsonMethod {
		SETSPREADJSON("setSpreadJson");

		private final String code;

		SetSpreadJsonMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum UnLockSheetMethod {
		UNLOACKSHEET("unlockSheet");

		private final String code;

		UnLockSheetMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum UnlockCellMethod {
		UNLOACKCELL("unlockCell");

		private final String code;

		UnlockCellMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum UpdataValueMethod {
		/**
		 * UPDATAVALUE names the method; R, C and V are the parameter keys that go with it.
		 */
		UPDATAVALUE("updateValue"), R("r"), C("c"), V("v");

		private final String code;

		UpdataValueMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

	public enum hideShowRowColumnMethod {
		/**
		 * Each constant here is a method of its own, and each name equals its text.
		 */
		hideRow("hideRow"), unhideRow("unhideRow"), hideColumn("hideColumn"), unhideColumn("unhideColumn");

		private final String code;

		hideShowRowColumnMethod(String key) {
			this.code = key;
		}

		public String k() {
			return code;
		}
	}

}
