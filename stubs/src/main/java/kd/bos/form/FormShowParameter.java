/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

/** What a form is opened with: its id, caption, page ids, custom parameters, style and callback. */
public class FormShowParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String formId;
	private String caption;
	private String pageId;
	private String parentPageId;
	private String parentFormId;
	private String appId;
	private boolean showTitle = true;
	private boolean showClose = true;
	private boolean hasRight;
	private OperationStatus status = OperationStatus.ADDNEW;
	private OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;
	private Map<String, Object> customParams = new LinkedHashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getFormName() {
		return caption == null ? formId : caption;
	}

	/** A page id is given out the first time it is asked for. */
	public String getPageId() {
		if (pageId == null) {
			pageId = UUID.randomUUID().toString().replace("-", "");
		}
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean isShowClose() {
		return showClose;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	/** A show parameter from open settings: formId, caption, pageId, parentPageId; the rest become custom parameters. */
	public static FormShowParameter createFormShowParameter(Map<String, Object> settings) {
		FormShowParameter p = new FormShowParameter();
		for (Map.Entry<String, Object> e : settings.entrySet()) {
			String value = e.getValue() == null ? null : String.valueOf(e.getValue());
			switch (e.getKey()) {
			case "formId":
				p.setFormId(value);
				break;
			case "caption":
				p.setCaption(value);
				break;
			case "pageId":
				p.setPageId(value);
				break;
			case "parentPageId":
				p.setParentPageId(value);
				break;
			default:
				p.setCustomParam(e.getKey(), e.getValue());
			}
		}
		return p;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams == null ? new LinkedHashMap<>() : new LinkedHashMap<>(customParams);
	}

	public FormConfig getFormConfig() {
		return FormMetadataCache.getFormConfig(formId);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{formId=" + formId + ", caption=" + caption + ", status=" + status
				+ ", openStyle=" + openStyle + ", customParams=" + customParams + ", closeCallBack=" + closeCallBack + "}";
	}
}
