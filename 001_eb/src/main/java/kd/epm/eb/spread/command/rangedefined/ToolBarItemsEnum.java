package kd.epm.eb.spread.command.rangedefined;

/**
 * Items of the spreadsheet's toolbar that the report locks or unlocks, by the name the control
 * knows them by.
 */
public enum ToolBarItemsEnum {
	/**
	 * The control is sent the number, not the constant name.
	 */
	EXPORTFILE("exportFile");

	private final String number;

	ToolBarItemsEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
