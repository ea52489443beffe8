/*
 * Defines the in-memory model of a template: its viewpoint, page, hidden and area dimension
 * entries, base info, partition and header settings, styles, formulas and dimension views.
 * Implementations supply the abstract accessors. Many optional features are default methods that
 * return null or do nothing unless an implementation overrides them. Two defaults do real work on
 * the platform: usage queries dimension view records to classify the template, and
 * initDimensionViewsFromDataSet fills in missing dimension views from the model cache of the
 * template's dataset. JSON conversion in both directions goes through TemplateModelJSONUtil.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.pageprop.IPageDimPropEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Extends Cloneable together with the public clone declared at the end, so implementations can be
 * copied through this interface type.
 */
public interface ITemplateModel extends Serializable, Cloneable{

	/**
	 * 获取视点成员定义
	 * @return
	 */
	List<IViewPointDimensionEntry> getViewpointmembentry();
	/**
	 * 添加视点成员定义
	 * @param entry
	 */
	void addViewpointmembentry(IViewPointDimensionEntry entry);

	void addViewpointmembentry(List<IViewPointDimensionEntry> list);

	/**
	 * 获取页面维定义
	 * @return
	 */
	List<IPageDimensionEntry> getPagemembentry();
	/**
	 * 添加页面维定义
	 * @param entry
	 */
	void addPagemembentry(IPageDimensionEntry entry);

	void addPagemembentrys(List<IPageDimensionEntry> list);

	/**
	 * 获取区域维定义
	 * @return
	 */
	IAreaRangeEntry getAreaRangeEntry();

	void setModelId(Long modelId);
	Long getModelId();
	/**
	 * 添加区域维定义
	 * @param entry
	 */
	void setAreaRangeEntry(IAreaRangeEntry entry);

	/**
	 * 获取模板基础信息
	 * @return
	 */
	@SdkDeprecated
	BgTemplate getTemplateBaseInfo();
	List<MetricCellStyleInfo> getMetricCellStyleInfo();
	/**
	 * 设置样式信息
	 * @param value
	 */
	void setMetricCellStyleInfo(List<MetricCellStyleInfo> value);

	/**
	 * 设置模板基础信息
	 * @param entry
	 */
	void setTemplateBaseInfo(BgTemplate entry);

	/**
	 * 获取分配设置
	 * @return
	 */
	IPartitionSetting getPartitionSetting();
	/**
	 * 设置分配设置
	 * @param entry
	 */
	void setPartitionSetting(IPartitionSetting entry);

   	/**
   	 * Delegates to TemplateModelJSONUtil, so the text form is whatever that utility writes for
   	 * this instance.
   	 */
   	default String toJson() {
		return TemplateModelJSONUtil.toJSONString(this);
	}

	/**
	 * Ignores the receiving instance and returns a new model parsed from the string by the same
	 * utility that toJson uses; nothing is merged into this object.
	 */
	default  ITemplateModel paseStringToTemplate(String string){
		return TemplateModelJSONUtil.parseITemplateModel(string);
	}

	/**
	 * 获取页面维属性定义
	 * @return
	 */
	List<IPageDimPropEntry> getPagemembpropentry();
	/**
	 * 添加页面维属性定义
	 * @param list
	 */
	void addPagemembpropentrys(List<IPageDimPropEntry> list);

	void addPagemembpropentry(IPageDimPropEntry entry);

	/**
	 * 获取隐藏维
	 * @return
	 */
	List<IViewPointDimensionEntry> getHidedimentry();
	/**
	 * 添加隐藏维
	 * @param entry
	 */
	void addHidedimentry(IViewPointDimensionEntry entry);

	void addHidedimentrys(List<IViewPointDimensionEntry> list);

	/**
	 * 获取表头转置设置
	 * @return
	 */
	IHeaderAreaSetting getHeadAreaSetting();
	void setHeadAreaSetting(IHeaderAreaSetting headAreaSetting);

	StyleInfo getStyleInfo();


	void setStyleInfo(StyleInfo styleInfo);

	/**
	 * These defaults return null or do nothing, so callers must handle null from implementations
	 * that don't override them, and setSpreadSerilal and setRowcolDims silently drop the value.
	 */
	default String getSpreadSerial(){
		return null;
	}

	default void setSpreadSerilal(String serial){};


	default List<String> getRowcolDims(){
		return null;
	}

	default void setRowcolDims(List<String> dims){};


	/**
	 * Returns null, not an empty list; getAreaRangeByArea likewise returns null for every area,
	 * and addAreaRange discards its argument unless overridden.
	 */
	default List<IMultiAreaSetting> getAreaRanges(){
		return null;
	}

	default IMultiAreaSetting getAreaRangeByArea(String area){
		return null;
	}

	default void addAreaRange(IMultiAreaSetting setting ){}
	/**
	 * 获取公式使用到的成员 Map<DimNum,Set<MemberNum>>
	 * 
	 * @return
	 */
	@Deprecated
	default Map<String,Collection<String>> retrieveQuoteMembers(){
		return null;
	};

	/**
	 * 获取成员及节点范围
	 * @return Map<DimNum,Set<Member>>
	 */
	default Map<String, Collection<Member>> retrieveQuoteMembersWithScope() {
		return null;
	}
	/**
	 * 获取行列维度成员及节点范围
	 * @return Map<DimNum,Set<Member>>
	 */
	default Map<String, Collection<Member>> retrieveRowColMembersWithScope() {
		return null;
	}

	/**
	 * 最底层期间自动取父级
	 * @param viewMap 视图维度数据
	 * @return Map<DimNum,Set<MemberNum>>
	 */
	default Map<String,Collection<String>> retrieveQuoteMembersWithChildren(long modelId, Map<String, Map<String, String>> viewMap){
		return null;
	};
	/**
	 * 最底层期间自动取父级
	 * @param viewMap 视图维度数据
	 * @return Map<DimNum,Set<MemberNum>>
	 */
	default Map<String,Collection<String>> retrieveQuoteMembersWithChildren(long modelId,MemberPropCache memberPropCache, Map<String, Map<String, String>> viewMap){
		return null;
	};
	/**
	 * 最底层期间自动取父级是否包含非叶子节点
	 * @param viewMap 视图维度数据
	 * @param containNotLeaf 是否包含非叶子节点
	 * @return Map<DimNum,Set<MemberNum>>
	 */
	default Map<String,Collection<String>> retrieveQuoteMembersWithChildren(long modelId,MemberPropCache memberPropCache, Map<String, Map<String, String>> viewMap, Boolean containNotLeaf){
		return null;
	};

	/**
	 * 获取本模板使用到的视图  Map<dimNum,viewId>
	 * @return
	 */
	Map<String, Long> getDimemsionViews();
	void setDimemsionViews(Map<String, Long> dimensionViews);


	/**
	 * Returns the analysis usage index if at least one of the template's views is stored in
	 * eb_dimensionview with analysis usage, and the edit index otherwise. A null or empty view map
	 * skips the query and yields edit.
	 */
	default String usage(){
		Map<String, Long> dimensionViews = getDimemsionViews();
		if(dimensionViews!=null && dimensionViews.size()>0) {
			// A single exists query with an IN filter over all view IDs checks them together
			// rather than one view at a time.
			boolean hasAnalysisView = QueryServiceHelper.exists("eb_dimensionview",new QFilter[]{new QFilter("id","in",dimensionViews.values()),new QFilter("usage","=", ViewUsageEnum.ANALYSIS.getIndex())});
			if (hasAnalysisView) {
				return ViewUsageEnum.ANALYSIS.getIndex();
			}
		}
		return ViewUsageEnum.EDIT.getIndex();
	}



	boolean getIsHideMetric();

	void setIsHideMetric(boolean isHideMetric);

	Map<String,Map<String,String>> getFormulaMap();
	void setFormulaMap(Map<String,Map<String,String>> formulaMap);

	Map<String, Map<String, String>> getOutAreaHyperLink();
	void setOutAreaHyperLink(Map<String, Map<String, String>> outAreaHyperLink);

	/**
	 * 获取公式使用到的成员及视图 Map<DimNum,Map<ViewId,Set<MemberNum>>>
	 *
	 * @return
	 */
	default Map<String, Map<Long, Collection<String>>> retrieveQuoteMembersWithViewInfo(){
		return null;
	}

	IModelCacheHelper getModelCache(Long modelId);


	Map<String, Long> getDimensionView();

	default List<String> getFilterDims(){
		return null;
	}

	default void setFilterDims(List<String> dims){};

	default List<String> getHideDimStringList(){
		return null;
	}

	default void setHideDimStringList(List<String> dims){};

	default List<String> getSysCurVarDims(){
		return null;
	}

	default void setSysCurVarDims(List<String> dims){};

	Map<String, List<ReportRelation>> getReportRelationList(Long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> varValueMap);

	/**
	 * 最底层期间自动取父级
	 * @param viewMap 视图维度数据
	 * @return List<Map<DimNum,Set<TemplateTaskMemberDto>>>
	 */
	default List<Map<String,Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> viewMap){
		return null;
	};

	default List<Map<String,Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId, Map<String, Map<String, String>> varValueMap){
		return null;
	};
	/**
	 * 最底层期间自动取父级是否包含非叶子节点
	 * @param viewMap 视图维度数据
	 * @param containNotLeaf 是否包含非叶子节点
	 * @return List<Map<DimNum,Set<TemplateTaskMemberDto>>>
	 */
	default List<Map<String,Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId, MemberPropCache memberPropCache, Map<String, Map<String, String>> viewMap, Boolean containNotLeaf){
		return null;
	};

	/**
	 * Adds dimension-to-view entries taken from the dataset's model cache without replacing views
	 * that are already set. It does nothing when base info is null or IDUtils.isNotNull rejects
	 * the dataset ID.
	 */
	default void initDimensionViewsFromDataSet(){
		Long dataSet =null;
		// The assignment inside the condition captures the dataset ID for the cache lookup below;
		// because && short-circuits, it runs only after getTemplateBaseInfo has been found
		// non-null.
		if(this.getTemplateBaseInfo() != null
				&& IDUtils.isNotNull(dataSet = this.getTemplateBaseInfo().getDatasetID())){
			// The dataset record is loaded only to read its model.id, which selects the model
			// cache that maps the dataset's dimensions to views.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getTemplateBaseInfo().getDatasetID(),"eb_dataset");
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dynamicObject.getLong("model.id"));
			Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(dataSet);
			// A null result from the cache leaves the view map unchanged.
			if(viewsByDataSet!=null) {
				for (Map.Entry<String, Long> dimView : viewsByDataSet.entrySet()) {
					// putIfAbsent keeps any view already mapped for a dimension, so views set on
					// the template win over the dataset's views; getDimemsionViews must return a
					// non-null, mutable map here.
					this.getDimemsionViews().putIfAbsent(dimView.getKey(), dimView.getValue());
				}
			}
		}
	}

	/**
	 * Redeclared so that clone can be called through this interface, since Object.clone is
	 * protected.
	 */
	Object clone();

	
}
