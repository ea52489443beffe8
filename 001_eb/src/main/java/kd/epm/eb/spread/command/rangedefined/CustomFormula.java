package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A function registered with the spreadsheet: its name and the number of arguments it takes.
 */
public class CustomFormula implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private int minArgs;

	private int maxArgs;

	/**
	 * Both bounds are kept as given; nothing here checks that minArgs is at most maxArgs.
	 */
	public CustomFormula(String name, int minArgs, int maxArgs) {
		this.name = name;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public String getName() {
		return name;
	}

	public int getMinArgs() {
		return minArgs;
	}

	public int getMaxArgs() {
		return maxArgs;
	}
}
