/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.SpreadPostDataInfo;

/** An event of a spreadsheet control, with the data it posted. Its source is the Spread control. */
public class SpreadEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final SpreadPostDataInfo postData;

	public SpreadEvent(Object source, SpreadPostDataInfo postData) {
		super(source);
		this.postData = postData;
	}

	public SpreadPostDataInfo getPostData() {
		return postData;
	}
}
