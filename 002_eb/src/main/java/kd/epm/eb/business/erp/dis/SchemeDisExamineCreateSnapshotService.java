/*
 * Builds distribution snapshots for examine (check) rules and their catalogs, for the templates
 * and view members chosen in the scheme context. createBizSnapshot finds the examines tied to the
 * selected templates and members, fills two lookup caches, and then adds catalog snapshots
 * followed by examine snapshots. For each loaded row, fillMcSnapShotBeanOtherInfo stores a
 * compressed copy of the original data and a copy with member conditions rewritten to the selected
 * members. For examines, it also records a tip for each formula dimension whose members are not
 * covered by the selection. The two caches must be filled before any examine is processed, because
 * setFormulaName reads the fields directly.
 */
package kd.epm.eb.business.erp.dis;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.dto.ExamineCategoryDimDto;
import kd.epm.eb.business.erp.dto.ExamineCategorySnapshotDto;
import kd.epm.eb.business.erp.dto.ExamineSnapshotDto;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.enums.MemReplaceTips;
import kd.epm.eb.business.erp.helper.ErpExamineHelper;
import kd.epm.eb.business.erp.memreplace.MemberConditionReplaceService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

public class SchemeDisExamineCreateSnapshotService extends AbstractSchemeDisCreateSnapService {

	/**
	 * Created lazily by getMemberConditionReplaceService and then reused for every catalog and
	 * examine processed by this instance.
	 */
	private MemberConditionReplaceService memberConditionReplaceService;
	/**
	 * Member lookup for the members referenced in the examine formulas, keyed by dimension. It is
	 * filled once by createBizSnapshot and read by setFormulaName without a null check.
	 */
	private Map<String, DynamicInfoCollection> dimMembFullInfo;
	/**
	 * Template id to display text for the scheme's model. It is cached on first use and passed to
	 * the formula display conversion.
	 */
	private Map<Long, String> templateInfoMap;

	public SchemeDisExamineCreateSnapshotService() {
		super();
	}

	/**
	 * Passes the scheme context, snapshot builder and detail beans up unchanged; this class adds
	 * no setup of its own.
	 */
	public SchemeDisExamineCreateSnapshotService(DisSchemeContext disSchemeContext,
                                                 McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
	}
	/**
	 * The caches are filled before either addBizEntitySnapshot call, so that examine processing
	 * can build formula names. Catalogs are added before examines. The catalog filter uses the
	 * group ids of the matched examines, so a catalog is added only if one of those examines
	 * belongs to it.
	 */
	@Override
	public void createBizSnapshot() {
		DisSchemeContext disSchemeContext = getDisSchemeContext();
		Long modelId = disSchemeContext.getSchemeBean().getModelId();
        Long bizModelId = disSchemeContext.getSchemeBean().getBizModelId();
		Set<Long> selectedTemplateIds = disSchemeContext.getSelectedTemplateIds();
        Map<String, Map<Long, Set<Member>>> selectedMembers = disSchemeContext.getSelectedViewMembers();

        Set<Long> examineIds = ErpExamineHelper.getExamineIdsByTemplate(modelId,
                selectedTemplateIds, selectedMembers);
        templateInfoMap = getTemplateInfoMap();

        dimMembFullInfo = getDimMembFullInfo(examineIds);

        Set<Long> groupIds = ErpExamineHelper.getGroupIdsByExamineIds(modelId, bizModelId, examineIds);

        addBizEntitySnapshot(BizEntityLoadProperty.EB_EXAMINE_CATALOG,
                new QFilter("id", "in", groupIds).toArray());

		addBizEntitySnapshot(BizEntityLoadProperty.EB_EXAMINE,
				new QFilter("id", "in", examineIds).toArray());
	}

	/**
	 * Compresses the origin data before the replace data is built, and that order matters. Both
	 * replace methods change the same DTO in place and return it, so compressing afterwards would
	 * store the replaced values as the origin. The examine check runs even when onlyCheck is true,
	 * while the bean itself is filled only when onlyCheck is false. The business number is set
	 * only for catalogs.
	 */
	@Override
	public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity,
                                            DynamicObject obj, boolean onlyCheck) {
		SnapshotConfigInfo snapshotConfigInfo = new SnapshotConfigInfo();
		if (BizEntityLoadProperty.EB_EXAMINE_CATALOG == bizEntity) {
			ExamineCategorySnapshotDto originData = getCatalogOriginData(obj);
			snapshotConfigInfo.setOriginData(NewGzipUtils.compressToBase64(originData));

			ExamineCategorySnapshotDto replaceData = getCatalogReplaceData(originData);
			snapshotConfigInfo.setReplaceData(NewGzipUtils.compressToBase64(replaceData));
		} else if (BizEntityLoadProperty.EB_EXAMINE == bizEntity) {
			ExamineSnapshotDto originData = getExamineOriginData(obj);
			snapshotConfigInfo.setOriginData(NewGzipUtils.compressToBase64(originData));

			ExamineSnapshotDto replaceData = getExamineReplaceData(originData);
			snapshotConfigInfo.setReplaceData(NewGzipUtils.compressToBase64(replaceData));
		}

		if (BizEntityLoadProperty.EB_EXAMINE == bizEntity) {
			checkExamine(bizEntity, obj);
		}

		if (!onlyCheck) {
			if (BizEntityLoadProperty.EB_EXAMINE_CATALOG == bizEntity) {
				mcSnapshotBean.setBizNum(obj.getString("code"));
			}

			mcSnapshotBean.setData(SerializationUtils.toJsonString(snapshotConfigInfo));
		}
	}

	/**
	 * Wraps each row of the catalog's entryentity collection in a dimension DTO. With no rows, the
	 * DTO is returned without a dimension list being set.
	 */
	private ExamineCategorySnapshotDto getCatalogOriginData(DynamicObject catalogObj) {
        ExamineCategorySnapshotDto originData = new ExamineCategorySnapshotDto(catalogObj);

        DynamicObjectCollection dimInfoList = catalogObj.getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isNotEmpty(dimInfoList)) {
            return originData;
        }

        List<ExamineCategoryDimDto> categoryDimInfoList = new ArrayList<>(dimInfoList.size());
        for (DynamicObject dynamicObject : dimInfoList) {
            ExamineCategoryDimDto dimInfo = new ExamineCategoryDimDto(dynamicObject);
            categoryDimInfoList.add(dimInfo);
        }
        originData.setExamineCategoryDimList(categoryDimInfoList);

		return originData;
	}

    /**
     * Rewrites the member scope of each catalog dimension row in place. Rows whose dimension has
     * no selected members, or whose scope is empty, keep their original scope.
     */
    private ExamineCategorySnapshotDto getCatalogReplaceData(ExamineCategorySnapshotDto originData) {
        Map<String, Map<Long, Set<Member>>> selectedMembers = getDisSchemeContext().getSelectedViewMembers();

        List<ExamineCategoryDimDto> categoryDimInfoList = originData.getExamineCategoryDimList();
        if (!CollectionUtils.isNotEmpty(categoryDimInfoList)) {
            return originData;
        }

        for (ExamineCategoryDimDto snapshotDto : categoryDimInfoList) {
            String dimNumber = snapshotDto.getDimNumber();
            Map<Long, Set<Member>> selectedViewMemberMap = selectedMembers.get(dimNumber);
            if (CollectionUtils.isEmpty(selectedViewMemberMap)) {
                continue;
            }
            String memberScope = snapshotDto.getMemberScope();
            // The scope is a JSON list of member conditions. Only the first condition's view id is
            // read, and that view decides which set of selected members applies to the whole list.
            if (StringUtils.isNotEmpty(memberScope)) {
                List<MemberCondition> memberConditions = ObjectSerialUtil.parseObject(memberScope,
                                new TypeReference<List<MemberCondition>>() {}, new Feature[0]);
                Long dimViewId = IDUtils.toLong(memberConditions.get(0).getViewId());
                // With no view on the condition, the dimension's default view from the model cache
                // is used instead.
                if (IDUtils.isNull(dimViewId)) {
                    dimViewId = getModelCache().getDimension(dimNumber).getDefaultViewId();
                }
                Set<Member> selectedViewMemberSet = selectedViewMemberMap.get(dimViewId);
                SimpleObject bizDataInfo = new SimpleObject(originData.getId(),
                        originData.getNameString(), originData.getNumber());
                List<MemberCondition> replaceConditions = getMemberConditionReplaceService().replace(
                        BizEntityLoadProperty.EB_EXAMINE_CATALOG.getEntityNumber(), bizDataInfo, dimNumber, dimViewId,
                        memberConditions, selectedViewMemberSet);
                // An empty replacement result leaves the original scope in place rather than
                // clearing it.
                if (CollectionUtils.isNotEmpty(replaceConditions)) {
                    snapshotDto.setMemberScope(SerializationUtils.toJsonString(replaceConditions));
                }
            }
        }

        return originData;
    }

    /**
     * Reads the fbasedataid_id of each row in four multi-value collections. Category ids go into a
     * set, so duplicates collapse. Template, scope dimension and dimension set ids are lists that
     * keep row order. A collection with no rows leaves its DTO field unset.
     */
    private ExamineSnapshotDto getExamineOriginData(DynamicObject examineObj) {
        ExamineSnapshotDto originData = new ExamineSnapshotDto(examineObj);

        DynamicObjectCollection categoryList = examineObj.getDynamicObjectCollection("mutigroup");
        if (CollectionUtils.isNotEmpty(categoryList)) {
            Set<Long> categoryIds = new HashSet<>(16);
            for (DynamicObject dynamicObject : categoryList) {
                categoryIds.add(dynamicObject.getLong("fbasedataid_id"));
            }
            originData.setExamineCategoryIds(categoryIds);
        }

        DynamicObjectCollection templateList = examineObj.getDynamicObjectCollection("ebtemplates");
        if (CollectionUtils.isNotEmpty(templateList)) {
            List<Long> templateIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : templateList) {
                templateIds.add(dynamicObject.getLong("fbasedataid_id"));
            }
            originData.setTemplateIds(templateIds);
        }

        DynamicObjectCollection dimensionList = examineObj.getDynamicObjectCollection("dimensionlist");
        if (CollectionUtils.isNotEmpty(dimensionList)) {
            List<Long> scopeDimIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dimensionList) {
                scopeDimIds.add(dynamicObject.getLong("fbasedataid_id"));
            }
            originData.setScopeDimIds(scopeDimIds);
        }

        DynamicObjectCollection dimSetList = examineObj.getDynamicObjectCollection("dimsetlist");
        if (CollectionUtils.isNotEmpty(dimSetList)) {
            List<Long> dimSetIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dimSetList) {
                dimSetIds.add(dynamicObject.getLong("fbasedataid_id"));
            }
            originData.setDimSetIds(dimSetIds);
        }

        setFormulaName(originData);

		return originData;
	}

    /**
     * Picks the dimension used to render the formula, then stores the readable formula text on the
     * DTO.
     */
    private void setFormulaName(ExamineSnapshotDto originData) {
        String mainDimension = originData.getMainDimension();
        String dimNum;
        // A blank main dimension falls back to the Account dimension. Otherwise the second
        // hyphen-separated segment is taken, so "a-b-c" gives "b". A value with no hyphen would
        // have no such segment.
        if (StringUtils.isBlank(mainDimension)) {
            dimNum = SysDimensionEnum.Account.getNumber();
        } else {
            dimNum = mainDimension.split("-")[1];
        }
        String formulaName = ExamineServiceHelper.changeFormulaShow(originData.getFormula(),
                dimMembFullInfo, templateInfoMap, getModelCache().getDimension(dimNum));

        originData.setFormulaName(formulaName);
    }

	/**
	 * Rebuilds the range dimension info as a map from dimension number to a flat list of replaced
	 * conditions. The per-view grouping from the parsed input is merged into one list per
	 * dimension.
	 */
	private ExamineSnapshotDto getExamineReplaceData(ExamineSnapshotDto originData) {
        Map<String, List<MemberCondition>> replaceDimMemberMap = new HashMap<>(16);

        Map<String, Map<Long, Set<Member>>> selectedMembers = getDisSchemeContext().getSelectedViewMembers();

        SimpleObject bizDataInfo = new SimpleObject(originData.getId(), originData.getName(), originData.getNumber());

        Map<String, Map<Long, List<MemberCondition>>> rangeDimInfoMap = ErpExamineHelper.parseDimInfo(getModelCache(),
                originData.getRangeDimInfo());
        for (Map.Entry<String, Map<Long, List<MemberCondition>>> entry : rangeDimInfoMap.entrySet()) {
            String dimNumber = entry.getKey();
            Map<Long, Set<Member>> selectedViewMemberMap = selectedMembers.get(dimNumber);
            // Dimensions with no selected members are skipped. Because the new map starts empty,
            // those dimensions are dropped from the rewritten range info, not copied over
            // unchanged.
            if (CollectionUtils.isEmpty(selectedViewMemberMap)) {
                continue;
            }
            // The list is created before any replacement, so a selected dimension whose
            // replacements all come back empty is still written as an empty list.
            List<MemberCondition> conditionList = replaceDimMemberMap.computeIfAbsent(dimNumber,
                    k -> new ArrayList<>(16));

            Map<Long, List<MemberCondition>> viewMemberMap = entry.getValue();
            for (Map.Entry<Long, List<MemberCondition>> memberEntry : viewMemberMap.entrySet()) {
                Long dimViewId = memberEntry.getKey();
                Set<Member> selectedViewMemberSet = selectedViewMemberMap.get(dimViewId);
                List<MemberCondition> conditions = memberEntry.getValue();
                List<MemberCondition> replaceConditions = getMemberConditionReplaceService().replace(
                        BizEntityLoadProperty.EB_EXAMINE.getEntityNumber(), bizDataInfo, dimNumber, dimViewId, conditions,
                        selectedViewMemberSet);
                if (CollectionUtils.isNotEmpty(replaceConditions)) {
                    conditionList.addAll(replaceConditions);
                }
            }
        }

        // The original range info string is overwritten on the same DTO that the caller already
        // compressed as origin data.
        String newRangeDimInfo = SerializationUtils.toJsonString(replaceDimMemberMap);
        originData.setRangeDimInfo(newRangeDimInfo);

		return originData;
	}

	/**
	 * Lazily creates the replace service with this instance and the model cache, then reuses it
	 * for every later call.
	 */
	public MemberConditionReplaceService getMemberConditionReplaceService() {
		if (memberConditionReplaceService == null) {
			memberConditionReplaceService = new MemberConditionReplaceService(this, getModelCache());
		}
		return memberConditionReplaceService;
	}

	@Override
	public EbStrategyEnum getStrategyEnum() {
		return EbStrategyEnum.EXAMINE;
	}

	/**
	 * Cached after the first call, so later calls return the first result and ignore examineIds.
	 * It queries the formula of each examine and collects the member references found in the
	 * formulas. It then groups them by dimension and loads full member info for the scheme's
	 * model.
	 */
	public Map<String, DynamicInfoCollection> getDimMembFullInfo(Set<Long> examineIds) {
        if (dimMembFullInfo == null) {
            QFilter qFilter = new QFilter("id", "in", examineIds);
            DynamicObjectCollection examines = QueryServiceHelper.query("eb_examine",
                    "formula", qFilter.toArray());
            List<String> membInfoStrList = new ArrayList<>(examines.size());
            for (DynamicObject examine : examines) {
                String formulaStr = examine.getString("formula");
                ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
            }
            Map<String, Set<ExamineViewMember>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(null, membInfoStrList, null, null);

            Long modelId = getDisSchemeContext().getSchemeBean().getModelId();

            dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, modelId);
        }

        return dimMembFullInfo;
	}

    /**
     * Loaded once per instance from the examine service for the scheme's model id.
     */
    public Map<Long, String> getTemplateInfoMap() {
        if (templateInfoMap == null) {
            templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(getDisSchemeContext().getSchemeBean().getModelId());
        }

        return templateInfoMap;
    }

    /**
     * For each dimension named in the examine formula, it checks whether any one view's formula
     * members are all among the selected members. If no view passes, a tip is recorded.
     */
    private void checkExamine(BizEntityLoadProperty bizEntity, DynamicObject obj) {
        Map<String, Map<Long, Set<Member>>> selectedMemberMap = getDisSchemeContext().getSelectedViewMembers();
        Map<String, Map<Long, Set<Long>>> formulaDimMemMap = ErpExamineHelper.getDimMembersFromFormula(
                getDisSchemeContext().getSchemeBean().getModelId(), obj.getString("formula"));
        for (Map.Entry<String, Map<Long, Set<Long>>> entry : formulaDimMemMap.entrySet()) {
            String dimNumber = entry.getKey();
            Map<Long, Set<Long>> dimMemMap = entry.getValue();
            Dimension dimension = getModelCache().getDimension(dimNumber);
            Map<Long, Set<Member>> selectedDimMemMap = selectedMemberMap.get(dimNumber);
            // Nothing is selected for this dimension, so it fails at once. The tip uses the first
            // view key returned by the formula map's iteration and lists no member names.
            if (CollectionUtils.isEmpty(selectedDimMemMap)) {
                setCheckTip(bizEntity.getEntityNumber(), obj, dimension.getId(), dimMemMap.keySet().iterator().next(), null);
                continue;
            }
            Long viewId = 0L;
            boolean checkPass = false;
            List<String> missDimNames = new ArrayList<>(16);
            for (Map.Entry<Long, Set<Long>> viewMemberEntry : dimMemMap.entrySet()) {
                viewId = viewMemberEntry.getKey();
                Set<Long> memberIds = viewMemberEntry.getValue();
                // A view entry with no members in the formula makes the whole dimension pass.
                if (CollectionUtils.isEmpty(memberIds)) {
                    checkPass = true;
                    break;
                }
                // Dimensions listed in View.NoViewDimNums are looked up under view 0, whatever
                // view key the formula used.
                if (View.NoViewDimNums.contains(dimNumber)) {
                    viewId = 0L;
                }
                // Views with no selection are skipped without adding names, so if every view is
                // skipped the tip has no member list.
                if (!selectedDimMemMap.containsKey(viewId)) {
                    continue;
                }
                Set<Member> selectedMemberSet = selectedDimMemMap.get(viewId);
                Set<Long> selectedMemberIds = selectedMemberSet.stream().map(BaseCache::getId).collect(Collectors.toSet());
                Set<Long> formulaMemberIds = new HashSet<>(memberIds);
                // Set difference gives the formula members missing from the selection. For
                // example, formula members {1,2,3} against a selection of {1,2} leave {3}, and the
                // name of member 3 is added to the missing names.
                formulaMemberIds.removeAll(selectedMemberIds);
                if (CollectionUtils.isEmpty(formulaMemberIds)) {
                    checkPass = true;
                    break;
                }

                dimension.getMembers(formulaMemberIds, viewId).forEach(member -> missDimNames.add(member.getName()));
            }
            // On failure, the tip carries the view id of the last view iterated and the missing
            // names collected across all views.
            if (!checkPass) {
                setCheckTip(bizEntity.getEntityNumber(), obj, dimension.getId(), viewId, missDimNames);
            }
        }
    }

    /**
     * Builds one tip record tied to the examine's id and number, the dimension and the view, using
     * the examine-formula tip type. The detailed text is set only when there are missing member
     * names to join with commas.
     */
    private void setCheckTip(String entityNumber, DynamicObject obj, Long dimId, Long viewId, List<String> missDimNames) {
        ErpDisMemberReplaceDto replaceDto = new ErpDisMemberReplaceDto();
        replaceDto.setBizEntityNumber(entityNumber);
        replaceDto.setBizId(obj.getLong("id"));
        replaceDto.setNumber(obj.getString("number"));
        replaceDto.setDimId(dimId);
        replaceDto.setViewId(viewId);

        replaceDto.setName(BusinessTipUtils.examineName());
        replaceDto.setTip(MemReplaceTips.EXAMINE_FORMULA);
        if (CollectionUtils.isNotEmpty(missDimNames)) {
            String missDimNameStr = String.join(",", missDimNames);
            replaceDto.setTipString(BusinessTipUtils.erpExamineCheckErrInfo(missDimNameStr));
        }
        addDisMemberReplaceDto(replaceDto);
    }
}
