/*
 * Maps each snapshot strategy code to the class of the service that builds its snapshot. Every
 * constant pairs a code string with a subclass of AbstractSchemeDisCreateSnapService. The enum
 * holds Class objects, not instances, so creating a service is left to whoever reads
 * getCreateSnapshotService. DATASET has no service class.
 */
package kd.epm.eb.business.erp.enums;

import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.business.erp.dis.SchemeDisBizRuleCreateSnapshotService;
import kd.epm.eb.business.erp.dis.SchemeDisDimensionCreateSnapshotService;
import kd.epm.eb.business.erp.dis.SchemeDisExamineCreateSnapshotService;
import kd.epm.eb.business.erp.dis.SchemeDisMemberCreateSnapshotService;
import kd.epm.eb.business.erp.dis.SchemeDisPropertyCreateSnapshotService;
import kd.epm.eb.business.erp.dis.SchemeDisRelationCreateSnapshotService;
import kd.epm.eb.business.erp.dis.SchemeDisTemplateCreateSnapshotService;
import kd.epm.eb.business.erp.dis.SchemeDisVariableCreateSnapshotService;

/**
 * @description: eb快照策略实现类
 */
public enum  EbStrategyEnum {
    // 维度
    DIMENSION("eb_dim", SchemeDisDimensionCreateSnapshotService.class),
    // 维度成员
    MEMBER("eb_member", SchemeDisMemberCreateSnapshotService.class),
    // 模型下的数据集
    DATASET("eb_dataset", null),
    // 模板
    TEMPLATE("eb_template", SchemeDisTemplateCreateSnapshotService.class),
    // 业务规则
    BIZ_RULE("eb_bizrule", SchemeDisBizRuleCreateSnapshotService.class),
    // 审核规则
    EXAMINE("eb_examine", SchemeDisExamineCreateSnapshotService.class),
    // 关联设置
    RELATION("eb_relation", SchemeDisRelationCreateSnapshotService.class),
    // 自定义属性
    PROPERTY("eb_property", SchemeDisPropertyCreateSnapshotService.class),
    // 变量
    VARIABLE("eb_variable", SchemeDisVariableCreateSnapshotService.class),

    /**
     * Ends the constant list; the trailing comma after VARIABLE is allowed before this semicolon.
     */
    ;
    private final String number;
    /**
     * Bounded to subclasses of AbstractSchemeDisCreateSnapService, so only such classes can be
     * registered here.
     */
    private final Class<? extends AbstractSchemeDisCreateSnapService> createSnapshotService;

    EbStrategyEnum(String number, Class<? extends AbstractSchemeDisCreateSnapService> createSnapshotService) {
        this.number = number;
        this.createSnapshotService = createSnapshotService;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Returns null for DATASET, so a caller that instantiates the class must check for null first.
     */
    public Class<? extends AbstractSchemeDisCreateSnapService> getCreateSnapshotService() {
        return createSnapshotService;
    }
}
