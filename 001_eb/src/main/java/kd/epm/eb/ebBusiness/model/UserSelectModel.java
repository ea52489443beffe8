/*
 * Stores a user's last choices as a plain serializable bean. Every setter only stores its argument
 * and every getter returns it as stored, so nothing here checks, converts or defaults a value.
 */
package kd.epm.eb.ebBusiness.model;

import java.io.Serializable;

import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

/**
 * What a user last chose in an application (model, entity, year, period, scenario, currency,
 * version), kept per user, application and form.
 */
public class UserSelectModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	/**
	 * Each choice from model through version is held as a String and stays null until it is set.
	 */
	private String model;

	private String org;

	private String currency;

	/**
	 * The only Long field; it stays null until set.
	 */
	private Long modifier;

	private String period;

	private String scene;

	private String year;

	private String version;

	/**
	 * Can hold only a constant of ApplicationTypeEnum or null.
	 */
	private ApplicationTypeEnum application;

	/**
	 * A primitive flag, so a new object starts with false; spConfig starts the same way.
	 */
	private boolean onlyModel;

	private String formid;

	/** A period chosen on the configuration page is saved even when it is cleared. */
	private boolean spConfig;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Long getModifier() {
		return modifier;
	}

	public void setModifier(Long modifier) {
		this.modifier = modifier;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getScene() {
		return scene;
	}

	public void setScene(String scene) {
		this.scene = scene;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public ApplicationTypeEnum getApplication() {
		return application;
	}

	public void setApplication(ApplicationTypeEnum application) {
		this.application = application;
	}

	public boolean isOnlyModel() {
		return onlyModel;
	}

	public void setOnlyModel(boolean onlyModel) {
		this.onlyModel = onlyModel;
	}

	public String getFormid() {
		return formid;
	}

	public void setFormid(String formid) {
		this.formid = formid;
	}

	public boolean isSPConfig() {
		return spConfig;
	}

	public void setSPConfig(boolean spConfig) {
		this.spConfig = spConfig;
	}
}
