/*
 * Holds a budget template's layout: the viewpoint, page and hidden dimension entries, the row and
 * column area, the row and column partitions, base info, styles, formulas and a view id for each
 * dimension. Most members get or set that state directly. The retrieve methods read the viewpoint
 * entries first, then the page entries, then each row partition and each column partition, and
 * collect the member numbers each dimension refers to into maps keyed by dimension number. The
 * WithChildren variants resolve variables through ReportVarUtil and expand members by scope
 * through the model cache; each partition's view id is found by a key such as "r0" or "c1",
 * falling back to the dataset's views. getReportRelationList turns each partition's expanded
 * members into a Cartesian product of member-number rows, and clone rebuilds the model from its
 * own serialized bytes.
 */
package kd.epm.eb.spread.template;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板模型默认实现
 */
public class DefaultTemplateModel implements ITemplateModel {

	/**
	 * Fixed serialization version id. Bytes from ObjectSerialUtil.toByteSerialized, such as those
	 * clone reads back, must still match this class.
	 */
	private static final long serialVersionUID = -5423686365919542048L;

	/**
	 * Entries for hidden dimensions. The list is final and only grows through the add methods. The
	 * retrieve methods in this class never read it.
	 */
	private final List<IViewPointDimensionEntry> hidedimentry = new ArrayList<IViewPointDimensionEntry>(16);
	
	/**
	 * 视点维度及其成员
	 */
	private final List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<IViewPointDimensionEntry>(16);

	/**
	 * 页面维度及其成员
	 */
	private final List<IPageDimensionEntry> pagemembentry = new ArrayList<IPageDimensionEntry>(16);

	/**
	 * 页面维度属性项
	 */
	private final List<IPageDimPropEntry> pagemembpropentry = new ArrayList<IPageDimPropEntry>(16);

	/**
	 * 区域维度信息
	 */
	private IAreaRangeEntry areaRangeEntry = new DefaultAreaRangeEntry();
	/**
	 * 分区信息
	 */
	private IPartitionSetting partitionSetting;

	/**
	 * Base template info. It may be null: getModelId, setModelId and the dataset lookups in the
	 * WithChildren methods check for that.
	 */
	private BgTemplate templateBaseInfo;

	/**
	 * Header area settings, exposed through getHeadAreaSetting and setHeadAreaSetting.
	 */
	private IHeaderAreaSetting headerAreaSetting;

	/**
	 * Sheet style info. It stays null until setStyleInfo is called.
	 */
	private StyleInfo styleInfo;

	/**
	 * Per-metric cell styles. Null until set, unlike the list fields that start out empty.
	 */
	private List<MetricCellStyleInfo> metricCellStyleInfo;
	
	/**
	 * Maps a dimension number to a view id. Viewpoint and page lookups use the bare dimension
	 * number. Partition lookups go through DimensionViewServiceHelper.getViewId with a key such as
	 * "r0". The setter replaces the whole map.
	 */
	private Map<String, Long> dimemsionViews =new HashMap<String, Long>();
	/**
	 * Flag stored and returned as given. No method in this class reads it.
	 */
	private boolean isHideMetric;

	/**
	 * Nested string maps of formulas. They start empty and the setter replaces them whole.
	 */
	private Map<String, Map<String, String>> formulaMap = new HashMap<>(16);

	/**
	 * Nested string maps of hyperlinks for cells outside the data area. They start empty and the
	 * setter replaces them whole.
	 */
	private Map<String,Map<String,String>> outAreaHyperLink = new HashMap<>(16);

	/**
	 * Dimension numbers used as filters. The list starts empty and the setter may replace it with
	 * the caller's list.
	 */
	private List<String> filterDims = new ArrayList<>(16);

	/**
	 * Returns the live list, so callers that change it change this model. The retrieve methods
	 * read this same list.
	 */
	@Override
	public List<IViewPointDimensionEntry> getViewpointmembentry() {
		return viewpointmembentry;
	}

	/**
	 * Appends without checking for duplicates. If two entries share a dimension number, the later
	 * one wins in the retrieve maps, because each entry calls put for its dimension.
	 */
	@Override
	public void addViewpointmembentry(IViewPointDimensionEntry viewpointmembentry) {
		this.viewpointmembentry.add(viewpointmembentry);
	}

	/**
	 * Bulk form of the single-entry add. ArrayList.addAll throws NullPointerException when given a
	 * null list.
	 */
	@Override
	public void addViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentrys) {
		this.viewpointmembentry.addAll(viewpointmembentrys);
	}

	/**
	 * Returns the live page entry list that the retrieve methods iterate.
	 */
	@Override
	public List<IPageDimensionEntry> getPagemembentry() {
		return pagemembentry;
	}

	/**
	 * Appends one page entry. Duplicates are kept, and the later entry's members overwrite the
	 * earlier ones in the retrieve maps.
	 */
	@Override
	public void addPagemembentry(IPageDimensionEntry pagemembentry) {
		this.pagemembentry.add(pagemembentry);
	}

	/**
	 * Appends every entry of the given list in order. A null list throws NullPointerException.
	 */
	@Override
	public void addPagemembentrys(List<IPageDimensionEntry> pagemembentrys) {
		this.pagemembentry.addAll(pagemembentrys);

	}

	/**
	 * Does nothing until base info is set, so call setTemplateBaseInfo before this, or the id is
	 * silently dropped.
	 */
	@Override
	public void setModelId(Long modelid) {
		if (templateBaseInfo != null)
			this.templateBaseInfo.setModelID(modelid);
	}

	/**
	 * Returns null when no base info is set, instead of throwing.
	 */
	@Override
	public Long getModelId() {

		return templateBaseInfo != null ? templateBaseInfo.getModelID() : null;
	}

	/**
	 * Starts as a DefaultAreaRangeEntry, so getRowcolDims works before any setter call.
	 */
	@Override
	public IAreaRangeEntry getAreaRangeEntry() {
		return areaRangeEntry;
	}

	/**
	 * Replaces the area entry. getRowcolDims calls methods on it, so it must not be null when that
	 * method runs.
	 */
	@Override
	public void setAreaRangeEntry(IAreaRangeEntry areaRangeEntry) {
		this.areaRangeEntry = areaRangeEntry;
	}

	@Override
	public BgTemplate getTemplateBaseInfo() {
		return templateBaseInfo;
	}

	/**
	 * Replaces the base info. The model id and dataset id read elsewhere come from this object.
	 */
	@Override
	public void setTemplateBaseInfo(BgTemplate templateBaseInfo) {
		this.templateBaseInfo = templateBaseInfo;
	}

	@Override
	public IPartitionSetting getPartitionSetting() {
		return partitionSetting;
	}

	/**
	 * Null is accepted. retrieveRowColMembersWithScope and both WithChildren methods then skip
	 * partitions. retrieveQuoteMembersWithViewInfo and getReportRelationList call methods on it,
	 * so they need it set.
	 */
	@Override
	public void setPartitionSetting(IPartitionSetting partitionSetting) {
		this.partitionSetting = partitionSetting;
	}

	@Override
	public List<IPageDimPropEntry> getPagemembpropentry() {
		return pagemembpropentry;
	}

	/**
	 * Appends every given property entry to the final list.
	 */
	@Override
	public void addPagemembpropentrys(final List<IPageDimPropEntry> pageDimPropEntries) {
		this.pagemembpropentry.addAll(pageDimPropEntries);
	}

	/**
	 * Single-entry adder marked so that fastjson deserialization does not use it. Property entries
	 * still arrive through the list getter and addPagemembpropentrys.
	 */
	@Override
	@JSONField(deserialize = false)
	public void addPagemembpropentry(IPageDimPropEntry pageDimPropEntry) {
		this.pagemembpropentry.add(pageDimPropEntry);
		
	}

	@Override
	public List<IViewPointDimensionEntry> getHidedimentry() {
		return hidedimentry;
	}

	/**
	 * Goes through the getter, so it appends to the same final list the getter exposes.
	 */
	@Override
	public void addHidedimentry(IViewPointDimensionEntry hidedimentry) {
		getHidedimentry().add(hidedimentry);
	}

	/**
	 * Bulk append to the hidden-dimension list. A null argument throws NullPointerException.
	 */
	@Override
	public void addHidedimentrys(final List<IViewPointDimensionEntry> hidedimentrys) {
		getHidedimentry().addAll(hidedimentrys);
	}

	/**
	 * Names differ: the getter says "HeadArea" while the field is headerAreaSetting.
	 */
	@Override
	public IHeaderAreaSetting getHeadAreaSetting() {
		return headerAreaSetting;
	}

	@Override
	public void setHeadAreaSetting(IHeaderAreaSetting headAreaSetting) {
		this.headerAreaSetting = headAreaSetting;
	}

	@Override
	public StyleInfo getStyleInfo() {
		return styleInfo;
	}

	@Override
	public void setStyleInfo(StyleInfo styleInfo) {
		this.styleInfo = styleInfo;
	}
	
	/**
	 * Dimension numbers as plain strings. This field starts as null, unlike the other lists.
	 */
	private List<String> hideDimStringList;
	
	@Override
	public List<String> getHideDimStringList() {
		return hideDimStringList;
	}

	@Override
	public void setHideDimStringList(List<String> hideDimStringList) {
		this.hideDimStringList = hideDimStringList;
	}
	
	/**
	 * Starts as an empty list. The setter replaces the reference and does not copy entries.
	 */
	private List<String> sysCurVarDims = new ArrayList<String>(16);
	@Override
	public List<String> getSysCurVarDims(){
		return this.sysCurVarDims;
	}
	@Override
	public void setSysCurVarDims(List<String> sysCurVarDims){
		this.sysCurVarDims = sysCurVarDims;
	}

	/**
	 * Builds a sample model in memory: 30 viewpoint entries with one member each, and 10 page
	 * entries with 2000 members each. It returns nothing, and no other method here calls it.
	 */
	public static void main(String args[]) {
		// The factory supplies the model. setModelId only keeps the id if that model already has
		// base info.
		ITemplateModel templateModel = TemplateFactory.buildTemplateModel();
		templateModel.setModelId(123456789l);

		// 视点维度及其成员
		for (int i = 0; i < 30; i++) {
			// Each viewpoint entry holds one dimension and one member. All 30 entries share
			// dimension id 11111 but have distinct numbers.
			IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
			IDimension dimension = new DefaultDimension();
			dimension.setId(11111l);
			// Localized name formatted with the loop index. For i = 3 it is the resource text with
			// 3 in place of %1.
			dimension.setName(ResManager.loadResFormat("视点维度%1","DefaultTemplateModel_0","epm-eb-spread",i));
			dimension.setNumber("shidianwei" + i);
			viewPointDimensionEntry.setDimension(dimension);

			// Scope 10 is passed through unchanged. Its meaning lives in the member types.
			IDimensionMember dimensionMember = new DefaultDimMember();
			dimensionMember.setScope(10);
			dimensionMember.setId(222l);
			dimensionMember.setName(ResManager.loadResFormat("视点维度成员%1","DefaultTemplateModel_1", "epm-eb-spread", i));
			dimensionMember.setNumber("shidian_member" + i);
			viewPointDimensionEntry.setMember(dimensionMember);
			templateModel.addViewpointmembentry(viewPointDimensionEntry);
		}

		// 页面维度及其成员
		for (int i = 0; i < 10; i++) {
			// Each page entry collects its members through addOneMember.
			IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
			IDimension dimension = new DefaultDimension();
			dimension.setId(33333l);
			dimension.setName(ResManager.loadResFormat("页面维度%1","DefaultTemplateModel_2","epm-eb-spread",i));
			dimension.setNumber("yemianwei" + i);

			// Within one entry, all 2000 members get the same id, name and number, built from the
			// outer index i.
			for (int j = 0; j < 2000; j++) {
				IDimensionMember dimensionMember = new DefaultDimMember();
				dimensionMember.setScope(10);
				dimensionMember.setId(4444l);

				dimensionMember.setName(ResManager.loadResFormat("页面维维度成员%1","DefaultTemplateModel_3","epm-eb-spread",i));
				dimensionMember.setNumber("yemianwei_member" + i);
				pageDimensionEntry.addOneMember(dimensionMember);
			}
			templateModel.addPagemembentry(pageDimensionEntry);
		}

	}

	@Override
	public List<MetricCellStyleInfo> getMetricCellStyleInfo() {
		return metricCellStyleInfo;
	}

	@Override
	public void setMetricCellStyleInfo(List<MetricCellStyleInfo> metricCellStyleInfo) {
		this.metricCellStyleInfo = metricCellStyleInfo;
	}
	
	/**
	 * Turns the scoped members into plain number lists per dimension.
	 * retrieveQuoteMembersWithScope runs twice, once to size the map and once to iterate, and each
	 * run rebuilds its result. Each list follows HashSet order, not template order.
	 */
	@Override
	public Map<String, Collection<String>> retrieveQuoteMembers(){
		// Capacity comes from a full first build of the scoped map.
		Map<String, Collection<String>> result=new HashMap<String, Collection<String>>(retrieveQuoteMembersWithScope().size());
		for(Entry<String, Collection<Member>> entry:retrieveQuoteMembersWithScope().entrySet()) {
			result.put(entry.getKey(), entry.getValue().stream().map(member->member.getNumber()).collect(Collectors.toList()));
		}
		return result;
	}
	
	/**
	 * Collects the members each dimension refers to without expanding them. Viewpoint members get
	 * range ONLY, page members keep their own scope. The row and column map is merged in last with
	 * putAll, so it replaces any viewpoint or page collection for the same dimension. Example: if
	 * "Entity" is a page dimension and also sits in row partition r0, only the row set survives.
	 */
	@Override
	public Map<String, Collection<Member>> retrieveQuoteMembersWithScope(){
		Map<String, Collection<Member>> dimensionMembersWithScope=new HashMap<String, Collection<Member>>(16);
		Collection<Member> mems=null;
		Member mem;
		for(IViewPointDimensionEntry entry: viewpointmembentry) {
			// Each viewpoint entry gets a fresh set, so a later entry for the same dimension
			// number replaces the earlier one.
			mems=new HashSet<>(16);
			Dimension dimension=new Dimension();
			dimension.setNumber(entry.getDimension().getNumber());
			// Member is built on a Dimension that carries only its number, which is all this map
			// needs.
			mem=new Member(dimension);
			mem.setNumber(entry.getMember().getNumber());
			mem.setRange(RangeEnum.ONLY.getIndex());
			mems.add(mem);
			dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
		}
		for(IPageDimensionEntry entry: pagemembentry) {
			mems=new HashSet<>(entry.getMembers().size());
			Dimension dimension=new Dimension();
			dimension.setNumber(entry.getDimension().getNumber());
			Collection<IDimensionMember> collection = entry.getMembers();
			IDimensionMember iDimensionMember;
			// The update clause adds mem after each loop body. The body must therefore assign mem
			// before the iteration ends, or the previous member would be added again.
			for(Iterator<IDimensionMember> iterator = collection.iterator();iterator.hasNext();mems.add(mem)){
				iDimensionMember = iterator.next();
				mem=new Member(dimension);
				mem.setNumber(iDimensionMember.getNumber());
				mem.setRange(iDimensionMember.getScope());
			}
			// Put, not merge: a page entry for a dimension already filled by a viewpoint entry
			// replaces it.
			dimensionMembersWithScope.put(entry.getDimension().getNumber(), mems);
		}
		// Row and column sets overwrite viewpoint and page sets for the same dimension number.
		dimensionMembersWithScope.putAll(retrieveRowColMembersWithScope());
		return dimensionMembersWithScope;
	}
	/**
	 * Builds unexpanded members from the row partitions, then the column partitions. Each member
	 * is tagged with its partition key and its type. Metric members go under the system metric
	 * dimension number. The result is empty when partitionSetting is null.
	 */
	@Override
	public Map<String, Collection<Member>> retrieveRowColMembersWithScope(){
		Map<String, Collection<Member>> dimensionMembersWithScope=new HashMap<String, Collection<Member>>(16);
		Collection<Member> cellMems;
		if(partitionSetting!=null) {
			Member cellMem;
			Dimension dimension;
			int rowPartIndex=0;
			for(RowColPartition partition:partitionSetting.getRowPartition()) {
				// Post-increment, so the first row partition is "r0", the second "r1", and so on.
				String rowPart="r"+rowPartIndex++;
				
				for(IRowColDimensionEntry entry:partition.getRowColDimensionEntries()) {
					String dim=entry.getDimension().getNumber();
					// One set per dimension is shared by all partitions. A dimension in both rows
					// and columns ends up with a single merged set that holds members tagged with
					// both part keys.
					cellMems=dimensionMembersWithScope.get(dim);
					if(cellMems==null) {
						cellMems=new HashSet<>(entry.getMembers().size());
						dimensionMembersWithScope.put(dim, cellMems);
					}
					// A new Dimension for each entry, carrying only the number.
					dimension=new Dimension();
					dimension.setNumber(dim);
					for(IDimensionMember m: entry.getMembers()) {
						cellMem=new Member(dimension);
						cellMem.setNumber(m.getNumber());
						cellMem.setRange(m.getScope());
						cellMem.setType(m.getType());
						// The part tag records which row partition the member came from.
						cellMem.setPart(rowPart);
						cellMems.add(cellMem);
					}
				}

				// Metrics only add an entry when this partition lists any metric members.
				if(!partition.getMetricDimMmebers().isEmpty()) {
					// All metric members, from every partition, are stored under this one key.
					String dim=SysDimensionEnum.Metric.getNumber();
					cellMems=dimensionMembersWithScope.get(dim);
					if(cellMems==null) {
						cellMems=new HashSet<>(partition.getMetricDimMmebers().size());
						dimensionMembersWithScope.put(dim, cellMems);
					}
					dimension=new Dimension();
					dimension.setNumber(dim);
					for(IDimensionMember m: partition.getMetricDimMmebers()) {
						cellMem=new Member(dimension);
						cellMem.setNumber(m.getNumber());
						cellMem.setRange(m.getScope());
						cellMem.setType(m.getType());
						cellMem.setPart(rowPart);
						cellMems.add(cellMem);
					}
				}
			}
			
			// Column keys use their own counter, so columns start again at "c0" even after several
			// row partitions.
			int colPartIndex=0;
			for(RowColPartition partition:partitionSetting.getColPartition()) {
				String colPart="c"+colPartIndex++;
				
				for(IRowColDimensionEntry entry:partition.getRowColDimensionEntries()) {
					String dim=entry.getDimension().getNumber();
					cellMems=dimensionMembersWithScope.get(dim);
					if(cellMems==null) {
						cellMems=new HashSet<>(entry.getMembers().size());
						dimensionMembersWithScope.put(dim, cellMems);
					}
					dimension=new Dimension();
					dimension.setNumber(dim);
					for(IDimensionMember m: entry.getMembers()) {
						cellMem=new Member(dimension);
						cellMem.setNumber(m.getNumber());
						cellMem.setRange(m.getScope());
						cellMem.setType(m.getType());
						// The part tag records which column partition the member came from.
						cellMem.setPart(colPart);
						cellMems.add(cellMem);
					}
				}

				// Column metrics go into the same metric set as row metrics, tagged "c" plus the
				// column index.
				if(!partition.getMetricDimMmebers().isEmpty()) {
					String dim=SysDimensionEnum.Metric.getNumber();
					cellMems=dimensionMembersWithScope.get(dim);
					if(cellMems==null) {
						cellMems=new HashSet<>(partition.getMetricDimMmebers().size());
						dimensionMembersWithScope.put(dim, cellMems);
					}
					dimension=new Dimension();
					dimension.setNumber(dim);
					for(IDimensionMember m: partition.getMetricDimMmebers()) {
						cellMem=new Member(dimension);
						cellMem.setNumber(m.getNumber());
						cellMem.setRange(m.getScope());
						cellMem.setType(m.getType());
						cellMem.setPart(colPart);
						cellMems.add(cellMem);
					}
				}
			}
		}
		return dimensionMembersWithScope;
	}
	/**
	 * 根据变量定义变量参数值替换，计算显示字段值
	 */
	@Override
	public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId,
			MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap) {
		// Delegates to the core overload with includeNotLeaf set to TRUE. The core method gets its
		// own MemberPropCache from MemberPropCacheService for modelId.
		return retrieveQuoteMembersWithChildren(modelId,varValueMap);
	}
	/**
	 * 根据变量定义变量参数值替换，计算显示字段值
	 * @param includeNotLeaf 是否包含非明细成员
	 */
	@Override
	public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId,
			final MemberPropCache memberPropCache, final Map<String, Map<String, String>> varValueMap,final Boolean includeNotLeaf) {
		// Passes includeNotLeaf on to the core overload, which gets its own property cache.
		return retrieveQuoteMembersWithChildren(modelId,varValueMap,includeNotLeaf);
	}
	/**
	 * 根据变量定义变量参数值替换，计算显示字段值
	 */
	@Override
	public  Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId,
			final Map<String, Map<String, String>> varValueMap) {
		// Defaults to keeping non-leaf members.
		return retrieveQuoteMembersWithChildren(modelId,varValueMap,Boolean.TRUE);
	}
	/**
	 * 根据变量定义变量参数值替换，计算显示字段值
	 * @param includeNotLeaf 是否包含非明细成员
	 */
	public  Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId,
			final Map<String, Map<String, String>> varValueMap,final Boolean includeNotLeaf) {

		// Expands each referenced member to actual member numbers. Variables are resolved with
		// varValueMap, and each number is expanded by its scope through the model cache.
		// includeNotLeaf is unboxed, so it must not be null.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// The local name shadows the field but holds the same map.
		final Map<String, Long> dimemsionViews = this.getDimemsionViews();
		Map<String, Collection<String>> dimensionMembersWithScope=new HashMap<String, Collection<String>>(16);
		// Stays empty without a dataset id, so view lookups that fall back to the dataset views
		// get null.
		Map<String, Long> busModelViews = new HashMap<>(16);
		Long datasetId = this.getTemplateBaseInfo()==null?null:this.getTemplateBaseInfo().getDatasetID();
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		// Dataset views are only looked up when base info has a non-null dataset id.
		if(IDUtils.isNotNull(datasetId)){
			busModelViews = modelCache.getViewsByDataSet(this.getTemplateBaseInfo().getDatasetID());
		}
		// Each viewpoint gives one number, not expanded by scope. In leaf-only mode, a member
		// found in the cache that is not a leaf leaves its dimension with an empty set. A member
		// not found in the cache keeps its number.
		for(IViewPointDimensionEntry entry: viewpointmembentry) {
			final String dimNumber=entry.getDimension().getNumber();
			String memberNumber = entry.getMember().getNumber();
			// Resolves the member number through ReportVarUtil, using the model and varValueMap.
			memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
			if(!includeNotLeaf){ //只获取明细
				// This viewpoint lookup uses the dataset view. The page lookup below uses
				// dimemsionViews instead.
				kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber,busModelViews.get(dimNumber),memberNumber);
				if(member!=null && !member.isLeaf()){
					dimensionMembersWithScope.put(dimNumber, new HashSet<>(16));
					continue;
				}
			}
			dimensionMembersWithScope.put(dimNumber, Collections.singleton(memberNumber));
		}
		// Each page member is resolved, then expanded by its scope through modelCache.getMember.
		// All results for one entry are merged into one set.
		for(IPageDimensionEntry entry: pagemembentry) {
			final Collection<String> members=new HashSet<>(entry.getMembers().size());
			String memberNumber;
			final String dimNumber=entry.getDimension().getNumber();
			final Collection<IDimensionMember> collection = entry.getMembers();
			IDimensionMember iDimensionMember;
			for(Iterator<IDimensionMember> iterator = collection.iterator();iterator.hasNext();){
				iDimensionMember = iterator.next();
				memberNumber = iDimensionMember.getNumber();
				memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
				// The view comes from dimemsionViews by dimension number. There is no partition
				// key or dataset fallback here.
				List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber, dimemsionViews.get(dimNumber),memberNumber,iDimensionMember.getScope());
				if(includeNotLeaf){
					members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
				}else{
					// Leaf-only mode keeps only members whose isLeaf is true.
					Set<String> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
					members.addAll(collect1);
				}
			}

			// Replaces any viewpoint set already stored for this dimension.
			dimensionMembersWithScope.put(entry.getDimension().getNumber(), members);
		}
		// Row and column members are added to whatever set the dimension already has, so they
		// merge with page members of the same dimension.
		if(partitionSetting!=null) {
			int rowColIndex=0;
			for(RowColPartition partition:partitionSetting.getRowPartition()) {
				for(IRowColDimensionEntry entry:partition.getRowColDimensionEntries()) {
					String dimNumber=entry.getDimension().getNumber();
					// Creates the set only for dimensions not yet present. Otherwise members are
					// appended to the existing set.
					Collection<String> members=dimensionMembersWithScope.computeIfAbsent(dimNumber,
							k -> new HashSet<>(16));
					// Looks up the view by the partition key, such as "r0" for the first row
					// partition. If none is found, the dataset view is used.
					Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(),dimNumber,"r"+rowColIndex));
					if(IDUtils.isNull(viewId)){
						viewId = IDUtils.toLong(busModelViews.get(dimNumber));
					}

					for(IDimensionMember m: entry.getMembers()) {
						String memberNumber=m.getNumber();
						// System variables are skipped entirely in this result.
						if(TemplateVarCommonUtil.checkIsSysVar(memberNumber, m.getId(), m.getType())) {
							continue;
						}
						memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
						// A number that still starts with "@" after resolution is kept as-is and
						// not expanded.
						if(memberNumber.startsWith("@")) {
							members.add(memberNumber);
							continue;
						}
						// ROW联动通过属性获取所有成员
						if (RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType())) {
							List<kd.epm.eb.common.cache.impl.Member> membersByPropValues = memberPropCache
									.getMembersByPropValues(modelCache.getDimension(dimNumber).getId(), viewId, m.getId());
							if (CollectionUtils.isNotEmpty(membersByPropValues)) {
								members.addAll(membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
							}
						} else {
							// Other members expand by scope in sorted order through getMemberSort,
							// under the partition view.
							List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMemberSort(dimNumber,viewId, memberNumber, m.getScope());
							if(includeNotLeaf){
								members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
							}else{
								Set<String> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
								members.addAll(collect1);
							}
						}
					}
				}

				// Metric members are never expanded by scope. Numbers starting with "@" are
				// resolved; the rest are kept verbatim.
				if(!partition.getMetricDimMmebers().isEmpty()) {
					String metricDimNumber=SysDimensionEnum.Metric.getNumber();
					Collection<String> members=dimensionMembersWithScope.computeIfAbsent(metricDimNumber,
							k -> new HashSet<>(16));

					for(IDimensionMember m: partition.getMetricDimMmebers()) {
						if(m.getNumber().startsWith("@")) {
							String memberNumber = ReportVarUtil.getRealDimByVar(modelId,m.getNumber(),metricDimNumber,varValueMap);
							members.add(memberNumber);
						}else {
							members.add(m.getNumber());
						}
					}
				}
				// The index advances only after the whole partition, including its metrics, so the
				// key stays "r" plus the partition position.
				rowColIndex++;
			}
			// Reset so column keys start at "c0".
			rowColIndex=0;
			for(RowColPartition partition:partitionSetting.getColPartition()) {
				for(IRowColDimensionEntry entry:partition.getRowColDimensionEntries()) {
					String dimNumber=entry.getDimension().getNumber();
					Collection<String> members=dimensionMembersWithScope.computeIfAbsent(dimNumber,
							k -> new HashSet<>(16));
					// Same lookup as for rows, with the key "c" plus the column partition
					// position.
					Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(),dimNumber,"c"+rowColIndex));
					if(IDUtils.isNull(viewId)){
						viewId = IDUtils.toLong(busModelViews.get(dimNumber));
					}
					for(IDimensionMember m: entry.getMembers()) {
						String memberNumber=m.getNumber();
						// System variables are skipped here too.
						if(TemplateVarCommonUtil.checkIsSysVar(memberNumber, m.getId(), m.getType())) {
							continue;
						}
						memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
						if(memberNumber.startsWith("@")) {
							members.add(memberNumber);
							continue;
						}

						// Property members expand through the member property cache, the same way
						// as in rows.
						if (RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType())) {
							List<kd.epm.eb.common.cache.impl.Member> membersByPropValues = memberPropCache
									.getMembersByPropValues(modelCache.getDimension(dimNumber).getId(), viewId, m.getId());
							if (CollectionUtils.isNotEmpty(membersByPropValues)) {
								members.addAll(membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
							}
						} else {
							// Scope expansion in sorted order under the column partition view.
							List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMemberSort(dimNumber,viewId, memberNumber, m.getScope());
							if(includeNotLeaf){
								members.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
							}else{
								Set<String> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
								members.addAll(collect1);
							}
						}
					}
				}

				// Column metrics join the same metric set as row metrics, using the same "@"
				// resolution rule.
				if(!partition.getMetricDimMmebers().isEmpty()) {
					String metricDimNumber=SysDimensionEnum.Metric.getNumber();
					Collection<String> members=dimensionMembersWithScope.computeIfAbsent(metricDimNumber,
							k -> new HashSet<>(16));

					for(IDimensionMember m: partition.getMetricDimMmebers()) {
						if(m.getNumber().startsWith("@")) {
							String memberNumber = ReportVarUtil.getRealDimByVar(modelId,m.getNumber(),metricDimNumber,varValueMap);
							members.add(memberNumber);
						}else {
							members.add(m.getNumber());
						}
						
					}
				}
				// Advances the column index after each column partition.
				rowColIndex++;
			}

		}

		return dimensionMembersWithScope;
	}



	@Override
	public Map<String, Long> getDimemsionViews() {
		// Returns the live map. Partition keys are looked up in it through
		// DimensionViewServiceHelper.
		return dimemsionViews;
	}

	@Override
	public void setDimemsionViews(Map<String, Long> dimemsionViews) {
		// Replaces the map. The lazily built dimensionView cache is not rebuilt when this changes.
		this.dimemsionViews = dimemsionViews;
	}
	@Override
	public boolean getIsHideMetric() {
		return isHideMetric;
	}
	@Override
	public void setIsHideMetric(boolean isHideMetric) {
		this.isHideMetric=isHideMetric;
	}

	@Override
	public Map<String, Map<String, String>> getFormulaMap() {
		// Returns the live formula map.
		return formulaMap;
	}

	@Override
	public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
		// Replaces the formula map reference.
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

	/**
	 * 获取所有区域维度编号，包含行、列维度
	 */
	@Override
	public List<String> getRowcolDims() {
		List<String> dims = new ArrayList<>(16);
		Boolean isMetricInRow = this.getAreaRangeEntry().isMetricInRow();
		dims.addAll(this.getAreaRangeEntry().getRowdimensions().stream().map(e -> e.getNumber()).collect(Collectors.toList()));
		if (Boolean.TRUE.equals(isMetricInRow)) {
			dims.add(SysDimensionEnum.Metric.getNumber());
		}
		dims.addAll(this.getAreaRangeEntry().getColdimensions().stream().map(e -> e.getNumber()).collect(Collectors.toList()));
		if (Boolean.FALSE.equals(isMetricInRow)) {
			dims.add(SysDimensionEnum.Metric.getNumber());
		}
		return dims;
	}

	@Override
	public Map<String, Map<Long, Collection<String>>> retrieveQuoteMembersWithViewInfo() {
		Map<String, Map<Long, Collection<String>>> result = new HashMap<>(16);
		Map<Long, Collection<String>> viewMembers = null;
		int rowColIndex=0;
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getTemplateBaseInfo().getDatasetID(), "eb_dataset");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dynamicObject.getLong("model.id"));
		Map<String, Long> busModelViews = modelCache.getViewsByDataSet(this.getTemplateBaseInfo().getDatasetID());
		// Viewpoint and page entries each put a new one-entry map, so a later entry for the same
		// dimension replaces an earlier one.
		for (IViewPointDimensionEntry entry : viewpointmembentry) {
			String dimNumber = entry.getDimension().getNumber();
			viewMembers = Maps.newHashMapWithExpectedSize(1);
			// The viewpoint view id goes through IDUtils.toLong. The page view id below is used as
			// stored.
			viewMembers.put(IDUtils.toLong(this.getDimemsionViews().get(dimNumber)), Collections.singleton(entry.getMember().getNumber()));
			result.put(dimNumber, viewMembers);
		}
		for (IPageDimensionEntry entry : pagemembentry) {
			String dimNumber = entry.getDimension().getNumber();
			viewMembers = Maps.newHashMapWithExpectedSize(1);
			viewMembers.put(this.getDimemsionViews().get(dimNumber), entry.getMembers().stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
			result.put(dimNumber, viewMembers);
		}

		rowColIndex=0;
		for (RowColPartition partition : partitionSetting.getRowPartition()) {
			for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
				String dimNumber = entry.getDimension().getNumber();
				// Row partitions add to the existing per-view map, so a dimension gets one bucket
				// per distinct view id.
				viewMembers = result.get(dimNumber);
				if (viewMembers == null) {
					viewMembers = new HashMap<>(16);
					result.put(dimNumber, viewMembers);
				}
				// View lookup by "r" plus the partition index, falling back to the dataset view.
				Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(),dimNumber,"r"+rowColIndex));
				if(IDUtils.isNull(viewId)){
					viewId = IDUtils.toLong(busModelViews.get(dimNumber));
				}
				// Members of partitions that share a view id merge into one set.
				Collection<String> memNumbers = viewMembers.get(viewId);
				if (memNumbers == null) {
					memNumbers = new HashSet<>(16);
					viewMembers.put(viewId, memNumbers);
				}
				memNumbers.addAll(entry.getMembers().stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
			}
			// The index advances before the metric block here. Metric view ids come from the
			// dimension number alone, so this order does not affect them.
			rowColIndex++;
			if (!partition.getMetricDimMmebers().isEmpty()) {
				String dimNumber = SysDimensionEnum.Metric.getNumber();
				viewMembers = result.computeIfAbsent(dimNumber, k -> new HashMap<>(16));
				// The metric entry is merged, so metrics of every row and column partition are kept.
				viewMembers.computeIfAbsent(IDUtils.toLong(this.getDimemsionViews().get(dimNumber)), k -> new HashSet<>(16)).addAll(partition.getMetricDimMmebers().stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
			}
		}

		rowColIndex=0;
		// Column partitions follow the same pattern, with keys "c0", "c1" and so on.
		for (RowColPartition partition : partitionSetting.getColPartition()) {
			for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
				String dimNumber = entry.getDimension().getNumber();
				viewMembers = result.get(dimNumber);
				if (viewMembers == null) {
					viewMembers = new HashMap<>(16);
					result.put(dimNumber, viewMembers);
				}
				// View lookup by "c" plus the partition index, falling back to the dataset view.
				Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(),dimNumber,"c"+rowColIndex));
				if(IDUtils.isNull(viewId)){
					viewId = IDUtils.toLong(busModelViews.get(dimNumber));
				}
				Collection<String> memNumbers = viewMembers.get(viewId);
				if (memNumbers == null) {
					memNumbers = new HashSet<>(16);
					viewMembers.put(viewId, memNumbers);
				}
				memNumbers.addAll(entry.getMembers().stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
			}
			rowColIndex++;
			if (!partition.getMetricDimMmebers().isEmpty()) {
				String dimNumber = SysDimensionEnum.Metric.getNumber();
				viewMembers = result.computeIfAbsent(dimNumber, k -> new HashMap<>(16));
				// Column metrics merge into the same metric view bucket as row metrics.
				viewMembers.computeIfAbsent(IDUtils.toLong(this.getDimemsionViews().get(dimNumber)), k -> new HashSet<>(16)).addAll(partition.getMetricDimMmebers().stream().map(e -> e.getNumber()).collect(Collectors.toSet()));
			}
		}

		return result;
	}

	/**
	 * Transient cache filled on the first getModelCache call.
	 */
	private transient IModelCacheHelper modelCache = null;

	@Override
	public IModelCacheHelper getModelCache(Long modelId) {
		// A null or empty id is rejected with KDBizException before the cache is touched.
		if(IDUtils.isNull(modelId)) {
			throw new KDBizException("modelId is null.");
		}
		// After the first call, later calls return the same helper. Their modelId is checked only
		// for null.
		if(modelCache == null) {
			modelCache = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCache;
	}
	
	/**
	 * Built once from TemplateModelHelper and excluded from fastjson and transient serialization.
	 * Later changes to dimemsionViews do not reach it.
	 */
	@JSONField(serialize = false, deserialize = false)
	private transient Map<String, Long> dimensionView = null;

	@Override
	public Map<String, Long> getDimensionView() {
		if(dimensionView == null){
			dimensionView = TemplateModelHelper.getDimensionViewIds(this);
		}
		return dimensionView;
	}

	@Override
	public List<String> getFilterDims() {
		return filterDims;
	}

	@Override
	public void setFilterDims(List<String> filterDims) {
		this.filterDims = filterDims;
	}

	/**
	 * Returns one entry, "dynamic", holding two relations in fixed order: rows first, then
	 * columns. partitionSetting must be set. memberPropCache is used for expanding entity
	 * properties.
	 */
	@Override
	public Map<String, List<ReportRelation>> getReportRelationList(Long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValues) {
		Map<String, List<ReportRelation>> reportRelationMap = new HashMap<>(1);
		List<ReportRelation> relationList = new ArrayList<>(2);
		IPartitionSetting partitionSetting = this.getPartitionSetting();
		List<RowColPartition> colPartition = partitionSetting.getColPartition();
		List<RowColPartition> rowPartition = partitionSetting.getRowPartition();
		IModelCacheHelper modelCache = this.getModelCache(modelId);
		//行
		ReportRelation rowReportRelation = buildReportRelation(memberPropCache, rowPartition, modelCache, varValues, true);
		relationList.add(rowReportRelation);
		//列
		ReportRelation colReportRelation = buildReportRelation(memberPropCache, colPartition, modelCache, varValues, false);
		relationList.add(colReportRelation);

		//放置动态表
		reportRelationMap.put("dynamic", relationList);
		return reportRelationMap;
	}

	/**
	 * 构建 行列关联集合
	 */
	private ReportRelation buildReportRelation(MemberPropCache memberPropCache, List<RowColPartition> rowPartition, IModelCacheHelper modelCache, Map<String, Map<String, String>> varValues, boolean isRow) {
		ReportRelation reportRelation = new ReportRelation();
		Map<String, Long> dimensionView = this.getDimensionView();
		int index = 0;
		for (RowColPartition rowColPartition : rowPartition) {
			//本分区的所有度量
			List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();
			List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
			//有度量时度量占最后一列
			int length = CollectionUtils.isEmpty(metricDimMmebers) ? rowColDimensionEntries.size() : rowColDimensionEntries.size() + 1;
			String[] dimNumbers = new String[length];
			List<List<String>> allMemberNumberList = new ArrayList<>(rowColDimensionEntries.size() + metricDimMmebers.size());
			for (int i = 0; i < rowColDimensionEntries.size(); i++) {
				IRowColDimensionEntry rowColDimensionEntry = rowColDimensionEntries.get(i);
				List<IDimensionMember> members = rowColDimensionEntry.getMembers();
				String dimNumber = rowColDimensionEntry.getDimension().getNumber();
				//视图
				Long viewId = 0L;
				if (dimensionView != null) {
					String sign = isRow ? "r" : "c";
					viewId = DimensionViewServiceHelper.getViewId(dimensionView, dimNumber, sign + index);
				}
				//表的维度集合，包含度量
				dimNumbers[i] = dimNumber;
				//以维度为基准，将维度下所有成员一起展开获取
				//一个维度的所有可能的成员
				List<String> numberList = new ArrayList<>(10);
				//封装后成员
				List<kd.epm.eb.common.cache.impl.Member> memberList = new ArrayList<>(10);
				for (IDimensionMember member : members) {
					String number = member.getNumber();
					// Any "@" in the number marks a variable to resolve, not just a leading one.
					boolean isVal = number.contains("@");
					if (isVal) {
						number = ReportVarUtil.getRealDimByVar(modelCache.getModelobj().getId(), number, dimNumber, varValues);
					}
					// Type falls back to the plain member category unless the member is a
					// DefaultDimMember.
					String type = RangeF7PropertyCataEnum.Member.getIndex();
					if (member instanceof DefaultDimMember) {
						type = member.getType();
					}
					//实体以属性展开
					if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
						memberList = memberPropCache.getMembersByPropValues(modelCache.getDimension(SysDimensionEnum.Entity.getNumber()).getId(), viewId, member.getId());
						// This fallback runs when the property lookup returns no members.
						if (CollectionUtils.isEmpty(memberList)) {
							// The second lookup resolves the property by its id and the value by
							// its number for the entity dimension, then searches members by that
							// value's id.
							CustomProperty property = memberPropCache.getProperty(member.getId());
							if (property != null) {
								CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), property.getNumber(), number);
								memberList = memberPropCache.getMembersByPropValues(modelCache.getDimension(SysDimensionEnum.Entity.getNumber()).getId(), viewId, propertyValue.getId());
							}
						}
					} else {
						// All other members expand by scope in sorted order.
						memberList = modelCache.getMemberSort(dimNumber, viewId, number, member.getScope());
					}
					if (CollectionUtils.isNotEmpty(memberList)) {
						numberList.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
					}
				}
				// Every dimension keeps its list, even when empty, so positions in the product
				// match dimNumbers.
				if (CollectionUtils.isNotEmpty(numberList)) {
					// distinct keeps first-seen order, so sorted cache order carries through to
					// the product.
					numberList = numberList.stream().distinct().collect(Collectors.toList());
				}
				allMemberNumberList.add(numberList);
			}
			List<String> metricNumberList = new ArrayList<>(10);
			for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
				// Writes the same slot on each pass. It runs only when metrics exist, matching the
				// extra slot counted in length.
				dimNumbers[rowColDimensionEntries.size()] = SysDimensionEnum.Metric.getNumber();
				String number = metricDimMmeber.getNumber();
				boolean isVal = number.contains("@");
				if (isVal) {
					number = ReportVarUtil.getRealDimByVar(modelCache.getModelobj().getId(), number, SysDimensionEnum.Metric.getNumber(), varValues);
				}
				// Metric members expand with a null view id.
				List<kd.epm.eb.common.cache.impl.Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Metric.getNumber(), null, number, metricDimMmeber.getScope());
				if (CollectionUtils.isNotEmpty(memberSort)) {
					metricNumberList.addAll(memberSort.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
				}
			}
			if (CollectionUtils.isNotEmpty(metricDimMmebers)) {
				allMemberNumberList.add(metricNumberList);
			}
			//各维度成员列表求笛卡尔积
			List<List<String>> lists = Lists.cartesianProduct(allMemberNumberList);
			List<String[]> numbers = new ArrayList<>(lists.size());
			for (List<String> list : lists) {
				numbers.add(list.toArray(new String[0]));
			}
			// Called once per partition.
			reportRelation.setDimNumbers(dimNumbers);
			reportRelation.getMemberRelationList().addAll(numbers);
			index++;
		}
		return reportRelation;
	}

	/**
	 * Delegates to the two-argument form, which uses includeNotLeaf TRUE.
	 */
	@Override
	public List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId,
			MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap) {
		return retrieveQuoteMembersWithChildrenByColumn(modelId,varValueMap);
	}

	@Override
	public List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId,
			final Map<String, Map<String, String>> varValueMap) {
		// Defaults to keeping non-leaf members.
		return retrieveQuoteMembersWithChildrenByColumn(modelId,varValueMap,Boolean.TRUE);
	}
	/**
	 * 获取模板引用成员
	 * @param includeNotLeaf 是否包含非明细成员
	 */
	public List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId,
																									final Map<String, Map<String, String>> varValueMap,final Boolean includeNotLeaf) {
		// Returns one map for each column partition. Each map holds the viewpoint, page and all
		// row-partition members, plus that column's members. When partitionSetting is null, the
		// list holds the single viewpoint and page map. Members are DTOs pairing a view id with a
		// number. includeNotLeaf must not be null because it is unboxed.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		final Map<String, Long> dimemsionViews = this.getDimemsionViews();
		Map<String, Set<TemplateTaskMemberDto>> dimensionMembersWithScope = new HashMap<String, Set<TemplateTaskMemberDto>>(16);
		Map<String, Long> busModelViews = new HashMap<>(16);
		Long datasetId = this.getTemplateBaseInfo() == null ? null : this.getTemplateBaseInfo().getDatasetID();
		if(IDUtils.isNotNull(datasetId)){
			busModelViews = modelCache.getViewsByDataSet(this.getTemplateBaseInfo().getDatasetID());
		}
		for(IViewPointDimensionEntry entry: viewpointmembentry) {
			String dimNumber=entry.getDimension().getNumber();
			String memberNumber = entry.getMember().getNumber();
			// This viewpoint lookup uses dimemsionViews. The number-only variant uses the dataset
			// views instead.
			Long viewId = IDUtils.toLong(dimemsionViews.get(dimNumber));
			memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
			if(!includeNotLeaf){ //只获取明细
				kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber,viewId,memberNumber);
				// In leaf-only mode, a non-leaf viewpoint member gives its dimension an empty set.
				if(member!=null && !member.isLeaf()){
					dimensionMembersWithScope.put(dimNumber, new HashSet<>(16));
					continue;
				}
			}
			dimensionMembersWithScope.put(dimNumber, Collections.singleton(new TemplateTaskMemberDto(viewId,memberNumber)));
		}
		for(IPageDimensionEntry entry: pagemembentry) {
			Set<TemplateTaskMemberDto> members=new HashSet<>(entry.getMembers().size());
			String memberNumber;
			final String dimNumber=entry.getDimension().getNumber();
			// One view id per page dimension, taken from dimemsionViews by dimension number.
			Long viewId = IDUtils.toLong(dimemsionViews.get(dimNumber));
			final Collection<IDimensionMember> collection = entry.getMembers();
			IDimensionMember iDimensionMember;
			for(Iterator<IDimensionMember> iterator = collection.iterator();iterator.hasNext();){
				iDimensionMember = iterator.next();
				memberNumber = iDimensionMember.getNumber();
				memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
				List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMember(dimNumber, viewId,memberNumber,iDimensionMember.getScope());
				// Copied to a final local so the lambdas below can capture it.
				final Long finalViewId=viewId;
				if(includeNotLeaf){
					members.addAll(memberList.stream().map(e->new TemplateTaskMemberDto(finalViewId,e.getNumber())).collect(Collectors.toSet()));
				}else{
					Set<TemplateTaskMemberDto> collect1 = memberList.stream().filter(kd.epm.eb.common.cache.impl.Member::isLeaf).collect(Collectors.toList()).stream().map(e->new TemplateTaskMemberDto(finalViewId,e.getNumber())).collect(Collectors.toSet());
					members.addAll(collect1);
				}

			}

			dimensionMembersWithScope.put(entry.getDimension().getNumber(), members);
		}
		List<Map<String, Set<TemplateTaskMemberDto>>> dimensionMembersWithScopeList = new ArrayList<>(16);
		if(partitionSetting!=null) {
			int rowColIndex=0;
			for(RowColPartition partition:partitionSetting.getRowPartition()) {
				for(IRowColDimensionEntry entry:partition.getRowColDimensionEntries()) {
					String dimNumber=entry.getDimension().getNumber();
					// Row members from every row partition accumulate in the shared map that each
					// column group copies later.
					Set<TemplateTaskMemberDto> members=dimensionMembersWithScope.computeIfAbsent(dimNumber,
							k -> new HashSet<>(128));
					// View lookup by "r" plus the partition index, falling back to the dataset
					// view.
					Long viewId =IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(),dimNumber,"r"+rowColIndex));
					if(IDUtils.isNull(viewId)){
						viewId = IDUtils.toLong(busModelViews.get(dimNumber));
					}

					for(IDimensionMember m: entry.getMembers()) {
						String memberNumber=m.getNumber();
						// System variables are kept as flagged DTOs, not skipped as in the
						// number-only variant.
						if(TemplateVarCommonUtil.checkIsSysVar(memberNumber, m.getId(), m.getType())) {
							this.addSysVarDto(members,memberNumber);
							continue;
						}
						memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);

						// No "@" check or property branch here: every resolved number is expanded
						// by scope.
						List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMemberSort(dimNumber, viewId, memberNumber, m.getScope());
						final Long finalViewId=viewId;
						if(includeNotLeaf){
							members.addAll(memberList.stream().map(e->new TemplateTaskMemberDto(finalViewId,e.getNumber())).collect(Collectors.toSet()));
						}else{
							Set<TemplateTaskMemberDto> collect1 = memberList.stream().filter(kd.epm.eb.common.cache.impl.Member::isLeaf).collect(Collectors.toList()).stream().map(e->new TemplateTaskMemberDto(finalViewId,e.getNumber())).collect(Collectors.toSet());
							members.addAll(collect1);
						}
					}
				}
				// Row metrics go into the shared map, so every column group inherits them.
				handleMetricInPartition(dimemsionViews, partition, dimensionMembersWithScope);
				rowColIndex++;
			}
			rowColIndex=0;
			//每个列分区与行分区成员合并，单独形成一组
			for(RowColPartition partition:partitionSetting.getColPartition()) {
				Map<String, Set<TemplateTaskMemberDto>> dimensionMembersWithScopeByColumn = new HashMap<String, Set<TemplateTaskMemberDto>>(16);
				// Each column group starts as a copy of the viewpoint, page and row map with its
				// own member sets, so column members stay within this group.
				dimensionMembersWithScope.forEach((k, v) -> dimensionMembersWithScopeByColumn.put(k, new HashSet<>(v)));
				for(IRowColDimensionEntry entry:partition.getRowColDimensionEntries()) {
					String dimNumber=entry.getDimension().getNumber();
					Set<TemplateTaskMemberDto> members= dimensionMembersWithScopeByColumn.computeIfAbsent(dimNumber,
							k -> new HashSet<>(128));
					// View lookup by "c" plus the column index, falling back to the dataset view.
					Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getDimemsionViews(),dimNumber,"c"+rowColIndex));
					if(IDUtils.isNull(viewId)){
						viewId = IDUtils.toLong(busModelViews.get(dimNumber));
					}

					for(IDimensionMember m: entry.getMembers()) {
						String memberNumber=m.getNumber();
						// System variables in columns are recorded in this column's group only.
						if(TemplateVarCommonUtil.checkIsSysVar(memberNumber, m.getId(), m.getType())) {
							this.addSysVarDto(members,memberNumber);
							continue;
						}
						memberNumber = ReportVarUtil.getRealDimByVar(modelId,memberNumber,dimNumber,varValueMap);
						List<kd.epm.eb.common.cache.impl.Member> memberList = modelCache.getMemberSort(dimNumber,viewId, memberNumber, m.getScope());
						final Long finalViewId=viewId;
						if(includeNotLeaf){
							members.addAll(memberList.stream().map(e->new TemplateTaskMemberDto(finalViewId,e.getNumber())).collect(Collectors.toSet()));
						}else{
							Set<TemplateTaskMemberDto> collect1 = memberList.stream().filter(x -> x.isLeaf()).collect(Collectors.toList()).stream().map(e->new TemplateTaskMemberDto(finalViewId,e.getNumber())).collect(Collectors.toSet());
							members.addAll(collect1);
						}
					}
				}
				// Column metrics are added only to this column's group.
				handleMetricInPartition(dimemsionViews, partition, dimensionMembersWithScopeByColumn);
				rowColIndex++;
				// Adds one group per column partition in order. With partitions set but no column
				// partitions, the list stays empty.
				dimensionMembersWithScopeList.add(dimensionMembersWithScopeByColumn);
			}

		}else {
			// Without partitions, the viewpoint and page map is the only group.
			dimensionMembersWithScopeList.add(dimensionMembersWithScope);
		}
		return dimensionMembersWithScopeList;
	}

	/**
	 * Adds the partition's metric members as DTOs, unresolved and not expanded. The view id is the
	 * metric dimension's entry in dimemsionViews, which may be null. A null partition or an empty
	 * metric list adds nothing.
	 */
	private void handleMetricInPartition(final Map<String, Long> dimemsionViews, RowColPartition partition,
			Map<String, Set<TemplateTaskMemberDto>> dimensionMembersWithScopeByColumn) {
		if(partition!=null && !partition.getMetricDimMmebers().isEmpty()) {
			String metricDimNumber=SysDimensionEnum.Metric.getNumber();
			Set<TemplateTaskMemberDto> members= dimensionMembersWithScopeByColumn.computeIfAbsent(metricDimNumber,
					k -> new HashSet<>(16));

			for(IDimensionMember m: partition.getMetricDimMmebers()) {
				members.add(new TemplateTaskMemberDto(dimemsionViews.get(metricDimNumber), m.getNumber()));
			}
		}
	}
	
	/**
	 * Builds a DTO that carries only the raw number and the system-variable flag. No view id is
	 * set.
	 */
	private void addSysVarDto(Set<TemplateTaskMemberDto> members,String memberNumber) {
		TemplateTaskMemberDto sysVar = new TemplateTaskMemberDto();
		sysVar.setMemberNumber(memberNumber);
		sysVar.setSysVar(true);
		members.add(sysVar);
	}
	
	@Override
	public Object clone(){ 
        return ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(this)); 
    } 
	
}
