package kd.epm.eb.common.erp;

/**
 * @Description 与ERP交互接口公共常量
 */
public interface ErpCommonConstant {

    /*主数据同步策略*/
    //维度同步策略
    String STRATEGY_EB_DIM = "eb_dim";
    //维度成员同步策略
    String STRATEGY_EB_MEMBER ="eb_member";

    /*基础数据同步策略*/
    //维度关系
    String STRATEGY_EB_RELATION ="eb_relation";
    //维度属性
    String STRATEGY_EB_PROPERTY ="eb_property";
    //变量
    String STRATEGY_EB_VARIABLE ="eb_variable";
    //填报数据模型
    String STRATEGY_EB_DATASET ="eb_dataset";
    //填报模版
    String STRATEGY_EB_TEMPLATE ="eb_template";
    //业务规则
    String STRATEGY_EB_BIZRULE ="eb_bizrule";
    //检核规则
    String STRATEGY_EB_EXAMINE ="eb_examine";

    /* 发布模型是否为ERP控制 */
    String ERP_CONTROL ="iserpcontrol";
    
}
