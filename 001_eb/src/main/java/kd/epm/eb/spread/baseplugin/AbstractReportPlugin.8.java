package kd.epm.eb.spread.baseplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport,IQuickAnalyzeSupport,
		IReportFilterSupport, MainPage {

	private final static Log log = LogFactory.getLog(AbstractReportPlugin.class);
    private Long processId;
    private Long taskProcessId;
    protected String indexName = "";
    protected List<String> dLockList = new ArrayList<>();
	private IModelCacheHelper modelCacheHelper;

    /**
	 * 获取维度编码，写入membersKey，并返回指标数据类型
	 */
	public String getDimNumbers(MembersKey membersKey
			,Map<String, Integer> dimindexs , List<String> row_dimnums, List<String> col_dimnums
			, List<CellDimMember> row_dimMembers, List<CellDimMember> col_dimMembers, MultiAreaManager multiAreaManager) {

		String metricdatedype = null;
		// One slot more than the index map holds; each dimension number is written at the position
		// dimindexs gives it, and a dimension missing from dimindexs fails with a
		// NullPointerException on unboxing.
		String[] dimensionmembers = new String[dimindexs.size() + 1];
		IModelCacheHelper modelCacheHelper =  ModelCacheContext.getOrCreate(
				getSpreadManager().getModelobj().getId());
		// Page-view members are written first, so a row or column member for the same dimension
		// later overwrites them.
		for(Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : getSpreadManager().getPageViewDims().entrySet()){
			if("Metric".equals(pageViewDimMemberEntry.getKey())){
				// The metric data type is read from the model cache for a page-view metric; a
				// later metric cell on a row or column replaces it.
				metricdatedype =  modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), null,
						pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
			}
			dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] =
					pageViewDimMemberEntry.getValue().getNumber();
		}

		//处理多区域的页维数据
		if (multiAreaManager != null && multiAreaManager.getAreaPageViewDims() != null){
			// Area-level page dimensions of a multi-area template are applied after the sheet-wide
			// ones, so an area value wins for the same dimension.
			for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : multiAreaManager.getAreaPageViewDims().entrySet()){
				if("Metric".equals(pageViewDimMemberEntry.getKey())){
					metricdatedype =  modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), null,
							pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
				}
				dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] =
						pageViewDimMemberEntry.getValue().getNumber();
			}
		}

		// The property map is fetched here but never read in this method.
		Map<String, List<PropertyObj>> dimPropertys = multiAreaManager==null ? null : multiAreaManager.getDimPropertys();
		// 置换为原始的行列维度顺序
		Map<String, Integer> rowDimPosMap = multiAreaManager==null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
    	int len = row_dimnums.size();
    	for(int i = 0; i < len; i++){
    		String dimKey = row_dimnums.get(i);
			// A row dimension absent from the header position map unboxes null and throws.
			int realPos = rowDimPosMap==null ? i : rowDimPosMap.get(dimKey);
			CellDimMember cellDimMember = row_dimMembers.get(realPos);
    		if(cellDimMember == null) {
    			// One missing member makes the whole key unresolvable: null is returned and
    			// membersKey is left unchanged.
    			return null;
			}
    		if (cellDimMember instanceof MetricCellDimMember){
				metricdatedype = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
			}
			dimensionmembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
		}
		// 置换为原始的行列维度顺序
    	Map<String, Integer> colDimPosMap = multiAreaManager==null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());
    	int len1 = col_dimnums.size();
    	for(int i = 0; i < len1; i++){
    		String dimKey = col_dimnums.get(i);
			int realPos = colDimPosMap==null ? i : colDimPosMap.get(dimKey);
			CellDimMember cellDimMember = col_dimMembers.get(realPos);
    		if(cellDimMember == null) {
    			return null;
    		}
    		if (cellDimMember instanceof MetricCellDimMember){
    			metricdatedype = String.valueOf(((MetricCellDimMember) cellDimMember).getDatatype());
    		}
    		dimensionmembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
    	}
    	// Keys are set only after every row and column member resolved.
    	membersKey.setKeys(dimensionmembers);
    	return metricdatedype;
	}
	
	public String getPageMembersKey() {
		String result = "";
		Map<String, String> pageDimMap = getPageMembers();
		// Dimensions are sorted by key so the same page selection always serialises to the same
		// JSON string.
		pageDimMap = AttachmentHelper.sortDimNumByKey(pageDimMap);
		result = SerializationUtils.toJsonString(pageDimMap);
		return result;
	}
	
	public Map<String, String> getPageMembers() {
		List<String> pageDims = getTemplateModel().getPagemembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
    	// Only page-view entries that are page dimensions of the template are kept; viewpoint
    	// dimensions are dropped.
    	Map<String, String> pageDimMap = getSpreadManager().getPageViewDims().entrySet().stream().filter(kvEntry -> pageDims.contains(kvEntry.getKey())).collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getNumber()));
    	return pageDimMap;
	}
	
	/**
	 * 已废弃，返回空的维度成员Map
	 */
	@SdkDeprecated
	public Map<String, String> getMemberMapByCell(String range){
		return new LinkedHashMap<>(16);
	}

	public int refreCellTags(String memberskey, String remark, Boolean isShow) {
		return 0;
	}

	public int resetCellTags(List<Map<String, String>> rangeList) {
		return 0;
	}

	public Boolean isDimRelation() {
		return false;
	}


	public Map<String, String> getRowMemberMapByCell(){
		Map<String, String> allDimMap = new LinkedHashMap<String, String>(16);
		return allDimMap;
	}

	/**
	 * 获取维度关系
	 */
	public List<Long> getDimRelation(){
		return ReportHelper.getDimRelation(getView(), getProcessId());
	}

	/**
	 * 获取维度关系维度映射关系
	 */
	public Map<String, Set<String>> getDimRelationMap() {
		return ReportHelper.getDimRelationMap(getView(),getProcessId());
	}

	public Set<String> getDimRelationMemNum(String dim, Map<String, String> memberMap) {
		IModelCacheHelper modelCache = getModelCacheHelper();
		Map<String, Set<String>> dimRelationMap = getDimRelationMap();
		List<Long> dimRelationList = getDimRelation();
		Long bizModelId = modelCache.getBusModelByDataSet(getTemplateModel().getTemplateBaseInfo().getDatasetID());
		// The current period comes from the page cache; IDUtils.toLong turns the cached string
		// into the period id.
		Long currPeriod = IDUtils.toLong(getPageCache().get("CURRENT_PERIOD"));
		return DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, dim, currPeriod, memberMap, dimRelationMap, dimRelationList);
	}

	/**
	 * 判断一个维度是否需要做维度关系过滤
	 * @param dim
	 */
	public Boolean checkDimNeedRelationFilter(String dim){
		Map<String, Set<String>> relationMap = getDimRelationMap();
		// Only dimensions that appear as keys in the relation map are filtered.
		return relationMap.containsKey(dim);
	}

	/**
	 * 获取编辑层当前页维对应的维度关系
	 * @param dim
	 */
	public Set<String> getPageDimRelationMemNum(String dim){
		Map<String, String> pageMemberMap = getPageMembersBeforeDim(dim);
		return getDimRelationMemNum(dim,pageMemberMap);
	}

	/**
	 * 获取当前页维之前的页维数据
	 * @param dimNumber
	 */
	private Map<String, String> getPageMembersBeforeDim(String dimNumber) {
		// Viewpoint dimensions always count as preceding; page dimensions are then added in the
		// order their controls appear in the dimension panel.
		List<String> viewDims =  getTemplateModel().getViewpointmembentry()
				.stream().map(pageEntry -> pageEntry.getDimension()
						.getNumber()).collect(Collectors.toList());
		List<String> tempPageDims = getTemplateModel().getPagemembentry()
				.stream().map(pageEntry -> pageEntry.getDimension()
						.getNumber()).collect(Collectors.toList());
		Map<String, String> dimMapping = getDimMapping();
		Control dimpanel = this.getView().getControl("eb_dimpanel");
		if(dimpanel instanceof Container) {
			List<Control> items = ((Container) dimpanel).getItems();
			for(Control item:items){
				String key = item.getKey();
				String pageDim = dimMapping.get(key);
				// Panel items with no mapped dimension, or mapped to a non-page dimension, are
				// skipped without ending the scan.
				if(StringUtils.isEmpty(pageDim)||!tempPageDims.contains(pageDim)){
					continue;
				}
				// The scan stops at the requested dimension, so only page dimensions placed before
				// it in the panel are included.
				if(!dimNumber.equals(pageDim)){
					viewDims.add(pageDim);
				}else{
					break;
				}
			}
		}
		// Result holds the current page-view member number for each dimension collected above.
		return getSpreadManager().getPageViewDims()
				.entrySet()
				.stream()
				.filter(kvEntry -> viewDims.contains(kvEntry.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, value -> value.getValue().getNumber()));
	}

	public IModelCacheHelper getModelCacheHelper() {
		return getModelCacheHelper(null, false);
	}

	public IModelCacheHelper getModelCacheHelper(Long modelId) {
		return getModelCacheHelper(modelId, false);
	}

	public IModelCacheHelper getModelCacheHelper(Long modelId, boolean isCreate) {
		// The helper is cached per plugin instance; once set, a different modelId is ignored
		// unless isCreate forces a fresh lookup.
		if(isCreate || modelCacheHelper == null){
			Long _modelId = modelId != null ? modelId : getModelId();
			modelCacheHelper = ModelCacheContext.getOrCreate(_modelId, isCreate);
		}
		return modelCacheHelper;
	}

	private MemberPropCache propCache = null;

	public MemberPropCache getModelPropCache(Long modelId) {
		// Cached after the first call, so later calls return it even when a different modelId is
		// passed.
		if(propCache == null) {
			Long _modelId = modelId != null ? modelId : getModelId();
			propCache = MemberPropCacheService.getOrCreate(_modelId);
		}
		return propCache;
	}

	/**
     * 已废弃，返回空的维度成员Map
     * @param row
     * @param col
     */
	@SdkDeprecated
	public Map<String, String> getMemberMapByCell(int row, int col){
		Map<String, String> allDimMap = new LinkedHashMap<>(16);
		return allDimMap;
	}

	protected String getSheetName(){
		return "Sheet1";
	}

	protected void setCacheVar(ITemplateModel templateModel, String spreadType) {
		if(templateModel.getTemplateBaseInfo() == null) {
			return;
		}
		templateModel.getTemplateBaseInfo().setSpreadType(spreadType);
		if(getSpreadManager() != null) {
			Long taskProcessId = getTaskProcessId();
			// When no task process id is held, the cached current_processid is used, and 0 when
			// that is absent as well.
			if (taskProcessId == null) {
				String idStr = getPageCache().get("current_processid");
				taskProcessId = idStr == null ? 0L : Long.parseLong(idStr);
			}
			this.getSpreadManager().setProcessId(taskProcessId);
			this.getSpreadManager().setReportProcessId(getProcessId());
			this.getSpreadManager().setProcessType(getProcessType());
			this.getSpreadManager().setVarFlagStr(getPageCache().get("varbaseforeb"));
			this.getSpreadManager().setIsPreview(getIsPreview()); //设置是否是预览状态
		}
		log.info("setCacheVar taskid: " + this.getPageCache().get("current_processid"));
	}

 	public void getOutlineColumnNodeCallBack(Object dataInfo) {

		if(dataInfo instanceof Map){
			Object collapsed = ((Map) dataInfo).get("collapsed");
			if(collapsed != null){
				// Stored under a key prefixed by the process id, so each process keeps its own
				// collapsed outline state; a null collapsed value clears it.
				getPageCache().put(processId+"CacheKey_indent", SerializationUtils.toJsonString(collapsed));
			}else{
				getPageCache().remove(processId+"CacheKey_indent");
			}
		}
	}

	/**
	 * 检查当前枚举值是否有效
	 * @param metricMember 指标成员
	 * @param enumValue 枚举值成员
	 * @return boolean
	 */
	protected boolean checkEnumValueIsValid(String metricMember, Object enumValue){
		if(enumValue == null) {
			return false;
		}
		Map<String, Boolean> isMulSelMap = new HashMap<>(16);
		Map<String, Set<String>> map = getValidEnumValuesMap(isMulSelMap);
		// Metrics with no enum values recorded, including non-enum metrics, are treated as
		// invalid.
		if(map.isEmpty() || map.get(metricMember) == null){
			return false;
		}
		Set<String> valueSet = new HashSet<>(map.get(metricMember));
		Boolean isMulSel = isMulSelMap.get(metricMember);
		String cellValue = String.valueOf(enumValue);
		// Unboxes the multi-select flag; it is set alongside the value set for each metric, so it
		// is present whenever the value set is.
		if(!isMulSel) {
			return valueSet != null && valueSet.contains(cellValue);
		}
		else{
			// 多选时值形如 a;b，按分号拆分后逐个校验
			String[] split = cellValue.split(";");
			List<String> list = Arrays.asList(split);
			// A multi-select value such as "a;b" passes when every part is a known value; the
			// whole string is also accepted when it is itself a known value.
			return valueSet != null
					&& (valueSet.containsAll(list) || valueSet.contains(cellValue));
		}
	}

	/**
	 * 判断是否是excel客户端
	 * @return boolean
	 */
	protected boolean isExcelClient() {
		String sourceFrom = getPageCache().get("sourceFrom");
		return "excel".equals(sourceFrom);
	}

	protected Map<String, Set<String>> getValidEnumValuesMap(Map<String, Boolean> isMulSelMap) {
		Map<String, Set<String>> validEnumValuesMap = new HashMap<>(16);
		String valueKey = "cache_metric_enum_value_key_values";
		String mulSelKey = "cache_metric_enum_value_key_mulset";
		String valStr = getPageCache().get(valueKey);
		if(StringUtils.isNotEmpty(valStr)){
			validEnumValuesMap = SerializationUtils.fromJsonString(valStr, HashMap.class);
		}
		String mulStr = getPageCache().get(mulSelKey);
		if(StringUtils.isNotEmpty(mulStr)){
			isMulSelMap.putAll(SerializationUtils.fromJsonString(mulStr, HashMap.class));
		}
		// The page cache is used only when both maps were cached; otherwise both are rebuilt from
		// the database and isMulSelMap is updated in place.
		if(!validEnumValuesMap.isEmpty() && !isMulSelMap.isEmpty()){
			return validEnumValuesMap;
		}
		// 查询当前体系下所有枚举类型指标以及枚举值
		QFilter q1 = new QFilter("model", "=", getSpreadManager().getModelobj().getId());
		QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
		DynamicObjectCollection docs = QueryServiceHelper
				.query("epm_metricmembertree", "number,enumentryentity.enumname,showbyf7,selmulti", new QFilter[]{q1, q2});
		if(docs != null) {
			String memNumber = null;
			String enumName = null;
			for (DynamicObject dynamicObject : docs) {
				memNumber = dynamicObject.getString("number");
				enumName = dynamicObject.getString("enumentryentity.enumname");
				Set<String> enumNames = validEnumValuesMap.get(memNumber);
				if(enumNames == null){
					enumNames = new HashSet<>(16);
					validEnumValuesMap.put(memNumber, enumNames);
				}
				enumNames.add(enumName);
				// A metric counts as multi-select only when it is shown by F7 and has multi-select
				// enabled.
				isMulSelMap.put(memNumber,dynamicObject.getBoolean("showbyf7")&&dynamicObject.getBoolean("selmulti"));
			}

		}
		// An empty result is not cached, so a model without enum metrics queries again on every
		// call.
		if(!validEnumValuesMap.isEmpty()) {
			getPageCache().put(valueKey, SerializationUtils.toJsonString(validEnumValuesMap));
		}
		if(!isMulSelMap.isEmpty()) {
			getPageCache().put(mulSelKey, SerializationUtils.toJsonString(isMulSelMap));
		}

		return validEnumValuesMap;
	}

	// 判断是否处于审批单据中
	private Boolean isApproveBill = null;
	protected boolean isApproveBill() {
		// Evaluated once per plugin instance; a later change to the page cache flag is not seen.
		if(isApproveBill == null) {
			isApproveBill = kd.bos.dataentity.utils.StringUtils.isNotEmpty(getPageCache().get("isApproveBill"));
		}
		return isApproveBill;
	}

	private boolean isReportQuery() {
		String entityId = getView().getEntityId();
		if ("eb_reportquery_new".equals(entityId)) {
			return true;
		}
		return false;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	protected Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
		return null;
	}

	protected void addLockKey(String lockKey){
		dLockList.add(lockKey);
	}


	public void tip(String msg) {
		getView().showTipNotification(msg);
	}


	/*
	 * 打开录入页面
	 */
	protected void visitNewPage(FormShowParameter parameter, boolean isRecord, IFormPlugin formPlugin) {
		IFormView formView = getView();
		parameter.setCustomParam("isRecord", isRecord);
		if(isRecord) {
			parameter.setStatus(OperationStatus.VIEW);
		} else {
			parameter.setStatus(OperationStatus.ADDNEW);
		}
		parameter.setCustomParam("isFormBegin", "eb_adjust_trial");
		parameter.setCustomParam("formid", "eb_adjust_trial");
		parameter.setFormId("eb_adjust_trial");
		// The page id joins the form id and the parent page id, so each parent view opens one
		// instance of this page.
		parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[] { parameter.getFormId(), "_", formView.getPageId() }));
		parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setParentPageId(getView().getPageId());

		// On close, the callback named refreshCell is sent to the supplied plugin.
		parameter.setCloseCallBack(new CloseCallBack(formPlugin, "refreshCell"));
		formView.showForm(parameter);
	}

	/**
	 * 打开数据详情页面
	 * @param parameter
	 */
	protected void visitDataDetailsPage(FormShowParameter parameter) {
		IFormView formView = getView();
		parameter.setCustomParam("isFormBegin", "eb_datadetails");
		parameter.setCustomParam("formid", "eb_datadetails");
		parameter.setFormId("eb_datadetails");
		parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[] { parameter.getFormId(), "_", formView.getPageId() }));
		parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setParentPageId(getView().getPageId());
		// The model id is put in this page's cache before the details page is opened.
		getPageCache().put("model", getTemplateModel().getModelId().toString());

		formView.showForm(parameter);
	}



	protected void addDims(List<String> rowAndColDims,List<String> dims){
		if(rowAndColDims == null || dims == null || dims.size() == 0){
			return;
		}
		rowAndColDims.addAll(dims);
	}

	protected boolean  checkRowAndCol(List<String> colpartitionDims, List<List<CellDimMember>> colpartitionDimMems,
									List<String> rowpartitionDims, List<List<CellDimMember>> rowpartitionDimMems){
		// Any missing input leaves the menu hidden by returning true.
		if(colpartitionDims == null ||rowpartitionDims == null || colpartitionDimMems == null ||rowpartitionDimMems == null){
			return true;
		}
		int indexOf = colpartitionDims.indexOf(SysDimensionEnum.ChangeType.getNumber()) ;
		Boolean isHide;
		// 列上排为DataIntegration
		if(indexOf > -1){
			isHide = checkCellDimMember(indexOf, colpartitionDimMems);
		}else {
			// 行上排为DataIntegration
			indexOf = rowpartitionDims.indexOf(SysDimensionEnum.ChangeType.getNumber()) ;
			isHide = checkCellDimMember(indexOf, rowpartitionDimMems);
		}
		return isHide;
	}

	private Boolean checkCellDimMember(int indexOf,List<List<CellDimMember>> partitionDimMems){
		if(indexOf > -1){
			for(List<CellDimMember> rowpartitionDimMem:partitionDimMems){
				// A null member list, or one too short to hold the ChangeType position, ends the
				// check with true.
				if(rowpartitionDimMem != null && indexOf < rowpartitionDimMem.size()){
					CellDimMember cellDimMember = rowpartitionDimMem.get(indexOf);
					// Any DataIntegration member of ChangeType, in any case, makes the result
					// false, so the item is shown.
					if(cellDimMember != null && "DataIntegration".equalsIgnoreCase(cellDimMember.getDimMemberNumber())){
						return false;
					}
				}else{
					return true;
				}
			}
		}
		// True when ChangeType is on neither axis or no DataIntegration member was found.
		return true;
	}
	protected Boolean hideOrShowMenuForNotBgm(Model model){
			if(model == null){
				return true;
			}
			String reportType = model.getReportType();
			ApplicationTypeEnum anEnum = ApplicationTypeEnum.getEnumByIndex(reportType);
			// A report type with no matching enum value makes anEnum null, and the switch throws a
			// NullPointerException.
			switch (anEnum){
				//预算系统显示
				case BGMD: 	case BGM:
					return false;
				//预算系统之外把菜单和数据更新隐藏
				default:
					// Outside the budget system types the data details menu and data update button
					// are hidden as well.
					hideOrShowDataDetails(true);
					return true;
			}
	}

	protected void hideOrShowDataDetails(Boolean isHide){
		// A null flag is treated as hide.
		if(isHide == null || isHide){
			spreadContainer.hideContextMenuItemsByKey(Collections.singletonList("dataDetailsItem"),null);
			this.getView().setVisible(false, "data_update");
		}else {
			spreadContainer.hideContextMenuItemsByKey(null, Collections.singletonList("dataDetailsItem"));
			this.getView().setVisible(true, "data_update");
		}

	}
}
