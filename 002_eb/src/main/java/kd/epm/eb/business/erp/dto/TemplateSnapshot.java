/*
 * Copies a template row into a serializable snapshot covering identity, audit data (creator,
 * modifier and their times), catalog, model and group links, layout data, rule and sync settings,
 * and a set of related ids. The DynamicObject constructor reads every scalar field and then walks
 * the dimrelationinfo2 collection to fill dimRelationIds. The no-argument constructor leaves every
 * field unset except dimRelationIds, which starts as an empty set. Accessors are plain, and
 * getNameString gives a display name with the same locale fallback used by the other snapshot
 * classes in this package.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.utils.StringUtils;

public class TemplateSnapshot implements Serializable {
    /**
     * Explicit serialization id; a serialized snapshot deserializes only into a class that
     * declares this same value.
     */
    private static final long serialVersionUID = 5918075443710843185L;
    private Long id;

    private String number;

    /**
     * Full multi-language value; read it through getNameString to get a single display string.
     */
    private ILocaleString name;

    /**
     * Ids of referenced rows such as catalog, creator, modifier, org, model and dataset are stored
     * as Long values read through their .id paths, so the snapshot holds no reference objects.
     */
    private Long templateCatalogId;

    private Long creator;

    /**
     * Getters return the stored Date itself, so changing the returned object changes the snapshot.
     */
    private Date createTime;

    private Long modifier;

    private Date modifyTime;

    private Long createOrgId;

    private Long modelId;

    private Long groupId;

    private String templateType;

    private Long sequence;

    private Date effectiveDate;

    /**
     * Raw string content of the template as read from the row; this class does not parse it.
     */
    private String data;

    private String dataUnit;

    private String varBaseForEb;

    private Long rptGroup;

    /**
     * Plain string read from the spreadserial key; TemplateExportInfoSnapshot reads the same key.
     */
    private String spreadSerial;

    private String ruleGroup;

    private String templateStatus;

    private String tempVersion;

    private Long datasetId;

    /**
     * Primitive boolean flags such as this one are false after the no-argument constructor, while
     * the Long and String fields are null.
     */
    private boolean relation;

    /**
     * A single related id from the dimrelationinfo reference, kept separate from the multi-valued
     * dimRelationIds set filled from dimrelationinfo2.
     */
    private Long dimRelationId;

    /**
     * Primitive int, so it is 0 until set; the constructor reads it from dimmemdefaultdisplaytype.
     */
    private int displayType;

    private boolean readOnly;

    private boolean floatCalculate;

    /**
     * syncStatus, syncDate and syncMainNumber are copied as read and are not checked against each
     * other here.
     */
    private String syncStatus;

    private Date syncDate;

    private String syncMainNumber;

    /**
     * runExamineWhenOpen and runRuleWhenOpen only record the flags from the row; nothing in this
     * class acts on them.
     */
    private boolean runExamineWhenOpen;

    private boolean runRuleWhenOpen;

    private boolean rptReadOnly;

    private boolean virtualModeSwitch;

    /**
     * Numeric value read from the version key, distinct from the string held in tempVersion.
     */
    private Long version;

    private String templateStyleNumber;

    private boolean syncCalcRule;

    /**
     * Created eagerly, so the constructor's loop can add to it and getDimRelationIds returns a
     * non-null set unless setDimRelationIds replaces it with null. Because it is a set, a
     * duplicate id from the collection is stored once.
     */
    private Set<Long> dimRelationIds = new HashSet<>(16);

    public TemplateSnapshot() {

    }

    /**
     * Reads each field from its property key on the given row, then collects related ids; a null
     * row throws NullPointerException at the first read.
     */
    public TemplateSnapshot(DynamicObject templateObj) {
        this.id = templateObj.getLong("id");
        this.number = templateObj.getString("number");
        this.name = templateObj.getLocaleString("name");
        this.templateCatalogId = templateObj.getLong("templatecatalog.id");
        this.creator = templateObj.getLong("creator.id");
        this.createTime = templateObj.getDate("createtime");
        this.modifier = templateObj.getLong("modifier.id");
        this.modifyTime = templateObj.getDate("modifytime");
        this.createOrgId = templateObj.getLong("createorg.id");
        this.modelId = templateObj.getLong("model.id");
        this.groupId = templateObj.getLong("group");
        this.templateType = templateObj.getString("templatetype");
        this.sequence = templateObj.getLong("sequence");
        this.effectiveDate = templateObj.getDate("effectivedate");
        this.data = templateObj.getString("data");
        this.dataUnit = templateObj.getString("dataunit");
        this.varBaseForEb = templateObj.getString("varbaseforeb");
        this.ruleGroup = templateObj.getString("rulegroup");
        this.templateStatus = templateObj.getString("templatestatus");
        this.tempVersion = templateObj.getString("tempversion");
        this.datasetId = templateObj.getLong("dataset.id");
        this.relation = templateObj.getBoolean("isrelation");
        this.dimRelationId = templateObj.getLong("dimrelationinfo.id");
        this.displayType = templateObj.getInt("dimmemdefaultdisplaytype");
        this.readOnly = templateObj.getBoolean("isreadonly");
        this.floatCalculate = templateObj.getBoolean("floatcalculate");
        this.syncStatus = templateObj.getString("syncstatus");
        this.syncDate=templateObj.getDate("syncdate");
        this.syncMainNumber=templateObj.getString("syncmainnumber");
        this.runExamineWhenOpen = templateObj.getBoolean("runexaminewhenopen");
        this.runRuleWhenOpen = templateObj.getBoolean("runrulewhenopen");
        this.rptReadOnly = templateObj.getBoolean("rptreadonly");
        this.virtualModeSwitch = templateObj.getBoolean("virtualmodeswitch");
        this.rptGroup = templateObj.getLong("rptgroup.id");
        this.spreadSerial = templateObj.getString("spreadserial");
        this.templateType = templateObj.getString("templatetype");
        this.version = templateObj.getLong("version");
        this.templateStyleNumber = templateObj.getString("templatestylenumber");
        this.syncCalcRule=templateObj.getBoolean("synccalcrule");

        // Each row of the multi-valued dimrelationinfo2 collection carries its referenced id under
        // fbasedataid_id, and these ids go into dimRelationIds. For example, rows with ids 5, 7
        // and 5 leave the set holding 5 and 7.
        DynamicObjectCollection dimRelationInfos = templateObj.getDynamicObjectCollection("dimrelationinfo2");
        for (DynamicObject dimRelationInfo : dimRelationInfos) {
            this.dimRelationIds.add(dimRelationInfo.getLong("fbasedataid_id"));
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public Long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public void setTemplateCatalogId(Long templateCatalogId) {
        this.templateCatalogId = templateCatalogId;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getVarBaseForEb() {
        return varBaseForEb;
    }

    public void setVarBaseForEb(String varBaseForEb) {
        this.varBaseForEb = varBaseForEb;
    }

    public Long getRptGroup() {
        return rptGroup;
    }

    public void setRptGroup(Long rptGroup) {
        this.rptGroup = rptGroup;
    }

    public String getSpreadSerial() {
        return spreadSerial;
    }

    public void setSpreadSerial(String spreadSerial) {
        this.spreadSerial = spreadSerial;
    }

    public String getRuleGroup() {
        return ruleGroup;
    }

    public void setRuleGroup(String ruleGroup) {
        this.ruleGroup = ruleGroup;
    }

    public String getTemplateStatus() {
        return templateStatus;
    }

    public void setTemplateStatus(String templateStatus) {
        this.templateStatus = templateStatus;
    }

    public String getTempVersion() {
        return tempVersion;
    }

    public void setTempVersion(String tempVersion) {
        this.tempVersion = tempVersion;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public boolean isRelation() {
        return relation;
    }

    public void setRelation(boolean relation) {
        this.relation = relation;
    }

    public Long getDimRelationId() {
        return dimRelationId;
    }

    public void setDimRelationId(Long dimRelationId) {
        this.dimRelationId = dimRelationId;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isFloatCalculate() {
        return floatCalculate;
    }

    public void setFloatCalculate(boolean floatCalculate) {
        this.floatCalculate = floatCalculate;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public String getSyncMainNumber() {
        return syncMainNumber;
    }

    public void setSyncMainNumber(String syncMainNumber) {
        this.syncMainNumber = syncMainNumber;
    }

    public boolean isRunExamineWhenOpen() {
        return runExamineWhenOpen;
    }

    public void setRunExamineWhenOpen(boolean runExamineWhenOpen) {
        this.runExamineWhenOpen = runExamineWhenOpen;
    }

    public boolean isRunRuleWhenOpen() {
        return runRuleWhenOpen;
    }

    public void setRunRuleWhenOpen(boolean runRuleWhenOpen) {
        this.runRuleWhenOpen = runRuleWhenOpen;
    }

    public boolean isRptReadOnly() {
        return rptReadOnly;
    }

    public void setRptReadOnly(boolean rptReadOnly) {
        this.rptReadOnly = rptReadOnly;
    }

    public boolean isVirtualModeSwitch() {
        return virtualModeSwitch;
    }

    public void setVirtualModeSwitch(boolean virtualModeSwitch) {
        this.virtualModeSwitch = virtualModeSwitch;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getTemplateStyleNumber() {
        return templateStyleNumber;
    }

    public void setTemplateStyleNumber(String templateStyleNumber) {
        this.templateStyleNumber = templateStyleNumber;
    }

    public boolean isSyncCalcRule() {
        return syncCalcRule;
    }

    public void setSyncCalcRule(boolean syncCalcRule) {
        this.syncCalcRule = syncCalcRule;
    }

    /**
     * Returns the live set, not a copy, so adding or removing ids through the result changes this
     * snapshot.
     */
    public Set<Long> getDimRelationIds() {
        return dimRelationIds;
    }

    /**
     * Replaces the set reference as given, which discards the empty set created with the field.
     */
    public void setDimRelationIds(Set<Long> dimRelationIds) {
        this.dimRelationIds = dimRelationIds;
    }

    /**
     * Returns an empty string when no name object is set. Otherwise it returns the GLang entry
     * when the current-locale value is empty and GLang is not null, or else the current-locale
     * value, which may itself be empty. For example, locale value "" with GLang "Sales" returns
     * "Sales", and locale value "Vente" returns "Vente" whatever GLang holds.
     */
    public String getNameString() {
        if (this.name == null) {
            return "";
        }
        // fall back to the general-language value when the current locale has none
        if (StringUtils.isEmpty(this.name.getLocaleValue()) && this.name.get("GLang") != null) {
            return this.name.get("GLang");
        }
        return this.name.getLocaleValue();
    }
}
