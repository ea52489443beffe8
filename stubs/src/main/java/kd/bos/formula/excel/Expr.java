/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.formula.excel;

import java.util.Map;

/** A node of a parsed Excel-style formula. */
public abstract class Expr {

	/** The value of this node with these variables. */
	public abstract Object eval(Map<String, Object> variables);
}
