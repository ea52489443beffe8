package kd.epm.eb.spread.command.event;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * A value typed into a cell, handed to the form before it is kept. The form may cancel it (the
 * old value stays), put another value in its place, or clear the cell.
 */
public class CellValueEvent {

	private final Object oldValue;

	private final Object newValue;

	private final Object inputValue;

	private final ECell cell;

	private final AreaInfo areaInfo;

	/**
	 * Decisions the form makes while handling the event. All start unset (false, null) and are
	 * read back by the caller.
	 */
	private boolean cancel;

	private Object resetValue;

	private boolean setValueNull;

	public CellValueEvent(Object oldValue, Object newValue, ECell cell) {
		// Without a separate typed value, the new value also stands as the input, and the area is
		// null.
		this(oldValue, newValue, newValue, cell, null);
	}

	public CellValueEvent(Object oldValue, Object newValue, Object inputValue, ECell cell, AreaInfo areaInfo) {
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.inputValue = inputValue;
		this.cell = cell;
		this.areaInfo = areaInfo;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	/** The value as the user typed it, before it was converted. */
	public Object getInputValue() {
		return inputValue;
	}

	public ECell getCell() {
		return cell;
	}

	/** The area of a fixed template the cell is in (null on a dynamic template). */
	public AreaInfo getAreaInfo() {
		return areaInfo;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public Object getResetValue() {
		return resetValue;
	}

	/** Keeps the given value instead of the typed one. */
	public void resetValue(Object resetValue) {
		// A null reset value looks the same as none given, so use setSetValueNull to clear the
		// cell.
		this.resetValue = resetValue;
	}

	public boolean isSetValueNull() {
		return setValueNull;
	}

	public void setSetValueNull(boolean setValueNull) {
		this.setValueNull = setValueNull;
	}
}
