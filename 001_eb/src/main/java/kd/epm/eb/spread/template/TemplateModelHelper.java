/*
 * Loads budget template records from the eb_templateentity entity, turns their stored JSON into
 * ITemplateModel objects carrying base info, and works out which dimension members a template's
 * viewpoint, page and row/column settings cover. getTemplateModel queries the record and parses
 * its data, or builds an empty model of the stored type, then fills base info through
 * getTemplateBaseInfo. The org-range methods load the template data, fetch parameter values for a
 * process, and call parseOrgMemberRange, which tries viewpoint members first and falls back to
 * row/column members. The member lookups replace parameter variables with real numbers, then
 * expand those numbers through the model cache against the view bound to the dimension.
 */
package kd.epm.eb.spread.template;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helper with no state of its own; every method reads from the platform data services, the
 * model cache or the template model it is given.
 */
public final class TemplateModelHelper {

    /**
     * Returns the model paired with the raw stored data string. When no record matches, it returns
     * a fresh DYNAMIC model and an empty string, and sets no base info or spread serial on that
     * path.
     */
    public static Pair<ITemplateModel,String> getTemplateModel(String tempId) {
        // 构建ITemplateModel
        String selectFields = "id,data,spreadserial,templatetype";
        // The query fetches only four fields, so the fuller base info has to be loaded separately
        // further down.
        DynamicObject dyna = QueryServiceHelper.queryOne("eb_templateentity", selectFields, new QFilter("id", "=", IDUtils.toLong(tempId)).toArray());
        if (dyna == null) {
            return Pair.of(TemplateFactory.buildTemplateModel(BgTemplateTypeEnum.DYNAMIC.getNumber()),"");
        }
        
        long templateId = dyna.getLong("id");
        String data = dyna.getString("data");
        ITemplateModel templateModel;
        // Empty data means nothing was saved yet, so a blank model of the stored template type is
        // built instead of parsing.
        if(StringUtils.isEmpty(data)){
            templateModel = TemplateFactory.buildTemplateModel(dyna.getString("templatetype"));
        } else {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        }
        // parse出为空的异常处理
        if(templateModel == null) {
            templateModel = TemplateFactory.buildTemplateModel(dyna.getString("templatetype"));
        }

        // 初始化templateBaseInfo
        templateModel.setTemplateBaseInfo(getTemplateBaseInfo(templateId,null));

        templateModel.setSpreadSerilal(dyna.getString("spreadserial"));
        
        // The second element may be null or empty when the record had no stored data.
        return Pair.of(templateModel,data);
        
    }
    
    /**
     * Copies entity fields into a BgTemplate. A supplied object is used as is; otherwise the
     * entity is loaded by id. Both missing, or an id with no record, raises KDBizException.
     */
    public static BgTemplate getTemplateBaseInfo(Long templateId,DynamicObject dyna) {
        if (IDUtils.isEmptyLong(templateId)
                && dyna == null) {
            throw new KDBizException("Param templateId and DynamicObject is null.");
        }
        if(dyna == null){
            dyna = BusinessDataServiceHelper.loadSingle(templateId,"eb_templateentity");
            if (dyna == null) {
                throw new KDBizException("Can't found template entity id:" + templateId);
            }
        }
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setBizModel(dyna.getLong("dataset.businessmodel.id"));
        // 数据集，可能为ID也可能为对象。
        Object dataset= dyna.get("dataset");
        if (dataset instanceof DynamicObject) {
            templateBaseInfo.setDatasetID(dyna.getDynamicObject("dataset").getLong("id"));
        } else {
            templateBaseInfo.setDatasetID(dyna.getLong("dataset"));
        }
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // Boolean flags are stored as the strings "1" or "0"; the relation check below compares
        // against "1".
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly")?"1":"0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation")?"1":"0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate")?"1":"0");
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        templateBaseInfo.setRunRuleWhenOpenBoolean(dyna.getBoolean("runrulewhenopen"));
        templateBaseInfo.setVirtualModeSwitch(dyna.getBoolean("virtualmodeswitch"));
        templateBaseInfo.setRunExamineWhenOpenBoolean(dyna.getBoolean("runexaminewhenopen"));
        templateBaseInfo.setSyncCalcRule(dyna.getBoolean("synccalcrule"));
        templateBaseInfo.setRptReadOnly(dyna.getBoolean("rptreadonly"));
        templateBaseInfo.setTempversionString(dyna.getString("tempversion"));
        // 关联维度信息
        if("1".equals(templateBaseInfo.getIsDimRelation())){
            // Relation ids are collected only when the relation flag is on; otherwise dimRelations
            // is left unset on the new BgTemplate.
            DynamicObjectCollection dimRelationInfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
            List<Long> dimRelations = dimRelationInfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            templateBaseInfo.setDimRelations(dimRelations);
        }
        return templateBaseInfo;
    }

    /**
     * True only for EBFIX templates where at least one area setting has float infos. Requires the
     * model's base info to be set, since its template type is read first.
     */
    public static boolean hasFloat(ITemplateModel templateModel) {
        if (Integer.parseInt(BgTemplateTypeEnum.EBFIX.getNumber()) != templateModel.getTemplateBaseInfo().getTemplatetype()) {
            return false;
        }
        if (CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
            return false;
        }

        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            if(CollectionUtils.isNotEmpty(areaRange.getFloatInfos())){
                return true;
            }
        }
        return false;
    }

    /**
     * True when the model lists any dimension that uses a system currency variable.
     */
    public static boolean hasSysCur(ITemplateModel templateModel) {
        return CollectionUtils.isNotEmpty(templateModel.getSysCurVarDims());
    }

    /**
     * 从模板的定点或行列设置中解析组织成员范围，返回组织ID集合
     */
    public static Set<Long> parseOrgIdRange(Long modelId, Long templateId, Long processId,
                                                      ProcessTypeEnum processTypeEnum) {
        // Missing model or template id yields an immutable empty set rather than null.
        if (modelId == null || templateId == null) {
            return Collections.emptySet();
        }
        // Only id and data are loaded, which is all parseOrgMemberRange needs to rebuild the
        // model.
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity", "id,data", new QFBuilder("id", "=", templateId).toArray());
        // Parameter values for this process type and process are resolved here so that variable
        // member numbers in the template can be replaced with real ones.
        Map<String, Map<String, String>> varValueMap = ReportVarUtil.getVarValues(processTypeEnum.getNumber(), modelId, processId, "1");
        Set<IDimensionMember> orgMemberRange = TemplateModelHelper.parseOrgMemberRange(modelId,templateId, template.getString("data"),varValueMap);
        if (CollectionUtils.isNotEmpty(orgMemberRange)) {
            // Reduces the resolved org members to their ids; an empty range gives an immutable
            // empty set.
            return orgMemberRange.stream().map(IBaseEntry::getId).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }
    /**
     * 从模板的定点或行列设置中解析组织成员范围，返回组织编码集合
     */
    public static Set<String> parseOrgNumberRange(Long modelId, Long templateId, Long processId,
                                                      ProcessTypeEnum processTypeEnum) {
        if (modelId == null || templateId == null) {
            return Collections.emptySet();
        }
        // Same loading and parsing as parseOrgIdRange; only the final mapping differs and returns
        // member numbers instead of ids.
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("eb_templateentity", "id,data", new QFBuilder("id", "=", templateId).toArray());
        Map<String, Map<String, String>> varValueMap = ReportVarUtil.getVarValues(processTypeEnum.getNumber(), modelId, processId, "1");
        Set<IDimensionMember> orgMemberRange = TemplateModelHelper.parseOrgMemberRange(modelId,templateId, template.getString("data"),varValueMap);
        if (CollectionUtils.isNotEmpty(orgMemberRange)) {
            return orgMemberRange.stream().map(IDimensionMember::getNumber).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }
    
    /**
     * Returns a mutable set that is empty when the data is blank or cannot be parsed.
     */
    private static Set<IDimensionMember> parseOrgMemberRange(Long modelId, Long templateId, String templateData, Map<String, Map<String, String>> varValueMap) {
            Set<IDimensionMember> pageViewOrgSet = new HashSet<>(16);
            if(StringUtils.isEmpty(templateData)){
                return pageViewOrgSet;
            }
            ITemplateModel templateModel =  TemplateModelJSONUtil.parseITemplateModel(templateData);
            if(templateModel == null){
                return pageViewOrgSet;
            }
            // 初始化BgTemplate
            BgTemplate template = new BgTemplate();
            template.setId(templateId);
            template.setModelID(modelId);
            templateModel.setTemplateBaseInfo(template);
            // Viewpoint settings take precedence: row/column org entries are read only when the
            // viewpoint yields null or nothing. For example, a viewpoint fixing Entity to one org
            // returns just that org, even if rows list several.
            Set<IDimensionMember> members = getViewMembersFromEBTemplate(templateModel,SysDimensionEnum.Entity.getNumber(),varValueMap);
            if(CollectionUtils.isNotEmpty(members)){
                pageViewOrgSet.addAll(members);
            } else {
                members = getRowColMembersFromEBTemplate(templateModel,SysDimensionEnum.Entity.getNumber(),varValueMap);
                if(CollectionUtils.isNotEmpty(members)){
                    pageViewOrgSet.addAll(members);
                }
            }
            return pageViewOrgSet;
    }

    /**
     * 获取维度视图，模板设置的视图覆盖数据集绑定的视图
     */
    public static Map<String,Long> getDimensionViewIds(ITemplateModel templateModel) {
        if(templateModel == null || templateModel.getTemplateBaseInfo() == null || IDUtils.isNull(templateModel.getTemplateBaseInfo().getId())) {
            return Maps.newHashMap();
        }

        Map<String,Long> dimensionViews = new HashMap<>(32);
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Dataset-bound views go in first so the template's own views, added next, replace them
        // key by key. Example: dataset maps Entity to view 10 and template maps Entity to view 20,
        // so the result maps Entity to 20.
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
        dimensionViews.putAll(viewsByDataSet);

        if (templateModel.getDimemsionViews() != null && templateModel.getDimemsionViews().size() > 0) {
            dimensionViews.putAll(templateModel.getDimemsionViews());
        }
        return dimensionViews;
    }

    /**
     * 获取定点设置中的维度成员
     * @param dimemsionNumber 维度标识
     * @param varValueMap 参数值
     */
    public static Set<IDimensionMember> getViewMembersFromEBTemplate(ITemplateModel templateModel, String dimemsionNumber, Map<String, Map<String, String>> varValueMap) {
        if(templateModel == null){
            return null;
        }
        if(StringUtils.isEmpty(dimemsionNumber)) {
            return null;
        }

        if(CollectionUtils.isEmpty(templateModel.getViewpointmembentry())){
            return null;
        }
        Map<String, Long> dimensionViews = templateModel.getDimensionView();
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        IModelCacheHelper modelCacheHelper = templateModel.getModelCache(modelId);
        Set<IDimensionMember> members = new HashSet<>(16);
        // For fixed templates every matching viewpoint member is looked up in the cache with the
        // ONLY range and rebuilt as a DefaultDimMember; a null lookup adds nothing.
        if (templateModel instanceof FixTemplateModel) {
            for (IViewPointDimensionEntry viewMem : templateModel.getViewpointmembentry()) {
                if(dimemsionNumber.equals(viewMem.getDimension().getNumber())){
                    IDimensionMember member = viewMem.getMember();
                    // 参数支持
                    if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimemsionNumber)) {
                        member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimemsionNumber, varValueMap));
                    }
                    // The view id comes from the template's dimension view map and may be null
                    // when no view is mapped for this dimension.
                    List<Member> ms = modelCacheHelper.getMember(dimemsionNumber, dimensionViews.get(dimemsionNumber), member.getNumber(), RangeEnum.ONLY.getIndex());
                    if (ms != null) {
                        ms.forEach(cacheMem -> members.add(new DefaultDimMember(cacheMem.getId(), cacheMem.getName(), cacheMem.getNumber(), RangeEnum.ONLY.getIndex())));
                    }
                }
            }

        } else {
            // For other template types only variable members go through the cache; plain members
            // are added as the stored entry objects.
            for (IViewPointDimensionEntry viewMem : templateModel.getViewpointmembentry()) {
                if(dimemsionNumber.equals(viewMem.getDimension().getNumber())){
                    IDimensionMember member = viewMem.getMember();
                    if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimemsionNumber)) {
                        member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimemsionNumber, varValueMap));
                        List<Member> ms = modelCacheHelper.getMember(dimemsionNumber, dimensionViews.get(dimemsionNumber), member.getNumber(), RangeEnum.ONLY.getIndex());
                        if (ms != null) {
                            ms.forEach(cacheMem -> members.add(new DefaultDimMember(cacheMem.getId(), cacheMem.getName(), cacheMem.getNumber(), RangeEnum.ONLY.getIndex())));
                        }

                    } else {
                        // The stored member is added directly, with no cache lookup and with
                        // whatever scope it carries.
                        members.add(viewMem.getMember());
                    }
                }
            }

        }

        return members;
    }

    /**
     * 获取页维度中的维度成员
     * @param dimemsionNumber 维度标识
     * @param varValueMap 参数值
     */
    public static Set<IDimensionMember> getPageMembersFromEBTemplate(Long modelId, Long templateId, ITemplateModel templateModel, String dimemsionNumber, Map<String, Map<String, String>> varValueMap) {
        if(templateModel == null){
            return null;
        }
        if(StringUtils.isEmpty(dimemsionNumber) || modelId == null) {
            return null;
        }
        
        Map<String, Long> dimensionViews = templateModel.getDimensionView();
        Set<IDimensionMember> members = new HashSet<>(16);
        // The model object is fetched from the template's cache once and reused for every lookup
        // in the loop.
        Model model = templateModel.getModelCache(modelId).getModelobj();
        
        // A model without page entries yields an empty set, not null.
        if (templateModel.getPagemembentry() != null) {
            for (IPageDimensionEntry pageMem : templateModel.getPagemembentry()) {
                String dimNum = pageMem.getDimension().getNumber();
                if (dimemsionNumber.equals(dimNum)) {
                    for (IDimensionMember mem : pageMem.getMembers()) {
                        // 页维度成员先做参数变量替换
                        if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(mem.getNumber(), dimNum)) {
                            mem.setNumber(ReportVarUtil.getRealDimByVar(modelId, mem.getNumber(), dimNum, varValueMap));
                        }
                        List<Member> cacheMembers = ModelCacheServiceHelper.getMember(model,dimemsionNumber, dimensionViews.get(dimemsionNumber), mem.getNumber(), mem.getScope());
                        for (Member m : cacheMembers) {
                            members.add(new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), RangeEnum.ONLY.getIndex()));
                        }
                    }
                }
            }
        }

        return members;
    }


    /**
     * 获取行列选维区域中的维度成员
     * @param dimemsionNumber 维度标识
     * @param varValueMap 参数值
     */
    public static Set<IDimensionMember> getRowColMembersFromEBTemplate(ITemplateModel templateModel, String dimemsionNumber, Map<String, Map<String, String>> varValueMap) {
        if(templateModel == null){
            return null;
        }
        if(StringUtils.isEmpty(dimemsionNumber)) {
            return null;
        }
        Map<String, Long> dimensionViews = templateModel.getDimensionView();
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        IModelCacheHelper modelCacheHelper = templateModel.getModelCache(modelId);

        Set<IDimensionMember> members = new HashSet<>(16);
        // 记录行列选维中排除的成员编码
        Set<String> exMemberNumberSet = new HashSet<>(16);
        if (templateModel instanceof FixTemplateModel) {
            // Members with scope come grouped by dimension number; the raw cast reads them as the
            // common model Member type, which exposes the exclude flag and range.
            Collection<kd.epm.eb.common.model.Member> memWithScope = (Collection) templateModel.retrieveRowColMembersWithScope().get(dimemsionNumber);
            if (memWithScope != null) {
                memWithScope.forEach(m -> {
                    // 是否被排除
                    boolean exclude = m.isExclude();
                    // 如果是系统变量，则跳过,因为系统变量在report中单独处理
                    if(TemplateVarCommonUtil.checkIsSysVar(m.getNumber(),m.getId(),m.getType())){
                        // Returning from the lambda skips only this entry; system variables are
                        // left out of the result entirely.
                        return;
                    }
                    // 非系统变量的先替换参数变量
                    if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(m.getNumber(), dimemsionNumber)) {
                        m.setNumber(ReportVarUtil.getRealDimByVar(modelId,m.getNumber(), dimemsionNumber, varValueMap));
                    }
                    // Each entry is expanded by its own range, so a parent with a descendant range
                    // can contribute many members.
                    List<Member> ms = modelCacheHelper.getMember(dimemsionNumber, dimensionViews.get(dimemsionNumber), m.getNumber(), m.getRange());
                    if (ms != null) {
                        for (Member member : ms) {
                            if (exclude) {
                                exMemberNumberSet.add(member.getNumber());
                            } else {
                                members.add(new DefaultDimMember(member.getId(), member.getName(), member.getNumber(), RangeEnum.ONLY.getIndex()));
                            }
                        }
                    }
                });
                // 如果有被排除的成员，则从成员范围中删除
                if (CollectionUtils.isNotEmpty(exMemberNumberSet)) {
                    members.removeIf(member -> exMemberNumberSet.contains(member.getNumber()));
                }
            }
        } else {
            // For non-fixed templates the members come from partition settings, and no exclusion
            // step is applied here.
            Set<IDimensionMember> rowColMembers = new HashSet<>(16);

            if (templateModel.getPartitionSetting() != null) {
                List<RowColPartition> partitions = templateModel.getPartitionSetting().getRowPartition();
                for (RowColPartition p : partitions) {
                    List<IRowColDimensionEntry> entries = p.getRowColDimensionEntries();
                    if (entries != null) {
                        for (IRowColDimensionEntry e : entries) {
                            if (dimemsionNumber.equals(e.getDimension().getNumber())) {
                                rowColMembers.addAll(e.getMembers());
                            }
                        }
                    }
                }
                // 如果行未设置任何成员，则拿列的
                if (rowColMembers.isEmpty()) {
                    partitions = templateModel.getPartitionSetting().getColPartition();
                    for (RowColPartition p : partitions) {
                        List<IRowColDimensionEntry> entries = p.getRowColDimensionEntries();
                        if (entries != null) {
                            for (IRowColDimensionEntry e : entries) {
                                if (dimemsionNumber.equals(e.getDimension().getNumber())) {
                                    rowColMembers.addAll(e.getMembers());
                                }
                            }
                        }
                    }
                }
                // 此处行列成员有可能为编码，也有可能为变量，需要先进行变量替换再根据维度的实际编码去获取实际成员信息
                if (CollectionUtils.isNotEmpty(rowColMembers)) {
                    // Each collected entry is expanded using its own scope, after system variables
                    // are skipped and parameter variables replaced, as in the fixed branch.
                    rowColMembers.forEach(member -> {
                        // 如果是系统变量，则跳过,因为系统变量在report中单独处理
                        if (TemplateVarCommonUtil.checkIsSysVar(member.getNumber(), member.getId(), member.getType())) {
                            return;
                        }
                        // 非系统参数，先替换参数变量
                        if (MapUtils.isNotEmpty(varValueMap) && TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimemsionNumber)) {
                            member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimemsionNumber, varValueMap));
                        }
                        List<Member> ms = modelCacheHelper.getMember(dimemsionNumber, dimensionViews.get(dimemsionNumber), member.getNumber(), member.getScope());
                        if (ms != null) {
                            ms.forEach(cacheMem -> members.add(new DefaultDimMember(cacheMem.getId(), cacheMem.getName(), cacheMem.getNumber(), RangeEnum.ONLY.getIndex())));
                        }
                    });
                }
            }

        }

        // A missing partition setting or no matching entries leaves this set empty.
        return members;
    }
}
