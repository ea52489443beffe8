/*
 * Carries the outcome of a field-override check: the resulting member, an error message and a flag
 * telling whether the data or entry is skipped. All three are given together to the constructor,
 * and each can be changed later through its setter.
 */
package kd.epm.eb.business.dataintegration.entity;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 字段覆盖结果
 */
public class FieldValCoverResult {
	/*
		集成分录中维度成员，经过字段覆盖判定后的目标成员
	 */
	private Member resultMember;
	/*
		错误描述
	 */
	private String errorMessage;
	/*
		是否过滤数据或集成分录
	 */
	private boolean byPass;

	public FieldValCoverResult(Member resultMember, String errorMessage, boolean byPass) {
		this.resultMember = resultMember;
		this.errorMessage = errorMessage;
		this.byPass = byPass;
	}

	public Member getResultMember() {
		return resultMember;
	}

	public void setResultMember(Member resultMember) {
		this.resultMember = resultMember;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isByPass() {
		return byPass;
	}

	public void setByPass(boolean byPass) {
		this.byPass = byPass;
	}
}
