/*
 * Adds a batch call's bill ids, model ids and control schemes to the single-call parameter. The
 * getters return the fields exactly as they were set, without copies.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.control.face.IBatchControlParameter;
import kd.epm.eb.control.impl.model.BgControlScheme;

public class BatchControlParameter extends ControlParameter implements IBatchControlParameter {

	private static final long serialVersionUID = 1L;

	private Set<String> bizIds = null;

	/**
	 * Both model ids start at 0, not null, when they are never set.
	 */
	private Long bizModelId = 0L;

	private Long bussModelId = 0L;

	/**
	 * Transient: the schemes are left out when the parameter is serialized and come back as null,
	 * the same as if they had never been loaded.
	 */
	private transient Map<String, Collection<BgControlScheme>> schemes = null;

	@Override
	public void setBizIds(Set<String> bizIds) {
		this.bizIds = bizIds;
	}

	@Override
	public Set<String> getBizIds() {
		return bizIds;
	}

	@Override
	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}

	@Override
	public Long getBizModelId() {
		return bizModelId;
	}

	@Override
	public void setBussModelId(Long bussModelId) {
		this.bussModelId = bussModelId;
	}

	@Override
	public Long getBussModelId() {
		return bussModelId;
	}

	@Override
	public void setSchemes(Map<String, Collection<BgControlScheme>> schemes) {
		this.schemes = schemes;
	}

	@Override
	public Map<String, Collection<BgControlScheme>> getSchemes() {
		return schemes;
	}
}
