package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;

/**
 * The spreadsheet style of a template, kept with the template as it was set.
 */
public class StyleInfo implements Serializable {

	/**
	 * Has no fields here. The serialVersionUID is fixed so stored instances stay readable.
	 */
	private static final long serialVersionUID = 1L;
}
