/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.io.Serializable;

/** Inline size of an opened form. */
public class StyleCss implements Serializable {
	private static final long serialVersionUID = 1L;
	private String width;
	private String height;

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	@Override
	public String toString() {
		return "{width=" + width + ", height=" + height + "}";
	}
}
