/*
 * Holds the switches that decide which steps one control request runs: querying or calculating the
 * balance, occupying, executing or returning budget, and handling entry deletion, re-occupation,
 * per-entry deduction, negative occupation and plugin calls.
 */
package kd.epm.eb.control.face;

public interface IControlManager {

	boolean isStandard();

	void setStandard(boolean standard);

	boolean isReturnBudget();

	void setReturnBudget(boolean returnBudget);

	boolean isQueryBalance();

	void setQueryBalance(boolean queryBalance);

	/**
	 * 是否计算余额 true: 先校验余额，再处理占用执行 false: 不处理余额，只处理占用执行
	 */
	boolean isCalcBalance();

	void setCalcBalance(boolean calcBalance);

	boolean isOccupation();

	void setOccupation(boolean occupation);

	boolean isExecute();

	void setExecute(boolean execute);

	/**
	 * These Boolean (boxed) getters may yield null, so unboxing one straight into a boolean can
	 * throw NullPointerException.
	 */
	Boolean isValidBalance();

	void setValidBalance(Boolean validBalance);

	boolean isUserRequest();

	void setUserRequest(boolean userRequest);

	Boolean isDelentry();

	void setDelEntry(Boolean isDelEntry);

	void setOccAgain(Boolean occAgain);
	
	Boolean canOccAgain();
	
	void setDeductByEntry(Boolean deductByEntry);
	
	Boolean getDeductByEntry();

	boolean isNegativeOcc();

	void setNegativeOcc(boolean negativeOcc);

	boolean isForPlugin();

	/**
	 * The setter takes a Boolean, but isForPlugin returns a primitive boolean.
	 */
	void setForPlugin(Boolean forPlugin);

}
