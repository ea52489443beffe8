/*
 * Holds the state shared by every permission import and export: operation type, model id, table
 * header and a source view id, plus two caches looked up from the model id. The Jackson
 * annotations let a context be written with its concrete subtype's name and read back as that
 * subtype. The two cache fields are excluded from this and rebuilt lazily on first use. Callers
 * must set the model id before asking for either cache.
 */
package kd.epm.eb.business.memberperm.context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.enums.PermOpType;

import org.jetbrains.annotations.NotNull;

/**
 * description: 成员权限操作（导入/导出）上下文
 *
 */

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        // Each name here must equal the @JsonTypeName on the matching subclass, or a serialized
        // context of that type cannot be read back as its subclass.
        @JsonSubTypes.Type(value = TempPermExportContext.class, name = "TempPermExportContext"),
        @JsonSubTypes.Type(value = MemberPermExportContext.class, name = "MemberPermExportContext"),
        @JsonSubTypes.Type(value = TempPermImportContext.class, name = "TempPermImportContext"),
        @JsonSubTypes.Type(value = MemberPermImportContext.class, name = "MemberPermImportContext")
})
@JsonIgnoreProperties({"modelCacheHelper", "memberPropCache"})
public class PermOpContext {

    /**
     * 操作类型
     */
    protected PermOpType opType;

    /**
     * 体系ID
     */
    private Long modelId;

    /**
     * 表头信息
     */
    private Table tableInfo;

    // This field is in the ignore list, so it never goes through serialization. After
    // deserialization it is null until the getter rebuilds it.
    private transient IModelCacheHelper modelCacheHelper;

    private transient MemberPropCache memberPropCache;

    private String sourceViewId;

    public PermOpContext() {
    }

    public PermOpContext(@NotNull PermOpType opType, @NotNull Long modelId) {
        this.opType = opType;
        this.modelId = modelId;
    }

    public PermOpType getOpType() {
        return opType;
    }

    public void setOpType(PermOpType opType) {
        this.opType = opType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    // The helper is created on the first call from modelId and then kept. Set the model id before
    // calling this, since a change to modelId afterwards does not refresh the helper.
    // getMemberPropCache follows the same rule.
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    public MemberPropCache getMemberPropCache() {
        if (memberPropCache == null) {
            memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        }
        return memberPropCache;
    }

    public Table getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(Table tableInfo) {
        this.tableInfo = tableInfo;
    }

    public String getSourceViewId() {
        return sourceViewId;
    }

    public void setSourceViewId(String sourceViewId) {
        this.sourceViewId = sourceViewId;
    }
}
