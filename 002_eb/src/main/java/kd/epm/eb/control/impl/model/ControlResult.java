/*
 * Mutable outcome of a control check that callers fill step by step: a result defaulting to
 * BEYOND, a code, a list of causes, a warning map and a show-beyond-message flag defaulting to
 * false. Causes enter only through addCause and addCauses and are read back through a read-only
 * view.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;
import kd.sdk.annotation.SdkDeprecated;

public class ControlResult implements IControlResult, Serializable {
	private static final long serialVersionUID = -7896971536789530201L;
	/**
	 * 控制结果
	 */
	private ControlResultEnum result = ControlResultEnum.BEYOND;

	@Override
	@SdkDeprecated
	public ControlResultEnum getResult() {
		return result;
	}
	
	@Override
	public void setResult(ControlResultEnum result) {
		this.result = result;
	}
	
	/**
	 * 控制代码
	 */
	private String code = null;
	@Override
	public void setCode(String code) {
		this.code = code;
	}
	@Override
	@SdkDeprecated
	public String getCode() {
		return code;
	}
	
	/**
	 * 控制结果的原因
	 */
	private List<IResultCause> causes = new ArrayList<>();
	
	@Override
	public List<IResultCause> getCause() {
		// The view is read-only but live, so causes added later still show through it.
		return Collections.unmodifiableList(causes);
	}
	
	@Override
	public void addCause(IResultCause cause) {
		// Null causes are dropped.
		if (cause != null)
			causes.add(cause);
	}

	@Override
	public void addCauses(Collection<IResultCause> causes) {
		// A null or empty collection is ignored; its elements are added without the per-item null
		// check that addCause makes.
		if (causes == null || causes.isEmpty()) {
			return;
		}
		this.causes.addAll(causes);
	}
	
	private Map<String, Object> warningResult = new HashMap<>();

	@Override
	public Map<String, Object> getWarningResult() {
		// Returns the live map; the setter swaps the reference and accepts null.
		return this.warningResult;
	}

	@Override
	public void setWarningResult(Map<String, Object> warningResult) {
		this.warningResult = warningResult;
	}
	
	private Boolean showBeyondMessage = false;

	@Override
	public Boolean getShowBeyondMessage() {
		return showBeyondMessage;
	}

	@Override
	public void setShowBeyondMessage(Boolean showBeyondMessage) {
		this.showBeyondMessage = showBeyondMessage;
		
	}
	
}
