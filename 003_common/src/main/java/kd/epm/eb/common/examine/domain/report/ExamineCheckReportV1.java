/*
 * A serializable holder for one examine's outcome: its number, its result, and a list of the
 * member combinations that failed.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * Result of one examine on a report: the examine, its result, and the member combinations (dimension
 * number to member number) that did not pass.
 */
public class ExamineCheckReportV1 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String examineNumber;

    private ExamineCheckResultEnum examineCheckResultEnum;

    /**
     * Each map is one failed combination keyed by dimension number. The list starts empty, so the
     * getter is non-null unless it is set to null.
     */
    private List<Map<String, String>> noPassMembers = new ArrayList<>(8);

    public String getExamineNumber() {
        return examineNumber;
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public List<Map<String, String>> getNoPassMembers() {
        return noPassMembers;
    }

    /**
     * Replaces the list reference without copying it.
     */
    public void setNoPassMembers(List<Map<String, String>> noPassMembers) {
        this.noPassMembers = noPassMembers;
    }
}
