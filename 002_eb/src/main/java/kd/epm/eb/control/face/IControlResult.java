/*
 * Gathers the outcome of a control request. It holds a ControlResultEnum result, a code, a list of
 * IResultCause entries added one at a time or in bulk, a map of warning details, and a flag for
 * showing an over-budget message.
 */
package kd.epm.eb.control.face;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 为了说明控制结果，对于不同的结果可能需要再发起时做其他处理，比如流程的绕过与自动日志
 *
 */
public interface IControlResult {

	/**
	 * 控制结果
	 * 
	 * @return
	 */
	@SdkDeprecated
	ControlResultEnum getResult();

	void setResult(ControlResultEnum result);

	/**
	 * 错误码
	 * 
	 * @return
	 */
	@SdkDeprecated
	String getCode();

	void setCode(String code);

	/**
	 * addCause and addCauses both feed the list that getCause returns.
	 */
	List<IResultCause> getCause();

	void addCause(IResultCause cause);

	void addCauses(Collection<IResultCause> causes);

	/**
	 * 预警类消息
	 * 
	 * @return
	 */
	@SdkDeprecated
	Map<String, Object> getWarningResult();

	void setWarningResult(Map<String, Object> warningresult);

	/**
	 * Returns a boxed Boolean, so it may be null when the flag was never set.
	 */
	Boolean getShowBeyondMessage();

	void setShowBeyondMessage(Boolean showBeyondMessage);
}
