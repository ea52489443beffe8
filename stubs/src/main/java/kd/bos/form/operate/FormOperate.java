/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** An operation started from a form (save, delete, a custom key ...): the source of its events. */
public class FormOperate {
	private String operateKey;
	private String entityId;
	private transient IFormView view;

	public FormOperate() {
	}

	public FormOperate(String operateKey, String entityId, IFormView view) {
		this.operateKey = operateKey;
		this.entityId = entityId;
		this.view = view;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}
}
