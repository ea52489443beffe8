/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.formula.excel;

import java.util.Map;

/** A name (a variable such as A15, or a dotted name); its value is the variable's. */
public class CompoundId extends Expr {
	private final String name;

	public CompoundId(String name) {
		this.name = name;
	}

	@Override
	public Object eval(Map<String, Object> variables) {
		if (variables == null || !variables.containsKey(name)) {
			throw new FormulaException("undefined variable " + name);
		}
		return variables.get(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
