/*
 * Keeps report-section variables in step with the template they point to. After a template save,
 * each section variable that references the template gets the template's current number and name.
 * The singleton is created on first use through its holder class.
 */
package kd.epm.eb.business.analyzeReport.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * 分析报告工具类
 */
public class AnalyseReportUtil {

    /** 分析报告变量 */
    public static final String ENTITY_REPORT_VAR = "eb_analysereportvar";

    private AnalyseReportUtil() {
    }

    private static class InnerClass {
        private final static AnalyseReportUtil instance = new AnalyseReportUtil();
    }

    public static AnalyseReportUtil getInstance() {
        return InnerClass.instance;
    }

    /**
     * 模板保存后，引用该模板的报表切片变量同步模板的编码和名称
     */
    public void upRptSection4TempChange(ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getTemplateBaseInfo() == null) {
            return;
        }
        BgTemplate template = templateModel.getTemplateBaseInfo();
        // A null or zero id is taken as an unsaved template and skipped.
        if (template.getId() == null || template.getId() == 0L) {
            return;
        }
        QFilter filter = new QFilter("type", "=", VariableTypeEnum.RptSection.getMetadata());
        filter.and(new QFilter("template", "=", template.getId()));
        DynamicObject[] sections = BusinessDataServiceHelper.load(ENTITY_REPORT_VAR, "id,type,template,templatenumber,templatename", filter.toArray());
        List<DynamicObject> changed = new ArrayList<>(sections.length);
        for (DynamicObject section : sections) {
            // Values are compared as text through String.valueOf, so a null number or name
            // compares as "null". A variable whose values are unchanged is not rewritten.
            boolean same = String.valueOf(template.getNumber()).equals(section.getString("templatenumber"))
                    && String.valueOf(template.getName()).equals(section.getString("templatename"));
            if (!same) {
                section.set("templatenumber", template.getNumber());
                section.set("templatename", template.getName());
                changed.add(section);
            }
        }
        // All changed variables are saved in one batch. Nothing is saved when no variable differs.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
