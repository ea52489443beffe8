/*
 * Holds state shared while one examine formula is written out as panel segments: a rule key and a
 * member-display map that callers set, and a counter for segment keys.
 */
package kd.epm.eb.business.examinev2;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;

/**
 * 审核公式按段输出（审核结果面板）的环境：审核规则编码、本行各取数项的展示信息（按成员组合标识），
 * 以及本次输出中唯一的段 key
 */
public class PanelEnvironment {

    private String ruleKey;

    private Map<String, ReportShowExamineMemberBo> examineMemberBoMap = new HashMap<>(16);

    /**
     * Each call to createKey returns the next value, panel_0 then panel_1, and a new instance
     * starts again at panel_0.
     */
    private int keySeq = 0;

    /**
     * 生成本次输出中唯一的展示段key
     */
    public String createKey() {
        return "panel_" + (keySeq++);
    }

    public String getRuleKey() {
        return ruleKey;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }

    public void setExamineMemberBoMap(Map<String, ReportShowExamineMemberBo> examineMemberBoMap) {
        this.examineMemberBoMap = examineMemberBoMap;
    }
}
