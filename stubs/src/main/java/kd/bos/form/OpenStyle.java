/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.io.Serializable;

/** How and where a form is opened. */
public class OpenStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	private ShowType showType = ShowType.Default;
	private String targetKey;
	private FloatingDirection floatingDirection;
	private StyleCss inlineStyleCss;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}

	public FloatingDirection getFloatingDirection() {
		return floatingDirection;
	}

	public void setFloatingDirection(FloatingDirection floatingDirection) {
		this.floatingDirection = floatingDirection;
	}

	public StyleCss getInlineStyleCss() {
		return inlineStyleCss;
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
		this.inlineStyleCss = inlineStyleCss;
	}

	@Override
	public String toString() {
		return showType + (targetKey == null ? "" : "@" + targetKey);
	}
}
