package kd.epm.eb.algo.olap;

/**
 * Stand-in for the platform's MDX calculation engine (kd.epm.eb.algo.olap, which can't be had): a dimension
 * of a cube, by its short name and its caption (the model's dimension number).
 */
public class Dimension {

	private final String name;
	private final String caption;

	public Dimension(String name, String caption) {
		this.name = name;
		this.caption = caption;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}
}
