/*
 * Holds one assignment of a template to a user, scoped by an organizational entity and a view
 * group, and turns it into a new eb_templateuser_entity data object. Callers fill the fields
 * through setters and then call toDynamicObject. That method copies the ids, stores the codes or
 * index of the enum fields, and stamps creator and modifier data. getSignKey joins the four ids
 * into one string, which toDynamicObject stores as sign_key. Two objects with the same four ids
 * therefore get the same key.
 */
package kd.epm.eb.common.templateperm;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;

public class TemplateUserVo {

    private Long id;
    private Long templateId;
    private String templateName;
    private String templateNumber;
    private Long userId;
    private String userName;
    private String userNumber;
    /**
     * Must be non-null before toDynamicObject runs, because that method reads its code; the same
     * holds for templateType, entityRange and entityType.
     */
    private UserTypeEnum userType;
    private TemplateTypeEnum templateType;
    private Long entityId;
    private String entityName;
    private String entityNumber;
    private RangeEnum entityRange;
    /**
     * Because this field is primitive, it defaults to false when never set, while the boxed id
     * fields stay null.
     */
    private boolean entityExclude;
    private EntityTypeEnum entityType;
    /**
     * This is the fourth part of the sign key, so assignments that differ only in view group get
     * different keys.
     */
    private Long viewGroupId;
    private String viewGroupName;
    private String viewGroupNumber;

    public TemplateTypeEnum getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateTypeEnum templateType) {
        this.templateType = templateType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public RangeEnum getEntityRange() {
        return entityRange;
    }

    public void setEntityRange(RangeEnum entityRange) {
        this.entityRange = entityRange;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public EntityTypeEnum getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityTypeEnum entityType) {
        this.entityType = entityType;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public UserTypeEnum getUserType() {
        return userType;
    }

    public void setUserType(UserTypeEnum userType) {
        this.userType = userType;
    }

    public boolean isEntityExclude() {
        return entityExclude;
    }

    public void setEntityExclude(boolean entityExclude) {
        this.entityExclude = entityExclude;
    }

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public void setViewGroupId(Long viewGroupId) {
        this.viewGroupId = viewGroupId;
    }

    public String getViewGroupName() {
        return viewGroupName;
    }

    public void setViewGroupName(String viewGroupName) {
        this.viewGroupName = viewGroupName;
    }

    public String getViewGroupNumber() {
        return viewGroupNumber;
    }

    public void setViewGroupNumber(String viewGroupNumber) {
        this.viewGroupNumber = viewGroupNumber;
    }

    /**
     * The leading empty string forces string concatenation, and a null id appears as the text
     * "null". For example, templateId 10, userId 20, entityId 30 and no view group give
     * "10!20!30!null".
     */
    public String getSignKey() {
        //templateId!userId!entityId!viewGroupId
        return "" + templateId + "!" + userId + "!" + entityId + "!" + viewGroupId;
    }

    /**
     * Always builds a fresh data object rather than loading an existing row. The model, the acting
     * user and the timestamp come from the caller, not from fields.
     */
    public DynamicObject toDynamicObject(Long modelId, Long loginUserId, Date now) {
        DynamicObject templateUserEntity =  BusinessDataServiceHelper.newDynamicObject("eb_templateuser_entity");

        templateUserEntity.set("modelid", modelId);
        templateUserEntity.set("sign_key", getSignKey());
        templateUserEntity.set("templatetype", templateType.getCode());
        templateUserEntity.set("templateid", templateId);
        // Only apply templates also fill applytemplate with the same template id; for budget
        // templates that field is left unset.
        if(TemplateTypeEnum.APPLY == templateType) {
            templateUserEntity.set("applytemplate", templateId);
        }
        templateUserEntity.set("usertype", userType.getCode());
        templateUserEntity.set("userid", userId);
        templateUserEntity.set("entityid", entityId);
        // Stores the range by its index, whereas the other enums are stored by their codes.
        templateUserEntity.set("entity_range", entityRange.getIndex());
        templateUserEntity.set("entity_exclude", entityExclude);
        templateUserEntity.set("entitytype", entityType.getCode());
        templateUserEntity.set("viewgroup", viewGroupId);
        // Uses the same user and time for the creation and modification stamps, so a new row
        // starts with both pairs equal.
        templateUserEntity.set("creator", loginUserId);
        templateUserEntity.set("createtime", now);
        templateUserEntity.set("modifier", loginUserId);
        templateUserEntity.set("modifydate",now);

        return templateUserEntity;
    }
}
