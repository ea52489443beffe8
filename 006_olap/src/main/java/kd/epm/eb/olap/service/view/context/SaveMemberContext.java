/*
 * Carries the state of one member save or import for a dimension and an optional view. The model
 * cache, dimension number, member entity, table, view, user and time are fixed at construction.
 * The dataset, operation type and source can be changed afterwards. The property cache and both
 * conversion tools are built on first use and reused. The row conversion tool receives this
 * context so it reads the same settings.
 */
package kd.epm.eb.olap.service.view.context;

import java.util.Date;
import java.util.List;

import kd.bos.lang.Lang;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.service.view.bean.utils.AccountMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.EntityMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.ICMemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVOAssistUtils;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.utils.UserDefinedMemberVoUtils;

/**
 * 保存（导入）某维度、某视图成员的上下文
 */
public class SaveMemberContext implements IMemberContext {

    private final IModelCacheHelper modelCache;

    private final String dimNumber;

    private final String memberModel;

    private final String memberTable;

    private final Long viewId;

    private final long userId;

    private final Date time;

    private Long datasetId;

    /**
     * Defaults to adding members from an Excel import until set otherwise.
     */
    private MemberOperEnum operationType = MemberOperEnum.ADD;

    private MemberOperationSourceEnum operationSource = MemberOperationSourceEnum.EXCEL;

    private MemberVoUtils voUtils;

    private MemberVOAssistUtils voAssistUtils;

    private MemberPropCache propCache;

    public SaveMemberContext(IModelCacheHelper modelCache, String dimNumber, String memberModel, String memberTable, Long viewId) {
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.memberModel = memberModel;
        this.memberTable = memberTable;
        this.viewId = viewId;
        Long currUserId = UserUtils.getUserId();
        // A missing current user is stored as zero so that the primitive field can hold it.
        this.userId = currUserId == null ? 0L : currUserId;
        // The time is taken once here, so getTime returns the same moment for the whole life of
        // the context.
        this.time = new Date();
    }

    @Override
    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    @Override
    public Model getModel() {
        return modelCache.getModelobj();
    }

    @Override
    public String getDimNumber() {
        return dimNumber;
    }

    @Override
    public Dimension getDimension() {
        // Looked up in the model cache on every call rather than stored.
        return modelCache.getDimension(dimNumber);
    }

    @Override
    public Long getDimensionId() {
        return getDimension().getId();
    }

    @Override
    public String getMemberModel() {
        return memberModel;
    }

    @Override
    public String getMemberTable() {
        return memberTable;
    }

    @Override
    public Long getViewId() {
        return viewId;
    }

    @Override
    public boolean hasView() {
        // Both null and zero mean that no view applies.
        return viewId != null && viewId != 0L;
    }

    @Override
    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public Lang getLang() {
        // Reads the language of the current request on each call rather than fixing it at
        // construction.
        return Lang.get();
    }

    @Override
    public MemberPropCache getPropCache() {
        // Loaded once, on first use, for the model's id and kept for later calls.
        if (propCache == null) {
            propCache = MemberPropCacheService.getOrCreate(getModel().getId());
        }
        return propCache;
    }

    @Override
    public List<CustomProperty> getProperties() {
        return getPropCache().getPropertiesByDim(dimNumber);
    }

    @Override
    public boolean hasCustomProperty() {
        List<CustomProperty> properties = getProperties();
        // A null property list and an empty one both count as having no custom properties.
        return properties != null && !properties.isEmpty();
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }

    public MemberOperationSourceEnum getOperationSource() {
        return operationSource;
    }

    public void setOperationSource(MemberOperationSourceEnum operationSource) {
        this.operationSource = operationSource;
    }

    /**
     * 按维度取 Excel 行与成员对象之间的转换工具
     */
    public MemberVoUtils getVoUtils() {
        if (voUtils == null) {
            // Account, entity and internal company are chosen by dimension number, and the
            // user-defined tool by member entity. Any other dimension falls back to the base tool.
            // The first match wins and is kept for later calls.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                voUtils = new AccountMemberVoUtils(this);
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                voUtils = new EntityMemberVoUtils(this);
            } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                voUtils = new ICMemberVoUtils(this);
            } else if ("epm_userdefinedmembertree".equals(memberModel)) {
                voUtils = new UserDefinedMemberVoUtils(this);
            } else {
                voUtils = new MemberVoUtils(this);
            }
        }
        return voUtils;
    }

    /**
     * 导入导出文本转换工具，按当前请求的语言建一次，整个上下文共用
     */
    public MemberVOAssistUtils getVoAssistUtils() {
        // Built once per context, so the localized texts are loaded in the language current at the
        // first call.
        if (voAssistUtils == null) {
            voAssistUtils = MemberVOAssistUtils.get();
        }
        return voAssistUtils;
    }
}
