package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

/**
 * Stand-in for the other application (epbs, which can't be had): a distribution strategy of
 * a model (entity epbs_mc_strategy): master strategies send, target ones receive; whether the
 * receiver may modify records or add subordinate members.
 */
public class McStrategyBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private boolean master;
	private boolean modify;
	private boolean addSub;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	public boolean isAddSub() {
		return addSub;
	}

	public void setAddSub(boolean addSub) {
		this.addSub = addSub;
	}
}
