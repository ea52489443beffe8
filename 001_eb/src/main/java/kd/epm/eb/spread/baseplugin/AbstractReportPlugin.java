package kd.epm.eb.spread.baseplugin;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.olap.utils.TemplateParamUtils;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport, MainPage {

	protected int cellIndetCol = -1;
	private IModelCacheHelper modelCacheHelper;
	private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);
	protected IFormPlugin parentPlugin;
	private static final String showbizrulepanel = "showbizrulepanel";//业务规则面板
	private static final String SPLIT_RPT_RULE = "split_rpt_rule";
	private static final String SPLIT_RULE = "split_rule";//拆分规则
	private static final String WEAVEDESCRIPTION = "weavedescription";//选中单元格的公式批注说明
	private static final String FORECAST_PANEL = "predictpanel";
	public static final String VERSION_CONSTRAST_PANEL = "versionconstrastpanel";
	protected static final String CACHEKEY_INDENT = "CacheKey_indent";
	protected static final String CACHEKEY_INDENT_COL = "CacheKey_indent_col";

	private static final String CURRENT_REPORT_ID = "current_report_id"; //当前报表模版
	protected static final String DEFAULT_ENTITY_ID = "defaultEntityId";  //默认实体ID
	/**
	 * 选中单元格对应的业务规则
	 */
	private Set<Long> bizRules;
	private Map<String, String> relationGraphPointMemberMap;
	private SpreadStyleControlContext spreadStyleControlContext = null;

	private boolean isMockCreateNewData = false;
	private Long processId;

	private Long taskProcessId;

	private String processType;
	/**
	 * 规则执行的状态
	 */
	private boolean isRuleExecution = false;

	/**
	 * 是否预览
	 */
	private boolean isPreview = false;

	/**
	 * 筛选框中配置的维度成员条件
	 */
	private List<Map<String, List<MemberCondition>>> filterMemberMap;

	/**
	 * 系统环境参数设置的 当前模板的默认成员
	 */
	private Map<String, List<MemberCondition>> sysCurVarMemberMap;

	protected Map<String, Map<String, String>> cacheDimenData = new HashMap<>();
	protected String indexName = "";
	protected Set<String> leafDimenNames = new HashSet<>();
	protected Map<String,String> trailCache = new HashMap<>();
	protected Map<String,String> dimenEntityName = new HashMap<>();
	protected Map<String,String> dimenCnName = new HashMap<>();
	protected List<String> dLockList = new ArrayList<>();

	protected static final String ADJUST_FORM_ID = "eb_adjust_trial";

	protected static final String DATA_DETAILS_ID = "eb_datadetails";

	protected static final String DATA_INTEGRATION_KEY = "DataIntegration";

	protected static final String DATA_DETAILS_ITEM_KEY = "dataDetailsItem";

	protected static final String DATA_UPDATE_KEY = "data_update";

	protected static final String DATA_UPDATE_FORM_ID = "bgm_collectionexecutedata";

	protected static final List<String> remarkColorKey = Arrays.asList("remarkColVc", "remarkAdjrecord");

	protected static final String CACHE_METRIC_ENUM_VALUE_KEY = "cache_metric_enum_value_key";

	/**
	 * 同步归集报表多指标是否单独取数-避免重复取数
	 */
	protected Map<String, Boolean> mergerIntegrationMap = new HashMap<>(16);

	protected Set<String> hasAggMertic = null;

	protected Set<DynamicObject> currentEntityOffsetChildren = null;

	/**
	 * 拆分代码使用
	 */
	private boolean isDivideCell = false;

	private List<Integer> autofitrows, autofircols;
	private List<SpreadStyleControlContext.RowColsWidth>  colswidth,rowsheigth;

	public boolean getIsDivideCell() {
		return isDivideCell;
	}

	public void setIsDivideCell(boolean isDivideCell) {
		this.isDivideCell = isDivideCell;
	}


	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public Long getTaskProcessId() {
		return taskProcessId;
	}

	public void setTaskProcessId(Long taskProcessId) {
		this.taskProcessId = taskProcessId;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}


	public Set<Long> getBizRules() {
		return bizRules;
	}

	public void setBizRules(Set<Long> bizRules) {
		this.bizRules = bizRules;
	}

	public Map<String, String> getRelationGraphPointMemberMap() {
		return relationGraphPointMemberMap;
	}

	public void setRelationGraphPointMemberMap(Map<String, String> relationGraphPointMemberMap) {
		this.relationGraphPointMemberMap = relationGraphPointMemberMap;
	}

	/**
	 * The cache flag is read once and then removed, so a value set in the page cache affects only
	 * the next call; after that the field value applies again.
	 */
	public boolean isRuleExecution() {
		String isRuleExecution = getPageCache().get("isRuleExecution");
		if (StringUtils.isNotEmpty(isRuleExecution)) {
			getPageCache().remove("isRuleExecution");
			return Convert.toBool(isRuleExecution, this.isRuleExecution);
		}
		return this.isRuleExecution;
	}

	public void setRuleExecution(boolean ruleExecution) {
		isRuleExecution = ruleExecution;
	}

	/**
	 * An absent cache entry means true; only "false" is ever stored, so the default needs no cache
	 * entry.
	 */
	public boolean isNeedCalcRule() {
		String str = this.getPageCache().get("needCalcRule");
		if (StringUtils.isEmpty(str)) {
			return true;
		}
		return Boolean.parseBoolean(str);
	}

	public void setNeedCalcRule(boolean needCalcRule) {
		if (!needCalcRule) {
			this.getPageCache().put("needCalcRule", "false");
		} else {
			this.getPageCache().remove("needCalcRule");
		}

	}

	/**
	 * @param isPreview 是否预览
	 */
	public void setIsPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}

	/**
	 * @return 是否预览
	 */
	public boolean getIsPreview() {
		return isPreview;
	}

	/**
	 * @return 当前选中的实体维度查看的模板
	 */
	public String getCurrentEntityViewId() {
		return getPageCache().get("current_entity_view_id");
	}

	/**
	 * @param currentEntityViewId 当前选中的实体维度查看的模板
	 */
	public void setCurrentEntityViewId(String currentEntityViewId) {
		getPageCache().put("current_entity_view_id", currentEntityViewId);
	}

	/**
	 * @return 当前选中的展示组织编码
	 */
	public String getCurrentEntityNumber() {
		return getPageCache().get("current_entity_number");
	}

	/**
	 * @param currentEntityNumber 当前选中的展示组织编码
	 */
	public void setCurrentEntityNumber(String currentEntityNumber) {
		getPageCache().put("current_entity_number", currentEntityNumber);
	}

	/**
	 * @return 当前选中的展示组织长编码
	 */
	public String getCurrentEntityLongNumber() {
		return getPageCache().get("current_entity_longnumber");
	}

	/**
	 * 当前选中的展示组织长编码
	 */
	public void setCurrentEntityLongNumber(String currentEntityLongNumber) {
		getPageCache().put("current_entity_longnumber", currentEntityLongNumber);
	}

	public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
		return filterMemberMap;
	}

	public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
		this.filterMemberMap = filterMemberMap;
	}

	public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
		return null;
	}

	public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
	}

	/**
	 * 创建新数据处理 ，创建新预算或单据的时候调用 此方法。
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A mock create stops before the refresh, so no spread is built and no examine action
		// runs.
		if (isMockCreateNewData()) {
			return;
		}
		refreshSpread();//创建成功后刷新模型
		try {
			examineRemarkClick();
		} catch (Exception ex) {
			log.error(ex);
			getView().showErrorNotification(ex.getMessage());
		}
	}

	/**
	 * Runs the examine action on open at most once per process id. It stops early when there is no
	 * parent plugin, the source is Excel, the template is missing, or the template parameter turns
	 * it off.
	 */
	private void examineRemarkClick() {
		if (parentPlugin == null) {
			return;
		}
		String sourceFrom = this.getPageCache().get("sourceFrom");
		if ("excel".equals(sourceFrom)) {
			return;
		}
		boolean examineRemarkClickedSignBoolean = CacheUtils.getBoolean(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + getProcessId());
		if (examineRemarkClickedSignBoolean) {
			return;//已经执行过了
		}
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel == null) {
			return;
		}
		BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
		if (templateBaseInfo == null) {
			return;
		}

		if (!TemplateParamUtils.getRunExamineBoolean(templateBaseInfo.getId())) {
			return;
		}
		CacheUtils.setBoolean(getPageCache(), "runexaminewhenopen", true);
		ItemClickEvent itemClickEvent = new ItemClickEvent(parentPlugin, "examine_remark", null);
		parentPlugin.itemClick(itemClickEvent);
		// The done flag is set only after itemClick returns, so if the click throws, the next
		// create will try again.
		CacheUtils.setBoolean(getPageCache(), "RUNEXAMINEWHENOPEN_SIGN" + getProcessId(), true);

	}


	@Override
	public void initialize() {
		super.initialize();
		iniControl();//初始化控件
	}

	/**
	 * 初始化控件
	 */
	protected void iniControl() {
		Label control = getControl("rulenumbertap");
		if (control != null) {
			control.addClickListener(this);
		}
		Button button = getControl("btn_closeruleshow");
		if (button != null) {
			button.addClickListener(this);
		}
		regShortcutKey();//快捷键触发
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

	}

	/**
	 * 刷新报表模型，页面渲染
	 */
	public void refreshSpread() {
		clearMetricEnumCache();
		beforeSetSpreadJson();
		initSpreadManager();

		rebuildPageView();//重新加载模型
		rebuildSpreadReportView();//重新创建报表模型
		beforeResolveStyles();

		invokeSpreadJson();
		invokeWorkOperations();

		firstRefreshData();
		afterResolveStyles();

		endSpreadProxy();
		cacheSpreadManager();
		setPanelVisible();
	}

	/**
	 * Every page cache entry whose key starts with the metric enum prefix is dropped, so enum
	 * values are read again on each refresh.
	 */
	private void clearMetricEnumCache() {
		Set<String> removeKeys = new HashSet<>(16);
		Set<String> cacheKeySet = getPageCache().getAll().keySet();
		for (String key : cacheKeySet) {
			if (key.startsWith(CACHE_METRIC_ENUM_VALUE_KEY)) {
				removeKeys.add(key);
			}
		}
		List<String> list = new ArrayList<>(removeKeys);
		this.getPageCache().batchRemove(list);
	}

	/**
	 * 设置右边统计、公式批注面板显隐
	 */
	protected void setPanelVisible() {
		//统计
		if (!Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
			changeSplRuleStatus(true, true);
		}
		//公式批注的文本内容隐藏
		this.getView().setVisible(Boolean.FALSE, new String[]{"weavedescription"});
	}

	/**
	 * 获取spread管理类
	 */
	@Override
	public IEbSpreadManager getSpreadManager() {
		return super.getSpreadManager();
	}

	/**
	 * 设置标题维度名称
	 *
	 * @param templateModel 模板
	 * @param propertyMap   维度属性
	 */
	protected void setTitleDimName(ITemplateModel templateModel, Map<String, List<PropertyObj>> propertyMap) {
		ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
		int startcol = this.getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
		int dimStartcol = ebSpreadManager.getEbook().getSheet(0).getDimColStart();
		int dimStartrow = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();
		int valStartrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();

		// A negative area start means the sheet has no laid-out value or dimension area, so no
		// titles are written.
		if (startcol < 0 || dimStartcol < 0 || dimStartrow < 0 || valStartrow < 0) {
			return;
		}
		List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();
		// Title cells span one row per column header. When metrics are on columns but not among
		// the column headers, one more row is spanned for the metric line.
		int spanRows = templateModel.getAreaRangeEntry().getColHeaders().size();
		Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
		if (metricInRow != null && !metricInRow) {// 是否印第一列
			boolean colHasMetric = false;
			for (IHeaderInfo colHeader : templateModel.getAreaRangeEntry().getColHeaders()) {
				if (colHeader.getNumber().equals(SysDimensionEnum.Metric.getNumber())) {
					colHasMetric = true;
					break;
				}
			}
			if (!colHasMetric) {
				spanRows++;
			}
		}
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		boolean metricIsInCyclz = false;
		for (int i = 0; i < rowHeaders.size(); i++) {
			IHeaderInfo headerInfo = rowHeaders.get(i);
			if (headerInfo == null) {
				continue;
			}
			String headerInfoNumber = headerInfo.getNumber();
			if (!metricIsInCyclz && headerInfoNumber.equals(SysDimensionEnum.Metric.getNumber())) {
				metricIsInCyclz = true;
			}
			// Each row header title goes in the first dimension row, one column to the right per
			// header index.
			StyleCell styleCell = (StyleCell) sheet.getECell(dimStartrow, dimStartcol + i);
			styleCell.setValue(headerInfo.getName());
			styleCell.setChangeVal(true);
			styleCell.setSpanInfo(new ESpanInfo(spanRows, 1));
			if ("Dimension".equals(headerInfo.getType())) {
				String name = headerInfo.getName();
				// The cached dimension name takes precedence over the header's own name when the
				// model knows the dimension.
				Dimension dimension = modelCacheHelper.getDimension(headerInfoNumber);
				if (dimension != null) {
					name = dimension.getName();
				}
				styleCell.setUserObject("dimnumber", headerInfoNumber);
				styleCell.setUserObject("number", headerInfoNumber);
				styleCell.setUserObject("name", name);
			} else if ("Property".equals(headerInfo.getType())) {
				String refDimension = headerInfo.getRefDimension();
				if (refDimension != null) {
					DimPropertyHelper.setPropertyCellUserObject(styleCell, refDimension, "", headerInfoNumber, headerInfo.getName(), "");
				}
			}
			// When metrics are on rows but no row header is Metric, a Metric title is written in
			// the column just after the last row header.
			if (metricInRow != null && metricInRow && i == rowHeaders.size() - 1 && !metricIsInCyclz) {
				// 是否印第一列
				styleCell = (StyleCell) sheet.getECell(dimStartrow, dimStartcol + i + 1);
				styleCell.setValue(SysDimensionEnum.Metric.getChineseName());
				styleCell.setChangeVal(true);
				styleCell.setSpanInfo(new ESpanInfo(spanRows, 1));
			}
		}
	}

	/**
	 * 设置虚拟读取
	 *
	 * @param isopen
	 */
	protected void setVirtualMode(boolean isopen) {
		this.setVirtualMode(isopen, 100);
	}

	protected void setVirtualMode(boolean isopen, Integer delay) {
		getspreadContainer().setVirtualMode("virtualModelCallBack", isopen, delay);
		// The cache marks virtual mode as used even when isopen is false.
		getPageCache().put("isVirtualMode", "1");
	}

	/**
	 * 重置首次刷新相关的缓存
	 */
	protected void firstRefreshData() {
		// Fresh per-refresh state, so integration and aggregation results from the previous model
		// are not reused.
		mergerIntegrationMap = new HashMap<>(16);
		hasAggMertic = null;
		currentEntityOffsetChildren = null;


	}

	/**
	 * 设置工具栏、右键菜单和工作簿选项
	 */
	protected void invokeWorkOperations() {
		this.hideToolbarAndContextMenuItems();
		setWorkbookOptions();
	}


	/**
	 * 重新加载模型
	 */
	protected void rebuildPageView() {
		ITemplateModel templateModel = getTemplateModel();
		setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), templateModel, this.getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
		pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
		pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
		pageViewPanelDraw.setCellMember(getCellMember());
		pageViewPanelDraw.build();
	}

	public String getDrillthrough_key() {
		return null;
	}

	public Map<String, Long> getDefaultDimMember() {
		return new HashMap<>(16);
	}
	public Map<String, String> getCellMember() {
		return new HashMap<>(16);
	}
	public Map<String, QFilter> getExtraQfilter() {
		return new HashMap<>(16);
	}

	/**
	 * 渲染表格
	 */
	protected void invokeSpreadJson() {
		ISpreadContainer spreadContainer = getspreadContainer();//spread组件
		IEBook ieBook = getSpreadManager().getEbook();
		//只有当valueStartRow大于0是，才渲染数据
		if (ieBook.getSheet(0).getValueAreaRowStart() > 0) {
			// 渲染json数据
			byte[] bb;
			try {
				String spreadjson = ieBook.toJsonWithRealRowCol();//spread类型从内存化变为了json
				// Serial merging runs only for the ordinary report page, not for analysis, query
				// process or Excel client pages.
				if (!isReportAnalySis() && !isReportQueryProcess() && !isExcelClient()) {
					Stopwatch started = Stopwatch.createStarted();
					String serial = this.getPageCache().get("outsideinfo");
					// The page cache value is used first; the eb_exportinfo record for this
					// template is read only when the cache holds nothing.
					if (StringUtils.isEmpty(serial)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial",
								new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});

						if (dynamicObject != null) {
							serial = dynamicObject.getString("spreadserial");
						}
					}
					// A stored serial that already starts with "base64" is skipped, since that
					// prefix marks the compressed form sent to the client rather than a serial to
					// merge into the sheet JSON.
					if (StringUtils.isNotEmpty(serial) && !serial.startsWith("base64")) {
						try {
							int maxtemplate = SpreadConfigUtils.getTemplateStyleCellSize();
							int maxCellSize;
							if (getProcessId() != null) {
								maxCellSize = SpreadConfigUtils.getReportTemplateCellSize();
								// Template style capacity beyond the plain template cell size is
								// added to the report limit, capped at 8000000 cells. Example:
								// report 2000000, style 3000000, template 1000000 gives 2000000 +
								// 2000000 = 4000000.
								int outsideCellSize = maxtemplate - SpreadConfigUtils.getTemplateCellSize();
								if (outsideCellSize > 0) {
									maxCellSize = Math.min(maxCellSize + outsideCellSize, 8000000);
								}
							} else {
								// Without a process id the full template style cell size is the
								// limit.
								maxCellSize = maxtemplate;
							}
							//解析json
							JSONObject jsonObject = DataAndJsonTranslator.fromSpreadJsonIsNoCompress(spreadjson, maxCellSize);
							if (jsonObject != null) {
								JSONObject jsonObject1 = DataAndJsonTranslator.replaceElmentInfo(jsonObject, serial, (EBook) ieBook);
								spreadjson = jsonObject1.toJSONString();
							}
						} catch (KDBizException e) {
							log.error(e);
						}
					}
					log.info("replase info time cost:{}", started.elapsed(TimeUnit.MILLISECONDS));

				}
				// The JSON is gzipped and Base64 encoded, and the "base64" prefix added below
				// tells the container which form it receives.
				bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
				// Both references are cleared right after use so the large JSON and byte array can
				// be collected before the container call ends.
				spreadjson = null;
			} catch (IOException e) {
				throw new KDBizException(e.getMessage());
			}
			spreadContainer.rebuildSpread("base64" + new String(bb));
			bb = null;
		}
		// The indent column is cached per process id so later requests on this page can find the
		// outline column again.
		if (cellIndetCol >= 0) {
			this.getPageCache().put(processId + CACHEKEY_INDENT_COL, cellIndetCol + "");
			Map<Integer, Boolean> indentParents = this.getSpreadManager().getIndentParents();
			this.getspreadContainer().setOutlineColumn(cellIndetCol, false, 20, indentParents);
		}
		int startcol = this.getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
		int startrow = this.getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();
		// Frozen panes stop at the value area start, so the header rows and dimension columns stay
		// visible while scrolling.
		getspreadContainer().frozenSheet(new SheetFrozenInfo(startrow, null, startcol, null));
		if (cellIndetCol >= 0) {
			this.getspreadContainer().setSelections(new CellArea(startrow, startcol, 1, 1), true);
		}
		//设置自动适应列宽、行高
		if (this.autofircols != null && this.autofircols.size() > 0) {
			this.getspreadContainer().setColsAutoFit(this.autofircols);
		}
		if (this.autofitrows != null && this.autofitrows.size() > 0) {
			this.getspreadContainer().setRowsAutoFit(this.autofitrows);
		}

		//设置列宽
		if (this.colswidth != null && this.colswidth.size() > 0) {
			this.colswidth.forEach(e -> {
				this.getspreadContainer().setColumnsWidth(e.getRowcols(), e.getWidth());
			});
		}
		if (this.rowsheigth != null && this.rowsheigth.size() > 0) {
			this.rowsheigth.forEach(e -> {
				this.getspreadContainer().setRowsHeight(e.getRowcols(), e.getWidth());
			});
		}
		handleMetricDimRowVisiable();
		hideDim();
	}
}
