package kd.epm.eb.algo.olap;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): which cells
 * a scoped member expression applies to: leaves only, non-leaves only, or all.
 */
public enum LeafFeature {
	LEAF, NOTLEAF, ALL;

	/** The constant of this name, case ignored; null for an unknown or null name. */
	public static LeafFeature of(String name) {
		for (LeafFeature value : values()) {
			if (value.name().equalsIgnoreCase(name)) {
				return value;
			}
		}
		return null;
	}
}
