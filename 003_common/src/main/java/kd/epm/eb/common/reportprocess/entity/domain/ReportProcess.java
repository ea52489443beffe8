/*
 * Represents one report-process record, identified by template, entity, period, data type and
 * version, and maps it to and from the table t_eb_reportprocess. Factory methods build instances
 * from an ORM DynamicObject or an algo Row. Every constructor derives hashKey from the five
 * dimensions, and hashCode and equals rely on those same five values. The static SQL builders and
 * the instance param arrays must keep the same column order, so a column change has to be made in
 * both places. addOtherMessage then fills display names for a batch through one lookup query per
 * kind.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 
 * 一个报表流程，同一个个维度组成的就是一个流程。<br>
 * 
 */
public class ReportProcess implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    
    // 流程表有关，PK
    private Long id = 0L;
    private Long modelId = 0L;
    private Long entityViewId = 0L;
    /**
     * Defaults to an empty string; isReadOnly() compares it against the READONLY state number, so
     * status alone can make a process read-only.
     */
    private String status = "";
    
    // 流程表外键到的维度。
    private Long periodId = 0L;
    private Long dataTypeId = 0L;
    private Long versionId = 0L;
    private Long entityId = 0L;
    /**
     * The entity and template number and name fields are filled only by
     * createProcessFromDataSetRow(DynamicObject); the other factories leave them null.
     */
    private String entityNumber;
    private String entityName;
    private Long templateId = 0L;
    private String templateNumber;
    private String templateName;
    /**
     * Raw flag only; read it through isReadOnly(), which also checks status.
     */
    private boolean isReadOnly;

    // 中间引用的对象
    private ReportProcessQuote processQuote;

    // 创建、修改、提交及审批信息
    private Long creater = 0L;
    private Date createDate;
    private Long modifier = 0L;
    private String modifierName;
    private Date modifyDate;
    private Long submitUser = 0L;
    /**
     * Null until addOtherMessage looks up the user name for submitUser.
     */
    private String submitUserName;
    private Date submitDate;
    private Long submitEntity = 0L;
    /**
     * Null until addOtherMessage looks up the entity member name for submitEntity.
     */
    private String submitEntityName;
    private Long approveBillId = 0L;
    /**
     * Null until addOtherMessage looks up the approval bill for approveBillId.
     */
    private String billno;

    // 有关流程的唯一标识
    private String hashKey; // 用来标识唯一对象的hashCode，提升性能。

    // 字段字符串，有关报表的流程表
    public static final String TABLE_FIELD_KEYS = "fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater,"
            + " fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill";
    
    /**
     * Fifteen columns, in the exact order of getInsertParams; getInsertSql derives the placeholder
     * count by splitting this string on commas, so adding a column means adding a matching param
     * slot.
     */
    public static final String INSERT_FIELD_KEYS = "fid, fentity, fversion, fdatatype, fperiod, ftemplate, fmodel, fcreater, " + 
            "fcreatedate, fstatus, fsubmitentity, fsubmitdate, fsubmituser,fapprovebill,fupdatestatustime";

    /**
     * Sixteen columns, in the order getAddParams fills its array; unlike the insert keys, this
     * list has modifier and modify date but no fupdatestatustime.
     */
    public static final String ADD_FIELD_KEYS = "fid, fentity, fversion, fdatatype, fperiod, ftemplate, fmodel,fmodifier, fmodifydate, fcreater, fcreatedate, fstatus, fsubmitentity," + 
            " fsubmitdate, fsubmituser,fapprovebill";

    /**
     * Lists the same entity property names that createProcessFromDynamicObjectV2 reads.
     */
    public static final String BASEDATA_FIELD_KEYS = "id,template, entity, version,datatype, period, status, model," +
            "submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill";

    // 对象取值方法
    public ReportProcessQuote getProcessQuote() {
        return processQuote;
    }
    public void setProcessQuote(ReportProcessQuote processQuote) {
        this.processQuote = processQuote;
    }
    public Long getEntityViewId() {
        return entityViewId;
    }
    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }



    /** 对象取值函数 */
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public boolean isReadOnly() {
        // Returns true if the flag was set or status equals the READONLY number, so
        // setReadOnly(false) cannot clear read-only for a process whose status is READONLY.
        return isReadOnly || BgTaskStateEnum.READONLY.getNumber().equals(status) ;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getSubmitUser() {
        return submitUser;
    }

    public void setSubmitUser(Long submitUser) {
        this.submitUser = submitUser;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }

    public Long getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(Long submitEntity) {
        this.submitEntity = submitEntity;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public void setSubmitEntityName(String submitEntityName) {
        this.submitEntityName = submitEntityName;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public String getHashKey() {
        return hashKey;
    }

    // genHashKey,用来拼接唯一的主键，提升性能
    private void buildHashKey(StringBuilder stringBuilder) {
        // 所有的内部方法都采用外部传入的stringBuilder，保证线程安全。
        stringBuilder.setLength(0);
        // The builder is cleared first because callers reuse one instance across many objects. The
        // ids are joined with no separator; for example, template 12 and entity 3 give the same
        // prefix "123" as template 1 and entity 23. Such keys only share a hash bucket, because
        // equals compares each field separately. The key is built only here, so the dimension
        // setters do not refresh it.
        hashKey = stringBuilder.append(templateId).append(entityId).append(periodId).append(dataTypeId).append(versionId).toString();
    }

    @Deprecated
    public ReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId){
        // Allocates a fresh 100-character builder per object; the non-deprecated overloads let a
        // caller reuse one builder when creating many processes.
        this(modelId, templateId, entityId, periodId, dataTypeId, versionId,new StringBuilder(100));
    }

    public ReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId,
                         StringBuilder stringBuilder) {
        // Leaves entityViewId at 0.
        this(modelId, 0L, templateId, entityId, periodId, dataTypeId, versionId, stringBuilder);
    }
    @Deprecated
    public ReportProcess(Long modelId, Long entityViewId,Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId){
        this(modelId, entityViewId, templateId, entityId, periodId, dataTypeId, versionId,new StringBuilder(100));
    }
    public ReportProcess(Long modelId, Long entityViewId,Long templateId, Long entityId, Long periodId,
                         Long dataTypeId, Long versionId, StringBuilder stringBuilder) {
        // Assigns a newly generated global id, so each call produces a distinct primary key.
        this(GlobalIdUtil.genGlobalLongId(), modelId, entityViewId, templateId, entityId, periodId, dataTypeId, versionId, stringBuilder);
    }

    @Deprecated
    public ReportProcess(Long id, Long modelId, Long entityViewId,Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId){
        this(id, modelId, entityViewId, templateId, entityId, periodId, dataTypeId, versionId,new StringBuilder(100));
    }
    public ReportProcess(Long id, Long modelId,  Long entityViewId,Long templateId, Long entityId,
                         Long periodId, Long dataTypeId, Long versionId, StringBuilder stringBuilder) {
        // status is not set here and keeps its "" default, and every audit field keeps its initial
        // value.
        this.id = id;
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateId = templateId;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        // hashKey
        buildHashKey(stringBuilder);
    }


    @Deprecated
    public ReportProcess(Long id, Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId,
                         String status, Long creater, Date createDate, Long modifier, Date modifyDate, Long submitEntity, Date submitDate, Long submituser, Long approveBillId){

        this(id, modelId, templateId, entityId, periodId, dataTypeId, versionId,
                status, creater, createDate, modifier,modifyDate, submitEntity,
                submitDate, submituser, approveBillId,new StringBuilder(100));
    }

    public ReportProcess(Long id, Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId, Long versionId,
                         String status, Long creater, Date createDate, Long modifier, Date modifyDate, Long submitEntity,
                         Date submitDate, Long submituser, Long approveBillId, StringBuilder stringBuilder){

        // entityViewId is not a parameter here and stays 0.
        this.id = id;
        this.modelId = modelId;
        this.templateId = templateId;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.status = status;
        this.creater = creater;
        this.createDate = createDate;
        this.modifier = modifier;
        this.modifyDate = modifyDate;
        this.submitEntity = submitEntity;
        this.submitDate = submitDate;
        this.submitUser = submituser;
        this.approveBillId = approveBillId;

        // hashKey
        buildHashKey(stringBuilder);
    }

    /**
     * Returns this same instance, not a copy.
     */
    public ReportProcess getReportProcessCombination() {
        return this;
    }

    // 对外接口，构建流程
    @SdkDeprecated
    public static ReportProcess buildReportProcessCombination(Long modelId, Long templateId, Long entityId, Long periodId,
                                                              Long dataTypeId, Long versionId,StringBuilder stringBuilder) {
        // Delegates with entityViewId 0, so a new global id is generated.
        return new ReportProcess(modelId, 0L, templateId, entityId, periodId, dataTypeId, versionId, stringBuilder);
    }

    @SdkDeprecated
    public static ReportProcess buildReportProcessCombination(Long modelId, Long templateId, Long entityId, String pdvStr,StringBuilder stringBuilder) {
        // Expects period, data type and version joined by '#'; for example, "101#202#303" gives
        // period 101, data type 202 and version 303. With fewer than three parts the array index
        // fails, and a non-numeric part throws NumberFormatException.
        final String[] strings = pdvStr.split("#");
        return buildReportProcessCombination(modelId, templateId, entityId,
                Long.valueOf(strings[0]), Long.valueOf(strings[1]), Long.valueOf(strings[2]),stringBuilder);
    }

    @Deprecated
    public static ReportProcess createProcessFromDataSetRow(DynamicObject rcb) {
        return createProcessFromDataSetRow(rcb,new StringBuilder(100));
    }
    public static ReportProcess createProcessFromDataSetRow(DynamicObject rcb, StringBuilder stringBuilder) {

        // 流程表 ，内容从流程表来
        Long id = rcb.getLong("id");
        // Referenced dimensions are read through their ".id" sub-property, so the object must have
        // been loaded with those references.
        Long entity = rcb.getLong("entity.id");
        Long version = rcb.getLong("version.id");
        Long datatype = rcb.getLong("datatype.id");
        Long period = rcb.getLong("period.id");
        Long template = rcb.getLong("template.id");
        String status = rcb.getString("status");
        Long model = rcb.getLong("model.id");
        Long creater = rcb.getLong("creater.id");
        Date createdate = rcb.getDate("createdate");
        Long modifier = rcb.getLong("modifier.id");
        Date modifydate = rcb.getDate("modifydate");
        Long submituser = rcb.getLong("submituser.id");
        Long submitEntity = rcb.getLong("submitentity.id");
        Date submitdate = rcb.getDate("submitdate");
        Long approveBillId = rcb.getLong("approvebill.id");

        final ReportProcess reportProcess = new ReportProcess(id, model, template, entity, period, datatype, version,
                status, creater, createdate, modifier,modifydate,submitEntity, submitdate, submituser, approveBillId,stringBuilder);
        // Only this factory copies the entity and template number and name for display; the Row
        // and V2 factories do not.
        reportProcess.setEntityNumber(rcb.getString("entity.number"));
        reportProcess.setEntityName(rcb.getString("entity.name"));
        reportProcess.setTemplateNumber(rcb.getString("template.number"));
        reportProcess.setTemplateName(rcb.getString("template.name"));
        // The read-only flag comes from the template, not from the process row.
        reportProcess.setReadOnly(rcb.getBoolean("template.isReadOnly"));
        return reportProcess;
    }

    /**
     * Changes the given list in place and returns the same list. Each helper runs at most one
     * query, so the cost does not grow with the number of processes.
     */
    public static List<ReportProcess> addOtherMessage(List<ReportProcess> reportProcessesList) {
        // 提交汇报人
        addSubmitUserMessage(reportProcessesList);
        // 提交汇报单位
        addSubmitEntityMessage(reportProcessesList);
        // 审批单据号
        addApproveBillMessage(reportProcessesList);
        return reportProcessesList;
    }
    /**
     * 添加提交汇报人
     */
    private static void addSubmitUserMessage(List<ReportProcess> reportProcessesList) {
        // 查询提交汇报人
        Set<Long> submitUserIds = new HashSet<>(16);
        // Only non-null, non-zero ids are collected, and the set removes duplicates, so ten
        // processes from one submitter cause a one-id lookup.
        reportProcessesList.forEach(e -> {
            if (e.getSubmitUser() != null && e.getSubmitUser() != 0L) {
                submitUserIds.add(e.getSubmitUser());
            }
        });
        // Returning here skips a query with an empty IN list and leaves every name null.
        if (submitUserIds.isEmpty()) {
            return;
        }
        QFilter submitUserFilter = new QFilter("id", "in", submitUserIds);
        DynamicObjectCollection submitUserDynamics = QueryServiceHelper.query("bos_user", "id,name", submitUserFilter.toArray());
        Map<Long, String> map = new HashMap<>(16);
        // Maps each returned user id to its name for the assignment below.
        submitUserDynamics.forEach(e -> map.put(e.getLong("id"), e.getString("name")));
        // Every process is assigned, including ones skipped above; an id of 0 or an id that is not
        // found gets null.
        reportProcessesList.forEach(e -> e.setSubmitUserName(map.get(e.getSubmitUser())));
    }

    /**
     * 添加提交汇报单位
     */
    private static void addSubmitEntityMessage(List<ReportProcess> reportProcessesList) {
        // 查询提交汇报递交实体
        Set<Long> submitEntityIds = new HashSet<>(16);
        reportProcessesList.forEach(e -> {
            // Uses the same filter as the user lookup: null and 0 mean there is no submitting
            // entity.
            if (e.getSubmitEntity() != null && e.getSubmitEntity() != 0L) {
                submitEntityIds.add(e.getSubmitEntity());
            }
        });
        if (submitEntityIds.isEmpty()) {
            return;
        }
        QFilter submitEntityFilter = new QFilter("id", "in", submitEntityIds);
        // Names are resolved from epm_entitymembertree, not from the dimension entity that
        // entityId refers to.
        DynamicObjectCollection submitEntityDynamics = QueryServiceHelper.query("epm_entitymembertree", "id,name", submitEntityFilter.toArray());
        Map<Long, String> map = new HashMap<>(16);
        submitEntityDynamics.forEach(e -> map.put(e.getLong("id"), e.getString("name")));
        // A submitEntity that is missing from the result gets a null name.
        reportProcessesList.forEach(e -> e.setSubmitEntityName(map.get(e.getSubmitEntity())));
    }

    /**
     * 添加审批单单据编码
     */
    private static void addApproveBillMessage(List<ReportProcess> reportProcessesList) {
        // 查询关联审批单
        Set<Long> approveBillIds = new HashSet<>(16);
        reportProcessesList.forEach(e -> {
            // Zero or null approveBillId means no approval bill, so such processes keep a null
            // billno.
            if (e.getApproveBillId() != null && e.getApproveBillId() != 0L) {
                approveBillIds.add(e.getApproveBillId());
            }
        });
        if (approveBillIds.isEmpty()) {
            return;
        }
        QFilter approveBillNoFilter = new QFilter("id", "in", approveBillIds);
        // Only id and billno are fetched; the billno is the value copied onto each process.
        DynamicObjectCollection approveBillNoDynamics = QueryServiceHelper.query("eb_approvebill", "id,billno", approveBillNoFilter.toArray());
        Map<Long, String> map = new HashMap<>(16);
        approveBillNoDynamics.forEach(e -> map.put(e.getLong("id"), e.getString("billno")));
        reportProcessesList.forEach(e -> e.setBillno(map.get(e.getApproveBillId())));
    }

    @Deprecated
    public static ReportProcess createProcessFromDataSetRow(Row next, ObjectCache objectCache) {
        return createProcessFromDataSetRow(next,objectCache,new StringBuilder(100));
    }
    /**
     * Reads the columns named in TABLE_FIELD_KEYS, so it fits rows from getSelectAllFieldSql.
     */
    public static ReportProcess createProcessFromDataSetRow(Row next, ObjectCache objectCache,StringBuilder stringBuilder) {

        // 流程表 ，内容从流程表来
        Long id = next.getLong("fid");
        // Every column except fid and fapprovebill passes through objectCache.valueOf before use.
        Long entity = objectCache.valueOf(next.getLong("fentity"));
        Long version = objectCache.valueOf(next.getLong("fversion"));
        Long datatype = objectCache.valueOf(next.getLong("fdatatype"));
        Long period = objectCache.valueOf(next.getLong("fperiod"));
        Long template = objectCache.valueOf(next.getLong("ftemplate"));
        String status = objectCache.valueOf(next.getString("fstatus"));
        Long model = objectCache.valueOf(next.getLong("fmodel"));
        Long creater = objectCache.valueOf(next.getLong("fcreater"));
        Date createdate = objectCache.valueOf(next.getDate("fcreatedate"));
        Long modifier = objectCache.valueOf(next.getLong("fmodifier"));
        Date modifydate = objectCache.valueOf(next.getDate("fmodifydate"));
        Long submituser = objectCache.valueOf(next.getLong("fsubmituser"));
        Long submitEntity = objectCache.valueOf(next.getLong("fsubmitentity"));
        Date submitdate = objectCache.valueOf(next.getDate("fsubmitdate"));
        // Read directly from the row, without objectCache.
        Long approveBillId = next.getLong("fapprovebill");

        return new ReportProcess(id, model, template, entity, period, datatype, version,
                status, creater, createdate, modifier,modifydate,submitEntity, submitdate, submituser, approveBillId,stringBuilder);
    }

    // 用来创建流程数据的插入语句
    public static StringBuilder getInsertSql(){
        StringBuilder sqlBuilder = new StringBuilder();
        // The result has the shape "insert into t_eb_reportprocess(cols)values(?,...)" with one
        // placeholder per insert key.
        sqlBuilder.append("insert into t_eb_reportprocess");
        sqlBuilder.append("(").append(INSERT_FIELD_KEYS).append(")");
        sqlBuilder.append("values(");
        List<String> placeHolder = new ArrayList<>(16);
        // Splitting on commas yields fifteen tokens, so fifteen "?" placeholders are written.
        for (int i = 0; i < INSERT_FIELD_KEYS.split(",").length; i++) {
            placeHolder.add("?");
        }
        sqlBuilder.append(String.join(",",placeHolder));
        sqlBuilder.append(")");
        return sqlBuilder;
    }

    // 用来创建流程数据的更新语句
    public static String getUpdateSql(){
        // 不更新 fstatus 为 '9' 的流程
        return "update t_eb_reportprocess set fstatus = ?, fsubmitentity = ?, fsubmitdate = ?, fsubmituser = ?, fmodifier = ?, fmodifydate = ?, fapprovebill = ?,fupdatestatustime = ?"
                +" where fid = ? and fstatus != '9'";
    }

    // add流程的语句
    public static StringBuilder getAddSql(){
        // Same shape as getInsertSql, but over the sixteen add keys; pair it with getAddParams.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("insert into t_eb_reportprocess");
        sqlBuilder.append("(").append(ADD_FIELD_KEYS).append(")");
        sqlBuilder.append("values(");
        List<String> placeHolder = new ArrayList<>(16);
        // The sixteen split tokens give sixteen placeholders, matching the array length in
        // getAddParams.
        for (int i = 0; i < ADD_FIELD_KEYS.split(",").length; i++) {
            placeHolder.add("?");
        }
        sqlBuilder.append(String.join(",",placeHolder));
        sqlBuilder.append(")");
        return sqlBuilder;
    }

    // 用来删除流程的sql语句
    public static SqlBuilder getDeleteSql(Set<Long> reportProcessIdSet){

        SqlBuilder sql = new SqlBuilder();
        // 只删除 fstatus 为 '7'、'0'、'9'、'11' 的流程
        sql.append("delete from t_eb_reportprocess where (fstatus = '7' or fstatus = '0'  or fstatus = '9' or fstatus = '11') and ");
        // Restricts the status-filtered delete to the given ids; the caller must append no further
        // condition before appendIn.
        sql.appendIn("fid",reportProcessIdSet.toArray());
        return sql;
    }

    // 查询流程表所有字段
    public static SqlBuilder getSelectAllFieldSql(){
        SqlBuilder sql = new SqlBuilder();
        // Ends with a space so callers can append a where clause directly.
        sql.append("select "+ TABLE_FIELD_KEYS +" from t_eb_reportprocess ");
        return sql;
    }

    // 用来创建流程数据的add语句的参数数组
    public Object[] getAddParams(){
        // The array length comes from the add keys, and each index follows that list, e.g. index 7
        // is modifier and index 11 is status.
        Object[] params = new Object[ADD_FIELD_KEYS.split(",").length];
        params[0] = id;
        params[1] = entityId;
        params[2] = versionId;
        params[3] = dataTypeId;
        params[4] = periodId;
        params[5] = templateId;
        params[6] = modelId;
        params[7] = modifier;
        params[8] = modifyDate;
        params[9] = creater;
        params[10] = createDate;
        params[11] = status;
        params[12] = submitEntity;
        params[13] = submitDate;
        params[14] = submitUser;
        params[15] = approveBillId;
        return params;
    }

    // 用来创建流程数据的更新语句的更新字段数组
    public Object[] getUpdateParams(){
        // Nine values for the nine placeholders in getUpdateSql: seven set columns, the update
        // time, then id for the where clause. A row whose status is '9' is not changed even with
        // correct params.
        Object[] params = new Object[9];
        params[0] = status;
        params[1] = submitEntity;
        params[2] = submitDate;
        params[3] = submitUser;
        params[4] = modifier;
        params[5] = modifyDate;
        params[6] = approveBillId;
        // Fills fupdatestatustime with the current server time, not with modifyDate.
        params[7] = TimeServiceHelper.now();
        // where 条件
        params[8] = id;
        return params;
    }

    // 用来创建流程数据的插入语句的插入字段数组
    public Object[] getInsertParams(Long creater, Date createDate){
        // The creater and createDate parameters hide the fields of the same names, so the values
        // passed in are written, not the ones held by this object.
        Object[] params = new Object[15];
        params[0] = id;
        params[1] = entityId;
        params[2] = versionId;
        params[3] = dataTypeId;
        params[4] = periodId;
        params[5] = templateId;
        params[6] = modelId;
        params[7] = creater;
        params[8] = createDate;
        params[9] = status;
        params[10] = submitEntity;
        params[11] = submitDate;
        params[12] = submitUser;
        params[13] = approveBillId;
        // The fifteenth slot matches fupdatestatustime, the last insert key, and is stamped with
        // the current time.
        params[14] = TimeServiceHelper.now();
        return params;
    }

    // 从动态对象创建流程
    public static ReportProcess createProcessFromDynamicObjectV2(DynamicObject rcb) {
        // Allocates a new builder per call; use the two-argument form in loops.
        return createProcessFromDynamicObjectV2(rcb,new StringBuilder(100));
    }

    public static ReportProcess createProcessFromDynamicObjectV2(DynamicObject rcb, StringBuilder stringBuilder) {

        // 流程表 ，内容从流程表来
        Long id = rcb.getLong("id");
        // Reads plain property names without ".id", unlike
        // createProcessFromDataSetRow(DynamicObject). No display names or read-only flag are set.
        Long entity = rcb.getLong("entity");
        Long version = rcb.getLong("version");
        Long datatype = rcb.getLong("datatype");
        Long period = rcb.getLong("period");
        Long template = rcb.getLong("template");
        String status = rcb.getString("status");
        Long model = rcb.getLong("model");
        Long creater = rcb.getLong("creater");
        Date createdate = rcb.getDate("createdate");
        Long modifier = rcb.getLong("modifier");
        Date modifydate = rcb.getDate("modifydate");
        Long submituser = rcb.getLong("submituser");
        Long submitEntity = rcb.getLong("submitentity");
        Date submitdate = rcb.getDate("submitdate");
        Long approveBillId = rcb.getLong("approvebill");

        return new ReportProcess(id, model, template, entity, period, datatype, version,
                status, creater, createdate, modifier,modifydate,submitEntity, submitdate, submituser, approveBillId,stringBuilder);
    }


    @Override
    public int hashCode() {
        // hashKey is set by every constructor, so it is not null here. It covers the same five
        // dimensions as equals, which keeps the two consistent.
        return hashKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only template, entity, period, data type and version are compared; two processes with
        // different ids, models or statuses are still equal, so a HashSet keeps just one of them.
        if(obj instanceof ReportProcess){
            ReportProcess entity = (ReportProcess)obj;
            if(!Objects.equals(templateId, entity.getTemplateId())){
                return false;
            }
            if(!Objects.equals(entityId, entity.getEntityId())){
                return false;
            }
            if(!Objects.equals(periodId, entity.getPeriodId())){
                return false;
            }
            if(!Objects.equals(dataTypeId, entity.getDataTypeId())){
                return false;
            }
            if(!Objects.equals(versionId, entity.getVersionId())){
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public ReportProcess clone() throws CloneNotSupportedException {
        // Object.clone is shallow: the copy shares the processQuote and the Date instances, so
        // changing one of those objects also changes the original.
        return (ReportProcess) super.clone();
    }
}
