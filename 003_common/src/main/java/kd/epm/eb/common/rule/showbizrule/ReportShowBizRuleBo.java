/*
 * Holds one business rule prepared for display on a report: its id, name, number and formula text,
 * the functions it uses, the left-hand member and its dataset, the right-hand members, a view map
 * and the analysis context. Only the main dimension number and the right members can be read back
 * here. Every other field is filled through its setter.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class ReportShowBizRuleBo {

    private String formulaString;
    private List<RuleFunction> function;
    private Long id;
    private Long leftDataSetId;
    private ReportShowBizRuleMemberBo leftMember;
    /**
     * Sets of member numbers, one set per string key, for the left side.
     */
    private Map<String, Set<String>> leftMemberCollect;
    private String mainDimensionNum;
    private String name;
    private String number;
    /**
     * Entries are typed as Object, so readers must cast each one themselves.
     */
    private ArrayList<Object> rightMembers;
    /**
     * Long values keyed by string.
     */
    private Map<String, Long> viewMap;
    private AnalysisContext analysisContext;

    public ReportShowBizRuleBo() {
    }

    public String getMainDimensionNum() {
        return mainDimensionNum;
    }

    public ArrayList<Object> getRightMembers() {
        return rightMembers;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public void setFunction(List<RuleFunction> function) {
        this.function = function;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public void setLeftMember(ReportShowBizRuleMemberBo leftMember) {
        this.leftMember = leftMember;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public void setMainDimensionNum(String mainDimensionNum) {
        this.mainDimensionNum = mainDimensionNum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Takes an ArrayList rather than any List, and stores the given list itself.
     */
    public void setRightMembers(ArrayList<Object> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }
}
