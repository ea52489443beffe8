/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.tree;

import java.io.Serializable;

/** A small label shown beside a tree node's text. */
public class TreeNodeLabel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String text;
	private String foreColor;
	private String backColor;

	public TreeNodeLabel() {
	}

	public TreeNodeLabel(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getForeColor() {
		return foreColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public String getBackColor() {
		return backColor;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}
}
