/*
 * Mutable per-run state for an integration step: the current batch of source rows and produced
 * target rows, whether reading has ended, and running success, failure, skip and sync totals.
 * Setting the source rows also updates the source row count, so the two agree unless
 * setSourceRowCount is called directly. The copy constructor shares the same list objects rather
 * than duplicating them, so a change made to a list through one context shows in the other.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.List;

public class IntegrationCusContext {

	/**
	 * 源数据
	 */
	private List sourceRowData;

	/**
	 * 结果数据
	 */
	private List targetRowData;

	/**
	 * 结果数据条数
	 */
	private Integer targetRowCount = null;

	/**
	 * 读数据是否结束
	 */
	private boolean endRead;

	/**
	 * 源数据量倍率
	 */
	private int sourceDataCountDiv = 1;

	/**
	 * 写入成功
	 */
	private int successCnt = 0;

	/**
	 * 写入失败/过滤条数
	 */
	private int failCnt = 0;

	/**
	 * 同步总条数
	 */
	private int synCount = 0;

	/**
	 * 跳过条数
	 */
	private int passCount = 0;

	/**
	 * 是否计算同步总数，默认true
	 */
	private boolean calculateSynCount = true;

	public IntegrationCusContext() {

	}

	/**
	 * Copies every field except sourceRowCount, which starts at 0 in the copy until
	 * setSourceRowData or setSourceRowCount runs on it.
	 */
	public IntegrationCusContext(IntegrationCusContext context) {
		this.sourceRowData = context.sourceRowData;
		this.targetRowData = context.targetRowData;
		this.targetRowCount = context.targetRowCount;
		this.endRead = context.endRead;
		this.sourceDataCountDiv = context.sourceDataCountDiv;
		this.successCnt = context.successCnt;
		this.failCnt = context.failCnt;
		this.synCount = context.synCount;
		this.calculateSynCount = context.calculateSynCount;
		this.passCount = context.passCount;
	}

	public boolean isEndRead() {
		return endRead;
	}

	public void setEndRead(boolean endRead) {
		this.endRead = endRead;
	}

	public List getSourceRowData() {
		return sourceRowData;
	}

	public void setSourceRowData(List sourceRowData) {
		this.sourceRowData = sourceRowData;
		// A null list counts as 0 rows instead of throwing.
		setSourceRowCount(this.sourceRowData != null ? this.sourceRowData.size() : 0);
	}

	private int sourceRowCount = 0;

	public void setSourceRowCount(int sourceRowCount) {
		this.sourceRowCount = sourceRowCount;
	}

	public int getSourceRowCount() {
		return sourceRowCount;
	}

	public List getTargetRowData() {
		return targetRowData;
	}

	public void setTargetRowData(List targetRowData) {
		this.targetRowData = targetRowData;
	}

	public Integer getTargetRowCount() {
		return targetRowCount;
	}

	public void setTargetRowCount(Integer targetRowCount) {
		this.targetRowCount = targetRowCount;
	}

	public int getSuccessCnt() {
		return successCnt;
	}

	public void setSuccessCnt(int successCnt) {
		this.successCnt = successCnt;
	}

	public int getFailCnt() {
		return failCnt;
	}

	public void setFailCnt(int failCnt) {
		this.failCnt = failCnt;
	}

	public int getSourceDataCountDiv() {
		return sourceDataCountDiv;
	}

	public void setSourceDataCountDiv(int sourceDataCountDiv) {
		this.sourceDataCountDiv = sourceDataCountDiv;
	}

	//获取同步总条数
	public int getSynCount() {
		return synCount;
	}

	public void setSynCount(int synCount) {
		this.synCount = synCount;
	}

	//是否计算同步总条数
	public boolean isCalculateSynCount() {
		return calculateSynCount;
	}

	//设置是否计算同步总条数
	public void setCalculateSynCount(boolean calculateSynCount) {
		this.calculateSynCount = calculateSynCount;
	}

	public int getPassCount() {
		return passCount;
	}

	public void setPassCount(int passCount) {
		this.passCount = passCount;
	}
}
