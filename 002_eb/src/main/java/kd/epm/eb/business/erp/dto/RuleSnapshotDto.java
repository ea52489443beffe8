/*
 * Bundles a linkage rule snapshot: the rule set, its business content rows, the functions its
 * formulas use and the formula conditions. All four start null and are filled only through setters
 * that return this for chaining.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;

/**
 *
 * @description 规则快照(联动)
 *
 */
public class RuleSnapshotDto implements Serializable {

	/**
	 * Fixed version id keeps serialized snapshots readable while the class changes compatibly.
	 */
	private static final long serialVersionUID = -1L;
	
	/**
	 * 接口制度
	 */
	private EbBizruleset ebBizruleset;
	
	
	/**
	 * 业务内容表
	 */
	private List<EbBizruleformulaacc> ebBizruleformulaaccList;
	
	
	/**
	 * 联动规则公式中使用到的函数
	 */
	private List<EbRulefunction> ebRulefunctionList;
	
	
	/**
	 * 公式条件
	 */
	private List<FormulaCondition> formulaConditionList;

	public EbBizruleset getEbBizruleset() {
		return ebBizruleset;
	}

	/**
	 * The setters keep the given objects and lists by reference, so later changes made by the
	 * caller are visible in the snapshot.
	 */
	public RuleSnapshotDto setEbBizruleset(EbBizruleset ebBizruleset) {
		this.ebBizruleset = ebBizruleset;
		return this;
	}

	public List<EbBizruleformulaacc> getEbBizruleformulaaccList() {
		return ebBizruleformulaaccList;
	}

	public RuleSnapshotDto setEbBizruleformulaaccList(List<EbBizruleformulaacc> ebBizruleformulaaccList) {
		this.ebBizruleformulaaccList = ebBizruleformulaaccList;
		return this;
	}

	public List<EbRulefunction> getEbRulefunctionList() {
		return ebRulefunctionList;
	}

	public RuleSnapshotDto setEbRulefunctionList(List<EbRulefunction> ebRulefunctionList) {
		this.ebRulefunctionList = ebRulefunctionList;
		return this;
	}

	public List<FormulaCondition> getFormulaConditionList() {
		return formulaConditionList;
	}

	public RuleSnapshotDto setFormulaConditionList(List<FormulaCondition> formulaConditionList) {
		this.formulaConditionList = formulaConditionList;
		return this;
	}



}
