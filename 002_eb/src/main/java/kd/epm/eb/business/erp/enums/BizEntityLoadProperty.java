package kd.epm.eb.business.erp.enums;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * @description: 业务实体加载属性
 */
public enum  BizEntityLoadProperty {

    // 维度
    EB_DIMENSION("epm_dimension", "id,number,name,shortnumber,description,dseq,issysdimension,membermodel,membertable,fieldmapped,version",false),
    // 维度分组
    EB_VIEWGROUP("eb_dimensionview_group", "id,number,name,defaultview.id,type,parent.id,dimension.id,source", false),
    // 维度视图
    EB_DIMENSION_VIEW("eb_dimensionview","id,number,name,level,dseq,longnumber,version,description,viewgroup.id,dimension.id", false),
    // 模型下的数据集目录
    EB_DATASET_CATEGORY("eb_datasetcatalog", "id,number,name,parent.id,description", false),
    // 模型下的数据集
    EB_DATASET("eb_dataset", "id,number,name,catalog.id,description,entryentity.datasetdim,entryentity.datasetdim.id,entryentity.seq", false),
    // 视图成员
    MEMBER_VIEWMEMBER("eb_viewmember", "id,number,name,dseq,isleaf,membersource,parent.id,parent.memberid,aggoprt,mergernode,isinnerorg,isouterorg,isoffsetentry,status,enable,memberid,simplename,disable,shownumber,refview.id,currency,showchildren,showself", false),
    // 实体
    MEMBER_ENTITY(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,shownumber,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,orgcode,owner,executor,mergernode,membersource,disable,isinnerorg,isouterorg,isoffsetentry,currency,offsetsource,convertscheme,copyfrom,showchildren,isexchangerate,storagetype", false),
    // 科目
    MEMBER_ACCOUNT(SysDimensionEnum.Account.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,accounttype,drcrdirect,entryentity.metric.id,entryentity.metricdescription,entryentity.skip,entryentity.databytime,entryentity.istopoly,entryentity.change,isrelated,relatedaccount.id,entryentity3.dimnumber,entryentity3.membernumber,entryentity3.source,entryentity3.dimid,entryentity3.memberid,partindex,ctformula,ctview,ctmember,datatype,entryentity1.defindimsension.id,dataset.id", false),
    // 预算期间
    MEMBER_BUDGERPERIOD(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,effmonth,effday,expmonth,expday,effdate,expdate,startdate,enddate", false),
    // 版本
    MEMBER_VERSION(SysDimensionEnum.Version.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,vtype,isactual", false),
    // 币别维度
    MEMBER_CURRENCY(SysDimensionEnum.Currency.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber", false),
    // 数据类型
    MEMBER_DATATYPE(SysDimensionEnum.DataType.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,parent.number,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,edittype,dataversion,datestart,bizmodel.id,bizmodel.number", false),
    // 变动类型
    MEMBER_CHANGETYPE(SysDimensionEnum.ChangeType.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,parent.number,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,entryentity_formul.formulview,entryentity_formul.formula,entryentity_formul.formulaname,datatype,isperioddistribution,showchildren", false),
    // 审计跟踪
    MEMBER_AUDITTRAIL(SysDimensionEnum.AuditTrail.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,parent.number,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,isdatacollect,use", false),
    // 指标维度
    MEMBER_METRIC(SysDimensionEnum.Metric.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,versiontype,datatype,isagg,use,comparemetric,calcrule,enumentryentity.enumnumber.enumname,enumentryentity.enummodel,enumentryentity.dimid,decimalnum,storagenodetail,showbyf7,selmulti", false),
    // 内部公司
    MEMBER_INTERNALCOMPANY(SysDimensionEnum.InternalCompany.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,parent.number,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,showchildren", false),
    // 自定义维度
    MEMBER_USERDEFINED(SysDimensionEnum.Project.getMemberTreemodel(), "id,number,name,status,enable,isleaf,parent.id,aggoprt,description,dseq,simplename,membersource,storagetype,disable,shownumber,showchildren", false),
    // 模板目录
    TEMPLATE_CATALOG("eb_templatecatalog", "id,number,name,parent.id,isleaf,sequence,modelorg,masterid,level,model.id,longnumber,enable,status", false),
    // 模板
    TEMPLATE("eb_templateentity","",true),
    // 报表通用样式
    TEMPLATE_STYLE("eb_templatestyle", "id,number,name,rowjson,coljson,celjson,titjson,attrjson,model", false),
    // 移动端
    TEMPLATE_MOB("eb_mobreportconfig","id,number,mobconfig,template.id",false),
    // 导出
    TEMPLATE_EXPORT("eb_exportinfo","id,template.id,spreadserial,createtime",false),
    // 模板组件仓库
    TEMPLATE_PART("eb_templatepart","id,number,name,status,enable,parttype,dseq,model,template",false),
    // 模板维度属性：报表分析
    TEMPLATE_DIM_PROPERTY("eb_dimproperty","",true),
    // 穿透描述
    TEMPLATE_WEAVE_DESC("eb_weavedescentity","id,template,desc",false),
    // 设置互斥
    TEMPLATE_EXCLUSIVE("eb_setexclusive","id,model,template,dimension",false),

    // 检查方案
    EB_EXAMINE("eb_examine","",true),
    // 检查目录
    EB_EXAMINE_CATALOG("eb_examinecategory","",true),
    // 关联设置
    DIM_RELATION_SCHEME("epm_dimensionrelation","id,number,name,update,enable,model.id,affectrange,dseq,version,entryentity.dimension,entryentity.dimview,entryentity.dimviews,entryentity.dimproperty,entryentity.seq",false),
    // 关联记录
    DIM_RELATION_RECORD("epm_dimmemberrelation", "id,relationid.id,model.id,dimension1,dimension2,dimension3,dimension4,dimension5,dimension6,dimension1range,dimension2range,dimension3range,dimension4range,dimension5range,dimension6range,dimension1view,dimension2view,dimension3view,dimension4view,dimension5view,dimension6view,startperiod,endperiod,status,modifier,modifytime,dseq", false),
    // 业务规则
    RULE_RECORD("eb_bizruleset",String.join(",", "id", "number", "name", "formulashow"),false),
    // 业务规则变量
    RULE_VARIABLE("eb_rule_varible","",true),
    // 自定义属性
    CUSTOM_PROPERTY("eb_customproperty","id,source,model,dimension,dseq,version,number,name",false),
    // 自定义属性成员
    CUSTOM_PROPERTY_VALUE("eb_custompropertyvalue","id,number,name,source,property,dseq", false),
    // 维度变量
    VARIABLE("eb_dimensionvariable", "id,number,name,dimension,model,dseq,billstatus", false),
    // 期间变量
    VARIABLE_VALUE("eb_periodvariable", "id,number,name,dimension,grouptype,basevariable,periodtype,offsettype,offset,defineperiod,description,parentid,model", false)
    ;

    /**
     * Metadata entity key. For the member constants it comes from
     * SysDimensionEnum.getMemberTreemodel() rather than a literal, so it depends on that enum's
     * value.
     */
    private final String entityNumber;
    /**
     * Comma-separated property paths to load. A dotted segment reaches into a referenced object or
     * an entry row, as in parent.id or entryentity.seq. RULE_RECORD builds its list with
     * String.join, which gives "id,number,name,formulashow". The list is empty for every constant
     * whose isLoadAll is true.
     */
    private final String loadProperties;
    // true 加载所有字段， false 是需要自己维护loadProperties
    private final boolean isLoadAll;

    /**
     * Stores the three values unchanged; the second argument becomes loadProperties.
     */
    BizEntityLoadProperty(String entityNumber, String propertyKeys, boolean isLoadAll) {
        this.entityNumber = entityNumber;
        this.loadProperties = propertyKeys;
        this.isLoadAll = isLoadAll;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getLoadProperties() {
        return loadProperties;
    }

    /**
     * True for TEMPLATE, TEMPLATE_DIM_PROPERTY, EB_EXAMINE, EB_EXAMINE_CATALOG and RULE_VARIABLE,
     * and each of these has an empty property list, so for them the flag decides what to load and
     * getLoadProperties does not.
     */
    public boolean isLoadAll() {
        return isLoadAll;
    }

    /**
     * Reverse lookup from an entity key to its constant by a linear scan in declaration order. If
     * two constants share an entity number, the one declared first wins. The comparison is
     * case-sensitive and exact.
     */
    public static BizEntityLoadProperty indexByEntityNumber(String entityNumber) {
        for (BizEntityLoadProperty loadProperty : BizEntityLoadProperty.values()) {
            if (loadProperty.getEntityNumber().equals(entityNumber)) {
                return loadProperty;
            }
        }
        // Returned when no constant matches, so callers must handle null before using the result.
        return null;
    }
}
