/*
 * Keeps the member items of one result row in insertion order, keyed by memberKey.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 审核结果的一行：行内各取数项，按成员组合标识（memberKey）存放；同一标识只留第一次出现的
 */
public class ReportShowExamineRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, ReportShowExamineMemberBo> examineMemberBoMap = new LinkedHashMap<>(16);

    public void addReportShowExamineMemberBo(ReportShowExamineMemberBo memberBo) {
        // putIfAbsent keeps the first item for each memberKey, so a later item with the same key
        // is dropped along with its value.
        examineMemberBoMap.putIfAbsent(memberBo.getMemberKey(), memberBo);
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }
}
