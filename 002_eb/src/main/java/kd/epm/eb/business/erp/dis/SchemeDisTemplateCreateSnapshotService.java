/*
 * Snapshots the selected templates together with their catalogs, the model's styles, export info,
 * mobile config, parts, dimension properties, weave descriptions and exclusive settings.
 * createBizSnapshot registers each entity type with a filter through the inherited
 * addBizEntitySnapshot. fillMcSnapShotBeanOtherInfo wraps one loaded object in the matching
 * snapshot DTO and stores it compressed as origin data. Only the template itself also gets replace
 * data: its model is parsed, walked with a SchemeDisTemplateReplace parser that is given this
 * service, and serialized back into the DTO.
 */
package kd.epm.eb.business.erp.dis;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.dto.TemplateCatalogSnapshotDto;
import kd.epm.eb.business.erp.dto.TemplateDimPropertySnapshot;
import kd.epm.eb.business.erp.dto.TemplateExclusiveSnapshot;
import kd.epm.eb.business.erp.dto.TemplateExportInfoSnapshot;
import kd.epm.eb.business.erp.dto.TemplateMobReportConfigSnapshot;
import kd.epm.eb.business.erp.dto.TemplatePartSnapshot;
import kd.epm.eb.business.erp.dto.TemplateSnapshot;
import kd.epm.eb.business.erp.dto.TemplateStyleSnapshot;
import kd.epm.eb.business.erp.dto.TemplateWeaveDescSnapshot;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.memreplace.DimensionMemberReplaceServic;
import kd.epm.eb.business.erp.templateparse.ErpSchemeTemplateParserHelper;
import kd.epm.eb.business.erp.templateparse.SchemeDisTemplateReplace;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

/**
 * 模板快照
 */
public class SchemeDisTemplateCreateSnapshotService extends AbstractSchemeDisCreateSnapService {

    /**
     * Created lazily by getMemberRangeDtoReplaceService.
     */
    private DimensionMemberReplaceServic memberRangeDtoReplaceService;

    public SchemeDisTemplateCreateSnapshotService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
    }

    @Override
    public void createBizSnapshot() {
        DisSchemeContext disSchemeContext = getDisSchemeContext();
        Set<Long> selectedTemplateIds = disSchemeContext.getSelectedTemplateIds();
        // With no selected template nothing is registered at all, including catalogs and styles.
        if(selectedTemplateIds == null || selectedTemplateIds.isEmpty()){
            return;
        }
        QFBuilder builder = new QFBuilder("id", "in", disSchemeContext.getSelectedTemplateCataLogIds());
        // 模板目录
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_CATALOG, builder.toArray());

        // Styles are filtered by the scheme's model rather than by template, so every style of
        // that model is captured; the single model id is used with the in operator.
        builder = new QFBuilder("model.id", "in", disSchemeContext.getSchemeBean().getModelId());
        // 样式
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_STYLE, builder.toArray());

        builder = new QFBuilder("template.id", "in", disSchemeContext.getSelectedTemplateIds());
        // 输出信息
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_EXPORT, builder.toArray());

        // One template-id filter is reused for the five template-owned entities below.
        builder = new QFBuilder("template.id", "in", disSchemeContext.getSelectedTemplateIds());
        // 移动端配置信息
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_MOB, builder.toArray());
        // 模板编制部分
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_PART, builder.toArray());
        // 模板维度属性
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY, builder.toArray());
        // 模板交织描述
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_WEAVE_DESC, builder.toArray());
        // 模板权限
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE_EXCLUSIVE, builder.toArray());

        // The template rows themselves are registered last and matched by their own id.
        builder = new QFBuilder("id", "in", disSchemeContext.getSelectedTemplateIds());
        addBizEntitySnapshot(BizEntityLoadProperty.TEMPLATE, builder.toArray());
    }

    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {
        // Any entity type not handled below leaves this config empty, and it is still written when
        // not in check mode.
        SnapshotConfigInfo configInfo = new SnapshotConfigInfo();
        if (BizEntityLoadProperty.TEMPLATE_CATALOG == bizEntity){
            TemplateCatalogSnapshotDto originData = new TemplateCatalogSnapshotDto(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        }else if(BizEntityLoadProperty.TEMPLATE == bizEntity){
            TemplateSnapshot originData = new TemplateSnapshot(obj);
            // Compress the origin before calling getReplaceData, which writes the replaced model
            // into this same DTO; in the reverse order the replaced content would be stored as
            // origin.
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
            TemplateSnapshot replaceData = getReplaceData(originData, obj);
            configInfo.setReplaceData(NewGzipUtils.compressToBase64(replaceData));
        }else if(BizEntityLoadProperty.TEMPLATE_MOB == bizEntity){
            TemplateMobReportConfigSnapshot originData = new TemplateMobReportConfigSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_STYLE == bizEntity) {
            TemplateStyleSnapshot originData = new TemplateStyleSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_EXPORT == bizEntity) {
            TemplateExportInfoSnapshot originData = new TemplateExportInfoSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_PART == bizEntity) {
            TemplatePartSnapshot originData = new TemplatePartSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_DIM_PROPERTY == bizEntity) {
            TemplateDimPropertySnapshot originData = new TemplateDimPropertySnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_WEAVE_DESC == bizEntity) {
            TemplateWeaveDescSnapshot originData = new TemplateWeaveDescSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        } else if (BizEntityLoadProperty.TEMPLATE_EXCLUSIVE == bizEntity) {
            TemplateExclusiveSnapshot originData = new TemplateExclusiveSnapshot(obj);
            configInfo.setOriginData(NewGzipUtils.compressToBase64(originData));
        }
        // In check mode the DTOs are still built and compressed, but the bean is left unchanged.
        if(!onlyCheck){
            mcSnapshotBean.setData(SerializationUtils.toJsonString(configInfo));
        }
    }

    /**
     * Returns the object it is given. When the template model parses to null, originData comes
     * back unchanged, so the replace data equals the origin data.
     */
    private TemplateSnapshot getReplaceData(TemplateSnapshot originData, DynamicObject obj){
        ITemplateModel templateModel = TemplateHelper.parseTemplateModel(obj);
        if(templateModel != null){
            SchemeDisTemplateReplace parser = new SchemeDisTemplateReplace(this, templateModel);
            // The same templateModel instance is serialized afterwards, so whatever the walk with
            // the replacing parser changes in it is what gets stored.
            ErpSchemeTemplateParserHelper.parseTemplateModel(templateModel, getModelCache(), parser);
            String data;
            // Fixed-layout models use their own serializer; any other model type goes through the
            // generic JSON util.
            if(templateModel instanceof FixTemplateModel){
                data = FixtemplateSerializerUtil.toJson(templateModel);
            }else {
                data = TemplateModelJSONUtil.toJSONString(templateModel);
            }
            originData.setData(data);
        }
        return originData;
    }

    /**
     * Created on the first call with this service and the model cache, then reused.
     */
    public DimensionMemberReplaceServic getMemberRangeDtoReplaceService() {
        if(this.memberRangeDtoReplaceService == null){
            this.memberRangeDtoReplaceService = new DimensionMemberReplaceServic(this, getModelCache());
        }
        return memberRangeDtoReplaceService;
    }

    @Override
    public EbStrategyEnum getStrategyEnum() {
        return EbStrategyEnum.TEMPLATE;
    }
}
