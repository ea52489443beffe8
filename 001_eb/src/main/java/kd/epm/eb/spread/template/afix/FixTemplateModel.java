/*
 * Holds a fixed template's layout (viewpoint, page and hidden dimension entries, a list of area
 * settings with their sheets and float partitions, formulas, out-of-area hyperlinks and dimension
 * views) and derives from it the dimension members the template refers to. Each retrieval method
 * walks the same shared state in the same order: viewpoint entries, then page entries, then each
 * area's own viewpoint entries, its sheet cells and, when the area floats, its float partitions.
 * The results differ in shape: members with range, numbers expanded through the model cache,
 * numbers grouped by view id, one map per sheet column, and row or column member tuples. Accessors
 * for single-area settings return null or throw.
 */
package kd.epm.eb.spread.template.afix;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixTemplateSerializer;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateDeserializer;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Jackson reads and writes this model only through the custom serializer pair, so a new field is
 * not persisted by Jackson unless those two classes handle it.
 */
@JsonSerialize(using=FixTemplateSerializer.class)
@JsonDeserialize(using=FixtemplateDeserializer.class)
public class FixTemplateModel implements ITemplateModel {
	
	/**
	 * Fixed stream version for Java serialization; changing it makes bytes written under the old
	 * value unreadable.
	 */
	private static final long serialVersionUID = -7178546470547570036L;

	/**
	 * Final and created empty, so it is never null; the getter hands out this same list, and the
	 * add methods append to it without checking for duplicates.
	 */
	private final List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
	
    /**
     * Each entry holds one dimension and one member; every retrieval method treats it as that
     * single member with the ONLY range, and a later entry for the same dimension replaces an
     * earlier one in the result maps.
     */
    private final List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
	
	/**
	 * Unlike viewpoint entries, each page entry carries several members, each with its own scope
	 * that the retrieval methods use to expand children.
	 */
	private final List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
	
	/**
	 * Supplies the model id and dataset id; it may be null, in which case getModelId returns null
	 * and setModelId does nothing.
	 */
	private BgTemplate templateBaseInfo;
	
	/**
	 * 度量型单元格
	 */
	private List<MetricCellStyleInfo> metricCellStyleInfo;
	
	/**
	 * 行列维度缓存
	 */
	private List<String> rowcolDims = new ArrayList<>();
	
	
	/**
	 * 区域维度范围设置和样式设置
	 */
	private List<IMultiAreaSetting> areaRanges = new ArrayList<>();
	
	/**
	 * spread序列化
	 */
	private String spreadSerial;
	
	/**
	 * 模板关联的维度对应视图
	 */
	private Map<String, Long> dimemsionViews  = new HashMap<>();
	
	/**
	 * 公式信息
	 */
	private Map<String,Map<String,String>> formulaMap  = new HashMap<>(16);
	
	/**
	 * 区域外超链接信息
	 */
	private Map<String, Map<String,String>> outAreaHyperLink = new HashMap<>(16);
	
	/**
	 * 过滤维度集合
	 */
	private List<String> filterDims  = new ArrayList<>();
	
	@Override
	public List<IViewPointDimensionEntry> getViewpointmembentry() {
		// Returns the live list, so callers that add to it change this model directly.
		return viewpointmembentry;
	}

	@Override
	public void addViewpointmembentry(IViewPointDimensionEntry viewpointmembentry) {
		// No check for an existing entry of the same dimension; duplicates are kept and resolved
		// later by map overwrites in the retrieval methods.
		this.viewpointmembentry.add(viewpointmembentry);		
	}
	
	@Override
	public void addViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentrys) {
		this.viewpointmembentry.addAll(viewpointmembentrys);		
	}
	
	@Override
	public List<IPageDimensionEntry> getPagemembentry() {
		return pagemembentry;
	}
	
	@Override
	public void addPagemembentry(IPageDimensionEntry pagemembentry) {
		this.pagemembentry.add(pagemembentry);
	}
	
	@Override
	public void addPagemembentrys(List<IPageDimensionEntry> pagemembentrys) {
		this.pagemembentry.addAll(pagemembentrys);		
	}
	
	@Override
	public void setModelId(Long modelid) {
		// Does nothing while templateBaseInfo is null, so setTemplateBaseInfo must be called
		// before this for the id to be kept.
		if (templateBaseInfo!=null){
			templateBaseInfo.setModelID(modelid);
		}
	}

	/**
	 * Always null here, for the column index as well.
	 */
	public Integer getMetricRowIndex() {
	    return null;
	}

	public Integer getMetricColIndex() {
	    return null;
	}
	@Override
	public Long getModelId() {
		// Null when no base info has been set, not only when the base info lacks a model id.
		return templateBaseInfo!=null?templateBaseInfo.getModelID():null;
	}
	
	@Override
	public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
		// Always throws; this model keeps its areas as a list through addAreaRange and
		// getAreaRanges instead of one entry.
		throw new RuntimeException();
	}
	
	@Override
	public IAreaRangeEntry getAreaRangeEntry() {
		// Always null, matching the setter that throws.
		return null;
	}
	
	@Override
	public BgTemplate getTemplateBaseInfo() {
		return templateBaseInfo;
	}

	@Override
	public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
		this.templateBaseInfo = templateBaseInfo;
	}

	@Override
	public IPartitionSetting getPartitionSetting() {
		// Always null; the matching setter throws.
		return null;
	}

	@Override
	public void setPartitionSetting(IPartitionSetting partitionSetting) {
		// Always throws an unchecked exception; callers must not pass a partition setting to this
		// model.
		throw new RuntimeException();
		
	}

	@Override
	public List<IPageDimPropEntry> getPagemembpropentry() {
		// Always null; both adders below throw, so page property entries cannot be held here.
		return null;
	}

	@Override
	public void addPagemembpropentrys(List<IPageDimPropEntry> pageDimPropEntries) {
		// Always throws, for a list as well as for a single entry below.
		throw new RuntimeException();
	}
	@Override
	public void addPagemembpropentry(IPageDimPropEntry pageDimPropEntry) {
		// Always throws, like the list form above.
		throw new RuntimeException();
	}
	
	@Override
	public List<IViewPointDimensionEntry> getHidedimentry() {
		return hidedimentry;
	}
	
	@Override
	public void addHidedimentry(IViewPointDimensionEntry hidedimentry) {
		// Goes through the getter, so it appends to the same final list callers see.
		getHidedimentry().add(hidedimentry);
	}
	
	@Override
	public void addHidedimentrys(List<IViewPointDimensionEntry> hidedimentrys) {
		getHidedimentry().addAll(hidedimentrys);
	}

	@Override
	public IHeaderAreaSetting getHeadAreaSetting() {
		// Always null; header settings belong to each area setting rather than to the model.
		return null;
	}

	@Override
	public void setHeadAreaSetting(IHeaderAreaSetting headAreaSetting) {
		// Always throws an unchecked exception.
		throw new RuntimeException();
	}
	
	@Override
	public StyleInfo getStyleInfo() {
		// Always null; the setter below throws.
		return null;
	}
	
	@Override
	public void setStyleInfo(StyleInfo styleInfo) {
		// Always throws an unchecked exception.
		throw new RuntimeException();
	}

	
	@Override
	public String getSpreadSerial() {
		// Null until the setter has been called.
		return spreadSerial;
	}

	@Override
	public void setSpreadSerilal(String spreadSerilal) {
		// The parameter name is used as it stands; the value is what getSpreadSerial returns.
		this.spreadSerial = spreadSerilal;
	}

	@Override
	public List<String> getRowcolDims() {
		return rowcolDims;
	}

	@Override
	public void setRowcolDims(List<String> rowcolDims) {
		// Replaces the list reference instead of copying into it, so the caller's list is shared
		// and may be null.
		this.rowcolDims = rowcolDims;
	}

	@Override
	public List<IMultiAreaSetting> getAreaRanges() {
		// Returns the live list that every retrieval method iterates.
		return areaRanges;
	}
	@Override
	public void addAreaRange(IMultiAreaSetting areaRange) {
		// Appended without a duplicate or overlap check; list order decides which area
		// getAreaRangeByArea returns when ranges overlap.
		this.areaRanges.add(areaRange);
	}
	/**
	 * 通过焦点区域获取所在区域的设置
	 */
	@Override
	public IMultiAreaSetting getAreaRangeByArea(String focusArea){
		// The focus area string is parsed once and compared against each area's parsed range.
		RangeModel focusRangeModel = new RangeModel(focusArea);
		// An empty or null list yields null without parsing any area range.
		if (areaRanges!=null && areaRanges.size()>0){
		    for (IMultiAreaSetting areaRange : areaRanges) {
		        String thisArea = areaRange.getAreaRange();
		        RangeModel rangeModel = new RangeModel(thisArea);
		        // Returns the first setting in list order whose range the RangeModel check
		        // accepts, so with overlapping areas the earlier one wins.
		        if (focusRangeModel.checkIsInArea(rangeModel)){
		            return areaRange;
		        }
		    }
		}
		// Null when no area matches; callers must handle it.
		return null;
	}

	
	/**
	 * @return the metricCellStyleInfo
	 */
	@Override
	public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
		// Not initialised, so this is null until the setter is called.
		return metricCellStyleInfo;
	}

	/**
	 * @param metricCellStyleInfo the metricCellStyleInfo to set
	 */
	@Override
	public void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo) {
		// Stores the caller's list reference as is.
		this.metricCellStyleInfo = metricCellStyleInfo;
	}
	
	@Override
	public Map<String, Collection<String>> retrieveQuoteMembers() {
		// Builds on the scoped retrieval and keeps only member numbers; the range of each member
		// is dropped.
		Map<String, Collection<Member>> quoteMembersWithScope = retrieveQuoteMembersWithScope();
		Map<String, Collection<String>> result = new HashMap<>(quoteMembersWithScope.size());
		for (Map.Entry<String, Collection<Member>> entry : quoteMembersWithScope.entrySet()) {
			// Numbers are collected into a list in the order the source set iterates.
			result.put(entry.getKey(), entry.getValue().stream().map(member -> member.getNumber()).collect(Collectors.toList()));
		}
		return result;
	}




	@Override
	public Map<String, Collection<Member>> retrieveQuoteMembersWithScope(){
		// Result maps dimension number to Member objects carrying their range, so callers know
		// whether children are meant.
		final Map<String, Collection<Member>> dimensionMembersWithScope = new HashMap<>(16);
		Collection<Member> mems = null;
		for (IViewPointDimensionEntry entry : viewpointmembentry) {
			// A new set per entry; the map put below replaces any earlier set for the same
			// dimension instead of merging.
			mems = new HashSet<>(1);
			Dimension dimension = new Dimension();
			dimension.setNumber(entry.getDimension().getNumber());
			Member mem = new Member(dimension);
			mem.setNumber(entry.getMember().getNumber());
			// ONLY range: a viewpoint member stands for itself, with no children.
			mem.setRange(RangeEnum.ONLY.getIndex());
			mems.add(mem);
			dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
		}
		for (IPageDimensionEntry entry : pagemembentry) {
			// Page members keep the scope stored on each member, so a page member may stand for a
			// whole subtree.
			mems = new HashSet<>(entry.getMembers().size());
			Dimension dimension = new Dimension();
			dimension.setNumber(entry.getDimension().getNumber());
			for (IDimensionMember iDimensionMember : entry.getMembers()) {
				Member mem = new Member(dimension);
				mem.setNumber(iDimensionMember.getNumber());
				mem.setRange(iDimensionMember.getScope());
				mems.add(mem);
			}
			// A page entry of the same dimension replaces the viewpoint set put above.
			dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
		}
		//行列成员
		dimensionMembersWithScope.putAll(this.retrieveRowColMembersWithScope());
		return dimensionMembersWithScope;
	}
	@Override
	public Map<String, Collection<Member>> retrieveRowColMembersWithScope() {
		// A null area index disables the area filter, so every area contributes.
		return this.retrieveRowColMembersWithScope(null);
	}
	
	/**
	 * Gathers members from areas only; when areaIndex is given, just the areas whose range starts
	 * with it, e.g. "A1" selects an area with range "A1:D10".
	 */
	public Map<String, Collection<Member>> retrieveRowColMembersWithScope(String areaIndex) {
		final Map<String, Collection<Member>> dimensionMembersWithScope = new HashMap<>(16);
		
		for (IMultiAreaSetting multiAreaSetting : areaRanges) {
			// The text before the first ':'; a range without ':' is compared whole.
			String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
			// An empty or null areaIndex matches every area.
			if( StringUtils.isNotEmpty(areaIndex) && !areaIndex.equals(_areaIndex)) {
				continue;
			}
			for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
				// Unlike the viewpoint and page steps, area members merge into one set per
				// dimension across all areas.
				Collection<Member> mems = dimensionMembersWithScope.get(entry.getDimension().getNumber());
				if (mems == null) {
					mems = new HashSet<>(1);
					dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
				}
				Dimension dimension = new Dimension();
				dimension.setNumber(entry.getDimension().getNumber());
	            Member mem = new Member(dimension);
	            mem.setNumber(entry.getMember().getNumber());
	            mem.setRange(RangeEnum.ONLY.getIndex());
				mems.add(mem);
			}
			
			// Only cells that carry both a dimension number and a member number contribute; other
			// cells return early.
			multiAreaSetting.getAreaSheet().iteratorECells(cell->{
				Object _dimNumber = cell.getUserObject("dimnumber");
				Object _memberNumber = cell.getUserObject("number");
				if(_dimNumber==null || _memberNumber==null){
					return;
				}
				// Both user objects are turned to text with String.valueOf, so non-string values
				// are kept in their string form.
				String dimNumber = String.valueOf(_dimNumber);
				String memNumber = String.valueOf(_memberNumber);
				Collection<Member> cellMems = dimensionMembersWithScope.get(dimNumber);
				if (cellMems == null) {
					cellMems = new HashSet<>(1);
					dimensionMembersWithScope.put(dimNumber, cellMems);
				}
				Dimension dimension = new Dimension();
				dimension.setNumber(dimNumber);
				Member mem = new Member(dimension);
				mem.setNumber(memNumber);
				// Cell members also get the ONLY range, as area viewpoint members do.
				mem.setRange(RangeEnum.ONLY.getIndex());
				cellMems.add(mem);
			});
			
			/**
			 * 按照浮动维度下的维度加载对应成员树
			 */
			if (multiAreaSetting.getFloatOnWhere() != -1) {
			    multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
			        RowColPartition rowColPartition = floatInfo.getPartition();
			        for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
			            String dimNumber = entry.getDimension().getNumber();
			            Dimension dimension = new Dimension();
			            dimension.setNumber(dimNumber);
			            // The member-count capacity applies only when the set is first created; an
			            // existing set from cells or another area is reused.
			            Collection<Member> cellMems = dimensionMembersWithScope.computeIfAbsent(dimNumber, v -> new HashSet<>(entry.getMembers().size()));
			            for (IDimensionMember member : entry.getMembers()) {
			                Member mem = new Member(dimension);
			                mem.setNumber(member.getNumber());
			                // The long number is copied only for property-type members.
			                if(RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
			                	mem.setLongNumber(member.getLongNumber());
			                }
			                mem.setRange(member.getScope());
			                mem.setType(member.getType());
			                // The cast requires every float partition member to be a
			                // DefaultDimMember; any other implementation fails with
			                // ClassCastException.
			                mem.setExclude(((DefaultDimMember) member).getIsExclude());
			                cellMems.add(mem);
			            }
			        }
			        
			        /**
	                 * 按照快捷新增成员维度下的维度加载对应成员
	                 */
		            for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
		                // An entry is used only if it is non-null, allows quick add, has a
		                // dimension and has a non-empty default parent number.
		                if(rowColDimensionEntry != null
		                   && rowColDimensionEntry.isQuickAddNew() 
		                   && rowColDimensionEntry.getDimension() != null 
		                   && StringUtils.isNotEmpty(rowColDimensionEntry.getDefaultParentNum())) {
		                    Collection<Member> cellMems = dimensionMembersWithScope.get(rowColDimensionEntry.getDimension().getNumber());
		                    if (cellMems == null) {
		                        cellMems = new HashSet<>(16);
		                        dimensionMembersWithScope.put(rowColDimensionEntry.getDimension().getNumber(), cellMems);
		                    }
		                    Dimension dimension = new Dimension();
		                    dimension.setNumber(rowColDimensionEntry.getDimension().getNumber());
		                    Member mem = new Member(dimension);
		                    mem.setNumber(rowColDimensionEntry.getDefaultParentNum());
		                    // The default parent is added as a single member with the ONLY range.
		                    mem.setRange(RangeEnum.ONLY.getIndex());
		                    cellMems.add(mem);
		                }
		            }
			    });
			}
		}
		return dimensionMembersWithScope;
	}

	@Override
	public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, Map<String, Map<String, String>> varValueMap) {
		// Delegates with no property cache and with non-leaf members included; the cache is
		// created later only if a property-type float member needs it.
		return retrieveQuoteMembersWithChildren(modelId, null, varValueMap, true);
	}
	
	@Override
	public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId ,MemberPropCache memberPropCache,Map<String, Map<String, String>> varValueMap) {
	    // Same as above, but reuses the caller's property cache.
	    return retrieveQuoteMembersWithChildren(modelId, memberPropCache,varValueMap, true);
	}
	/**
	 * 引用的成员
	 * 1、视角
	 * 2、页面
	 * 3、行列（单个单元格、行列维度中带着的成员、行列维度的成员）
	 * @param modelId 模型ID，用于获得变量真实值去替换
	 * @param varValueMap 变量真实值
	 * @return
	 * <br> key	维度编码
	 * <br> value  成员编码集合
	 */
	@Override
	public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap,Boolean includeNotLeaf) {

	    // Cache for this model id, used to resolve member numbers, scopes and leaf status.
	    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The local copy reads the same map as the field; page lookups use it directly, without
        // per-area resolution.
        Map<String, Long> dimemsionViews = this.getDimemsionViews();
        Map<String, Long> busModelViews = new HashMap<>(32);
		// Without base info or a dataset id, busModelViews stays empty and every dataset view
		// lookup below yields null.
		Long datasetId = getTemplateBaseInfo() == null ? null :  getTemplateBaseInfo().getDatasetID();
		
        if (IDUtils.isNotNull(datasetId)) {
            Map<String, Long> _busModelViews = modelCache.getViewsByDataSet(this.getTemplateBaseInfo().getDatasetID());
            busModelViews.putAll(_busModelViews);
        }
        
		// Insertion order is kept, so dimensions appear in first-seen order: viewpoint, then page,
		// then area dimensions; a later put keeps a key's original position.
		Map<String, Collection<String>> dimensionMembersWithScope = Maps.newLinkedHashMap();
		//视角成员
		for (IViewPointDimensionEntry entry : viewpointmembentry) {
			
		    // 变量的即时替换
		    String dimNumber = entry.getDimension().getNumber();
			String memberNumber = entry.getMember().getNumber();
			// Variables in member numbers are replaced by real member numbers before any cache
			// lookup.
			memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
			
			// With non-leaf members excluded, a non-leaf viewpoint member gives an empty set,
			// while a member not found in the cache is still kept as written.
			if(!includeNotLeaf) {
				// Leaf status is checked in the dataset's view of the dimension, not in the
				// template's own view.
				kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, busModelViews.get(dimNumber), memberNumber);
				if (member != null && !member.isLeaf()) {
					// The empty set is mutable, like the set below. Later steps in this
					// method may add to it through computeIfAbsent.
					dimensionMembersWithScope.put(dimNumber, new HashSet<>(16));
					continue;
				}
			}

			// This set is mutable, so an area that refers to the same dimension can add to it.
			dimensionMembersWithScope.put(dimNumber, new HashSet<>(Collections.singleton(memberNumber)));
		}
		//页面成员
		for (IPageDimensionEntry entry : pagemembentry) {
			// Each page member is expanded by its own scope; the results of all members of the
			// entry are unioned.
			Set<String> members = new HashSet<>(entry.getMembers().size());
			String dimNumber = entry.getDimension().getNumber();
			for (IDimensionMember iDimensionMember : entry.getMembers()) {
			    
				String memberNumber = iDimensionMember.getNumber();
				memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
				
				// Page members resolve in the template's view of the dimension, where area members
				// resolve per area below.
				List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber,dimemsionViews.get(dimNumber),memberNumber,iDimensionMember.getScope());
				if(includeNotLeaf) {
					members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
				}else {
					// With non-leaf members excluded, only the leaves among the expanded members
					// remain.
					Set<String> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
					members.addAll(collect1);
				}
			}

			// Replaces any viewpoint set of the same dimension instead of merging into it.
			dimensionMembersWithScope.put(entry.getDimension().getNumber(), members);
		}
		
		// 区域内
		for (IMultiAreaSetting multiAreaSetting : areaRanges) {
			for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
				String dimNumber = entry.getDimension().getNumber();
				String memberNumber = entry.getMember().getNumber();
				// Merges into the set from earlier steps or from other areas, creating it when the
				// dimension is new.
				Collection<String> members = dimensionMembersWithScope.computeIfAbsent(dimNumber, k -> new HashSet<>(16));

				if (!includeNotLeaf){
					kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, busModelViews.get(dimNumber), memberNumber);
					// A non-leaf area viewpoint member is skipped; the dimension key still exists
					// from computeIfAbsent, possibly with an empty set.
					if (member != null && !member.isLeaf()) {
						continue;
					}
				}

				members.add(memberNumber);
			}

			// Each cell with a dimension and member number adds its variable-resolved member.
			multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
				Object _dimNumber = cell.getUserObject("dimnumber");
				Object _memberNumber = cell.getUserObject("number");
				if (_dimNumber == null || _memberNumber == null) {
					return;
				}

				String dimNumber = String.valueOf(_dimNumber);
				String memberNumber = String.valueOf(_memberNumber);
				memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);

				// Creates the dimension's set before the leaf check, so a dimension appears even
				// when none of its cell members pass.
				Collection<String> members = dimensionMembersWithScope.computeIfAbsent(dimNumber, k -> new HashSet<>());
				if(!includeNotLeaf) {
					kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, busModelViews.get(dimNumber), memberNumber);
					// When non-leaf members are excluded, a cell member not found in the cache is
					// dropped, unlike a viewpoint member.
					if(member!=null&&member.isLeaf()) {
						members.add(memberNumber);
					}
				}else {
					members.add(memberNumber);
				}
			});

			/**
			 * 按照浮动维度下的维度加载对应成员树
			 */
			if (multiAreaSetting.getFloatOnWhere() != -1) {
				// Area index for the per-area view lookup of float dimensions.
				String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
				for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
					RowColPartition rowColPartition = floatInfo.getPartition();
					for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
						String dimNumber = entry.getDimension().getNumber();
						// Prefers the template's view for this dimension in this area and falls
						// back to the dataset's view when none is set.
						Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, _areaIndex));
						if (IDUtils.isNull(viewId)) {
							viewId = IDUtils.toLong(busModelViews.get(dimNumber));
						}
						Collection<String> members = dimensionMembersWithScope.computeIfAbsent(dimNumber, k -> new HashSet<>(16));
						// 保存维度中存在的需要排除
						Set<String> exMembers = new HashSet<>(16);
						// 保存维度中存在的不需要排除
						Set<String> tempMembers = new HashSet<>(16);
						for (IDimensionMember member : entry.getMembers()) {
							boolean isExclude = ((DefaultDimMember) member).getIsExclude();
							String memberNumber = member.getNumber();
							/**扩展行维后，属性类型的处理 * */
							if(RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
								if(memberPropCache == null) {
									// The parameter is reassigned, so the cache built here is
									// reused for every later property member in this call.
									memberPropCache = MemberPropCacheService.getOrCreate(modelId);
								}
								//将属性转化为成员
								Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimNumber, member.getLongNumber());
								if(CollectionUtils.isNotEmpty(refMembers)) {
									if(isExclude) {
										exMembers.addAll(refMembers);
									}else {
										tempMembers.addAll(refMembers);
									}
								}
								// Skips variable replacement and scope expansion, which apply only
								// to ordinary members.
								continue;
							}
							memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
							// Expands the member by its scope in the view chosen above.
							List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber,viewId,memberNumber,member.getScope());
							if(includeNotLeaf) {
								Set<String> collect = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
								if(isExclude) {
									exMembers.addAll(collect);
								}else {
									tempMembers.addAll(collect);
								}
							}else {
								Set<String> collect = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
								if(isExclude) {
									exMembers.addAll(collect);
								}else {
									tempMembers.addAll(collect);
								}
							}
						}
						// Exclusions are applied after all members of the entry are collected, so
						// order does not matter: including Total with descendants {Total, A, B}
						// and excluding B leaves {Total, A}.
						if(CollectionUtils.isNotEmpty(exMembers)) {
							tempMembers.removeAll(exMembers);
						}
						// Exclusion acts only within this entry; members added earlier by cells,
						// viewpoints or other entries for the same dimension stay in the result.
						if(CollectionUtils.isNotEmpty(tempMembers)) {
							members.addAll(tempMembers);
						}
					}
				}
			}
		}
		return dimensionMembersWithScope;
	}
	
	@Override
	public Map<String,Long> getDimemsionViews(){
		// Returns the live map; the setter replaces it, possibly with null.
		return dimemsionViews;
	}
	
	@Override
	public void setDimemsionViews(Map<String,Long> dimemsionViews){
		this.dimemsionViews = dimemsionViews;
	}
	
	/**
	 * 	是否隐藏了度量
	 * 
	 */
	@Override
	public boolean getIsHideMetric() {
		// Always false, and the setter below ignores its argument.
		return false;
	}

	@Override
	public void setIsHideMetric(boolean arg) {
		
	}

	@Override
	public Map<String, Map<String,String>> getFormulaMap() {
		return formulaMap;
	}

	@Override
	public void setFormulaMap(Map<String, Map<String,String>> formulaMap) {
		this.formulaMap = formulaMap;
	}

	@Override
	public Map<String, Map<String, String>> getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    @Override
    public void setOutAreaHyperLink(Map<String, Map<String, String>> outAreaHyperLink) {
        this.outAreaHyperLink = outAreaHyperLink;
    }

	@Override
	public Map<String, Map<Long, Collection<String>>> retrieveQuoteMembersWithViewInfo() {
		// Result maps dimension number to view id to member numbers; numbers are kept as written,
		// with no variable replacement, scope expansion or leaf check.
		final Map<String, Map<Long, Collection<String>>> result = new HashMap<>(16);
		// Needs base info with a dataset id: the dataset record is loaded to read its model id,
		// which selects the model cache.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getTemplateBaseInfo().getDatasetID(), "eb_dataset");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dynamicObject.getLong("model.id"));
		// Dataset views are the fallback wherever the template gives no view for a dimension.
		Map<String, Long> busModelViews = modelCache.getViewsByDataSet(this.getTemplateBaseInfo().getDatasetID());
		Map<Long, Collection<String>> viewMembers = null;
		for (IViewPointDimensionEntry entry : viewpointmembentry) {
			String dimNumber = entry.getDimension().getNumber();
			viewMembers = Maps.newHashMapWithExpectedSize(1);
			// When the template's view for the dimension converts to 0, the dataset's view is used
			// instead.
			Long dimViewId = IDUtils.toLong(getDimemsionViews().get(dimNumber)).longValue() == 0 ? IDUtils.toLong(busModelViews.get(dimNumber)) : IDUtils.toLong(getDimemsionViews().get(dimNumber));
			// A viewpoint dimension maps to one view holding a single member number.
			viewMembers.put(IDUtils.toLong(dimViewId), Collections.singleton(entry.getMember().getNumber()));
			result.put(dimNumber, viewMembers);
		}
		for (IPageDimensionEntry entry : pagemembentry) {
			String dimNumber = entry.getDimension().getNumber();
			viewMembers = Maps.newHashMapWithExpectedSize(1);
			Long dimViewId = IDUtils.toLong(getDimemsionViews().get(dimNumber)).longValue() == 0 ? IDUtils.toLong(busModelViews.get(dimNumber)) : IDUtils.toLong(getDimemsionViews().get(dimNumber));
			// Page members are stored by number only; their scopes are ignored here.
			viewMembers.put(dimViewId, entry.getMembers().stream().map(e->e.getNumber()).collect(Collectors.toSet()));
			// Replaces any viewpoint map of the same dimension.
			result.put(dimNumber, viewMembers);
		}
		for (IMultiAreaSetting multiAreaSetting : areaRanges) {

			String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
			for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
				String dimNumber = entry.getDimension().getNumber();
				// Area entries merge into maps from earlier steps or earlier areas.
				viewMembers = result.get(dimNumber);
				if (viewMembers == null) {
					viewMembers = new HashMap<>(16);
					result.put(dimNumber, viewMembers);
				}
				// Resolves the view per area first, then falls back to the dataset's view, so one
				// dimension may collect members under several view ids.
				Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), dimNumber, _areaIndex));
				if (IDUtils.isNull(viewId)) {
					viewId = IDUtils.toLong(busModelViews.get(dimNumber));
				}
				Collection<String> memNumbers = viewMembers.get(viewId);
				if (memNumbers == null) {
					memNumbers = new HashSet<>(16);
					viewMembers.put(viewId, memNumbers);
				}
				memNumbers.add(entry.getMember().getNumber());
			}

			// Sheet cells with both user objects add their member number under the resolved view.
			multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
				Object _dimNumberObj = cell.getUserObject("dimnumber");
				Object _memNumberObj = cell.getUserObject("number");
				if (_dimNumberObj == null || _memNumberObj == null) {
					return;
				}

				String _dimNumber = String.valueOf(_dimNumberObj);
				String _memNumber = String.valueOf(_memNumberObj);

				Map<Long, Collection<String>> _viewMembers = result.get(_dimNumber);
				if (_viewMembers == null) {
					_viewMembers = new HashMap<>(1);
					result.put(_dimNumber, _viewMembers);
				}

				Long _viewId = IDUtils
						.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), _dimNumber, _areaIndex));
				if (IDUtils.isNull(_viewId)) {
					_viewId = IDUtils.toLong(busModelViews.get(_dimNumber));
				}
				Collection<String> _memNumbers = _viewMembers.get(_viewId);
				if (_memNumbers == null) {
					_memNumbers = new HashSet<>(16);
					_viewMembers.put(_viewId, _memNumbers);
				}
				_memNumbers.add(_memNumber);
			});

			/**
			 * 按照浮动维度下的维度加载对应成员树
			 */
			if (multiAreaSetting.getFloatOnWhere() != -1) {
			    multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
			        RowColPartition rowColPartition = floatInfo.getPartition();
			        for(IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                        String _dimNumber = entry.getDimension().getNumber();
                        Map<Long, Collection<String>> _viewMembers = result.get(_dimNumber);
                        if (_viewMembers == null) {
                            _viewMembers = new HashMap<>(1);
                            result.put(_dimNumber, _viewMembers);
                        }
                        Long _viewId = IDUtils.toLong(
                                DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), _dimNumber, _areaIndex));
                        if (IDUtils.isNull(_viewId)) {
                            _viewId = IDUtils.toLong(busModelViews.get(_dimNumber));
                        }
                        Collection<String> _memNumbers = _viewMembers.get(_viewId);
                        if (_memNumbers == null) {
                            _memNumbers = new HashSet<>(16);
                            _viewMembers.put(_viewId, _memNumbers);
                        }
                        // Adds every partition member by number as written, without scope
                        // expansion or exclusion handling.
                        _memNumbers.addAll(entry.getMembers().stream().map(e->e.getNumber()).collect(Collectors.toSet()));
			        }
			        
			        /* 按照快捷新增成员维度下的维度加载对应成员 */
			        for(IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                        // Same quick-add conditions as in retrieveRowColMembersWithScope; only the
                        // default parent number is added.
                        if(rowColDimensionEntry != null
                                && rowColDimensionEntry.isQuickAddNew() 
                                && rowColDimensionEntry.getDimension() != null 
                                && StringUtils.isNotEmpty(rowColDimensionEntry.getDefaultParentNum())) {
                            String _dimNumber = rowColDimensionEntry.getDimension().getNumber();
                            Map<Long, Collection<String>> _viewMembers = result.get(_dimNumber);
                            if (_viewMembers == null) {
                                _viewMembers = new HashMap<>(1);
                                result.put(_dimNumber, _viewMembers);
                            }
                            Long _viewId = IDUtils.toLong(
                                    DimensionViewServiceHelper.getViewId(this.getDimemsionViews(), _dimNumber, _areaIndex));
                            if (IDUtils.isNull(_viewId)) {
                                _viewId = IDUtils.toLong(busModelViews.get(_dimNumber));
                            }
                            Collection<String> _memNumbers = _viewMembers.get(_viewId);
                            if (_memNumbers == null) {
                                _memNumbers = new HashSet<>(16);
                                _viewMembers.put(_viewId, _memNumbers);
                            }
                            _memNumbers.add(rowColDimensionEntry.getDefaultParentNum());
                        }
                    }
			    });
			}
		}
		return result;
	}

    /**
     * Kept out of fastjson output and Java serialization; it is rebuilt on first use by
     * getModelCache.
     */
    @JSONField(serialize=false,deserialize=false)
	private transient IModelCacheHelper modelCache = null;

	@Override
	public IModelCacheHelper getModelCache(Long modelId) {
		// A null model id is rejected with a business exception before any cache lookup.
		if (IDUtils.isNull(modelId)) {
			throw new KDBizException("modelId is null.");
		}
		// The first model id used fills the cache field; later calls return that helper whatever
		// id they pass.
		if(modelCache == null) {
			modelCache = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCache;
	}

    /**
     * Excluded from serialization like modelCache and rebuilt lazily.
     */
    @JSONField(serialize=false,deserialize=false)
	private transient Map<String,Long> dimensionView=null;

	@Override
	public Map<String,Long> getDimensionView(){
		// Computed once from this model; later changes to the dimension views are not reflected in
		// the cached map.
		if(dimensionView==null) {
			dimensionView=TemplateModelHelper.getDimensionViewIds(this);
		}
		return  dimensionView;
	}

	@Override
	public List<String> getFilterDims() {
		return filterDims;
	}

	@Override
	public void setFilterDims(List<String> filterDims) {
		this.filterDims = filterDims;
	}

	@Override
	public Map<String, List<ReportRelation>> getReportRelationList(Long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValues) {
		// Builds, per area range, a row relation of member tuples from the row headers and a
		// column relation from the column headers.
		List<IMultiAreaSetting> areaSettings = this.getAreaRanges();
		Map<String, List<ReportRelation>> reportRelationMap = new HashMap<>(areaSettings.size());
		for (IMultiAreaSetting areaSetting : areaSettings) {
			// Keyed by the area's range string; two settings with the same range share one list.
			List<ReportRelation> reportRelations = reportRelationMap.computeIfAbsent(areaSetting.getAreaRange(), v -> new ArrayList<>());
			ReportRelation rowRelation = new ReportRelation();
			ReportRelation colRelation = new ReportRelation();
			// Both relations are added before they are filled, so an area with no matching rows or
			// columns still has two relations in its list.
			reportRelations.add(rowRelation);
			reportRelations.add(colRelation);

			// 关联的行列维度信息
			List<String> rowdims = areaSetting.getRowdims();
			List<String> coldims = areaSetting.getColdims();

			// 列维度数量
			int colDimSize = coldims.size();
			// 行头数量
			int rowHeadSize = areaSetting.getRowHeaders().size();
			// sheet对象
			ISheet sheet = areaSetting.getAreaSheet();
			// 获取实际最大列号
			int realMaxCols = sheet.getRealMaxCols();
			// 获取实际最大行号
			int realMaxRows = sheet.getRealMaxRows();
            // 获取行头
            List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();

			// 行
			for (int i = colDimSize; i < realMaxRows; i++) {
			    // 行列维度单元格对象集
				List<ECell> rowCellList = new ArrayList<>(rowHeadSize);
				for (int j = 0; j < rowHeadSize; j++) {
					ECell eCellNotAdd = sheet.getECellNotAdd(i, j);
					// Reading stops at the first missing header cell, leaving a shorter list that
					// then fails the size check.
					if (eCellNotAdd==null) {
						break;
					}
					// 获取对应行头单元格的类型，如果为属性类型则不添加至单元格集合
					IHeaderInfo iHeaderInfo = rowHeaders.get(j);
					// Property-type header columns are skipped so the count can match rowdims:
					// headers [Account, Property, Entity] with rowdims [Account, Entity] yield two
					// cells.
					if (!"Property".equals(iHeaderInfo.getType())) {
						rowCellList.add(eCellNotAdd);
					}
				}
				// A row yields a tuple only if it has exactly one non-property header cell per row
				// dimension.
				if (CollectionUtils.isNotEmpty(rowCellList) && rowCellList.size() == rowdims.size()) {
					// Set again for every matching row with the same value.
					rowRelation.setDimNumbers(rowdims.toArray(new String[0]));
					String[] strings = new String[rowdims.size()];
					boolean add2 = true;
					for (int k = 0; k < rowCellList.size(); k++) {
						ECell eCell = rowCellList.get(k);
						// A cell without user objects, or with only the word-wrap flag, rejects
						// the whole row.
						if (!eCell.hasUserObject() || onlyContainWordWrapBoolean(eCell)) {
							add2 = false;
							break;
						}
						Object isproperty = eCell.getUserObject("isproperty");
						// A property cell leaves its slot in the tuple as null and still lets the
						// row count.
						if (Objects.equals("1", isproperty)) {
							continue;
						}
						String number = (String) eCell.getUserObject("number");
						// An empty member number also rejects the whole row.
						if (StringUtils.isEmpty(number)) {
							add2 = false;
							break;
						}
						// A number containing '@' is resolved through the variable values when
						// they are given.
						if (StringUtils.isNotEmpty(number) && number.contains("@")) {
							if (varValues != null){
								String realNumber = ReportVarUtil.getRealDimByVar(modelId, number, String.valueOf(eCell.getUserObject("dimnumber")), varValues);
								strings[k] = realNumber;
							}
						} else {
							strings[k] = number;
						}
					}
					if (add2) {
						// Tuple slots follow the order of the header cells, which matches the
						// order of rowdims.
						rowRelation.addMemberRelation(strings);
					}
				}
			}
			// 列
			for (int i = rowHeadSize; i < realMaxCols; i++) {
				List<ECell> colCellList = new ArrayList<>(colDimSize);
				for (int j = 0; j < colDimSize; j++) {
					// Row j, column i: reads the column-header cells of column i from top to
					// bottom.
					ECell eCellNotAdd = sheet.getECellNotAdd(j, i);
					if (eCellNotAdd==null) {
						break;
					}
					colCellList.add(eCellNotAdd);
				}
				// A column yields a tuple only when every column-dimension header cell exists.
				if (CollectionUtils.isNotEmpty(colCellList) && colCellList.size() == colDimSize) {
					colRelation.setDimNumbers(coldims.toArray(new String[0]));
					String[] strings = new String[colDimSize];
					boolean add2 = true;
					for (int k = 0; k < colCellList.size(); k++) {
						ECell eCell = colCellList.get(k);
						if (!eCell.hasUserObject() || onlyContainWordWrapBoolean(eCell)) {
							add2 = false;
							break;
						}
						String number = (String) eCell.getUserObject("number");
						if (StringUtils.isEmpty(number)) {
							add2 = false;
							break;
						}
						if (StringUtils.isNotEmpty(number) && number.contains("@")) {
							if (varValues != null){
								String realNumber = ReportVarUtil.getRealDimByVar(modelId, number, String.valueOf(eCell.getUserObject("dimnumber")), varValues);
								strings[k] = realNumber;
							}
						} else {
							strings[k] = number;
						}
					}
					if (add2) {
						colRelation.addMemberRelation(strings);
					}
				}
			}
		}
		return reportRelationMap;
	}

	/**
	 * 单元格是否只包含换行标记
	 */
	public boolean onlyContainWordWrapBoolean(ECell eCell) {
		// True only when the user-object map has exactly one key and that key is "ww".
		return eCell.getUserObject()!=null&& eCell.getUserObject().size()==1 && eCell.getUserObject().containsKey("ww");
	}

	/**
	 * 获取报表单元格对应的成员集合列表信息
	 */
	@Override
	public List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId ,
																							  MemberPropCache memberPropCache,
																							  Map<String, Map<String, String>> varValueMap) {
		// Delegates with non-leaf members included.
		return retrieveQuoteMembersWithChildrenByColumn(modelId, memberPropCache, varValueMap, true);
	}

	/**
	 * 获取报表单元格对应的成员集合列表信息
	 */
	@Override
	public List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId,
																								 MemberPropCache memberPropCache,
																								 Map<String, Map<String, String>> varValueMap,
																								 Boolean includeNotLeaf) {
		// Unlike retrieveQuoteMembersWithChildren, returns one map per sheet column that carries
		// column-dimension members, each map also holding the shared viewpoint, page and area
		// members.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Map<String, Long> dimemsionViews = this.getDimemsionViews();
		Map<String, Long> busModelViews = new HashMap<>(16);
		Long datasetId = getTemplateBaseInfo() == null ? null : getTemplateBaseInfo().getDatasetID();
		if (IDUtils.isNotNull(datasetId)) {
			busModelViews.putAll(modelCache.getViewsByDataSet(this.getTemplateBaseInfo().getDatasetID()));
		}

		// 视角成员集合
		Map<String, Set<TemplateTaskMemberDto>> dimensionMembersWithScope = Maps.newLinkedHashMap();
		for (IViewPointDimensionEntry entry : viewpointmembentry) {
			String dimNumber = entry.getDimension().getNumber();
			String memberNumber = entry.getMember().getNumber();
			memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);

			// Viewpoint and page members use the template's view directly, with no dataset
			// fallback.
			Long viewId = IDUtils.toLong(dimemsionViews.get(dimNumber));

			if(!includeNotLeaf) {
				kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
				if (member != null && !member.isLeaf()) {
					// With non-leaf members excluded, a non-leaf viewpoint member leaves its
					// dimension with an empty set.
					dimensionMembersWithScope.put(dimNumber, new HashSet<>(16));
					continue;
				}
			}

			// Each member is stored with the view it was resolved in, so equal numbers from
			// different views stay apart.
			dimensionMembersWithScope.put(dimNumber, Collections.singleton(new TemplateTaskMemberDto(viewId, memberNumber)));
		}

		// 页面成员集合
		for (IPageDimensionEntry entry : pagemembentry) {
			Set<TemplateTaskMemberDto> members = new HashSet<>(entry.getMembers().size());
			String dimNumber = entry.getDimension().getNumber();
			for (IDimensionMember iDimensionMember : entry.getMembers()) {
				String memberNumber = iDimensionMember.getNumber();
				memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
				Long viewId = IDUtils.toLong(dimemsionViews.get(dimNumber));

				List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber, viewId, memberNumber, iDimensionMember.getScope());
				// An effectively final copy of the view id, so the lambdas below can capture it.
				Long finalViewId = viewId;
				if (includeNotLeaf) {
					members.addAll(memberList.stream().map(e -> new TemplateTaskMemberDto(finalViewId, e.getNumber()))
							.collect(Collectors.toSet()));
				} else {
					Set<TemplateTaskMemberDto> collect1 = memberList.stream()
							.filter(kd.epm.eb.common.cache.impl.Member::isLeaf).collect(Collectors.toList()).stream()
							.map(e -> new TemplateTaskMemberDto(finalViewId, e.getNumber())).collect(Collectors.toSet());
					members.addAll(collect1);
				}
			}
			dimensionMembersWithScope.put(entry.getDimension().getNumber(), members);
		}

        // 每列单元格对应的成员信息都有所不同，需每列单元格一组成员集合（视角、页面都是一样的）
		List<Map<String, Set<TemplateTaskMemberDto>>> dimensionMembersWithScopeList = Lists.newArrayListWithExpectedSize(16);

		// 区域引用维度成员集合
		for (IMultiAreaSetting multiAreaSetting : areaRanges) {
			// Area index used to resolve each dimension's view within this area.
			String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
            List<Map<String, Set<TemplateTaskMemberDto>>> dimensionMembersWithScopeListByArea = Lists.newArrayListWithExpectedSize(16);
            Map<String, Set<TemplateTaskMemberDto>> dimensionMembersWithScopeByArea = Maps.newLinkedHashMap();
            // Each member set of the viewpoint and page dimensions is copied, so adding to it
            // here affects only this area.
            dimensionMembersWithScope.forEach((k, v) -> dimensionMembersWithScopeByArea.put(k, new HashSet<>(v)));
			for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
				String dimNumber = entry.getDimension().getNumber();
				String memberNumber = entry.getMember().getNumber();
				// Area view first, then the dataset's view as fallback.
				Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(dimemsionViews, dimNumber, _areaIndex));
				if (IDUtils.isNull(viewId)) {
					viewId = IDUtils.toLong(busModelViews.get(dimNumber));
				}
				// Adds into this area's copy, leaving the shared viewpoint and page sets
				// untouched.
				Set<TemplateTaskMemberDto> members = dimensionMembersWithScopeByArea.computeIfAbsent(dimNumber, k -> new HashSet<>(128));

				if (!includeNotLeaf){
					kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
					if (member != null && !member.isLeaf()) {
						// A non-leaf area viewpoint member is skipped when non-leaf members are
						// excluded.
						continue;
					}
				}

				members.add(new TemplateTaskMemberDto(viewId, memberNumber));
			}

			// 该区域行列维度集合
            List<String> rowDims = multiAreaSetting.getRowdims();
            List<String> colDims = multiAreaSetting.getColdims();

            // 按列索引记录列维度成员
            Map<Integer, Map<String, Set<TemplateTaskMemberDto>>> dimensionMembersWithScopeByAreaColumnIndex = Maps.newLinkedHashMap();
			multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
				Object _dimNumber = cell.getUserObject("dimnumber");
				Object _memberNumber = cell.getUserObject("number");
				if (_dimNumber == null || _memberNumber == null) {
					return;
				}

				String dimNumber = String.valueOf(_dimNumber);
				String memberNumber = String.valueOf(_memberNumber);

				Long _viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(dimemsionViews, dimNumber, _areaIndex));
				if (IDUtils.isNull(_viewId)) {
					_viewId = IDUtils.toLong(busModelViews.get(dimNumber));
				}

				// 变量取值（模板区域的单元格中）
				memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValueMap);

                Set<TemplateTaskMemberDto> members = null;
                // 行维度成员记入区域集合，列维度成员记入对应列的集合
                if (rowDims.contains(dimNumber)) {
                    members = dimensionMembersWithScopeByArea.computeIfAbsent(dimNumber, k -> new HashSet<>(128));
                } else if (colDims.contains(dimNumber)) {
                    // 获取列索引
                    int col = cell.getCol();
                    Map<String, Set<TemplateTaskMemberDto>> dimensionMembersWithScopeByAreaColumn = dimensionMembersWithScopeByAreaColumnIndex.computeIfAbsent(col, k -> Maps.newLinkedHashMap());
                    members = dimensionMembersWithScopeByAreaColumn.computeIfAbsent(dimNumber, k -> new HashSet<>(128));
                }
                if (members != null) {
                    if (!includeNotLeaf) {
                        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, _viewId, memberNumber);
                        // When non-leaf members are excluded, a cell member not found in the cache
                        // is dropped.
                        if (member != null && member.isLeaf()) {
                            members.add(new TemplateTaskMemberDto(_viewId, memberNumber));
                        }
                    } else {
                        members.add(new TemplateTaskMemberDto(_viewId, memberNumber));
                    }
                }
			});

			// 按照浮动维度下的维度加载对应成员树
			if (multiAreaSetting.getFloatOnWhere() != -1) {
				for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
					RowColPartition rowColPartition = floatInfo.getPartition();
					for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
						String dimNumber = entry.getDimension().getNumber();
						Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, _areaIndex));
						if (IDUtils.isNull(viewId)) {
							viewId = IDUtils.toLong(busModelViews.get(dimNumber));
						}

						Set<TemplateTaskMemberDto> members = dimensionMembersWithScopeByArea.computeIfAbsent(dimNumber, k -> new HashSet<>(128));
						Set<TemplateTaskMemberDto> tempMembers = new HashSet<>(16);
						Set<TemplateTaskMemberDto> exMembers = new HashSet<>(16);
						for (IDimensionMember member : entry.getMembers()) {
							boolean isExclude = ((DefaultDimMember) member).getIsExclude();
							String memberNumber = member.getNumber();

							// Property members become the members referencing the property, with
							// no scope expansion or leaf filter; the cache parameter is filled
							// once and reused.
							if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
								if (memberPropCache == null) {
									memberPropCache = MemberPropCacheService.getOrCreate(modelId);
								}

								// 将属性转化为成员
								Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimNumber, member.getLongNumber());
								if (CollectionUtils.isNotEmpty(refMembers)) {
									for (String refMember : refMembers) {
										if (isExclude) {
											exMembers.add(new TemplateTaskMemberDto(viewId, refMember));
										} else {
											tempMembers.add(new TemplateTaskMemberDto(viewId, refMember));
										}
									}
								}
							} else {
								memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValueMap);
								// Ordinary members are expanded by scope in the area's resolved
								// view.
								List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber, viewId, memberNumber, member.getScope());
								Long finalViewId1 = viewId;
								Set<TemplateTaskMemberDto> collect = new HashSet<>(16);
								if (includeNotLeaf) {
									collect = memberList.stream()
											.map(e -> new TemplateTaskMemberDto(finalViewId1, e.getNumber())).collect(
													Collectors.toSet());
								} else {
									collect = memberList.stream()
											.filter(kd.epm.eb.common.cache.impl.Member::isLeaf).collect(
													Collectors.toList()).stream()
											.map(x -> new TemplateTaskMemberDto(finalViewId1, x.getNumber())).collect(
													Collectors.toSet());
								}

								if (isExclude) {
									exMembers.addAll(collect);
								} else {
									tempMembers.addAll(collect);
								}
							}
						}

						// Exclusions are applied after all members of the entry are gathered, so
						// order within the entry does not matter.
						if (CollectionUtils.isNotEmpty(exMembers)) {
							tempMembers.removeAll(exMembers);
						}

						// Only this entry's net members are added; exclusion does not remove
						// members added by other sources.
						if (CollectionUtils.isNotEmpty(tempMembers)) {
							members.addAll(tempMembers);
						}
					}
				}
			}

			// 将对应列单元格与视角页面进行补齐
			for (Map.Entry<Integer, Map<String, Set<TemplateTaskMemberDto>>> entry : dimensionMembersWithScopeByAreaColumnIndex.entrySet()) {
			    Map<String, Set<TemplateTaskMemberDto>> value = entry.getValue();
                // The area-wide map is merged into each column's map, and for a dimension in both,
                // the area's set replaces the column's. The same set objects are shared by every
                // column of the area. Example: row dim Account={A1}, column 3 Period={P1}, column
                // 4 Period={P2} gives {Period={P1}, Account={A1}} and {Period={P2}, Account={A1}}.
                value.putAll(dimensionMembersWithScopeByArea);
                dimensionMembersWithScopeListByArea.add(value);
            }

			// An area without cells of column dimensions adds no map to the result.
			dimensionMembersWithScopeList.addAll(dimensionMembersWithScopeListByArea);
		}

		return dimensionMembersWithScopeList;
	}

	@Override
	public Object clone() {
		// Copies by serializing this model to bytes and reading it back, rather than copying field
		// by field.
		return ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(this));
	}
}
