/*
 * The newer result-row type. It holds one value string instead of a left and right pair, plus an
 * int examinetype, and children of its own type. All fields are plain properties with no logic.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import java.util.Map;

public class ExamineCheckResultRowNew {

    private List<ExamineCheckResultRowNew> childRows;
    private Map<String, String> diffMembers;
    /**
     * A primitive int, so it defaults to 0 when never set.
     */
    private int examinetype;
    private String memberKey;
    private String name;
    /**
     * A single text value; no parsing or formatting happens here.
     */
    private String value;

    public ExamineCheckResultRowNew() {
    }

    public void setChildRows(List<ExamineCheckResultRowNew> childRows) {
        this.childRows = childRows;
    }

    public void setDiffMembers(Map<String, String> diffMembers) {
        this.diffMembers = diffMembers;
    }

    public void setExaminetype(int examinetype) {
        this.examinetype = examinetype;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Defaults to false until setIntersection is called.
     */
    private boolean intersection;

    public boolean isIntersection() {
        return intersection;
    }

    public void setIntersection(boolean intersection) {
        this.intersection = intersection;
    }

    /**
     * Null until setChildRows is called; treat null as having no children.
     */
    public List<ExamineCheckResultRowNew> getChildRows() {
        return childRows;
    }

    public Map<String, String> getDiffMembers() {
        return diffMembers;
    }

    public int getExaminetype() {
        return examinetype;
    }
}
