/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.Plugin;

/** The settings of a form: its entity and application. */
public class FormConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	private String formId;
	private String entityTypeId;
	private String bizAppNumber;
	private String caption;
	private final List<Plugin> plugins = new ArrayList<>();
	private final Map<String, String> controlTypes = new HashMap<>();

	public FormConfig() {
	}

	public FormConfig(String formId, String entityTypeId, String bizAppNumber) {
		this.formId = formId;
		this.entityTypeId = entityTypeId;
		this.bizAppNumber = bizAppNumber;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getBizAppNumber() {
		return bizAppNumber;
	}

	public void setBizAppNumber(String bizAppNumber) {
		this.bizAppNumber = bizAppNumber;
	}

	/** The plug-ins the form is set up with, in order. */
	public List<Plugin> getPlugins() {
		return plugins;
	}

	/** The kind (class name) of the form's controls, by key, as the form's layout declares them. */
	public Map<String, String> getControlTypes() {
		return controlTypes;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
