/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.formula.excel;

import java.util.Map;

/** A number or text written in the formula. */
public class ConstantExpr extends Expr {
	private final Object value;

	public ConstantExpr(Object value) {
		this.value = value;
	}

	@Override
	public Object eval(Map<String, Object> variables) {
		return value;
	}

	@Override
	public String toString() {
		return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
	}
}
