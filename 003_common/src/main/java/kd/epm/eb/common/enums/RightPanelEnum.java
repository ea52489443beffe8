/*
 * Maps each right-hand panel type to the key string of its panel control, read through
 * getPanelKeyString.
 */
package kd.epm.eb.common.enums;

public enum RightPanelEnum {

	PREDICT("predictpanel"),
	VERSIONCONSTRAST("versionconstrastpanel"),
	ADJUSTRECORD("adjustrecordpanel"),
	PERIODDISTRIBUTION("perioddistributionpanel");

	private String panelKeyString;

	RightPanelEnum(String panelKeyString){
		this.panelKeyString=panelKeyString;
	}

	public String getPanelKeyString() {
		return panelKeyString;
	}
}
