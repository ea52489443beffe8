package kd.epm.eb.spread.command.rangedefined;

/**
 * Items of the spreadsheet's context menu that the report shows or hides, by the name the control
 * knows them by.
 */
public enum ContextMenuItemsEnum {
	HIDEROWS("hideRows"), UNHIDEROWS("unhideRows"), HIDECOLUMNS("hideColumns"), UNHIDECOLUMNS("unhideColumns");

	private final String number;

	ContextMenuItemsEnum(String number) {
		// The number is the name the control knows the item by, so change it only together with
		// the control.
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
