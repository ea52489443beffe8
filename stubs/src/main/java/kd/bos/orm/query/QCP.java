// Stand-in for the host platform's query compare operators.
package kd.bos.orm.query;

/**
 * This stub has only these six operators; the platform's QCP also has others, such as
 * large_equals, less_than and like.
 */
public class QCP {

	public static final String equals = "=";
	public static final String not_equals = "!=";
	public static final String large_than = ">";
	public static final String less_equals = "<=";
	public static final String in = "in";
	public static final String not_in = "not in";
}
