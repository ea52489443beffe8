/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ContainerAp;

/** A flex panel: direction, wrap, grow and shrink, width. */
public class FlexPanelAp extends ContainerAp<FlexPanelAp> {
	private static final long serialVersionUID = 1L;

	public void setGrow(Integer grow) {
		props.put("grow", grow);
	}

	public void setShrink(Integer shrink) {
		props.put("shrink", shrink);
	}

	public void setDirection(String direction) {
		props.put("direction", direction);
	}

	public void setWrap(boolean wrap) {
		props.put("wrap", wrap);
	}

	public void setWidth(LocaleString width) {
		props.put("width", width == null ? null : width.toString());
	}
}
