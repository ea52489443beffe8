package kd.epm.eb.common.examine.domain.report;

import java.util.List;
import java.util.Map;

public class ExamineCheckResultRowNew {

    private List<ExamineCheckResultRowNew> childRows;
    private Map<String, String> diffMembers;
    private int examinetype;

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
}
