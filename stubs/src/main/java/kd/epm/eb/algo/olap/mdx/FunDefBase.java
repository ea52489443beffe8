package kd.epm.eb.algo.olap.mdx;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): the base of a
 * custom function: name, signature, description and the flags of its return and argument types.
 */
public abstract class FunDefBase implements FunDef {

	private final String name;
	private final String signature;
	private final String description;
	private final String flags;

	protected FunDefBase(String name, String signature, String description, String flags) {
		this.name = name;
		this.signature = signature;
		this.description = description;
		this.flags = flags;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getSignature() {
		return signature;
	}

	public String getDescription() {
		return description;
	}

	public String getFlags() {
		return flags;
	}
}
