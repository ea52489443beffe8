/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.formula.excel;

/** A formula that cannot be parsed or evaluated (bad syntax, unknown name, wrong value). */
public class FormulaException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FormulaException(String message) {
		super(message);
	}
}
