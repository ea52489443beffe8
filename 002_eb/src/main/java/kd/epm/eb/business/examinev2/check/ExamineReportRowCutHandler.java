/*
 * Trims the result rows of one examine rule to a sample: lists of at most maxRow rows are left
 * alone, and longer ones are replaced by a copy of their first samplingRow rows.
 */
package kd.epm.eb.business.examinev2.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;

/**
 * 审核结果行的裁剪：一条审核规则的结果行超过最大行数时，只保留前面的抽样行数（结果行已按检查结果由差到好排好）
 */
public class ExamineReportRowCutHandler {

    private static final Log log = LogFactory.getLog(ExamineReportRowCutHandler.class);

    private final int maxRow;

    private final int samplingRow;

    public ExamineReportRowCutHandler(Integer maxRow, Integer samplingRow) {
        // Both limits are unboxed here, so null arguments fail at construction.
        this.maxRow = maxRow;
        this.samplingRow = samplingRow;
    }

    public void handler(ExamineCheckResultForExamine examineCheckResultForExamine) {
        List<ExamineCheckResultItem> items = examineCheckResultForExamine.getExamineCheckResultItemList();
        if (items == null || items.size() <= maxRow) {
            return;
        }
        log.info("examine " + examineCheckResultForExamine.getExamineNumber() + " has " + items.size()
                + " result rows, more than " + maxRow + ", keep " + samplingRow);
        // Example: maxRow 1000, samplingRow 100 and 1500 rows keep rows 0 to 99; the copy detaches
        // the kept rows from the original list.
        examineCheckResultForExamine.setExamineCheckResultItemList(new ArrayList<>(items.subList(0, Math.min(samplingRow, items.size()))));
    }
}
