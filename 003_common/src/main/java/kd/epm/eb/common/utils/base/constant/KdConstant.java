/*
 * Shared string constants, mostly form control keys (buttons, toolbar, list, tab, label, entry
 * grid) and field names, plus two flag strings. As interface fields they are implicitly public,
 * static and final.
 */
package kd.epm.eb.common.utils.base.constant;

public interface KdConstant {

	String CLOSE_CALL_BACK_KEY_STRING = "CLOSE_CALL_BACK_KEY_STRING";


	String btnok = "btnok";

	String btncancel = "btncancel";

	String number = "number";

	String name = "name";

	String toolbarap = "toolbarap";

	String billlistap = "billlistap";

	String tabap = "tabap";

	/**
	 * A sort expression for ordering by id from highest to lowest, not a field name.
	 */
	String id_desc = "id desc";

	String root = "root";

	String model = "model";

	String custom_attribute_relation = "custom_attribute_relation";

	String DATA_INTEGRATION_QUERY_LIST = "DATA_INTEGRATION_QUERY_LIST";

	String id = "id";
	String formId = "formId";
	String labelap = "labelap";

	String entryentity = "entryentity";
	String createrfield = "createrfield";
	String modifierfield = "modifierfield";
	String createdatefield = "createdatefield";
	String modifydatefield = "modifydatefield";

    String STRING_1="1";
	String STRING_0="0";

}
