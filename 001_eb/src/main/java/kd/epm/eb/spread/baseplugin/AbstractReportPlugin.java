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
import com.alibaba.fastjson.JSON;
import java.util.Collections;
import java.util.Optional;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.report.ReportShowParameter;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RightPanelEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import org.apache.commons.lang3.tuple.Triple;
import java.util.Date;
import java.util.LinkedHashMap;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.spread.Spread;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;
import org.apache.commons.lang3.tuple.Pair;
import java.util.LinkedList;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.sdk.annotation.SdkDeprecated;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.MutexRequest.AppCacheMutexRequestService;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import java.util.Queue;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import com.google.common.collect.Lists;
import java.util.Comparator;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport, MainPage {

	/**
	 * Column index of the first indented cell, set by dealCellsIndent; -1 means no indentation,
	 * and invokeSpreadJson then skips both the outline column setup and the first-value-cell
	 * selection.
	 */
	protected int cellIndetCol = -1;
	/**
	 * Filled lazily by getModelCacheHelper and reused afterwards; a later call with a different
	 * model id still returns this instance unless isCreate is true.
	 */
	private IModelCacheHelper modelCacheHelper;
	private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);
	/**
	 * Target plugin for the synthetic examine click and for the close callbacks of the prediction
	 * and version comparison forms; examineRemarkClick does nothing while it is null.
	 */
	protected IFormPlugin parentPlugin;
	private static final String showbizrulepanel = "showbizrulepanel";//业务规则面板
	private static final String SPLIT_RPT_RULE = "split_rpt_rule";
	private static final String SPLIT_RULE = "split_rule";//拆分规则
	private static final String WEAVEDESCRIPTION = "weavedescription";//选中单元格的公式批注说明
	private static final String FORECAST_PANEL = "predictpanel";
	public static final String VERSION_CONSTRAST_PANEL = "versionconstrastpanel";
	/**
	 * Both suffixes are appended to processId: the column suffix stores the indent column written
	 * in invokeSpreadJson, and the plain one stores the collapsed-node JSON written by
	 * getOutlineColumnNodeCallBack, which uses the same text as a literal.
	 */
	protected static final String CACHEKEY_INDENT = "CacheKey_indent";
	protected static final String CACHEKEY_INDENT_COL = "CacheKey_indent_col";

	private static final String CURRENT_REPORT_ID = "current_report_id"; //当前报表模版
	protected static final String DEFAULT_ENTITY_ID = "defaultEntityId";  //默认实体ID
	/**
	 * 选中单元格对应的业务规则
	 */
	private Set<Long> bizRules;
	/**
	 * Plain holder with getter and setter only; nothing in this class reads it.
	 */
	private Map<String, String> relationGraphPointMemberMap;
	/**
	 * Created once by getSpreadStyleControlContext and reused on every refresh; setCellStyles
	 * copies the autofit and size lists out of it after all style controllers have run.
	 */
	private SpreadStyleControlContext spreadStyleControlContext = null;

	//当前数据是否模拟生成
	private boolean isMockCreateNewData = false;
	/**
	 * Appended to many page-cache keys; when it is null the string concatenation yields a key
	 * beginning or ending in "null", so all such entries of a page with no process id share one
	 * key.
	 */
	private Long processId;

	/**
	 * When null, setCacheVar falls back to the "current_processid" page-cache value (or 0) before
	 * handing it to the spread manager.
	 */
	private Long taskProcessId;

	/**
	 * Compared with ProcessTypeEnum.REPORT in setStatusBarContent to decide whether the attachment
	 * status key uses current_report_id or processId.
	 */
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
	/**
	 * addLockKey appends here; being a list, the same key can appear more than once.
	 */
	protected List<String> dLockList = new ArrayList<>();

	protected static final String ADJUST_FORM_ID = "eb_adjust_trial";

	protected static final String DATA_DETAILS_ID = "eb_datadetails";

	protected static final String DATA_INTEGRATION_KEY = "DataIntegration";

	protected static final String DATA_DETAILS_ITEM_KEY = "dataDetailsItem";

	protected static final String DATA_UPDATE_KEY = "data_update";

	protected static final String DATA_UPDATE_FORM_ID = "bgm_collectionexecutedata";

	/**
	 * 需要在标记前缓存单元格原背景色的标识类型（版本对比、调整记录）
	 */
	protected static final List<String> remarkColorKey = Arrays.asList("remarkColVc", "remarkAdjrecord");

	/**
	 * Prefix shared by every enum-value cache key; clearMetricEnumCache removes all keys starting
	 * with it, which covers both the per-enum lists of getMetricEnumValue and the two maps of
	 * getValidEnumValuesMap because their keys extend this prefix.
	 */
	protected static final String CACHE_METRIC_ENUM_VALUE_KEY = "cache_metric_enum_value_key";

	/**
	 * 同步归集报表多指标是否单独取数-避免重复取数
	 */
	protected Map<String, Boolean> mergerIntegrationMap = new HashMap<>(16);

	/**
	 * Reset to null by firstRefreshData on every refresh.
	 */
	protected Set<String> hasAggMertic = null;

	/**
	 * Lazily loaded by getCurrentEntityOffsetChildren and reset by firstRefreshData; because the
	 * reload test is emptiness, an empty result is queried again on the next call.
	 */
	protected Set<DynamicObject> currentEntityOffsetChildren = null;

	/**
	 * 拆分代码使用
	 */
	private boolean isDivideCell = false;

	/**
	 * Copied from the style context by setCellStyles and consumed by invokeSpreadJson and
	 * handleMetricDimRowVisiable; they stay null until setCellStyles first runs, and keep the
	 * previous refresh's values when beforeResolveStyles returns early.
	 */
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

	public boolean isRuleExecution() {
		// One-shot override: a value placed in the page cache is read once and removed, so only
		// the first call after it was stored sees it; unparsable text falls back to the field.
		// Example: cache holds "true" and the field is false, so the first call returns true and
		// later calls return false.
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

	public boolean isNeedCalcRule() {
		// An absent key means rules are calculated; setNeedCalcRule only stores "false" and
		// removes the key for true, so the cache never needs to hold "true".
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
		// The view id is stored as text; setTemplatePageEntity and getSysCurVarMemberMap parse it
		// back to a Long.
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

	/**
	 * Overridable hook that returns null here; refreshWhenPageDimChanged passes its result
	 * straight to handleFilterHidden, which is empty here.
	 */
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
		// A mock-created record skips rendering entirely; otherwise the grid is rebuilt, and an
		// examine failure is caught, logged and shown as a notification so the rendered grid is
		// kept. refreshWhenPageDimChanged also calls this method with a null event to re-render
		// after a page dimension changes.
		super.afterCreateNewData(e);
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
	 * Fires the parent's examine button once per process id per page: the sign key is written only
	 * after the click has been dispatched, and the run is skipped for Excel clients, a missing
	 * parent plugin or template, or a template whose run-examine parameter is off.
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
		// Set before the synthetic click, so the flag is already present while the parent's
		// itemClick handler runs.
		CacheUtils.setBoolean(getPageCache(), "runexaminewhenopen", true);
		ItemClickEvent itemClickEvent = new ItemClickEvent(parentPlugin, "examine_remark", null);
		parentPlugin.itemClick(itemClickEvent);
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
		// Registers this plugin as click listener on the rule-number label and the close button
		// only when those controls exist on the form, then installs the keyboard shortcuts.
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
		// Drops cached enum values first so enum lists are read again for the rebuilt report.
		clearMetricEnumCache();
		// May add default viewpoint entries to the template model, and runs before the spread
		// manager is built from that model.
		beforeSetSpreadJson();
		initSpreadManager();

		// Rebuilds the page dimension panel first, then the subclass rebuilds the sheet model that
		// the following steps read.
		rebuildPageView();//重新加载模型
		rebuildSpreadReportView();//重新创建报表模型
		// Locking and colouring read the sheet built above; setCellStyles also fills the autofit
		// and size lists that invokeSpreadJson applies next.
		beforeResolveStyles();

		// Serialises the book into the control, then toolbar, context menu and workbook options
		// are applied.
		invokeSpreadJson();
		invokeWorkOperations();

		// Resets per-refresh fields after rendering, then the spread manager is stored and panel
		// visibility adjusted.
		firstRefreshData();
		afterResolveStyles();

		endSpreadProxy();
		cacheSpreadManager();
		setPanelVisible();
	}

	private void clearMetricEnumCache() {
		// Matching keys are gathered into a separate list before the single batchRemove call, so
		// the key set is not changed while it is being iterated.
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
		// Writes each row header's caption into the header row above the row-dimension columns,
		// each cell spanning spanRows rows, where spanRows is the number of column headers plus
		// one when the metric sits on columns but is not itself a column header. Example: two
		// column headers, metricInRow false and no Metric header gives spanRows 3.
		ISheet sheet = this.getSpreadManager().getEbook().getSheet(0);
		int startcol = this.getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
		int dimStartcol = ebSpreadManager.getEbook().getSheet(0).getDimColStart();
		int dimStartrow = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();
		int valStartrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();

		// A negative start means the sheet has no laid-out value or dimension area, so there is
		// nowhere to write captions.
		if (startcol < 0 || dimStartcol < 0 || dimStartrow < 0 || valStartrow < 0) {
			return;
		}
		List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();
		int spanRows = templateModel.getAreaRangeEntry().getColHeaders().size();
		Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
		// A null metricInRow takes neither the extra-row branch here nor the extra-column branch
		// below.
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
			// The cast relies on the sheet returning StyleCell instances for header cells.
			StyleCell styleCell = (StyleCell) sheet.getECell(dimStartrow, dimStartcol + i);
			styleCell.setValue(headerInfo.getName());
			styleCell.setChangeVal(true);
			styleCell.setSpanInfo(new ESpanInfo(spanRows, 1));
			// Dimension headers get the model's current dimension name when the dimension is
			// found, otherwise the header's own name, and the user objects dimnumber, number and
			// name; buildSpreadRowColDimension later reads "name" back as the display caption.
			if ("Dimension".equals(headerInfo.getType())) {
				String name = headerInfo.getName();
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
			// When the metric is on rows but no row header is the Metric dimension, one extra
			// caption column is written after the last header, at dimStartcol plus the number of
			// row headers.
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
		// Uses a default delay of 100 for the virtual-mode callback.
		this.setVirtualMode(isopen, 100);
	}

	protected void setVirtualMode(boolean isopen, Integer delay) {
		// The callback name matches virtualModelCallBack, which is empty here; the page-cache flag
		// is written as "1" whether the mode is being opened or closed.
		getspreadContainer().setVirtualMode("virtualModelCallBack", isopen, delay);
		getPageCache().put("isVirtualMode", "1");
	}

	/**
	 * 重置首次刷新相关的缓存
	 */
	protected void firstRefreshData() {
		// Fresh instances and nulls make the lazy loaders (such as getCurrentEntityOffsetChildren)
		// query again for the new render.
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
		// Marks the template as a report-type spread and pushes process ids and flags into the
		// manager before the panel is drawn.
		setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), templateModel, this.getSpreadManager());
		// The page panel is built without page locking and without hidden dimensions, using the
		// hook values below, which are empty or null in this class.
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
		pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
		pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
		pageViewPanelDraw.setCellMember(getCellMember());
		pageViewPanelDraw.build();
	}

	/**
	 * Hook returning null here; the value is passed to the page panel builder.
	 */
	public String getDrillthrough_key() {
		return null;
	}

	/**
	 * Hook returning an empty map here; setDefaultDimMember, setCellMember and setExtraQfilter are
	 * no-ops in this class, so these three always yield empty maps unless overridden.
	 */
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
		// Renders the book only when the value area starts below row 0. For ordinary report pages
		// (not analysis, query process or Excel client) it first merges external export settings
		// into the JSON; the result is gzip-compressed, Base64-encoded and prefixed with "base64"
		// before being handed to the control. It then sets outline, freeze panes, autofit and
		// sizes from setCellStyles, and metric and dimension visibility.
		ISpreadContainer spreadContainer = getspreadContainer();//spread组件
		IEBook ieBook = getSpreadManager().getEbook();
		//只有当valueStartRow大于0是，才渲染数据
		if (ieBook.getSheet(0).getValueAreaRowStart() > 0) {
			// 渲染json数据
			byte[] bb;
			try {
				String spreadjson = ieBook.toJsonWithRealRowCol();//spread类型从内存化变为了json
				if (!isReportAnalySis() && !isReportQueryProcess() && !isExcelClient()) {
					Stopwatch started = Stopwatch.createStarted();
					// Export settings come from the page cache first and otherwise from the
					// eb_exportinfo record of this template; a value already starting with
					// "base64" is left out of the merge.
					String serial = this.getPageCache().get("outsideinfo");
					if (StringUtils.isEmpty(serial)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial",
								new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});

						if (dynamicObject != null) {
							serial = dynamicObject.getString("spreadserial");
						}
					}
					if (StringUtils.isNotEmpty(serial) && !serial.startsWith("base64")) {
						try {
							int maxtemplate = SpreadConfigUtils.getTemplateStyleCellSize();
							int maxCellSize;
							// With a process id the report cell limit applies, raised by any
							// surplus of the template style size over the template size and capped
							// at MAX_REPORT_CELL_SIZE. Example: report limit 100000, style size
							// 150000, template size 120000 gives 100000 + 30000 = 130000, then the
							// cap if lower; without a process id the style size alone is the
							// limit.
							if (getProcessId() != null) {
								maxCellSize = SpreadConfigUtils.getReportTemplateCellSize();
								int outsideCellSize = maxtemplate - SpreadConfigUtils.getTemplateCellSize();
								if (outsideCellSize > 0) {
									maxCellSize = Math.min(maxCellSize + outsideCellSize, SpreadConfigUtils.MAX_REPORT_CELL_SIZE);
								}
							} else {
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
				bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
				spreadjson = null;
			} catch (IOException e) {
				throw new KDBizException(e.getMessage());
			}
			spreadContainer.rebuildSpread("base64" + new String(bb));
			bb = null;
		}
		// The outline column uses the indent parents from the manager; the column is also cached
		// so it can be found again under the process-specific key.
		if (cellIndetCol >= 0) {
			this.getPageCache().put(processId + CACHEKEY_INDENT_COL, cellIndetCol + "");
			Map<Integer, Boolean> indentParents = this.getSpreadManager().getIndentParents();
			this.getspreadContainer().setOutlineColumn(cellIndetCol, false, 20, indentParents);
		}
		int startcol = this.getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
		int startrow = this.getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();
		// Freezes everything above and to the left of the value area so headers stay visible while
		// scrolling.
		getspreadContainer().frozenSheet(new SheetFrozenInfo(startrow, null, startcol, null));
		if (cellIndetCol >= 0) {
			// With indentation, the first value cell is selected.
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
		// Metric visibility runs before hidden dimensions; both act only on columns or rows in the
		// control, not on the sheet model.
		handleMetricDimRowVisiable();
		hideDim();
	}
	//隐藏维度行列
	private void hideDim() {
		ITemplateModel templateModel = getTemplateModel();
		List<String> hideDimStringList = templateModel.getHideDimStringList();
		if(CollectionUtils.isEmpty(hideDimStringList)) {
			return;
		}
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);
		int dimRowStartInt =sheet.getDimRowStart();
		int dimColStartInt =sheet.getDimColStart();

		IAreaRangeEntry areaRangeEntry = templateModel.getAreaRangeEntry();
		if(areaRangeEntry == null) {
			return;
		}

		List<IDimension> rowdimensionList = areaRangeEntry.getRowdimensions();
		List<Integer> rowVisibleIndexIntegerList = new ArrayList<>(16);
		for(int i=0 ; i<rowdimensionList.size(); i++) {
			IDimension dimension = rowdimensionList.get(i);
			Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
			int dimAndPropPos = DimPropertyHelper.getDimAndPropPos(templateModel.getAreaRangeEntry().getRowHeaders(), dimension.getNumber(),
					curDimPropIndexes);
			if(hideDimStringList.contains(dimension.getNumber())) {
				rowVisibleIndexIntegerList.add(dimAndPropPos+dimColStartInt);
			}
		}
		if(CollectionUtils.isNotEmpty(rowVisibleIndexIntegerList)) {
			getspreadContainer().setColumnsVisible(rowVisibleIndexIntegerList, false);
		}

		List<Integer> colVisibleIndexIntegerList = new ArrayList<>(16);
		List<IDimension> colDimensionList = areaRangeEntry.getColdimensions();
		for(int i=0 ; i<colDimensionList.size(); i++) {
			IDimension dimension = colDimensionList.get(i);
			Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
			int dimAndPropPos = DimPropertyHelper.getDimAndPropPos(templateModel.getAreaRangeEntry().getColHeaders(), dimension.getNumber(),
					curDimPropIndexes);
			if(hideDimStringList.contains(dimension.getNumber())) {
				colVisibleIndexIntegerList.add(dimAndPropPos+dimRowStartInt);
			}
		}
		if(CollectionUtils.isNotEmpty(colVisibleIndexIntegerList)) {
			getspreadContainer().setRowsVisible(colVisibleIndexIntegerList, false);
		}
	}
	/**
	 * Applies the template's hide-metric flag to the metric header columns (metric on rows) or
	 * header rows (metric on columns); V2 templates are skipped. When the metric is being shown
	 * and a stored size entry for exactly these indexes has width 0, the columns or rows are
	 * autofitted first, otherwise they would become visible at zero size.
	 */
	private void handleMetricDimRowVisiable(){
		//处理指标维度行列隐藏
		ITemplateModel templateModel = getTemplateModel();
		if (EbTemplateVersionEnum.V2.name().equals(templateModel.getTemplateBaseInfo().getTempversionString())) {
			return;
		}
		List<Integer> metricColIndex = this.getHideMetricColIndex();
		List<Integer> metricRowIndex = this.getHideMetricRowIndex();
		boolean isHideMetric = getTemplateModel().getIsHideMetric();
		Boolean metricInRow = getTemplateModel().getAreaRangeEntry().isMetricInRow();
		if(CollectionUtils.isNotEmpty(metricColIndex) && Boolean.TRUE.equals(metricInRow)){
			if(!isHideMetric && colswidth != null){
				Optional<SpreadStyleControlContext.RowColsWidth> first = colswidth.stream().filter(x -> x.getRowcols().equals(metricColIndex)).findFirst();
				SpreadStyleControlContext.RowColsWidth rowColsWidth = first.isPresent() ? first.get() : null;
				if(rowColsWidth!=null&&rowColsWidth.getWidth()==0){
					getspreadContainer().setColsAutoFit(metricColIndex);
				}
			}
			getspreadContainer().setColumnsVisible(metricColIndex,!isHideMetric);
		}
		if(CollectionUtils.isNotEmpty(metricRowIndex) && Boolean.FALSE.equals(metricInRow)){
			if(!isHideMetric && rowsheigth != null){
				Optional<SpreadStyleControlContext.RowColsWidth> first = rowsheigth.stream().filter(x -> x.getRowcols().equals(metricRowIndex)).findFirst();
				SpreadStyleControlContext.RowColsWidth rowColsWidth = first.isPresent() ? first.get() : null;
				if(rowColsWidth!=null&&rowColsWidth.getWidth()==0){
					getspreadContainer().setRowsAutoFit(metricRowIndex);
				}
			}
			getspreadContainer().setRowsVisible(metricRowIndex,!isHideMetric);
		}
	}

	protected void beforeResolveStyles(){
		// Nothing is locked or styled when the sheet has no value area; otherwise lock controllers
		// run first, then header bands are locked and tinted, then style controllers run, so later
		// steps can overwrite earlier colours.
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);
		if (sheet.getValueAreaRowStart() < 0
				|| sheet.getValueAreaColStart() < 0) {
			return;
		}
		resolveSpreadLock();
		rowColDimensionSpecialColor();
		setCellStyles();
	}

	protected void afterResolveStyles(){

	}

	//设置工作薄属性
	protected void setWorkbookOptions(){
		// White gray-area colour and clipboard option 1 are applied to every report workbook.
		WorkbookOptions workbookOptions = new WorkbookOptions();
		workbookOptions.setGrayAreaBackColor("#ffffff");
		workbookOptions.setClipBoardOptions(1);
		getspreadContainer().setWorkbookOptions(workbookOptions);
	}

	/**
	 * When the subclass returns a non-empty toolbar list, file export is added to it on every form
	 * except eb_reportquery_new; the add changes the returned list itself, so getHideToolBarItems
	 * must return a modifiable list. An empty or null list leaves export enabled.
	 */
	private void hideToolbarAndContextMenuItems() {
		//隐藏工具栏和右键菜单
		List<ToolBarItemsEnum> lockToolBarItems = getHideToolBarItems();
		List<ContextMenuItemsEnum> hideContextItems = getHideContextMenuItems();
		if (lockToolBarItems != null && lockToolBarItems.size() > 0) {
			String formId = getView().getFormShowParameter().getFormId();
			if (!StringUtils.equals(formId, "eb_reportquery_new")){
				lockToolBarItems.add(ToolBarItemsEnum.EXPORTFILE);
			}
			getspreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
		}
		if (hideContextItems != null && hideContextItems.size() > 0) {
			getspreadContainer().hideContextMenuItems(hideContextItems, new ArrayList<>());
		}
	}

	/**
	 * Subclass hooks: menu and toolbar items to hide, metric header indexes for
	 * handleMetricDimRowVisiable, and the build steps refreshSpread calls.
	 */
	protected abstract List<ContextMenuItemsEnum>  getHideContextMenuItems();

	protected abstract List<ToolBarItemsEnum>  getHideToolBarItems();

	protected abstract List<Integer>  getHideMetricColIndex();

	protected abstract List<Integer>  getHideMetricRowIndex();

	protected abstract void refreshCellData(OlapQuerySync.ViewArea viewArea);

	protected abstract void initSpreadManager();

	protected abstract void rebuildSpreadReportView();

	/**
	 * Subclasses fill the controller list; lockCells then runs it against the subclass's lock
	 * context.
	 */
	protected void resolveSpreadLock() {
		List<ISpreadLockControl> spreadLockControls = new ArrayList<>();
		resolveSpreadLockController(spreadLockControls);
		lockCells(spreadLockControls);
	}

	public abstract void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls);

	/**
	 * Starts from curProcessId or, failing that, current_report_id; when that report process fails
	 * the status check and an Entity page member is shown, the id is re-resolved from model,
	 * template, current entity and the original process's period, version and data type, and a
	 * result of "0" is retried through the view-based lookup. The result may still be null when
	 * neither cache key is set.
	 */
	protected String getReportProcessId4ApproveLock(){
		String reportProcessId = getPageCache().get("curProcessId");
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(reportProcessId)){
			reportProcessId = getPageCache().get("current_report_id");
		}
		if (!ReportProcessUtil.checkReportProcessStatus(IDUtils.toLong(reportProcessId),0L)
				&& getSpreadManager() != null
				&& getSpreadManager().getPageViewDims() != null
				&& getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber()) != null){
			Map<String, PageViewDimMember> pageViewDims = this.getSpreadManager().getPageViewDims();
			if(pageViewDims!=null&&pageViewDims.get(SysDimensionEnum.Entity.getNumber()) != null){
				PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Entity.getNumber());
				if(pageViewDimMember!=null) {
					Map<String, Long> map =ReportProcessUtil.getDimensionIdByReportProcess(IDUtils.toLong(reportProcessId));
					reportProcessId = String.valueOf(ReportProcessUtil.getReportProcessId(getTemplateModel().getModelId(),
							getTemplateModel().getTemplateBaseInfo().getId(),
							pageViewDimMember.getNumber(),
							map.get(SysDimensionEnum.BudgetPeriod.getNumber()),
							map.get(SysDimensionEnum.Version.getNumber()),
							map.get(SysDimensionEnum.DataType.getNumber()),
							getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
					if (kd.bos.dataentity.utils.StringUtils.equals(reportProcessId,"0")){
						reportProcessId = String.valueOf(ReportProcessUtil.checkVimReportProcessStatus(getTemplateModel().getModelId(),
								getTemplateModel().getTemplateBaseInfo().getId(),
								pageViewDimMember.getNumber(),
								map.get(SysDimensionEnum.BudgetPeriod.getNumber()),
								map.get(SysDimensionEnum.Version.getNumber()),
								map.get(SysDimensionEnum.DataType.getNumber()),
								getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
					}
				}
			}
		}
		return reportProcessId;
	}

	protected abstract SpreadLockContext getSpreadContext();

	//设置样式
	public void setCellStyles(){
		List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>();
		resolveSpreadStyleController(spreadStyleControls);
		spreadStyleControlContext = getSpreadStyleControlContext();
		spreadStyleControlContext.setFormView(getView());
		spreadStyleControls.forEach(stylecontrol->{stylecontrol.control(spreadStyleControlContext);});
		// 统一设置网格线样式
		List<AreasStyle> areasStyles = spreadStyleControlContext.getAreasStyles();
		areasStyles.forEach(style -> {style.getStyle().setBls(Collections.singletonList("thin"));style.getStyle().setBlc(Collections.singletonList("#4c4c4c"));});
		this.autofitrows = spreadStyleControlContext.getAutofitrows();
		this.autofircols = spreadStyleControlContext.getAutofitcols();
		this.colswidth = spreadStyleControlContext.getColsWidths();
		this.rowsheigth = spreadStyleControlContext.getRowsheigths();
	}

	/**
	 * The cached context is rebound to the current manager and template on every call because
	 * refreshSpread rebuilds both.
	 */
	protected SpreadStyleControlContext getSpreadStyleControlContext(){
		if (spreadStyleControlContext == null){
			spreadStyleControlContext = new SpreadStyleControlContext(getSpreadManager());
			spreadStyleControlContext.setTemplateModel(getTemplateModel());
		} else {
			spreadStyleControlContext.setEbSpreadManager(getSpreadManager());
			spreadStyleControlContext.setTemplateModel(getTemplateModel());
		}
		return spreadStyleControlContext;
	}


	protected abstract void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls);

	//单元格锁定
	protected SpreadLockContext lockCells(List<ISpreadLockControl> systemLockControllers) {
		if (systemLockControllers == null || systemLockControllers.size() == 0){
			return null;
		}

		SpreadLockContext controlContext = getSpreadContext();
		if (controlContext == null || controlContext.getEbSpreadManager()==null){
			return null;
		}
		controlContext.setFormView(getView());
		boolean spreadLockContextIsStop = false;
		for (ISpreadLockControl style : systemLockControllers) {
			Stopwatch stopwatch = Stopwatch.createStarted();
			style.control(controlContext);
			log.info("SpreadLockControl:{} cost:{}ms", style.getLockKey(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
			if (controlContext.isStopcommand()){
				spreadLockContextIsStop = true;
				break;
			}
		}
		getPageCache().put("spreadLockContextIsStop",String.valueOf(spreadLockContextIsStop));
		return controlContext;
	}

	public boolean isMockCreateNewData() {
		return isMockCreateNewData;
	}

	public void setMockCreateNewData(boolean mockCreateNewData) {
		isMockCreateNewData = mockCreateNewData;
	}

	protected void beforeSetSpreadJson(){
		// checkDimensionisAll adds viewpoint entries for unused dataset dimensions; when it added
		// any, the changed model is handed to cacheTemplateModel, which is empty here.
		boolean isall = checkDimensionisAll(getTemplateModel());
		if (!isall){
			//缓存模板模型
			cacheTemplateModel();
		}
	}

	/**
	 * @param args
	 * 报表关联规则检查
	 */
	@Override
	public void viewComputeProcess(Object args) {
		// Shows the rule form for the first selected cell in the showbizrulepanel container, then
		// calls changeSplRuleStatus(true, true), which also writes the examine-visible flag as
		// false.
		String pointStr = getSpreadSelector().getStartPosition();
		if (pointStr == null) {
			return;
		}
		FormShowParameter formShowParameter = getFormShowParameter(pointStr);
		if (formShowParameter == null) {
			return;
		}
		formShowParameter.setFormId("eb_bizruleshowforreport");
		getView().showForm(formShowParameter);
		changeSplRuleStatus(true, true);
	}

	/**
	 * Always records the examine panel as not visible. With the split container present it hides
	 * the lower panel (except on bgm_workbench) and collapses the rule area, and toggles
	 * showbizrulepanel only when handleVisible is true; without the container only
	 * eb_reportquery_new toggles it.
	 */
	public void changeSplRuleStatus(boolean hidden, boolean handleVisible){
		getPageCache().put("isExamineVisible", String.valueOf(false));
		SplitContainer splRptRule = this.getControl("split_rpt_rule");
		if(splRptRule!=null){
			String formId = getView().getFormShowParameter().getFormId();
			if (!"bgm_workbench".equals(formId)) {
				splRptRule.hidePanel(SplitDirection.down, hidden);
			}
			splRptRule.setCollapse("split_rule", hidden);
			if (handleVisible){
				this.getView().setVisible(!hidden, "showbizrulepanel");
			}
		} else {
			String formId = getView().getFormShowParameter().getFormId();
			if ("eb_reportquery_new".equals(formId)) {
				this.getView().setVisible(!hidden, "showbizrulepanel");
			}
		}
	}

	/**
	 * @param args
	 * 报表审核检查
	 */
	@Override
	public void examineLinkCheck(Object args) {
		// Same path as viewComputeProcess with the examine form, but panel state is left
		// unchanged.
		String pointStr = getSpreadSelector().getStartPosition();
		if (pointStr == null) {
			return;
		}
		FormShowParameter formShowParameter = getFormShowParameter(pointStr);
		if (formShowParameter == null) {
			return;
		}
		formShowParameter.setFormId("eb_examineshowforreport");
		getView().showForm(formShowParameter);
	}

	/**
	 * 维度数据详情
	 * @param args
	 */
	public void dimensionDataDetail(Object args) {
		// Needs a member for every dimension of the selected cell; getAllDimMembNumByCell returns
		// null in this class, so the tip is shown unless a subclass supplies the lookup.
		String pointStr = getSpreadSelector().getStartPosition();
		if (pointStr == null) {
			return;
		}
		Point point = ExcelUtils.pos2Point(pointStr);
		Map<String, String> allDimNum = getAllDimMembNumByCell(point);
		if (allDimNum == null || allDimNum.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
			return;
		}
		for (String dimMembNum : allDimNum.values()) {
			if (StringUtils.isEmpty(dimMembNum)){
				this.getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
				return;
			}
		}
		Map<String, Long> dimensionView = getDimensionViewByPos(pointStr);
		openDimDataDetailPage(allDimNum,dimensionView);
	}

	/**
	 * Keeps at most one detail page: the page recorded under bgm_dimension_detailcache is closed
	 * first, and the new page id carries a timestamp so it never reuses the old one.
	 */
	private void openDimDataDetailPage(Map<String, String> allDimNum,Map<String, Long> dimensionView) {
		String prePageCacheId = getPageCache().get("bgm_dimension_detailcache");
		if (StringUtils.isNotEmpty(prePageCacheId) && getView().getView(prePageCacheId) != null) {
			IFormView preView = getView().getView(prePageCacheId);
			preView.close();
			this.getView().sendFormAction(preView);
		}

		String pageCacheId = "bgm_dimension_detail" + System.currentTimeMillis();
		this.getPageCache().put("bgm_dimension_detailcache", pageCacheId);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setPageId(pageCacheId);
		String memberDisplayType = getPageCache().get("MemberDisplayType"+this.getProcessId());
		String currentEntityViewId = getCurrentEntityViewId();
		formShowParameter.setCustomParam("currentEntityViewId", currentEntityViewId);
		formShowParameter.setCustomParam("memberDisplayType", memberDisplayType);
		formShowParameter.setCustomParam("allDimNum", allDimNum);
		formShowParameter.setCustomParam("dimensionView", JSON.toJSONString(dimensionView));
		formShowParameter.setCustomParam("modelId", this.getTemplateModel().getModelId());
		formShowParameter.setCustomParam("dataSetId", this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
		//维度成员大于10时，动态调整弹窗高度
		if (MapUtils.isNotEmpty(allDimNum) && allDimNum.size() > 10) {
			StyleCss styleCss = new StyleCss();
			int addHeightInt = Math.min((allDimNum.size() - 10) * 40, 180);
			styleCss.setHeight(520 + addHeightInt + "px");
			formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		}

		formShowParameter.setFormId("bgm_dimension_detail");
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 按当前期间联查
	 * @param params
	 */
	@Override
	public void currentPeriod(Object params) {
		this.relQueryExecuteRecord(false);
	}

	@Override
	public void accumulatePeriod(Object params) {
		this.relQueryExecuteRecord(true);
	}

    /**
     * 联查执行记录
     * @param isAccumulate 是否累计
     */
    public void relQueryExecuteRecord(boolean isAccumulate){
        String pointStr = getSpreadSelector().getStartPosition();
        if (pointStr == null) {
            return;
        }
        Point point = ExcelUtils.pos2Point(pointStr);
        Map<String, String> allDimNum = getAllDimMembNumByCell(point);
        if(allDimNum == null || allDimNum.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
            return;
        }
        for (String dimMembNum : allDimNum.values()) {
            if (StringUtils.isEmpty(dimMembNum)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
                return;
            }
        }
        Long modelId = getTemplateModel().getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimViewMap = getDimensionViewByPos(pointStr);

        // Metric is looked up in view 0 by the cell's metric number.
        Member metricMem = modelCacheHelper.getMember("Metric", 0L, allDimNum.get("Metric"));
        if(metricMem != null && metricMem.isNoLeafStorage()){
            getView().showTipNotification(ResManager.loadKDString("度量为非明细存储类型时，不支持联查执行跟踪。", "AbstractReportPlugin_49", "epm-eb-spread", new Object[0]));
            return;
        }
        //暂时只考虑预算期间的累计情况。
        List<String> accumulatePeriodList = getAccumulatePeriodList(modelCacheHelper, allDimNum.get("BudgetPeriod"));
        Map<String, Set<String>> queryInfo = new HashMap<>(16);
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            String dimNum = entry.getKey();
            String memNum = entry.getValue();
            // Each dimension starts with the cell's own member except where the branches below
            // widen it.
            Set<String> memNums = queryInfo.computeIfAbsent(dimNum, e -> new HashSet<>(16));
            //数据类型取预算下的全部成员
            if ("DataType".equals(dimNum)) {
                List<Member> members = modelCacheHelper.getMember("DataType", 0L, "Budget", RangeEnum.ALL.getIndex());
                if (CollectionUtils.isNotEmpty(members)) {
                    memNums.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            } else if (isAccumulate && "BudgetPeriod".equals(dimNum)) {
                memNums.addAll(accumulatePeriodList);
            } else {
                memNums.add(memNum);
            }
        }
        //实际数取实际变动下的成员，再加上占用和执行
        Set<String> initActualMemNum = modelCacheHelper.getMember("ChangeType", dimViewMap.get("ChangeType"), "ActualChanges", RangeEnum.ALL.getIndex()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        initActualMemNum.add("Occupation");
        initActualMemNum.add("Execute");
        queryInfo.computeIfAbsent("DataType", e -> new HashSet<>(16)).add("Actual");
        queryInfo.computeIfAbsent("Version", e -> new HashSet<>(16)).add("ACTUAL");
        queryInfo.computeIfAbsent("AuditTrail", e -> new HashSet<>(16)).add("EntityInput");
        queryInfo.computeIfAbsent("AuditTrail", e -> new HashSet<>(16)).add("BudgetOccupation");
        queryInfo.computeIfAbsent("ChangeType", e -> new HashSet<>(16)).addAll(initActualMemNum);


        BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();
        Long modelID = templateBaseInfo.getModelID();
        Long datasetId = templateBaseInfo.getDatasetID();

        QueryRequest queryRequest = new QueryRequest(modelID, datasetId, queryInfo);
        List<BGCell> bgCells = OlapCommService.getInstance().queryList(queryRequest);
        if (CollectionUtils.isEmpty(bgCells)) {
            getView().showTipNotification(ResManager.loadKDString("预算数和实际数都为空，不支持联查执行跟踪。", "AbstractReportPlugin_36", "epm-eb-spread", new Object[0]));
            return;
        }
        //打开执行跟踪报表
        ReportShowParameter parameter = new ReportShowParameter();
        String formId = "eb_relexecuterecord";
        if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            parameter.setCustomParam("newEbForm", "true");
        }
        parameter.setFormId(formId);
        parameter.setCustomParam("isFromReport", "true");
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("dataset", datasetId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Member ids are resolved in each dimension's view; a dimension whose member cannot be
        // found is left out of the map passed to the report.
        Map<String, List<Long>> dimMemberIds = new HashMap<>(16);
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            String dim = entry.getKey();
            String mem = entry.getValue();
            Long viewId = dimViewMap.get(dim);
            if (isAccumulate && "BudgetPeriod".equals(dim)) {
                List<Member> members = modelCacheHelper.getMembers(dim, viewId, accumulatePeriodList);
                dimMemberIds.put(dim, members.stream().map(BaseCache::getId).collect(Collectors.toList()));
            } else {
                Member member = modelCacheHelper.getMember(dim, viewId, mem);
                if (member != null) {
                    dimMemberIds.put(dim, Collections.singletonList(member.getId()));
                }
            }
        }
        log.info("dimViewMap:" + SerializationUtils.toJsonString(dimViewMap));
        log.info("dimKeyValueMap:" + SerializationUtils.toJsonString(dimMemberIds));
        parameter.setCustomParam("dimViewMap", SerializationUtils.serializeToBase64(dimViewMap));
        parameter.setCustomParam("dimKeyValueMap", SerializationUtils.serializeToBase64(dimMemberIds));
        addSpecialParam(parameter);
        getView().showForm(parameter);
    }

    /**
     * 获取累计期间-当前月份所在年份的1月到当前月份。
     * @param modelCacheHelper modelCacheHelper
     * @param periodNum periodNum
     * @return List
     */
    private List<String> getAccumulatePeriodList(IModelCacheHelper modelCacheHelper, String periodNum) {
        List<String> accumulatePeriodList = new ArrayList<>(10);
        if (StringUtils.isEmpty(periodNum)) {
            log.info("periodNum is empty.");
            return Collections.emptyList();
        }
        if ("BudgetPeriod".equals(periodNum)) {
            log.info("periodNum is BudgetPeriod.");
            return Collections.emptyList();
        }
        List<Member> memberSort = modelCacheHelper.getMemberSort("BudgetPeriod", 0L, periodNum, RangeEnum.ALL_DETAIL.getIndex());
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(memberSort)) {
            log.info("memberSort is empty.");
            return Collections.emptyList();
        }
        // The last sorted detail member is taken as the latest month under periodNum.
        Member maxMonthMember = memberSort.get(memberSort.size() - 1);
        String yearNumber = maxMonthMember.getLongNumber().split("!")[1];
        List<Member> monthMembers = modelCacheHelper.getMemberSort("BudgetPeriod", 0L, yearNumber, RangeEnum.ALL_DETAIL.getIndex());
        for (Member monthMember : monthMembers) {
            accumulatePeriodList.add(monthMember.getNumber());
            if (StringUtils.equals(monthMember.getNumber(), maxMonthMember.getNumber())) {
                break;
            }
        }
        return accumulatePeriodList;
    }

    /**
     * 智能预测
     */
    @Override
    public void predictData(Object args) {
        checkPanelOpen(RightPanelEnum.PREDICT);
        boolean predictShow = Boolean.parseBoolean(getPageCache().get("predictShow"));
        if (predictShow) {
            return;
        }
        List<String> rangePosition = getSpreadSelector().getRangePosition();
        int maxSize = 10000;
        if (rangePosition.size() > maxSize) {
            getView().showTipNotification(String.format(ResManager.loadKDString("选择的单元格不要超过%s个。", "AbstractReportPlugin_39", "epm-eb-spread", new Object[0]), maxSize));
            return;
        }
        Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> viewByRange = getDimensionViewByRange(rangePosition);
        // More than one row-area or column-area view map means the selection crosses areas whose
        // views may differ.
        if (viewByRange.getMiddle().size() > 1 || viewByRange.getRight().size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("不支持跨区域选择（不同区域可能存在不同视图）。", "AbstractReportPlugin_47", "epm-eb-spread", new Object[0]));
            return;
        }
        List<Map<String, String>> rangeDimNumList = getAllDimMemNumByRange(rangePosition);
        if (CollectionUtils.isEmpty(rangeDimNumList)) {
            getView().showTipNotification(ResManager.loadKDString("请选择有数据的单元格进行智能预测。", "AbstractReportPlugin_37", "epm-eb-spread", new Object[0]));
            return;
        }
        Map<String, String> rowMember = getRowMemberMapByCell();
        // The page id combines page id, process id and timestamp so every open gets a fresh page.
        String pageId = getView().getPageId() + processId + "eb_predict_sidebar" + System.currentTimeMillis();
        cachePageId(getPageCache(), "eb_predict_sidebar", pageId);
        FormShowParameter showParameter = getFormShowParameterWithDim(null, "");
        showParameter.setCustomParam("rowDim", JSON.toJSONString(rowMember.keySet()));
        showParameter.setCustomParam("unitSetting", getUnitSetting());
        showParameter.setCustomParam("processId", getProcessId());
        showParameter.setCustomParam("taskProcessId", getTaskProcessId());
        showParameter.setCustomParam("processType", getProcessType());
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("eb_reportquery_new".equals(formId)) {
            showParameter.setCustomParam("writable", "false");
        }
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_predict_sidebar");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("predictpanel");
        showParameter.setCloseCallBack(new CloseCallBack(parentPlugin, "predictDataCloseCallback"));
        showParameter.setShowTitle(false);
        showParameter.setShowClose(false);
        //关闭版本对比打开的面板
        openVersionConstastPanel(false);
        //关闭调整记录弹窗
        getView().setVisible(false, "adjustrecordpanel");
        getView().getPageCache().remove("adjPageModel_" + processId);
        //移除备注列
        if (getView().getPageCache().get("remarkAdjrecord" + processId) != null){
            removeRemarkCol("remarkAdjrecord", true);
        }

        openPredictPanel(true);

        this.getView().showForm(showParameter);
    }

    /**
     * 打开预测面板
     * @param isOpenPredict true-打开
     */
    public void openPredictPanel(boolean isOpenPredict){
        getView().setVisible(isOpenPredict, "predictpanel");
        getPageCache().put("predictShow", String.valueOf(isOpenPredict));
        if (isOpenPredict) {
            openVersionConstastPanel(false);
        }
    }

    /**
     * 获取选中单元格范围的维度对应的成员
     * @param pointStrList 选中的单元格
     * @return List<Map<String, String>>
     */
    public List<Map<String, String>> getAllDimMemNumByRange(List<String> pointStrList) {
        return pointStrList.stream().map(pointStr -> {
            Point point = ExcelUtils.pos2Point(pointStr);
            Map<String, String> allDimNum = getAllDimMembNumByCell(point);
            if (allDimNum == null || allDimNum.isEmpty()) {
                return null;
            }

            for (String dimMemNum : allDimNum.values()) {
                if (StringUtils.isEmpty(dimMemNum)) {
                    return null;
                }
            }
            return allDimNum;
        }).filter(Objects::nonNull).collect(Collectors.toList());

    }

    /**
     * 获取form参数
     * @param pointStr 单元格坐标
     * @return 参数
     */
    protected FormShowParameter getFormShowParameter(String pointStr) {
        Point point = ExcelUtils.pos2Point(pointStr);
        Map<String, String> allDimNum = getAllDimMembNumByCell(point);
        if(allDimNum == null || allDimNum.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
            return null;
        }
        for (String dimMembNum : allDimNum.values()) {
            if (StringUtils.isEmpty(dimMembNum)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择完整的维度成员。", "AbstractReportPlugin_7", "epm-eb-spread", new Object[0]));
                return null;
            }
        }
        return getFormShowParameterWithDim(allDimNum, pointStr);
    }

    /**
     * 获取当前单元格所在区域对应的视图
     * @param pointStr 单元格坐标
     * @return 维度编码与视图ID
     */
    public Map<String, Long> getDimensionViewByPos(String pointStr) {
        Map<String, Long> areaViews = new HashMap<>(16);
        if (StringUtils.isEmpty(pointStr)) {
            return areaViews;
        }
        Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> viewByRange = getDimensionViewByRange(Collections.singletonList(pointStr));
        areaViews.putAll(viewByRange.getLeft());
        if (MapUtils.isNotEmpty(viewByRange.getMiddle())) {
            areaViews.putAll(viewByRange.getMiddle().values().iterator().next());
        }
        if (MapUtils.isNotEmpty(viewByRange.getRight())) {
            areaViews.putAll(viewByRange.getRight().values().iterator().next());
        }
        return areaViews;
    }

    /**
     * 获取范围内单元格所在区域对应的视图
     * @param pointStrList 单元格坐标范围
     * @return 三组：1、全局维度设置信息 ；2、横向区域轴的区域标识与视图ID；3、纵向区域轴的区域标识与视图ID
     */
    public Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> getDimensionViewByRange(List<String> pointStrList) {
        Map<String, Long> pageViews = new HashMap<>(16);
        Map<String, Map<String, Long>> rowViews = new HashMap<>(16);
        Map<String, Map<String, Long>> colViews = new HashMap<>(16);
        ITemplateModel templateModel = getTemplateModel();
        IEbSpreadManager spreadManager = getSpreadManager();
        if (templateModel instanceof DefaultTemplateModel) {
            for (String pointStr : pointStrList) {
                Point point = ExcelUtils.pos2Point(pointStr);
                Map<String, CellDimMember> rowDims = spreadManager.getRowpartitionDimMemsByRow(point.y);
                Map<String, CellDimMember> colDims = spreadManager.getColpartitionDimMemsByCol(point.x);
                for (CellDimMember cellDimMember : rowDims.values()) {
                    String rowPart = cellDimMember.getPartition();
                    if (StringUtils.isEmpty(rowPart)) {
                        continue;
                    }
                    //每个区域下的维度设置不一致（维度、视图等），因此设置2级map存储，key为区域标识
                    rowViews.computeIfAbsent(rowPart, k -> DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), rowPart));
                }
                for (CellDimMember cellDimMember : colDims.values()) {
                    String colPart = cellDimMember.getPartition();
                    if (StringUtils.isEmpty(colPart)) {
                        continue;
                    }
                    colViews.computeIfAbsent(colPart, k -> DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), colPart));
                }
            }
        } else {
            for (String pointStr : pointStrList) {
                Point point = ExcelUtils.pos2Point(pointStr);
                AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(point.y, point.x);
                if (areaInfo != null) {
                    String areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
                    if (StringUtils.isNotEmpty(areaIndex)) {
                        rowViews.computeIfAbsent(areaIndex, k -> DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), areaIndex));
                        colViews.computeIfAbsent(areaIndex, k -> DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), areaIndex));
                    }
                }
            }
        }
        pageViews.putAll(DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), ""));
        return Triple.of(pageViews, rowViews, colViews);
    }


    /**
     * Packs model, template, dataset, unit, metric styles, report variables, dimension views and
     * the cached report/task info; the default target is showbizrulepanel, which callers such as
     * predictData and versionconstrast replace.
     */
    public FormShowParameter getFormShowParameterWithDim(Map<String,String> allDimNum, String pointStr){
        FormShowParameter formShowParameter = new FormShowParameter();
        ITemplateModel templateModel = getTemplateModel();
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        Map<String, Long> dimensionViews = getDimensionViewByPos(pointStr);
        String dataunit = templateBaseInfo.getDataunit();
        List<MetricCellStyleInfo> metricCellStyleInfo = templateModel.getMetricCellStyleInfo();
        formShowParameter.setCustomParam("dataunit",dataunit);
        if (metricCellStyleInfo!=null && !metricCellStyleInfo.isEmpty()){
            formShowParameter.setCustomParam("metricCellStyleInfo", JsonUtils.getJsonString(metricCellStyleInfo));
        }
        formShowParameter.setCustomParam("allDimNum",allDimNum);
        formShowParameter.setCustomParam("modelId",templateModel.getModelId());
        formShowParameter.setCustomParam("templateId",templateBaseInfo.getId());
        formShowParameter.setCustomParam("dataSetId",templateBaseInfo.getDatasetID());

        Map<String, Map<String, String>> varValues= ReportVarUtil.getVarValues(getProcessType(), templateModel.getModelId(), getTaskProcessId(),"1");
        formShowParameter.setCustomParam("varValues",varValues);
        formShowParameter.setCustomParam("dimViewMap", SerializationUtils.toJsonString(dimensionViews));
        ReportOrTaskPojo reportOrTaskPojo = CacheUtils.get(getPageCache(), ReportOrTaskPojo.class);
        KdUtils.setCustomParam(formShowParameter,reportOrTaskPojo);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("showbizrulepanel");
        return formShowParameter;
    }

    /**
     * Maps metric number to (use-report-unit flag, unit as decimal text); when a metric appears
     * twice the later entry wins.
     */
    public Map<String, Pair<Boolean, String>> getUnitSetting(){

        List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();
        if (CollectionUtils.isNotEmpty(metricCellStyleInfo)){
            Map<String, Pair<Boolean, String>> map = metricCellStyleInfo.stream().collect(Collectors.toMap(MetricCellStyleInfo::getMetricNumber, (info) -> {
                return Pair.of(info.getUseRptunit(), MetricUtils.unitStr2BigDecimal(info.getUnit()).toString());
            }, (o1, o2) -> {
                return o2;
            }));
            return map;
        }
        return new HashMap<>();
    }
    @Override
    public void versionconstrast(Object args,IFormView constrastView,boolean isRefresh) {
        try {
            if (this.isOpenVersionConstrast() && !isRefresh) {
                return;
            }

            /**初始化version列表*/
            Long processId = getProcessId();
            String pageId = null;
            FormShowParameter showParameter = null;
            boolean isOldFloat = false;
            if(constrastView != null){
                pageId = constrastView.getPageId();
                showParameter = constrastView.getFormShowParameter();
                // Floating only when an open style exists and its show type is Floating.
                isOldFloat = (showParameter.getOpenStyle() == null ||
                        (showParameter.getOpenStyle() != null && ShowType.Floating != showParameter.getOpenStyle().getShowType())) ? false : true;
            }else{
                FlexPanelAp flex = new FlexPanelAp();
                flex.setKey("versionconstrastpanel");
                flex.setGrow(Integer.valueOf(0));
                flex.setShrink(Integer.valueOf(0));
                flex.setDirection("column");
                flex.setWrap(Boolean.FALSE.booleanValue());
                flex.setWidth(new LocaleString("700px"));
                getView().updateControlMetadata("versionconstrastpanel",
                        flex.createControl());

                pageId = getView().getPageId() + this.processId + "bgm_versionconstrast_list" + System.currentTimeMillis();
                cachePageId(this.getPageCache(), "bgm_versionconstrast_list", pageId);
                showParameter = getFormShowParameterWithDim(null,"");
                showParameter.setPageId(pageId);
            }

            String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
            List<MetricCellStyleInfo> metricCellStyleInfo = getTemplateModel().getMetricCellStyleInfo();
            showParameter.setCustomParam("dataunit", dataunit);
            if (metricCellStyleInfo!=null && !metricCellStyleInfo.isEmpty()){
                showParameter.setCustomParam("metricCellStyleInfo", JsonUtils.getJsonString(metricCellStyleInfo));
            }
            showParameter.setCustomParam("versionconstrastparam", CommonShowDetail.compressDetail(args));
            showParameter.setCustomParam("processId", String.valueOf(processId));
            showParameter.setCustomParam("taskProcessId", String.valueOf(getTaskProcessId()));
            String formId = this.getView().getFormShowParameter().getFormId();
            if("eb_reportquery_new".equals(formId)){
                showParameter.setCustomParam("writable", "false");
            }

            showParameter.setFormId("bgm_versionconstrast_list");
            // 指定出现方式。
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // 指定在哪个容器内加载，与页面布局control的key对应。
            showParameter.getOpenStyle().setTargetKey("versionconstrastpanel");
            showParameter.setCloseCallBack(new CloseCallBack(parentPlugin, "versionConstastCloseCallback"));
            showParameter.setShowTitle(false);
            showParameter.setShowClose(false);
            if (!isOldFloat){
                this.getView().setVisible(false,"adjustrecordpanel");
                this.getView().getPageCache().remove("adjPageModel_"+getProcessId());
                if(this.getView().getPageCache().get("remarkAdjrecord"+this.processId) != null){
                    removeRemarkCol("remarkAdjrecord", true);
                }
                openVersionConstastPanel(true);
                openPredictPanel(false);
            }
            // For an existing view the new parameters travel as a JSON operation variable, and the
            // view is refreshed or switched to another process, with its actions flushed before
            // and after.
            if(constrastView != null){
                getView().sendFormAction(constrastView);
                OperateOption op = OperateOption.create();
                op.setVariableValue("showparameter.setcustomparam", JSONUtils.toString(showParameter.getCustomParams()));
                if(isRefresh){
                    constrastView.invokeOperation("refreshversionconstrast", op);
                }else{
                    constrastView.invokeOperation("switchprocess", op);
                }
                getView().sendFormAction(constrastView);
            }else{
                this.getView().showForm(showParameter);
                this.getView().getPageCache().put("versionconstrast_page_id", pageId);
            }


        }catch (Exception e){
            log.error(e);
            CommonServiceHelper.dealExceptionNoShowForm(getView(),"versionconstrast",e);
        }

    }


    public boolean isOpenVersionConstrast(){
        return Boolean.parseBoolean(getPageCache().get("versionconstastShow"));
    }

    public void openVersionConstastPanel(boolean isOpen) {
        getView().setVisible(isOpen,"versionconstrastpanel");
        getPageCache().put("versionconstastShow", String.valueOf(isOpen));
        if (isOpen) {
            openPredictPanel(false);
        }
    }

    @Override
    public void clearSelectArea(Object param) {
        spreadContainer.getLockedCells(false,"0","getLockedCells");
    }

    /**
     * Clears every selected cell that is neither locked nor outside a data area, both in the
     * spread container model and on the client through a values payload of r, c and null v.
     */
    private void doClear(Set<String> lockedCells) {

        SpreadSelector selector = getSpreadSelector();
        //清空cell
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>();
        List<LinkedHashMap<String, Object>> linkedHashMaps = new ArrayList<>();
        List<ECell> eCells = new ArrayList<>(16);
        int startRow = selector.getStartRow();
        int endRow = selector.getEndRow();
        int startCol = selector.getStartCol();
        int endCol = selector.getEndCol();
        for (int i = startRow; i <= endRow ; i++) {
            for (int j = startCol; j <= endCol; j++) {
                boolean bol = cellLockAndMemberValidate(i, j, lockedCells);
                if (!bol) {
                    //判断选中区域是否为数据区域及区域下的锁定区域，非数据区域及数据区域下的锁定区域跳过
                    boolean dataAreaCell = isDataAreaCell(i, j);
                    if(dataAreaCell){
                        ECell tempECell = new ECell(i, j, null);
                        eCells.add(tempECell);
                        LinkedHashMap<String, Object> clearCellMap = new LinkedHashMap<>();
                        clearCellMap.put("r", i);
                        clearCellMap.put("c", j);
                        clearCellMap.put("v", null);
                        linkedHashMaps.add(clearCellMap);
                    }
                }
            }
        }
        spreadContainer.updateCellValue2(eCells);
        linkedHashMap.put("values", linkedHashMaps);
        Spread spread = getView().getControl("report");
        spread.updateValue(linkedHashMap);
    }

    /**
     * 判断是否为数据区域
     * @param row
     * @param col
     * @return boolean
     */
    private boolean isDataAreaCell(int row, int col) {
        if (getSpreadManager() instanceof FixSpreadManager) {
            List<MultiAreaManager> multiAreaManagerList = getSpreadManager().getMultiAreaManager();
            for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
                int rowStart = multiAreaManager.getValueAreaStart().getData_row_start();
                int colStart = multiAreaManager.getValueAreaStart().getData_col_start();
                int colEnd = multiAreaManager.getAreaRange().getX_end();
                int rowEnd = multiAreaManager.getAreaRange().getY_end();
                if (row >= rowStart && row <= rowEnd
                        && col >= colStart && col <= colEnd) {
                    return true;
                }
            }
        } else {
            ISheet sheet = getSpreadManager().getEbook().getSheet(0);
            int valueAreaRowStart = sheet.getValueAreaRowStart();
            int valueAreaColStart = sheet.getValueAreaColStart();
            int realMaxRows = sheet.getRealMaxRows();
            int realMaxCols = sheet.getRealMaxCols();
            if (row >= valueAreaRowStart && row <= realMaxRows
                    && col >= valueAreaColStart && col <= realMaxCols) {
                return true;
            }

        }
        return false;
    }

    /**
     * 判断行列是否在锁定区中
     * @param row
     * @param col
     * @param lockedCells
     * @return boolean
     */
    private boolean cellLockAndMemberValidate(int row, int col, Set<String> lockedCells) {
        // Keys have the form "row&col", the same form getLockedCells builds; a null set means no
        // cell is locked.
        if (lockedCells != null){
            String rowAndCol = StringUtils.join(Arrays.asList(String.valueOf(row), String.valueOf(col)), "&");
            return lockedCells.contains(rowAndCol);
        }
        return false;
    }

    /**
     * Reads the control's reply {"data":[{"r":..,"c":..}]} into "r&c" keys, e.g. r=3, c=5 gives
     * "3&5"; entries without both values are ignored, and clearing still runs with an empty set if
     * the reply has another shape.
     */
    public void getLockedCells(Object params) {
        Set<String> rowAndColSet = new HashSet<>(16);
        if (params instanceof LinkedHashMap){
            LinkedHashMap map = (LinkedHashMap) params;
            Object data = map.get("data");
            if (data instanceof ArrayList){
                ArrayList list = (ArrayList) data;
                for (Object m : list) {
                    if (m instanceof LinkedHashMap){
                        LinkedHashMap m1 = (LinkedHashMap) m;
                        Object r = m1.get("r");
                        Object c = m1.get("c");
                        if (r != null && c != null) {
                            String join = StringUtils.join(Arrays.asList(r.toString(), c.toString()), "&");
                            rowAndColSet.add(join);
                        }
                    }
                }
            }
        }
        doClear(rowAndColSet);
    }



    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * After the base handling, forwards complete selected cells to an open prediction panel,
     * reopens an open dimension detail page when exactly one complete cell is selected, and
     * notifies version comparison and adjustment records unless notification was suppressed. The
     * finally block clears the suppression, so setSelectionsWithoutNotify affects only the next
     * click.
     */
    @Override
    public void cellClick(SpreadSelector evtObject) {
        super.cellClick(evtObject);

        List<String> rangePosition = this.getSpreadSelector().getRangePosition();
        List<Map<String, String>> rangeDimNumList = getAllDimMemNumByRange(rangePosition);
        if (CollectionUtils.isNotEmpty(rangeDimNumList)) {
            Map<String, Long> dimensionView = getDimensionViewByPos(
                    CollectionUtils.isNotEmpty(rangePosition) ? rangePosition.get(0) : "");
            if (Boolean.parseBoolean(getPageCache().get("predictShow"))) {
                ITemplateModel templateModel = getTemplateModel();
                BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
                String dataUnit = templateBaseInfo.getDataunit();
                Map<String, Object> params = new HashMap<>();
                params.put("allDimNum", rangeDimNumList);
                params.put("modelId", templateModel.getModelId());
                params.put("templateId", templateBaseInfo.getId());
                params.put("dataSetId", templateBaseInfo.getDatasetID());
                params.put("dataunit", dataUnit);
                params.put("unitSetting",getUnitSetting());
                CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_predict_sidebar", "cellClick", new Object[]{params});
                sendMsg(getView(), cmd);

            }

            //判断维度缓存页面id是否存在,多单元格选中情况下不打开
            String prePageCacheId = getPageCache().get("bgm_dimension_detailcache");
            if (StringUtils.isNotEmpty(prePageCacheId) && CollectionUtils.isNotEmpty(rangeDimNumList) && rangeDimNumList.size() == 1) {
                IFormView preView = getView().getView(prePageCacheId);
                if (preView!=null) {
                    openDimDataDetailPage(rangeDimNumList.get(0), dimensionView);
                }
            }
        }

        if(evtObject != null){
            try {
                if(isNofityCellClick()){
                    //打开版本对比的panel则执行版本对比通知批注
                    versionConstrastCellClick(evtObject);

                    //打开调整记录的panel则执行调整记录通知批注
                    boolean isFixed = ebSpreadManager instanceof FixSpreadManager;
                    adjustRecordCellClick(isFixed,evtObject, rangePosition, this.getTemplateModel().getTemplateBaseInfo().getDataunit());
                }
            }catch (Exception e){
                log.info("error,{}",e);
            }finally {
                setNofityCellClick(true);
            }

        }
    }
    /**
     * 在打开版本对比的情况下选中单元格通知批注界面
     * */
    private void versionConstrastCellClick(SpreadSelector evtObject) {
        CommandParam cmd = new CommandParam("bgm_rptpreparation", "bgm_versionconstrast_list", "cellClick", new Object[]{evtObject});
        sendMsg(getView(), cmd);
    }

    /**
     * 判断是否打开了调整记录的panel并发消息到批注界面
     */
    private void adjustRecordCellClick(boolean isFixed,SpreadSelector evtObject, List<String> rangePostion, String unit) {
        if(evtObject == null){
            return;
        }
        if(getPageCache().get("adjPageModel_"+processId) == null){
            return;
        }
        if(getView().getPageCache().get("noCellClicks") != null){
            Long ltime = IDUtils.toLong(getView().getPageCache().get("noCellClicks"));
            if(new Date().getTime()-ltime <1500){
                return;
            }
        }
        ITemplateModel templateModel = getTemplateModel();
        AdjustRecordParam adjustRecordParam = new AdjustRecordParam();
        AdjustParam adjustParam = CommonUtils.getAdjustParam(templateModel.getModelId());
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(templateModel.getModelId());
        rangePostion.stream().forEach(k -> {

            Point point = ExcelUtils.pos2Point(k);
            ECell cell = null;
            Map<String, String> allDimNum = getAllDimMembNumByCell(point);

            Boolean isAdjustRemark = "01".equals(getPageCache().get("adjPageModel_"+processId)) ;
            if(allDimNum != null && !allDimNum.isEmpty() && allDimNum.values().stream().noneMatch(d-> d==null)) {
                String memberJson = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(allDimNum, modelcache));

                Map<String, String> dimViewMap = null ;
                // Floating layouts read the cell from the single sheet table; fixed layouts read
                // it from the area's data grid using area-relative coordinates, and only inside
                // the area's data region.
                if (!isFixed) {
                    ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                    List<List<ECell>> table = sheet.getTable();
                    cell = table.get(point.y)!=null ? table.get(point.y).get(point.x):null;
                    Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                    dimViewMap = AdjustDecomposeServiceHelper.getDimViewMap(dimensionViews, allDimNum, modelcache, ebSpreadManager.getRowpartitionDimMemsByRow(point.y),ebSpreadManager.getColpartitionDimMemsByCol(point.x));
                }else{
                    AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(point.y, point.x);
                    MultiAreaManager multiAreaManager = areaInfo != null ?areaInfo.getMultiAreaManager():null;
                    if(multiAreaManager != null && point.y>=multiAreaManager.getValueAreaStart().getData_row_start() && point.x>=multiAreaManager.getValueAreaStart().getData_col_start()){
                        cell = multiAreaManager.getData().getECell(areaInfo.getRelativerow(),areaInfo.getRelativecol());
                    }
                    Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                    dimViewMap =  AdjustDecomposeServiceHelper.getDimViewMapFix(dimensionViews, allDimNum, modelcache,areaInfo.getMultiAreaManager().getAreaIndex());

                }

                if(isAdjustRemark){
                    try{
                        AdjustServiceHelper.canAdjust(modelcache,getTemplateModel().getTemplateBaseInfo().getBizModel(),getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimViewMap,allDimNum,adjustParam,getPageCache().get("current_report_status"));
                        checkDimsRelation(getView(), modelcache, allDimNum, getSpreadManager());
                    }catch(KDBizException e){
                        this.getView().showTipNotification(e.getMessage());
                        return;
                    }
                }

                String merticMember = allDimNum.get(SysDimensionEnum.Metric.getNumber());
                MetricDataTypeEnum dataType = MetricDataTypeEnum.getByIndex(modelcache.getMember(SysDimensionEnum.Metric.getNumber(), null , merticMember).getDatatype());
                // The displayed value is scaled by the unit for money and number metrics; a cell
                // not found yields an empty string.
                Object value = cell!=null ? getUnitValue(cell.getValue(), dataType,allDimNum.get(SysDimensionEnum.Metric.getNumber())):"";
                adjustRecordParam.addMember(memberJson,k, value);
            }else{
                adjustRecordParam.addMember("",k,"");
            }

        });

        if (adjustRecordParam.size() > 0) {
            CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "cellClick", new Object[]{evtObject,adjustRecordParam.sort()});
            sendMsg(getView(), cmd);
        }
    }

    /**
     * 双击锁定单元格时提示其数据锁定方案信息
     *
     * @param row
     * @param col
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {

        String pos = ExcelUtils.xy2Pos(col, row);
        Point point = ExcelUtils.pos2Point(pos);
        Map<String, String> memberMapByCell = getAllDimMembNumByCell(point);
        Map<String, Long> dimensionView = getDimensionViewByPos(pos);

        if (MapUtils.isEmpty(memberMapByCell)) {
            //退出
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();

        //获取当前数据锁的缓存
        BgmdDataLockService instance = BgmdDataLockService.getInstance();
        IBgmdDataLockCache dataLockCache = instance.getDataLockCache(templateModel.getModelId(), bizModel);

        Pair<Boolean, Long> dataLockWithCase = dataLockCache.isDataLockWithCase(memberMapByCell);

        if (dataLockWithCase.getLeft()) {


            Long caseId = dataLockWithCase.getRight();
            Map<Object, DynamicObject> dojMap = BusinessDataServiceHelper.loadFromCache("bgmd_datalockcase",
                    new QFilter("id", "=", caseId).toArray());

            DynamicObject caseDoj = dojMap.values().iterator().next();

            getView().showTipNotification(BgmdDataLockUtils.getTips(templateModel.getModelId(), memberMapByCell, dimensionView, caseDoj), 5000);


        }
    }

    /**
     * Hook returning null here.
     */
    public Map<String, Map<String, Set<String>>> getAllDimMemNumWithArea(boolean needAllFloatMember) {
        return null;
    }

    /**
     * key=行列标信息 value=该行列信息对应的所有维度成员
     *
     * @param point
     * @return
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        // Hook returning null here; every caller in this class treats null like an incomplete
        // cell.
        return null;
    }

    /**
     * 根据传入的memberList Cell list
     *
     * @param memberList
     * @return
     */
    public Map<MembersKey, List<ECell>> getCellByMemberMap(List<Map<String, String>> memberList) {

        BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();

        Pair<Map<String, Integer>, Set<MembersKey>> pair = ReportHelper.trans2MembersKey(templateBaseInfo.getModelID(), templateBaseInfo.getDatasetID(), memberList);

        return getCellByMemberMap(pair.getLeft(), pair.getRight());
    }

    /**
     * 具体的查找逻辑由子类重写，此处只把维度位置加一并返回空结果
     *
     * @param dimIndex
     * @param membersKeySet
     * @return
     */
    public Map<MembersKey, List<ECell>> getCellByMemberMap(Map<String, Integer> dimIndex, Set<MembersKey> membersKeySet) {
        // 维度位置整体加一
        if (MapUtils.isNotEmpty(dimIndex)) {
            dimIndex.entrySet().iterator().forEachRemaining(entry -> {
                Integer integer = dimIndex.put(entry.getKey(), entry.getValue() + 1);
            });
        }

        return Collections.emptyMap();

    }

    /**
     * 遍历所有的行和列，然后去寻找符合的单元格
     * 查找出来的符合结构的单元格可能比map列表要多, resultMap返回之后需要筛选
     *
     * @param multiAreaManager       多区域管理器，可为空
     * @param dimIndex               维度编码:维度成员的位置
     * @param resultMap              按MembersKey分组后的符合的单元格列表
     * @param matchRowMap            能够符合的行
     * @param matchColMap            能够符合的列
     * @param matchRowToDimValueMap  能够符合的行的维度-维度成员
     * @param matchColumnToDimValMap 能够符合的列的维度-维度成员
     */
    protected void findMatchCells(MultiAreaManager multiAreaManager,
                                  Map<String, Integer> dimIndex,
                                  Map<MembersKey, List<ECell>> resultMap,
                                  Map<MembersKey, List<Integer>> matchRowMap,
                                  Map<MembersKey, List<Integer>> matchColMap,
                                  Map<Integer, Map<String, String>> matchRowToDimValueMap,
                                  Map<Integer, Map<String, String>> matchColumnToDimValMap) {
        for (Map.Entry<MembersKey, List<Integer>> entry : matchRowMap.entrySet()) {
            MembersKey membersKey = entry.getKey();

            List<Integer> matchRows = entry.getValue();
            List<Integer> matchCols = matchColMap.get(membersKey);
            if (CollectionUtils.isEmpty(matchRows) || CollectionUtils.isEmpty(matchCols)) {
                continue;
            }
            for (Integer matchRow : matchRows) {
                Map<String, String> rowMemberMap = matchRowToDimValueMap.get(matchRow);
                for (Integer matchCol : matchCols) {
                    Map<String, String> colMemberMap = matchColumnToDimValMap.get(matchCol);

                    colMemberMap.putAll(rowMemberMap);

                    boolean match = true;
                    for (Map.Entry<String, String> memberEntry : colMemberMap.entrySet()) {
                        String dimNum = memberEntry.getKey();
                        String memNum = memberEntry.getValue();
                        if (StringUtils.isEmpty(memNum) || !memNum.equals(membersKey.getKeys()[dimIndex.get(dimNum)])) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        ECell eCell;
                        if (multiAreaManager != null) {
                            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
                            int rowStart = valueAreaStart.getRow_start();
                            int colStart = valueAreaStart.getCol_start();

                            eCell = getECell(multiAreaManager, matchRow - rowStart, matchCol - colStart);

                            if (eCell != null) {
                                eCell.setRow(matchRow);
                                eCell.setCol(matchCol);
                            }
                        } else {
                            eCell = getECell(multiAreaManager, matchRow, matchCol);

                        }

                        if (eCell != null) {
                            List<ECell> cellList = resultMap.computeIfAbsent(membersKey, k1 -> new ArrayList<>(8));
                            cellList.add(eCell);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hook returning null here, so findMatchCells finds no cells unless overridden.
     */
    public ECell getECell(MultiAreaManager multiAreaManager, int row, int col) {
        return null;
    }

    /**
     * 统计维度成员(信息查询、条件查询)
     *
     * @param viewArea
     * @return
     */
    public ReportMemberModel getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        // Hook returning null here.
        return null;
    }

    /**
     * 获取模板缓存对象
     * 注：子类可能为报表模板
     *
     * @return
     */
    @SdkDeprecated
    @Override
    public ITemplateModel getTemplateModel() {
        return null;
    }

    public void setTemplateModel(ITemplateModel templateModel) {

    }

    /**
     * 是否需要给ITemplateModel中的TemplatePageEntity赋值
     *
     * @return
     */
    protected boolean needSetTemplatePageEntity() {
        String formId = this.getView().getFormShowParameter().getFormId();
        return "eb_executetask".equals(formId)
                || "bgm_rptpreparation".equals(formId)
                || "eb_rptpreparation_nbg".equals(formId)
                || "eb_reportbyscheme".equals(formId)
                || "eb_reportquery_new".equals(formId)
                || getIsPreview()// 预览报表的场景
                || "bgm_workbench".equals(formId)
                ;
    }

    /**
     * 给页面维中的实体维赋值为当前实体及其下有读权限的成员
     *
     * @param templateModel
     */
    public void setTemplatePageEntity(ITemplateModel templateModel) {
        if (needSetTemplatePageEntity()) {
            if (templateModel != null && CollectionUtils.isNotEmpty(templateModel.getPagemembentry())) {
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream()
                        .filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
                if (optional.isPresent()) {
                    Long viewId = StringUtils.isNotEmpty(getCurrentEntityViewId()) ? Long.parseLong(getCurrentEntityViewId()) : 0L;
                    List<Member> entityList = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, getCurrentEntityNumber(), RangeEnum.ALL.getIndex());
                    Set<Long> permEntityIds = new HashSet<>(16);
                    Long modelId = templateModel.getTemplateBaseInfo().getModelID();
                    Long bizModelId = templateModel.getTemplateBaseInfo().getBizModel();
                    if (modelId != null && bizModelId != null) {
                        Set<Long> permIds = EpmThreadLocalUtils.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, viewId, DimMembPermType.READ, true);
                        if (CollectionUtils.isNotEmpty(permIds)) {
                            permEntityIds.addAll(permIds);
                        }
                    }

                    List<IDimensionMember> dmList = entityList
                            .stream()
                            .filter(member -> {
                                if (CollectionUtils.isEmpty(permEntityIds)) {//无权限过滤过程
                                    return true;
                                }
                                return permEntityIds.contains(member.getId());
                            })
                            .map(member -> {
                                IDimensionMember dimensionMember = new DefaultDimMember();
                                dimensionMember.setId(member.getId());
                                dimensionMember.setNumber(member.getNumber());
                                return dimensionMember;
                            })
                            .collect(Collectors.toList());
                    optional.get().setMembers(dmList);
                }
            }
        }
    }

    protected void cacheTemplateModel() {

    }

    /**
     * Locks and tints the column-header band (rows from the dimension start to just above the
     * value area, all columns) and the row-header band (all rows, columns left of the value area).
     * Example: dimension row start 0 and value row start 3 tint rows 0 to 2; the corner where the
     * bands meet is set twice.
     */
    protected void rowColDimensionSpecialColor(){
            ISheet sheet = getSpreadManager().getEbook().getSheet(0);
            CellStyleInfo cellStyleInfo = getRowColDimensionAreaColor();
            int maxcol = getSpreadManager().getEbook().getSheet(0).getRealMaxCols();
            int maxrow = getSpreadManager().getEbook().getSheet(0).getRealMaxRows();
            int startcol = getSpreadManager().getEbook().getSheet(0).getValueAreaColStart();
            int startrow = getSpreadManager().getEbook().getSheet(0).getValueAreaRowStart();
            int dimStartcol = ebSpreadManager.getEbook().getSheet(0).getDimColStart();
            int dimStartrow = ebSpreadManager.getEbook().getSheet(0).getDimRowStart();
             // 行列维度区域单元格锁定并着色
             for(int row = dimStartrow; row < startrow; ++row) {
                 for(int col = dimStartcol; col < maxcol; ++col) {
                     StyleCell styleCell = (StyleCell)sheet.getECell(row, col);
                     styleCell.setLocked(true);
                     styleCell.setBackColor(cellStyleInfo.getBkc());
                 }
             }

             for(int row = dimStartrow; row < maxrow; ++row) {
                 for(int col = dimStartcol; col < startcol; ++col) {
                     StyleCell styleCell = (StyleCell)sheet.getECell(row, col);
                     styleCell.setLocked(true);
                     styleCell.setBackColor(cellStyleInfo.getBkc());
                 }
             }
        }

    /**
     * Default header-band style; subclasses can return another colour or font.
     */
    protected CellStyleInfo getRowColDimensionAreaColor(){
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc("#F3F3F5");
        cellStyleInfo.setF("10pt Microsoft YaHei");
        return cellStyleInfo;
    }

    public abstract String getDataUnit();

    public String getSettingDataUnit() {
        // Unit chosen on the page, stored per process id.
        return this.getPageCache().get("cacheDataUnit" + getProcessId());
    }

    /**
     * 设置缩进单元格的文本缩进，并记录首个缩进单元格所在列
     */
    protected void dealCellsIndent(IEbSpreadManager ebSpreadManager) {

        Map<Integer, List<ECell>> indentcells = ebSpreadManager.getIndentcells();

        if (indentcells != null && indentcells.size() > 0) {
            Integer[] col = new Integer[1];
            indentcells.entrySet().forEach(entry -> {
                List<ECell> cells = entry.getValue();
                int ti = entry.getKey();

                if (cells != null && cells.size() > 0) {
                    if (col[0] == null) {
                        col[0] = cells.get(0).getCol();
                    }
                    cells.forEach(cell -> {
                        if (cell != null) {
                            ((StyleCell) cell).setTextIndent(ti);
                        }
                    });
                }
            });
            this.cellIndetCol = col[0];
        }
    }

    /**
     * 构建spread行列维度
     *
     * @param isshowdimnumber
     */
    protected void buildSpreadRowColDimension(boolean isshowdimnumber) {
        // Boolean overload: true shows numbers, false shows names.
        buildSpreadRowColDimension(isshowdimnumber, null);

    }

    protected void buildSpreadRowColDimension(boolean isshowdimnumber, Map<String, List<PropertyObj>> propertyMap) {

        buildSpreadRowColDimension(isshowdimnumber ? MemberDisplayTypeEnum.NUMBER.getIndex() : MemberDisplayTypeEnum.NAME.getIndex(), propertyMap);
    }

    /**
     * Applies the same display type to row and column headers.
     */
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {

        MemberDisplayTypeEnum memberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(memberDisplayType);
        buildSpreadRowColDimension(memberDisplayTypeEnum, memberDisplayTypeEnum, propertyMap);
    }

    /**
     * 设置维度成员的展示类型
     * @param rowMemberDisplayTypeEnum 行区域成员展示类型
     * @param columnMemberDisplayTypeEnum 列区域成员展示类型
     * @param propertyMap 模型的属性映射关系
     */
    public void buildSpreadRowColDimension(MemberDisplayTypeEnum rowMemberDisplayTypeEnum, MemberDisplayTypeEnum columnMemberDisplayTypeEnum, Map<String, List<PropertyObj>> propertyMap) {
        cacheMemberDisplayType(rowMemberDisplayTypeEnum.getIndex());
        // Dimensions whose members show long numbers are looked up for the row display type and
        // passed to both bands.
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(rowMemberDisplayTypeEnum.getIndex(), getModelCacheHelper());
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        ebSpreadManager.setDimMemDefaultDisplayType(rowMemberDisplayTypeEnum.getIndex());

        //获取sheet1
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

        //循环获取全部非空格子
        int maxcol = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
        int maxrow = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows();

        int startcol = ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart();
        int startrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();

        List<ECell> cells = new LinkedList<>();

        //上方列维度区域
        for (int row = 0; row < startrow; row++) {
            for (int col = 0; col < maxcol; col++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                //属性单元格
                if (DimPropertyHelper.checkPropertyCell(cell) && cell.getValue() != null && cell.getUserObject("memname") != null) {
                    String memName = cell.getUserObject("memname").toString();
                    setCellValueByDisplayType(columnMemberDisplayTypeEnum.getIndex(),cell, memName, longDisplayDimNums);
                    cells.add(cell);
                }else if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf(cell.getValue()))) {//获取成员

                    String memName = Objects.isNull(cell.getUserObject("name")) ? String.valueOf(cell.getValue()) : String.valueOf(cell.getUserObject("name"));
                    setCellValueByDisplayType(columnMemberDisplayTypeEnum.getIndex(),cell, memName, longDisplayDimNums);
                    cells.add(cell);
                }

            }
        }

        //左边
        for (int row = 0; row < maxrow; row++) {
            for (int col = 0; col < startcol; col++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                //属性单元格
                if (DimPropertyHelper.checkPropertyCell(cell) && cell.getValue() != null && cell.getUserObject("memname") != null) {
                    String memName = cell.getUserObject("memname").toString();
                    setCellValueByDisplayType(rowMemberDisplayTypeEnum.getIndex(),cell, memName, longDisplayDimNums);
                    cells.add(cell);
                }else if (cell != null && cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf(cell.getValue()))) {//获取成员

                    String memName = Objects.isNull(cell.getUserObject("name")) ? String.valueOf(cell.getValue()) : String.valueOf(cell.getUserObject("name"));
                    setCellValueByDisplayType(rowMemberDisplayTypeEnum.getIndex(),cell, memName, longDisplayDimNums);

                    cells.add(cell);
                }

            }
        }
        getspreadContainer().updateCellValue2(cells);

        //存放环境缓存
        getPageCache().put("MemberDisplayType" + getProcessId(), String.valueOf(rowMemberDisplayTypeEnum.getIndex()));
        cacheSpreadManager();

    }

    /**
     * Fills the template's viewpoint with a default member for each dataset dimension not used
     * anywhere in the template (hidden, viewpoint, page, row, column or rowcol dimensions) and
     * returns false when it added any. A missing or unsaved template counts as complete. Default
     * is the short number plus "None" (e.g. "C1" gives "C1None"), or the dimension number itself
     * when the template collects new dimensions; a member that cannot be found is logged and
     * skipped without clearing the flag.
     */
    public static boolean checkDimensionisAll(ITemplateModel templateModel) {

        if (null == templateModel || null == templateModel.getTemplateBaseInfo() || 0 == templateModel.getTemplateBaseInfo().getId()) {

            return true;

        }

        IModelCacheHelper  modelCacheHelper =    ModelCacheContext.getOrCreate(templateModel.getModelId());


        Set<String> datasetDims = BgDimensionServiceHelper.getDataSetDims(templateModel.getTemplateBaseInfo().getDatasetID());


        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateModel.getTemplateBaseInfo().getDatasetID());


        Set<String> templatemodelNumbers = new HashSet<>(16);

        //隐藏维
        for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getHidedimentry()) {

            templatemodelNumbers.add(iViewPointDimensionEntry.getDimension().getNumber());

        }

        //视点维
        for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getViewpointmembentry()) {

            templatemodelNumbers.add(iViewPointDimensionEntry.getDimension().getNumber());

        }

        //页面维
        for (IPageDimensionEntry iPageDimensionEntry : templateModel.getPagemembentry()) {

            templatemodelNumbers.add(iPageDimensionEntry.getDimension().getNumber());

        }
        //行列维
        if (null != templateModel.getAreaRangeEntry()) {

            for (IDimension rowdimension : templateModel.getAreaRangeEntry().getRowdimensions()) {

                templatemodelNumbers.add(rowdimension.getNumber());

            }

            for (IDimension coldimension : templateModel.getAreaRangeEntry().getColdimensions()) {

                templatemodelNumbers.add(coldimension.getNumber());

            }

        }

        if (null != templateModel.getRowcolDims()) {

            templatemodelNumbers.addAll(templateModel.getRowcolDims());

        }

        boolean isall = true;
        for (String dimNumber : datasetDims) {

            if (templatemodelNumbers.contains(dimNumber)) {

                continue;

            }

            Dimension dimension = modelCacheHelper.getDimension(dimNumber);

            String membernumber = dimension.getShortNumber() + "None";

            if (BgmdMainSubControlHelper.getInstance().checkTemplateNewDimIsCollect(modelCacheHelper.getModelobj().getId(), templateModel.getTemplateBaseInfo().getId())) {
                membernumber = dimension.getNumber();
            }

            Member none_member = modelCacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), membernumber);


            if (null == none_member) {

                log.info("Dimension: " + dimension.getNumber() + " not search which number = ：" + membernumber);
                continue;

            }

            IViewPointDimensionEntry viewdimension = new DefaultViewPointDimensionEntry();
            IDimension dimension1 = new DefaultDimension();

            dimension1.setId(dimension.getId());
            dimension1.setName(dimension.getName());
            dimension1.setNumber(dimension.getNumber());
            dimension1.setDSeq(dimension.getSeq());
            viewdimension.setDimension(dimension1);

            IDimensionMember dimensionmember = new DefaultDimMember();

            dimensionmember.setNumber(none_member.getNumber());
            dimensionmember.setName(none_member.getName());
            dimensionmember.setId(none_member.getId());

            viewdimension.setMember(dimensionmember);

            templateModel.addViewpointmembentry(viewdimension);

            isall = false;


        }


        return isall;

    }

	/**
	 * 注册快捷键
	 */
	protected void regShortcutKey() {

		getspreadContainer().setShortcutKey(new Shortcut("pageCacheQuery", "P", true, true, true, false));
		getspreadContainer().setShortcutKey(new Shortcut("enableLogCache", "E", true, true, true, false));
		getspreadContainer().setShortcutKey(new Shortcut("tempateDataSave", "D", true, true, true, false));
		getspreadContainer().setShortcutKey(new Shortcut("forceReleaseMutexCurrentUser", "R", true, true, true, false));
		getspreadContainer().setShortcutKey(new Shortcut("forceReleaseMutex", "M", true, true, true, false));

		getspreadContainer().setShortcutKey(new Shortcut("closeHiddenTotalEmptyRow", "H", true, true, true, false));
	}

	/**
	 * 快捷键 D：打开模板数据保存界面
	 * 
	 * @param args
	 */
	public void tempateDataSave(Object args) {
		try {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eb_templatedatasave");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("templateid",
					getView().getFormShowParameter().getCustomParam("templateid"));
			this.getView().showForm(formShowParameter);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 强制清空报表互斥锁
	 * 
	 * @param args
	 */
	public void forceReleaseMutex(Object args) {
		// true releases the report mutex for all holders, false only the current user's, as the
		// two success messages state.
		AppCacheMutexRequestService appCacheMutexRequestService = new AppCacheMutexRequestService(getView(), "eb_rpt_mutexkey");
		appCacheMutexRequestService.forceReleaseMutex(true);
		getView().showSuccessNotification(ResManager.loadKDString("强制清空报表互斥锁成功。", "AbstractReportPlugin_29", "epm-eb-spread", new Object[0]));
	}

	/**
	 * 强制清空当前用户所持有的报表互斥锁
	 * 
	 * @param args
	 */
	public void forceReleaseMutexCurrentUser(Object args) {
		AppCacheMutexRequestService appCacheMutexRequestService = new AppCacheMutexRequestService(getView(), "eb_rpt_mutexkey");
		appCacheMutexRequestService.forceReleaseMutex(false);
		getView().showSuccessNotification(ResManager.loadKDString("强制清空当前用户所持有的报表互斥锁成功。", "AbstractReportPlugin_30", "epm-eb-spread", new Object[0]));
	}

	/**
	 * 快捷键 P：显示页面缓存内容
	 * 
	 * @param args
	 */
	public void pageCacheQuery(Object args) {
		try {
			IPageCache pageCache = getView().getService(IPageCache.class);
			if (pageCache != null) {
				Map<String, String> map = pageCache.getAll();
				boolean onlyPrintLogCache = logCacheEnabled();
				boolean isPageCacheQuery = "true".equals(map.get("pageCacheQuery"));
				StringBuilder sb = new StringBuilder();
				char char_eq = '=';
				char char_semicolon = ';';
				map.entrySet().forEach(entry -> {
					if(!onlyPrintLogCache
							|| onlyPrintLogCache&&entry.getKey().startsWith("enableLogCache")) {

						sb.append(entry.getKey()).append(char_eq).append(entry.getValue()).append(char_semicolon);
					}
				});

				FormShowParameter formparam = new FormShowParameter();
				formparam.setFormId("eb_crossdiminfo");
				formparam.setParentPageId(getView().getPageId());
				formparam.getOpenStyle().setShowType(ShowType.Modal);
				formparam.setCaption("Message");
				formparam.setCustomParam("showMessage", sb.toString());
				this.getView().showForm(formparam);
			}
		}catch (Exception e){
			throw new KDBizException(e.getMessage());
		}
	}
	/**
	 * 只是打印enable LogCache生效期间的日志（目的是在场景多，日志多的条件下，选择性输出日志信息）
	 * @param args
	 */
	public void enableLogCache(Object args){
		// Toggles the flag checked by logCacheEnabled and pageCacheQuery.
		if(logCacheEnabled()){
			getPageCache().put("enableLogCache","false");
			getView().showTipNotification("Disable LogCache.");
		}else {
			getPageCache().put("enableLogCache","true");
			getView().showTipNotification("Enable LogCache.");
		}
	}
	/**
	 * 切换是否关闭隐藏空合计行
	 * @param args
	 */
	public void closeHiddenTotalEmptyRow(Object args){
		// Toggles the page-cache flag read by closeHiddenTotalEmptyRow().
		if(closeHiddenTotalEmptyRow()){
			getPageCache().put("closeHiddenTotalEmptyRow","false");
			getView().showTipNotification("on  hiddenEmptyTotalRow.");
		}else {
			getPageCache().put("closeHiddenTotalEmptyRow","true");
			getView().showTipNotification("close hiddenEmptyTotalRow.");
		}
	}

	public boolean closeHiddenTotalEmptyRow(){
		return "true".equals(getPageCache().get("closeHiddenTotalEmptyRow"));
	}

	public boolean logCacheEnabled(){
		return "true".equals(getPageCache().get("enableLogCache"));
	}

	/**
	 * 注冊自定義控件
	 */
	public void addF7IntoCustoms() {
		getView().addCustomControls(new String[] { "cellf7" });
	}

	public boolean isModified() {
		return false;
	}

	public void setModified(boolean modified) {
		return;
	}

	public boolean saveReportData() {
		// afterSaveReoprt runs even when the pre-check refuses, receiving false.
		boolean canSave = beforeSaveReport();
		boolean saveSuss = false;
		if (canSave)
			saveSuss = beginSaveReportData();
		afterSaveReoprt(saveSuss);
		return saveSuss;
	}

	/**
	 * 制定默认维度 f7 的field_key与维值 mapping
	 * 
	 * @param defaultDimMember <sys_dim_number,mem_value_id>
	 */
	public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
		return;
	}

	/**
	 * value:memberlongnumber
	 */
	public void setCellMember(Map<String, String> cellMember) {
		return;
	}

	public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
		return;
	}

	/**
	 * 常规f7 滤镜处理的入口
	 */
	public void beforeF7Select(BeforeF7SelectEvent event) {
		return;
	}

	/**
	 * 维值更改刷新
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (key != null && key.startsWith("ebf7_")) {
			String curFormId = getView().getFormShowParameter().getFormId();
			Boolean isReportQueryPro = "eb_reportqueryprocess".equals(curFormId);
			// 非查询态reportqueryprocess，如果新值是null 强制填写回旧值
			if (!isReportQueryPro) {
				DynamicObject oldValueObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
				if(e.getChangeSet()[0].getNewValue() == null) {
					getModel().setValue(key, oldValueObj.getLong("id"));
					return;
				}
			}

			Boolean isChanged =  e.getChangeSet()[0].getNewValue() ==  e.getChangeSet()[0].getOldValue();
			if (isChanged) {
				// 选择的值没有改变
				return;
			}

			// 判断是否触发重新加载
			Boolean isFire = isFireChanged(key);
			// 非查询态ReportQueryProcess,如果有变化，则全部触发
			if (isReportQueryPro && !isFire) {
				return;
			}

			getView().getPageCache().put("clickdimkey", key);
			refreshWhenPageDimChanged(e);

		}
	}

	/**
	 * 是否触发监控 f7 change
	 * 以 _row、_col、_page 结尾的控件不触发，其他触发
	 * 
	 * @param controlKey
	 * @return
	 */
	private Boolean isFireChanged(String controlKey) {
		Boolean result = true;
		String suffix = getCtrlKeySuffix(controlKey);

		if ("page".equals(suffix)
				|| "row".equals(suffix)
				|| "col".equals(suffix)) {
			result = false;
		}
		return result;
	}

	/**
	 * 根据 ctrlkey ,取得key 后缀
	 * @param ctrlKey
	 * @return
	 */
	public String getCtrlKeySuffix(String ctrlKey) {
		// Without an underscore lastIndexOf returns -1, so the whole key is returned.
		int pos = ctrlKey.lastIndexOf("_");
		return ctrlKey.substring(pos + 1);
	}

	/**
	 * The F7-key-to-dimension mapping comes from a form-specific page-cache entry, then the
	 * f7_mapping_key custom parameter; nothing found gives an empty map, never null.
	 */
	public Map<String, String> getDimMapping() {
		String f7serial = "";
		if ("eb_reportqueryprocess".equals(getView().getFormShowParameter().getFormId())) {
			log.info("report_getDimMapping :"+"cache_f7key_dim_map");
			f7serial = getPageCache().get("cache_f7key_dim_map");
		} else {
			f7serial = getPageCache().get("f7_mapping_cache");
			log.info("report_getDimMapping :"+"f7_mapping_key");
		}

		if (f7serial == null) {
			f7serial = (String) getView().getFormShowParameter().getCustomParam("f7_mapping_key");
		}
Map<String, String> dim_f7Key = new HashMap<String, String>();
		if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
			dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
		}
		return dim_f7Key;
	}

	/**
	 * 页面维度值变化后，重新计算默认维度成员并刷新页面
	 * @param e
	 */
	protected void refreshWhenPageDimChanged(PropertyChangedArgs e) {

		String key = e.getProperty().getName();
		Boolean isDyType = e.getChangeSet()[0].getNewValue() instanceof DynamicObject;
		if (!isDyType) {
			return;
		}
		DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (newValueObj == null) {
			return;
		}

		Map<String, String> mapping = getDimMapping();
		if (mapping == null) {
			throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。", "AbstractReportPlugin_10", "epm-eb-spread", new Object[0]));
		}
		Map<String, Long> defaultDimMember = new HashMap<String, Long>(16);

		String baseKey = getF7BaseKey(key);
		DynamicObject finalNewValueObj = newValueObj;
		Map<String, String> defaultDimMemberLog = new HashMap<String, String>(16);

		log.info("report_refreshWhenPageDimChanged_params:"+"controlkey:"+key+"---formId:"+getView().getFormShowParameter().getFormId()+"---DimMapping:"+SerializationUtils.toJsonString(mapping)+"---baseKey:"+baseKey+"--- newValueID:"+finalNewValueObj.getLong("id"));
		mapping.forEach((f7key, dimnumber) -> {
			// key 维度mapping
			if (f7key.equals(key)) {
				defaultDimMember.put(dimnumber, finalNewValueObj.getLong("id"));
				defaultDimMemberLog.put(dimnumber, finalNewValueObj.getLong("id")+"_"+finalNewValueObj.getString("number"));
			} else {
				DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7key);
				if (dynamicObject != null) {
					defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
					defaultDimMemberLog.put(dimnumber, dynamicObject.getLong("id")+"_"+dynamicObject.getString("number"));
				}
			}
			// Stripping _row, _col or _page lets every entity F7 variant pass its filter on; the
			// check runs once per mapping entry, and setExtraQfilter is a no-op here.
			if (baseKey.equals("ebf7_entity")) {
				BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(key);
				if (basedataEdit != null && basedataEdit.getQFilter() != null) {
					Map<String, QFilter> extraQfilter = new HashMap<>();
					extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
					setExtraQfilter(extraQfilter);
				}
			}

		});
		log.info("report_refreshWhenPageDimChanged:"+SerializationUtils.toJsonString(defaultDimMemberLog));
		getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));

		// 刷新页面
		afterCreateNewData(null);

		// 滤镜
		String memberCacheStr = getPageCache().get(getProcessId() + "filterMemberCache");
		Map<String, List<MemberCondition>> memberCacheMap = new HashMap<String, List<MemberCondition>>(16);
		if (kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)) {
			memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
		}
		setFilterMemberMap(Collections.singletonList(memberCacheMap));
		handleFilterHidden(getFilterWithFilterAndCentralized());
		switchAdjustRecordPanel();
	}

	protected abstract void switchAdjustRecordPanel();

	/**
	 * 根据维度映射做相应的业务逻辑校验
	 * @param view
	 * @param dimMapping 所需维度条件封装数据
	 */
	protected abstract void checkDimsRelation(IFormView view, IModelCacheHelper modelCacheHelper, Map<String, String> dimMapping,IEbSpreadManager spreadManager);


	/**
	 * 是否隐藏空白行
	 * 
	 * @return
	 */
	public boolean isHideEmptyRowsOn() {
		// The cached visibility flag "false" means empty rows are hidden; an absent flag means
		// they are shown.
		return "false".equalsIgnoreCase(getPageCache().get("isEmptyrowsVisible"));
	}

	/**
	 * 重置 隐藏空白行
	 */
	public void resetHideEmptyRows() {
		getPageCache().remove("isEmptyrowsVisible");
	}

	/**
	 * 是否隐藏空白列
	 * 
	 * @return
	 */
	public boolean isHideEmptyColsOn() {
		return "false".equalsIgnoreCase(getPageCache().get("isEmptycolsVisible"));
	}

	/**
	 * 重置 隐藏空白列
	 */
	public void resetHideEmptyCols() {
		getPageCache().remove("isEmptycolsVisible");
	}

	/**
	 * 查询界面下，按缓存设置隐藏空白行列
	 */
	public void setEmptyRowColVisiable() {

		// Applies cached empty-row and empty-column hiding only on the query-process form; the
		// hide methods are empty here.
		if (isReportQueryProcess()) {

			if (isHideEmptyRowsOn()) {
				hideShowEmptyRows(false);
			}
			if (isHideEmptyColsOn()) {
				hideShowEmptyCols(false);
			}
		}
	}

	/**
	 * 是否在 ReportQueryProcess报表菜单查询界面
	 * 
	 * @return
	 */
	public boolean isReportQueryProcess() {
		return "eb_reportqueryprocess".equals(getView().getFormShowParameter().getFormId());
	}

	/**
	 * 是否在报表分析界面
	 * 
	 * @return
	 */
	public boolean isReportAnalySis() {
		return "eb_reportanalysis".equals(getView().getFormShowParameter().getFormId());
	}

	/**
	 * 根据参数 显示或隐藏所有空行
	 * 
	 * @param isVisible 是否显示行
	 */
	public void hideShowEmptyRows(boolean isVisible) {

	}

	/**
	 * 根据参数 显示或隐藏所有空列
	 * 
	 * @param isVisible 是否显示列
	 */
	public void hideShowEmptyCols(boolean isVisible) {

	}

	/**
	 * 根据控制key, 取得基础key
	 * @param ctrlKey
	 * @return
	 */
	public String getF7BaseKey(String ctrlKey) {

		// Example: "ebf7_entity_row" gives "ebf7_entity", while "ebf7_entity" stays unchanged
		// because "entity" is not one of the three suffixes.
		String baseKey = ctrlKey;
		int lastPos = ctrlKey.lastIndexOf("_");
		String suffix = ctrlKey.substring(lastPos + 1);
		if (suffix.equals("row")
				|| suffix.equals("col")
				|| suffix.equals("page")) {
			baseKey = ctrlKey.substring(0, lastPos);
		}

		return baseKey;
	}


	/**
	 * 保存后要进入的方法
	 */
	public void afterSaveReoprt(boolean saveSuss) {
		// Only a successful save closes the rule panel and stores the manager.
		if (saveSuss) {
			changeSplRuleStatus(true, true);
			cacheSpreadManager();
		}
	}

	/**
	 * 保存前执行的表单判断
	 */
	public boolean beforeSaveReport() {
		return true;
	}

	/**
	 * 统一调用保存方法
	 */
	public boolean beginSaveReportData() {
		return true;
	}

	/**
	 * 保存数据
	 * 
	 * @param pageViewMemberMap
	 * @return 是否保存成功
	 */
	public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
		return true;
	};

	/**
	 * 各类错误是否已提示过
	 */
	boolean checkErrorDisplayed_double = false;
	boolean checkErrorDisplayed_exceedRange = false;
	boolean checkErrorDisplayed_date = false;
	boolean checkErrorDisplayed_text = false;

	/**
	 * 检查是否数字
	 * 
	 * @param cellValueEvent
	 */
	public boolean checkDataIsDouble(CellValueEvent cellValueEvent) {
		Object value = cellValueEvent.getNewValue();
		if (value == null) {
			return true;
		}
		//如果是科学计数法的字符串 取出来会是错误的数值
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent text such as "1E+3", which the pattern would reject.
			value = ((BigDecimal) value).toPlainString();
		}
		
		boolean isDouble = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$").matcher(String.valueOf(value)).find();
		if (!isDouble) {
			isDouble = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$").matcher(String.valueOf(value) + ".0").find();
			if (!isDouble) {
				cellValueEvent.setSetValueNull(true);
				if (!checkErrorDisplayed_double) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前单元格只能填入数字，请重新填入。", "AbstractReportPlugin_13", "epm-eb-spread", new Object[0]));
					checkErrorDisplayed_double = true;
				}
				return false;
			}
		}

		BigDecimal tmpValue = null;
		try {
			tmpValue = new BigDecimal(String.valueOf(value));

			if (tmpValue.compareTo(BgConstant.MAX_VALUE) <= 0 && tmpValue.compareTo(BgConstant.MIN_VALUE) >= 0) {
				return true;
			}

			cellValueEvent.setSetValueNull(true);
			// The tip shows the value without trailing zeros, e.g. 1.500E+20 appears as
			// 150000000000000000000.
			String valueStr = tmpValue.stripTrailingZeros().toPlainString();
			if (!checkErrorDisplayed_exceedRange) {
				this.getView().showTipNotification(
						ResManager.loadResFormat("当前单元格填入的数值(%1)超出范围，请重新填入。", "AbstractReportPlugin_14", "epm-eb-spread", new Object[]{valueStr}));
				checkErrorDisplayed_exceedRange = true;
			}
			return false;
		} catch (Exception ex) {
			cellValueEvent.setSetValueNull(true);
			if (!checkErrorDisplayed_double) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前单元格只能填入数字，请重新填入。", "AbstractReportPlugin_13", "epm-eb-spread", new Object[0]));
				checkErrorDisplayed_double = true;
			}
			return false;
		}
	}

	/**
	 * 检查是否日期
	 * 
	 * @param cellValueEvent
	 */
	public boolean checkDataIsDate(CellValueEvent cellValueEvent) {
		// Accepts null and "/OADate" values; anything else must parse with a non-lenient
		// yyyy/MM/dd format, or the cell is marked to be nulled and false is returned.
		boolean convertSuccess = true;
		if (cellValueEvent.getNewValue() == null) {
			return true;
		}
		String values = String.valueOf(cellValueEvent.getNewValue());
		if (values.startsWith("/OADate")) {
			return true;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		try {
			format.setLenient(false);
			format.parse(String.valueOf(cellValueEvent.getNewValue()));
		} catch (ParseException e) {
			convertSuccess = false;
			cellValueEvent.setSetValueNull(true);
			if (!checkErrorDisplayed_date) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前单元格只能日期类型，如2019/09/10，请重新填入。", "AbstractReportPlugin_15", "epm-eb-spread", new Object[0]));
				checkErrorDisplayed_date = true;
			}
		}
		return convertSuccess;
	}
	/**
	 * 检查是否日期
	 * 
	 * @param value
	 */
	public boolean checkDataIsDate(Object value) {
		if (value == null) {
			return true;
		}
		String values = String.valueOf(value);
		if (values.startsWith("/OADate")) {
			return true;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		try {
			format.setLenient(false);
			format.parse(values);
		} catch (ParseException e) {
			throw new KDBizException(ResManager.loadKDString("日期类型单元格格式不对，请重新输入格式如2019/09/10。",
					"AbstractReportPlugin_40", "epm-eb-spread", new Object[0]));
		}
		return true;
	}

	/**
	 * 检查填入的字串是否超出单元格长度(600字符)，超出则截断
	 *
	 * @param cellValueEvent
	 */
	public boolean checkTextIsValid(CellValueEvent cellValueEvent) {
		int maxLength = 600;
		Object value = cellValueEvent.getNewValue();
		if (value != null && value.toString().length() > maxLength) {
			cellValueEvent.resetValue(value.toString().substring(0, maxLength));
			if (!checkErrorDisplayed_text) {
				this.getView().showTipNotification(
						ResManager.loadResFormat("当前单元格填入的文本超出%1字符，将只保存前%1字符。",
								"AbstractReportPlugin_38", "epm-eb-spread", new Object[]{String.valueOf(maxLength), String.valueOf(maxLength)}));
				checkErrorDisplayed_text = true;
			}
		}
		return true;
	}
	@Override
	public void viewAttchement(Object args) {
		showAttchement(args);
	}

	@Override
	public void showAttchement(Object args) {
		String pointStr =  getSpreadSelector().getStartPosition();
		if (pointStr == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效单元格。", "AbstractReportPlugin_16", "epm-eb-spread", new Object[0]));
			return;
		}
		showAttchement(pointStr, "callback_upload_cell_attchement", AttachementTypeEnum.CELL.getValue());
	}

	public void showAttchement(String membersKey, String callbackId, String type) {

		// Read-only on the report query form and when opened from a relation graph.
		showAttchement(membersKey, callbackId, type, isReportQuery() || isFromRelationGraph());
	}

	private boolean isFromRelationGraph() {
		String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
		return StringUtils.isNotEmpty(idstr);
	}
	
	/**
	 * Cell attachments are keyed by the cell's sorted dimension-member JSON, while other types use
	 * the key given. getMemberMapByCell("") returns an empty map here, so cell attachments stop
	 * with a tip unless overridden. An existing record opens for editing; without one, only edit
	 * statuses 1 and -3 may create one.
	 */
	public void showAttchement(String membersKey, String callbackId, String type, Boolean readOnly)
	{
		String memberskey = "";
		if (AttachementTypeEnum.CELL.getValue().equals(type)){
			Map<String, String> memMap = getMemberMapByCell("");
			if (memMap == null || memMap.size() == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("选中单元格没有完整的维度组合，请检查。", "AbstractReportPlugin_17",
								"epm-eb-spread", new Object[0]));	
				return;
			}

			memMap = AttachmentHelper.sortDimNumByKey(memMap);
			memberskey = SerializationUtils.toJsonString(memMap);
		}else{
			
			memberskey = membersKey;
		}
		
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("eb_reportattachment");
		
		Long modelId = 0L;
		Long templateId = 0L;
		Long dataSetId = 0L;
		modelId = this.getTemplateModel().getModelId();
		templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
		dataSetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
		
		Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
		Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
		Object pk = this.getAttachementPk(this.getTemplateModel().getModelId(), reportProcessId, memberskey, type);
		int canStatus = canEditAttachement(reportProcessId, approveBillId);
		if(pk != null){
			param.setPkId(pk);
		} else if(canStatus == 1 || canStatus == -3){
			//无附件信息，且可编辑状态
		} else {
			getView().showTipNotification(ResManager.loadKDString("没有附件信息", "AbstractReportPlugin_18", "epm-eb-spread", new Object[0]));	
			return;
		}
		
		Map<String, Object> params = new HashMap<String, Object>(8);
		param.setCustomParams(params);
		
		params.put("modelId", modelId);
		params.put("templateId", templateId);
		params.put("dataSetId", dataSetId);
		params.put("reportprocess", reportProcessId);
		params.put("processtype", this.getProcessType());
		params.put("memberskey", memberskey);
		params.put("type", type);
		params.put("readonly", readOnly);
		params.put("taskApproveBill", approveBillId);
		
		// The close callback goes to the plugin named in the page cache, or the first registered
		// plugin; the key is cached for that callback.
		String plugin=this.getPageCache().get("thisPluginNameKey");
		IFormPlugin formPlugin=getFormPlugin(plugin);
		log.info("showAttchement: formPlugin{} ,callbackId：{}", formPlugin, callbackId);
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callbackId);
		param.setCloseCallBack(closeCallBack);
		param.setCaption(ResManager.loadKDString("附注及附件", "AbstractReportPlugin_19", "epm-eb-spread", new Object[0]));	
		this.getPageCache().put("memberskey", memberskey);
		this.getView().showForm(param);
	}

	/**
	 * Cell attachments are scoped by model, others by report process; newest first by modify time,
	 * the first record whose stored key contains the given key wins.
	 */
	public Object getAttachementPk(long modelid, long reportProcessId, String memberskey, String type){
		Object pk = null;
		List<QFilter> filters = new ArrayList<QFilter>(16);
		filters.add(new QFilter("type", "=", type));
		if(AttachementTypeEnum.CELL.getValue().equals(type)){
			filters.add(new QFilter("modelid", "=", modelid));
		} else {
			filters.add(new QFilter("reportprocess", "=", reportProcessId));
		}
		
		DynamicObjectCollection doc = QueryServiceHelper.query(
				"eb_reportattachment", "id,memberskey", filters.toArray(new QFilter[filters.size()]), "modifytime desc");
		if(doc != null && doc.size() > 0){
			Optional<DynamicObject> first = doc.stream().filter(e->e.getString("memberskey")!=null&&e.getString("memberskey").contains(memberskey)).findFirst();
			if (first.isPresent()){
				DynamicObject dynamicObject = first.get();
				pk = dynamicObject.getLong("id");
			}
		}
		return pk;
	}
	
	@Override
	public void deleteAttchement(Object args){
		this.getProcessId();
		Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
		int startRow=getSpreadSelector().getStartRow();
		int startCol=getSpreadSelector().getStartCol();
		int endRow=getSpreadSelector().getEndRow();
		int endCol=getSpreadSelector().getEndCol();
		List<String> membersKeyMapList = new ArrayList<String>(16);
		List<Map<String, String>> rangeList = new ArrayList<Map<String,String>>(16);
		for(int i=startRow;i<=endRow;i++){
			for(int j=startCol;j<=endCol;j++){
				Map<String, String> memberMapByCell = getMemberMapByCell(i, j);
				if (memberMapByCell == null || memberMapByCell.size() == 0) {
					continue;
				}
				Map<String, String> stringStringMap = AttachmentHelper.sortDimNumByKey(memberMapByCell);
				membersKeyMapList.add(SerializationUtils.toJsonString(stringStringMap));
				HashMap<String, String> rangeMap = new HashMap<>(1);
				rangeMap.put(String.valueOf(i),String.valueOf(j));
				rangeList.add(rangeMap);
			}
		}
		
		if (CollectionUtils.isEmpty(membersKeyMapList)) {
			getView().showTipNotification(
					ResManager.loadKDString("选中单元格没有完整的维度组合，请检查。", "AbstractReportPlugin_17",
							"epm-eb-spread", new Object[0]));
			return;
		}

		Boolean canDel = canDelAttachement(reportProcessId);
		if(!canDel){
			getView().showTipNotification(ResManager.loadKDString("该报表实例已提交，不允许删除附件。", "AbstractReportPlugin_22", "epm-eb-spread", new Object[0]));
			return;
		}
		
		String pointStr = getSpreadSelector().getStartPosition();
		if (StringUtils.isEmpty(pointStr)){
			return;
		}
		
		String plugin=this.getPageCache().get("thisPluginNameKey");
		IFormPlugin formPlugin=getFormPlugin(plugin);
		if(formPlugin!=null){
			String confirmStr = ResManager.loadKDString("是否要删除单元的附件和描述，删除后数据将无法恢复，请确认。", "AbstractReportPlugin_23",
					"epm-eb-spread", new Object[0]);
			
			this.getView().getPageCache().put("ContextMenuItems_Del_CellAttachement", SerializationUtils.toJsonString(membersKeyMapList));
			this.getView().getPageCache().put("ContextMenuItems_Del_CellAttachement_Range", SerializationUtils.toJsonString(rangeList));
			this.getView().showConfirm(confirmStr, MessageBoxOptions.YesNo,
				new ConfirmCallBackListener("callback_delete_cell_attachement", formPlugin));
		}
	}

	/**
	 * A named plugin is fetched by name; without a name the first registered plugin is used, and
	 * null is returned when none exists.
	 */
	private IFormPlugin getFormPlugin(String pluginName) {
		IFormPlugin plugin = null;
		FormViewPluginProxy pluginProxy = this.getView().getService(FormViewPluginProxy.class);
		if(StringUtils.isNotEmpty(pluginName)){
			plugin = pluginProxy.getPlugin(pluginName);
		}else if(pluginProxy!=null&&pluginProxy.getPlugIns().size()>0){
			plugin=pluginProxy.getPlugIns().get(0);
		}
		log.info("abstractreport_getFormPlugin:"+pluginName);
		return plugin;
	}


	/**
	 * Deletes every matching-scope record whose stored key contains memberskey and returns the
	 * deleted count, or 0 when none match.
	 */
	public int doDeleteAttchement(String memberskey, String type)
	{
		List<QFilter> filters = new ArrayList<QFilter>(8);
		if(AttachementTypeEnum.CELL.getValue().equals(type)){
			filters.add(new QFilter("modelid", "=", this.getTemplateModel().getModelId()));
		} else {
			filters.add(new QFilter("reportprocess", "=", this.getProcessId()));
		}
		filters.add(new QFilter("type", "=", type));
		DynamicObjectCollection doc = QueryServiceHelper.query(
				"eb_reportattachment", "id,memberskey", filters.toArray(new QFilter[filters.size()]));
		if(doc != null && doc.size() > 0){
			Set<Object> pks = doc.stream()
					.filter(e->e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey))
					.map(d->d.getLong("id")).collect(Collectors.toSet());
			if(pks != null && pks.size() > 0){
				return DeleteServiceHelper.delete("eb_reportattachment",
						new QFilter[]{new QFilter("id", "in", pks)});
			}
		}
		return 0;
	}


	/**
	 * Unlike doDeleteAttchement, a record is deleted only when its stored key equals one of the
	 * listed keys exactly.
	 */
	public int batchDeleteAttchement(List<String> memberskeyList, String type) {
		List<QFilter> filters = new ArrayList<QFilter>(8);
		if(AttachementTypeEnum.CELL.getValue().equals(type)){
			filters.add(new QFilter("modelid", "=", this.getTemplateModel().getModelId()));
		} else {
			filters.add(new QFilter("reportprocess", "=", this.getProcessId()));
		}
		filters.add(new QFilter("type", "=", type));
		DynamicObjectCollection doc = QueryServiceHelper.query(
				"eb_reportattachment", "id,memberskey", filters.toArray(new QFilter[filters.size()]));
		if(doc != null && doc.size() > 0){
			Set<Long> pks = doc.stream()
					.filter(e->e.getString("memberskey") != null && memberskeyList.contains(e.getString("memberskey")))
					.map(d->d.getLong("id")).collect(Collectors.toSet());
			if(pks != null && pks.size() > 0){
				return DeleteServiceHelper.delete("eb_reportattachment",
						new QFilter[]{new QFilter("id", "in", pks)});
			}
		}
		return 0;
	}

	public DynamicObject getTaskProcessStatus(long taskProId){
		DynamicObject taskProDy = null;
		List<QFilter> filters = new ArrayList<QFilter>(1);
		filters.add(new QFilter("id", "=", taskProId));
		taskProDy = QueryServiceHelper.queryOne(
				"eb_taskprocess", "state,executor", filters.toArray(new QFilter[filters.size()]));
		return taskProDy;
	}
	
	public int canEditAttachement(long reportProcessId){
		Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
		return canEditAttachement(reportProcessId, approveBillId);
	}
	
	/**
	 * 附件编辑状态：1 可编辑，-3 审批调整中可编辑，-1 已完成/提交，0 实例不存在
	 */
	public int canEditAttachement(Long reportProcessId, Long approveBillId){
		int status = 1;
		Long modelId = (Long) CommonServiceHelper.getValueFromDB("eb_reportprocess", "model", "id", new Object[]{reportProcessId});
		
		if (isEmpty(modelId))
		{
			return 0;
		}
		
		String statusFlag = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId, approveBillId);
		//若已完成，不可编辑
		if(BgTaskStateEnum.UNDERWAY.getNumber().equals(statusFlag) || BgTaskStateEnum.COMPLETED.getNumber().equals(statusFlag) || isReportQuery()){
			//审批调整下调整过程中可编辑
			boolean approveEdit = ApproveAdjustUtils.getInstance().approveAdjust(modelId,reportProcessId, getView(),approveBillId, false);
			if (BgTaskStateEnum.UNDERWAY.getNumber().equals(statusFlag) && approveEdit) {
				status = -3;
			} else {
				status = -1;//已完成/提交状态
			}
			
		}
		
		return status;
	}

	/**
	 * Refuses with a message for statuses -1, -2 and 0; statuses 1 and -3 allow deletion.
	 */
	public Boolean canDelAttachement(long reportProcessId){
		int canStatus = canEditAttachement(reportProcessId);
		if(canStatus == -1){
			this.getView().showMessage(ResManager.loadKDString("该报表已提交，不允许删除。", "AbstractReportPlugin_24",
					"epm-eb-spread", new Object[0]));
			return false;
		} else if(canStatus == -2){
			this.getView().showMessage(ResManager.loadKDString("当前用户为非分配人，不允许删除。", "AbstractReportPlugin_25",
					"epm-eb-spread", new Object[0]));
			return false;
		} else if(canStatus == 0){
			this.getView().showMessage(ResManager.loadKDString("当前实例不存在。", "AbstractReportPlugin_26",
					"epm-eb-spread", new Object[0]));
			return false;
		}
		
		return true;
	}
		
	public String getTaskProAttachementCacheKey(Long reportProcessId) {
		// Example: process id 123 gives the key "123_TaskProAttachementCacheKey".
		return String.format("%s_TaskProAttachementCacheKey", reportProcessId);
	}
	
	public String getAttachementStatus(Long taskProId) {
		String cacheKey = getTaskProAttachementCacheKey(taskProId);
		String content = "";
		if(!StringUtils.isEmpty(cacheKey)) {
			content = this.getPageCache().get(cacheKey);
		}
		return content;
	}
	public void setStatusBarContent(String status, String cellMsg, String convertStatus){
		// Report processes use current_report_id for the attachment status key; other types use
		// processId.
		Long processId = ProcessTypeEnum.REPORT.getNumber().equals(getProcessType()) ? IDUtils.toLong(this.getPageCache().get("current_report_id")) : getProcessId();
		String attachementContent =getAttachementStatus(processId);
		setStatusBarContent(attachementContent, status, cellMsg, convertStatus);
	}
	
	/**
	 * 状态栏信息设置
	 * @param attachementContent
	 * @param status
	 * @param cellMsg
	 * @param convertStatus
	 */
	public void setStatusBarContent(String attachementContent, String status, String cellMsg, String convertStatus){
		// getDataUnit must return integer text, since it is parsed with Integer.parseInt to find
		// the unit name.
		String unit=ResManager.loadResFormat("单位：%1", "AbstractReportPlugin_34", "epm-eb-spread", new Object[] { ReportHelper.getDataUnitName(Integer.parseInt(getDataUnit())) });
 		this.getspreadContainer().setDisplayContent(attachementContent, status, cellMsg, convertStatus, unit);
	}
	
	/**
	 * Template-type attachments of this model and report process are checked for a stored key
	 * containing membersKey; the resulting has/no-attachment text is cached and written to the
	 * status bar with the other fields empty.
	 */
	public void setTaskAttachementTag(long reportProcessId, String membersKey){
		
		List<QFilter> filters = new ArrayList<QFilter>(8);
		filters.add(new QFilter("modelid", "=", this.getModelCacheHelper().getModelobj().getId()));
		filters.add(new QFilter("reportprocess", "=", reportProcessId));
		filters.add(new QFilter("type", "=", AttachementTypeEnum.TEMPLATE.getValue()));
		boolean isShowAttachememt = false;
		DynamicObjectCollection doc = QueryServiceHelper.query(
				"eb_reportattachment", "memberskey", filters.toArray(new QFilter[filters.size()]));
		if(doc != null && !doc.isEmpty()){
			isShowAttachememt = doc.stream()
					.anyMatch(e->e.getString("memberskey") != null && e.getString("memberskey").contains(membersKey));
		}
		String attacheCacheKey = getTaskProAttachementCacheKey(reportProcessId);
	    String content=isShowAttachememt?ResManager.loadKDString("有附件", "AbstractReportPlugin_27",
				"epm-eb-spread", new Object[0]):ResManager.loadKDString("无附件", "AbstractReportPlugin_28",
						"epm-eb-spread", new Object[0]);
		this.getPageCache().put(attacheCacheKey, content);
		setStatusBarContent(content, "", "", "");
	}
	
	/**
	 * Numbers the manager's dimensions from 1 in its map's iteration order, e.g. Entity 1 and
	 * Account 2; slot 0 is left for getDimNumbers to keep empty.
	 */
	public Map<String,Integer> getDimIndex(){
		Map<String, Set<String>> alldimensionWithMembers = getSpreadManager().getAlldimensionWithMembers();
		int[] index = {1};
		Map<String,Integer> dimindexs=new LinkedHashMap<String, Integer>(16);
		alldimensionWithMembers.forEach((key,value)->{
			dimindexs.put(key, index[0]);
			index[0]++;
		});
		
		return dimindexs;
	}

    /**
	 * 获取维度编码，写入membersKey，并返回指标数据类型
	 */
	public String getDimNumbers(MembersKey membersKey
			,Map<String, Integer> dimindexs , List<String> row_dimnums, List<String> col_dimnums
			, List<CellDimMember> row_dimMembers, List<CellDimMember> col_dimMembers, MultiAreaManager multiAreaManager) {

		String metricdatedype = null;
		String[] dimensionmembers = new String[dimindexs.size() + 1];
		IModelCacheHelper modelCacheHelper =  ModelCacheContext.getOrCreate(
				getSpreadManager().getModelobj().getId());
		for(Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : getSpreadManager().getPageViewDims().entrySet()){
			if("Metric".equals(pageViewDimMemberEntry.getKey())){
				metricdatedype =  modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), null,
						pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
			}
			dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] =
					pageViewDimMemberEntry.getValue().getNumber();
		}

		//处理多区域的页维数据
		if (multiAreaManager != null && multiAreaManager.getAreaPageViewDims() != null){
			for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : multiAreaManager.getAreaPageViewDims().entrySet()){
				if("Metric".equals(pageViewDimMemberEntry.getKey())){
					metricdatedype =  modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), null,
							pageViewDimMemberEntry.getValue().getNumber()).getDatatype();
				}
				dimensionmembers[dimindexs.get(pageViewDimMemberEntry.getKey())] =
						pageViewDimMemberEntry.getValue().getNumber();
			}
		}

		Map<String, List<PropertyObj>> dimPropertys = multiAreaManager==null ? null : multiAreaManager.getDimPropertys();
		// 置换为原始的行列维度顺序
		Map<String, Integer> rowDimPosMap = multiAreaManager==null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
    	int len = row_dimnums.size();
    	for(int i = 0; i < len; i++){
    		String dimKey = row_dimnums.get(i);
			int realPos = rowDimPosMap==null ? i : rowDimPosMap.get(dimKey);
			CellDimMember cellDimMember = row_dimMembers.get(realPos);
    		if(cellDimMember == null) {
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
    	membersKey.setKeys(dimensionmembers);
    	return metricdatedype;
	}
	
	/**
	 * Page members sorted by dimension and serialised as JSON, the same key form attachments use.
	 */
	public String getPageMembersKey() {
		String result = "";
		Map<String, String> pageDimMap = getPageMembers();
		pageDimMap = AttachmentHelper.sortDimNumByKey(pageDimMap);
		result = SerializationUtils.toJsonString(pageDimMap);
		return result;
	}
	
	/**
	 * Keeps only page-view dimensions that are page entries of the template, mapped to member
	 * numbers.
	 */
	public Map<String, String> getPageMembers() {
		List<String> pageDims = getTemplateModel().getPagemembentry().stream().map(pageEntry -> pageEntry.getDimension().getNumber()).collect(Collectors.toList());
    	return getSpreadManager().getPageViewDims().entrySet().stream().filter(kvEntry -> pageDims.contains(kvEntry.getKey())).collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getNumber()));
	}
	
	/**
	 * 已废弃，返回空的维度成员Map
	 */
	@SdkDeprecated
	public Map<String, String> getMemberMapByCell(String range){
		// Returns an empty map here, so attachment actions that depend on it stop with a tip
		// unless overridden.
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
		return new LinkedHashMap<String, String>(16);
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

	/**
	 * The current period is read from the CURRENT_PERIOD page-cache value.
	 */
	public Set<String> getDimRelationMemNum(String dim, Map<String, String> memberMap) {
		IModelCacheHelper modelCache = getModelCacheHelper();
		Map<String, Set<String>> dimRelationMap = getDimRelationMap();
		List<Long> dimRelationList = getDimRelation();
		Long bizModelId = modelCache.getBusModelByDataSet(getTemplateModel().getTemplateBaseInfo().getDatasetID());
		Long currPeriod = IDUtils.toLong(getPageCache().get("CURRENT_PERIOD"));
		return DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, dim, currPeriod, memberMap, dimRelationMap, dimRelationList);
	}

	/**
	 * 判断一个维度是否需要做维度关系过滤
	 * @param dim
	 */
	public Boolean checkDimNeedRelationFilter(String dim){
		Map<String, Set<String>> relationMap = getDimRelationMap();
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
				if(StringUtils.isEmpty(pageDim)||!tempPageDims.contains(pageDim)){
					continue;
				}
				if(!dimNumber.equals(pageDim)){
					viewDims.add(pageDim);
				}else{
					break;
				}
			}
		}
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

	/**
	 * Only isCreate or a still-empty field triggers a lookup; otherwise the first helper is
	 * returned whatever modelId is passed.
	 */
	public IModelCacheHelper getModelCacheHelper(Long modelId, boolean isCreate) {
		if(isCreate || modelCacheHelper == null){
			Long _modelId = modelId != null ? modelId : getModelId();
			modelCacheHelper = ModelCacheContext.getOrCreate(_modelId, isCreate);
		}
		return modelCacheHelper;
	}

	private MemberPropCache propCache = null;

	/**
	 * Created once for the first model id and reused for later calls.
	 */
	public MemberPropCache getModelPropCache(Long modelId) {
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
		return new LinkedHashMap<>(16);
	}

	protected String getSheetName(){
		return "Sheet1";
	}

	/**
	 * Pushes task and report process ids, process type, variable flag and preview state into the
	 * spread manager; a template without base info is left untouched.
	 */
	protected void setCacheVar(ITemplateModel templateModel, String spreadType) {
		if(templateModel.getTemplateBaseInfo() == null) {
			return;
		}
		templateModel.getTemplateBaseInfo().setSpreadType(spreadType);
		if(getSpreadManager() != null) {
			Long taskProcessId = getTaskProcessId();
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

 	/**
 	 * Stores the collapsed nodes as JSON under the process-specific indent key, or removes that
 	 * key when the reply has no collapsed entry.
 	 */
 	public void getOutlineColumnNodeCallBack(Object dataInfo) {

		if(dataInfo instanceof Map){
			Object collapsed = ((Map) dataInfo).get("collapsed");
			if(collapsed != null){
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
		if(map.isEmpty() || map.get(metricMember) == null){
			return false;
		}
		Set<String> valueSet = new HashSet<>(map.get(metricMember));
		Boolean isMulSel = isMulSelMap.get(metricMember);
		String cellValue = String.valueOf(enumValue);
		if(!isMulSel) {
			return valueSet != null && valueSet.contains(cellValue);
		}
		else{
			// 多选时值形如 a;b，按分号拆分后逐个校验
			String[] split = cellValue.split(";");
			List<String> list = Arrays.asList(split);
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

	/**
	 * Uses the cached maps only when both are non-empty; otherwise it queries every enum metric of
	 * the model, where each row is one enum entry, so names accumulate per metric number. A metric
	 * is multi-select when it uses F7 and allows multiple selection; both keys fall under the enum
	 * prefix and are cleared on refresh.
	 */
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
				isMulSelMap.put(memNumber,dynamicObject.getBoolean("showbyf7")&&dynamicObject.getBoolean("selmulti"));
			}

		}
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
	/**
	 * Computed once per plugin instance from whether the isApproveBill page-cache flag is present.
	 */
	protected boolean isApproveBill() {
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
		parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[] { parameter.getFormId(), "_", formView.getPageId() }));
		parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setParentPageId(getView().getPageId());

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
		getPageCache().put("model", getTemplateModel().getModelId().toString());

		formView.showForm(parameter);
	}



	protected void addDims(List<String> rowAndColDims,List<String> dims){
		if(rowAndColDims == null || dims == null || dims.size() == 0){
			return;
		}
		rowAndColDims.addAll(dims);
	}

	/**
	 * Looks for ChangeType among column dimensions first, then row dimensions, and returns false
	 * when a DataIntegration member is found there; any null argument gives true.
	 */
	protected boolean  checkRowAndCol(List<String> colpartitionDims, List<List<CellDimMember>> colpartitionDimMems,
									List<String> rowpartitionDims, List<List<CellDimMember>> rowpartitionDimMems){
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

	/**
	 * Returns false at the first DataIntegration member in the column; returns true as soon as it
	 * meets a null or too-short member list, or when indexOf is negative.
	 */
	private Boolean checkCellDimMember(int indexOf,List<List<CellDimMember>> partitionDimMems){
		if(indexOf > -1){
			for(List<CellDimMember> rowpartitionDimMem:partitionDimMems){
				if(rowpartitionDimMem != null && indexOf < rowpartitionDimMem.size()){
					CellDimMember cellDimMember = rowpartitionDimMem.get(indexOf);
					if(cellDimMember != null && "DataIntegration".equalsIgnoreCase(cellDimMember.getDimMemberNumber())){
						return false;
					}
				}else{
					return true;
				}
			}
		}
		return true;
	}
	/**
	 * Budget application types BGMD and BGM return false and leave menus alone; any other type
	 * hides the data-details menu and the data-update control and returns true; a null model
	 * returns true without hiding anything.
	 */
	protected Boolean hideOrShowMenuForNotBgm(Model model){
			if(model == null){
				return true;
			}
			String reportType = model.getReportType();
			ApplicationTypeEnum anEnum = ApplicationTypeEnum.getEnumByIndex(reportType);
			switch (anEnum){
				//预算系统显示
				case BGMD: 	case BGM:
					return false;
				//预算系统之外把菜单和数据更新隐藏
				default:
					hideOrShowDataDetails(true);
					return true;
			}
	}

	protected void hideOrShowDataDetails(Boolean isHide){
		if(isHide == null || isHide){
			spreadContainer.hideContextMenuItemsByKey(Collections.singletonList("dataDetailsItem"),null);
			this.getView().setVisible(false, "data_update");
		}else {
			spreadContainer.hideContextMenuItemsByKey(null, Collections.singletonList("dataDetailsItem"));
			this.getView().setVisible(true, "data_update");
		}

	}

	/**
	 * 跳转到数据更新页面
	 */
	protected void visitDataUpdatePage(FormShowParameter parameter) {
		// Floating data-update page with a fixed page id; the model id is stored under "model"
		// first.
		IFormView formView = this.getView();

		parameter.setCustomParam("isFormBegin", "bgm_collectionexecutedata");
		parameter.setCustomParam("formid", "bgm_collectionexecutedata");
		parameter.setFormId("bgm_collectionexecutedata");
		parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[]{parameter.getFormId(), "_", formView.getPageId()}));
		parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setParentPageId(this.getView().getPageId());
		this.getPageCache().put("model", this.getTemplateModel().getModelId().toString());
		formView.showForm(parameter);

	}

	/**
	 * 搜集成员
	 *
	 * @return 目标维度在维度列表中的位置，未找到时为 -1
	 */
	protected int collectRowOrColDims(Set<String> entitys, List<String> dims, List<List<CellDimMember>> members, String targetDim) {
		if (dims == null || members == null) {
			return -1;
		}
		int indexOf = dims.indexOf(targetDim);
		if (indexOf > -1) {
			for (List<CellDimMember> memberList : members) {
				if (memberList != null && memberList.size() > indexOf) {
					CellDimMember dimMember = memberList.get(indexOf);
					if (dimMember == null) continue;
					entitys.add(dimMember.getDimMemberNumber());
				}
			}
		}
		return indexOf;
	}

	/**
	 * 从会计期间维度树上加载所有的基层节点
	 *
	 * @param periodLeafMap 用于存放结果
	 * @param roots         维度树的顶节点集合
	 */
	protected void loadAllLeafMember(Map<Double, Long> periodLeafMap, List<Member> roots) {
		Queue<Member> queue = new LinkedList<>();
		queue.addAll(roots);
		while (!queue.isEmpty()) {
			Member poll = queue.poll();
			if (poll == null) {
				continue;
			}
			if (poll.isLeaf()) {
				double periodKey = getPeriodKey(poll.getNumber());
				if ((int) periodKey == 0) {
					continue;
				}
				periodLeafMap.put(periodKey, poll.getId());
			} else {
				queue.addAll(poll.getChildren());
			}
		}
	}

	/**
	 * 从成员标识（如 FY2023.M01）获取期间键值
	 */
	private double getPeriodKey(String memberNumber) {
		if (kd.bos.dataentity.utils.StringUtils.isBlank(memberNumber))
			return 0d;
		int yearIndex = 0;
		int monthIndex = 1;
		String yearPre = "FY";
		String monthPre = "M";
		String[] split = memberNumber.split("\\.");
		if (split == null || split.length != 2)
			return 0d;
		String year = split[yearIndex].substring(yearPre.length());
		String month = split[monthIndex].substring(monthPre.length());
		return Double.parseDouble(String.join(".", year, month));
	}

	public IFormPlugin getParentPlugin() {
		return parentPlugin;
	}

	public void setParentPlugin(IFormPlugin parentPlugin) {
		this.parentPlugin = parentPlugin;
	}

	@Override
	public void virtualModelCallBack(Object dataInfo) {

	}

	/**
	 * Sets the trace operation to the template number and marks the OLAP save context as a report
	 * save before data is written.
	 */
	protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
		OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));
	}

	// 版本对比标记的颜色
	private String versionRemarkColor = null;

	//获取版本对比结果的颜色
	public String getVersionRemarkColor() {
		if (versionRemarkColor == null)
			versionRemarkColor = getView().getPageCache().get("versionRemarkColor");
		if (versionRemarkColor == null)
			versionRemarkColor = CommonUtils.getVersionContrastColor(getModelId());
		return versionRemarkColor;
	}

	// 根据版本差异比较性效果更新颜色
	public void updateCellColorByVersionConstrast(VersionConstrastCheckDto versionContrastResult, boolean isFirstLoad) {
		if (isFirstLoad) {
			//放入缓存中
			cacheVersionConstrastResult(versionContrastResult);
		} else {//从缓存中获取
			versionContrastResult = getVersionConstrastResultFromCache();
		}
		removeRemarkCol("remarkColVc", true);
		Map<String, List<CellArea>> allNeedUpdateCellArea = new HashMap<>(1);
		//获取需要更新的单元格区域
		List<CellArea> needUpdateCellArea = getNeedUpdateCellArea(versionContrastResult);
		if (needUpdateCellArea != null && !needUpdateCellArea.isEmpty())
			allNeedUpdateCellArea.put(getVersionRemarkColor(), needUpdateCellArea);
		updateCellColorByPosition(allNeedUpdateCellArea, "remarkColVc");
	}

	//判断页面视图维度和版本对比的维度和一致
	private boolean checkViewMember(VersionConstrastCheckDto versionConstrastCheckDto) {
		if (versionConstrastCheckDto == null) {
			return false;
		}
		try {
			Map<String, String> viewDimMap = new HashMap<>(10);
			if (this.getSpreadManager() != null && this.getSpreadManager().getPageViewDims() != null) {
				for (Map.Entry<String, PageViewDimMember> entry : this.getSpreadManager().getPageViewDims().entrySet()) {
					viewDimMap.put(entry.getKey(), entry.getValue().getNumber());
				}
			}
			Map<String, String> dimM = versionConstrastCheckDto.getDefaultDimMember();
			if (dimM == null) {
				dimM = new HashMap<>(1);
			}
			if (dimM.equals(viewDimMap)) {
				return true;
			}
		} catch (Throwable throwable) {
			return false;
		}
		return false;
	}

	/**
	 * 获取需要更新的单元格区域
	 */
	protected List<CellArea> getNeedUpdateCellArea(VersionConstrastCheckDto versionConstrastCheckDto) {
		List<CellArea> needUpdateCellArea = new ArrayList<>(10);
		if (this.getSpreadManager() == null)
			return needUpdateCellArea;

		List<MultiAreaManager> multiAreaManagers = this.getSpreadManager().getMultiAreaManager();

		try {
			if (versionConstrastCheckDto != null && versionConstrastCheckDto.getRoot() != null && !versionConstrastCheckDto.isEmpty()) {
				if (!checkViewMember(versionConstrastCheckDto)) {
					return needUpdateCellArea;
				}
				List<VersionConstrastNode> leafNodes = versionConstrastCheckDto.getRoot().getLeafNodes();
				for (VersionConstrastNode leafNode : leafNodes) {
					if (leafNode.getPoints() != null) {
						for (java.awt.Point p : leafNode.getPoints()) {
							if (p.x < 0 || p.y < 0)
								continue;
							needUpdateCellArea.add(new CellArea(p.y, p.x, 1, 1));
						}
					}
				}
			}
			String frs = (String) this.getView().getFormShowParameter().getCustomParam("reportfloatrows" + getProcessId());

			if (StringUtils.isEmpty(frs)) {
				return needUpdateCellArea;
			}

			Set<String> floatrows = JSONUtils.parse(frs, HashSet.class);

			// removeVersionMark sets hasQueryVersionConstrast, after which float-row marking is
			// skipped.
			if (floatrows == null || floatrows.isEmpty() || "true".equals(getPageCache().get("hasQueryVersionConstrast"))) {
				return needUpdateCellArea;
			}

			StringBuilder key = new StringBuilder();

			List<String> floatDims = new ArrayList<>(16);

			//固定表的数据区最大行
			int fixMaxRowCount = 0;
			if (this.getSpreadManager() instanceof FixSpreadManager) {
				fixMaxRowCount = ((FixSpreadManager) this.getSpreadManager()).getValueStartEnds().getYEnd() + 1;
			}
			boolean isFirst = true;
			Map<String,String> dimNumbers = new HashMap<>(16);
			for (IMultiAreaSetting multiAreaSetting : this.getTemplateModel().getAreaRanges()) {
				String areaIndex = multiAreaSetting.getAreaRangeStart();//获取多区域节点的key，如0_0
				//纵向浮动

				if (multiAreaSetting.getFloatOnWhere() == 0 && multiAreaSetting.getFloatInfos() != null && !multiAreaSetting.getFloatInfos().isEmpty()) {
					MultiAreaManager multiAreaManager = multiAreaManagers.stream().filter(e -> e.getAreaIndex().equals(areaIndex))
							.findFirst().get();
					if (multiAreaManager == null) {
						continue;
					}
					//多分区最大行
					ISheet sheet = multiAreaManager.getData().getDataSheet();

					// Fixed layouts scan at least to the last fixed data row, even when the area
					// sheet is shorter.
					int maxRowCount = Math.max(sheet.getMaxRowCount(), fixMaxRowCount);
					//分区的行数
					int rowSize = multiAreaManager.getRowpartitionDimMems().size();
					int row_start = multiAreaManager.getValueAreaStart().getRow_start();
					int col_start = multiAreaManager.getValueAreaStart().getCol_start();

					for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {

						//动态维度
						floatDims.clear();

						for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
							if (!rowColDimensionEntry.isFloat()) {
								continue;
							}
							floatDims.add(rowColDimensionEntry.getDimension().getNumber());
						}
						if (floatDims.isEmpty()) {
							continue;
						}
						log.info("getNeedUpdateCellArea-floatDims:" + JSONUtils.toString(floatDims));
						//多区域中浮动区域的起始行
						for (int y = floatInfo.getRow_offset(); y <= maxRowCount; y++) {
							int row = y - row_start;//多区域中浮动区域中，从0开始的行索引
							AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(y, col_start + floatInfo.getCol_offset());
							if (areaInfo != null)
								row = areaInfo.getRelativerow();
							if (row < 0 || row > rowSize - 1)
								continue;

							if (sheet.getTable().size() <= row)
								continue;
							List<ECell> rowCells = sheet.getTable().get(row);
							if (rowCells == null || rowCells.size() == 0)
								continue;
							boolean hasFloat = false;
							for (ECell temp : rowCells) {
								if (temp != null && temp.isFloatCell()) {
									hasFloat = true;
									break;
								}
							}
							if (hasFloat) {
								//动态位置找到
								List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
								if (row_dimMembers == null || row_dimMembers.isEmpty()) {
									continue;
								}

								//重新设置dimNumbers
								dimNumbers.clear();
								for (int d = 0; d < multiAreaManager.getRowpartitionDims().size(); d++) {
									if(row_dimMembers.get(d) == null || StringUtils.isEmpty(row_dimMembers.get(d).getDimMemberNumber())) {
										dimNumbers.clear();
										break;
									}
									dimNumbers.put(multiAreaManager.getRowpartitionDims().get(d), row_dimMembers.get(d).getDimMemberNumber());
								}
								if(dimNumbers.isEmpty()){
									continue;
								}
								key.setLength(0);
								key.append(areaIndex);
								for (String dimNumber : floatDims) {
									key.append("!").append(dimNumber).append("_").append(dimNumbers.get(dimNumber));
								}
								if (floatrows.contains(key.toString())) {
									// The mark spans the full width of the area from its X start
									// to its X end.
									CellArea area = new CellArea(y, multiAreaManager.getAreaRange().getX_start(), 1, multiAreaManager.getAreaRange().getXEnd() - multiAreaManager.getAreaRange().getXStart() + 1);
									String isFirstLoad = getPageCache().get("isFirstLoadByVc");
									if (isFirst && StringUtils.isEmpty(isFirstLoad)) {
										getspreadContainer().setSelections(area, true);
										getPageCache().put("isFirstLoadByVc", "true");
										isFirst = false;
									}
									needUpdateCellArea.add(area);
								}
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			log.error(ex);
			CommonServiceHelper.dealExceptionNoShowForm(getView(), "getNeedell", ex);
		}

		return needUpdateCellArea;
	}

	protected VersionConstrastCheckDto getVersionConstrastResultFromCache() {
		String cacheKey = "versionConstrastResult" + getProcessId();
		String value = this.getView().getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(value)) {
			return null;
		} else {
			return JSONUtils.parse(CommonShowDetail.unCompressDetail(value), VersionConstrastCheckDto.class);
		}
	}

	private void cacheVersionConstrastResult(VersionConstrastCheckDto versionConstrastResult) {
		String cacheKey = "versionConstrastResult" + getProcessId();
		if (versionConstrastResult == null)
			this.getView().getPageCache().remove(cacheKey);
		else
			this.getView().getPageCache().put(cacheKey, CommonShowDetail.compressDetail(versionConstrastResult));
	}

	/**
	 * 清空版本对比结果
	 */
	public void clearVersionConstrastResult() {
		if (getView().getPageCache() == null)
			return;

		List<String> removekeys = new ArrayList<>(10);
		for (String key : getView().getPageCache().getAll().keySet()) {
			if (key != null && key.startsWith("versionConstrastResult")) {
				removekeys.add(key);
			}
		}
		if (!removekeys.isEmpty()) {
			removeRemarkCol("remarkColVc", true);
			getPageCache().batchRemove(removekeys);
		}
	}

	/**
	 * 根据检查结果，更新颜色
	 * @param examineCheckReportV1List 检查结果，为空时从缓存获取
	 * @param examineNoPassSignColor 检查项到标记颜色的映射，为空时从缓存获取
	 */
	public void updateCellColorByExamineCheckResult(List<ExamineCheckReportV1> examineCheckReportV1List,
													Map<String, String> examineNoPassSignColor) {

		//数据入参
		if (CollectionUtils.isNotEmpty(examineCheckReportV1List) && MapUtils.isNotEmpty(examineNoPassSignColor)) {
			cacheExamineCheckResult(examineCheckReportV1List, examineNoPassSignColor);
		} else { //查缓存
			kd.epm.eb.common.ebcommon.common.Pair<List<ExamineCheckReportV1>, Map<String,String>> cache = getExamineCheckResultFromCache();
			examineCheckReportV1List = cache.p1;
			examineNoPassSignColor = cache.p2;
		}

		if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty() || examineNoPassSignColor.size() == 0) {
			return;
		}

		//颜色->区域map
		Map<String, List<CellArea>> examineToNeedUpdateCellArea = new HashMap<>(examineNoPassSignColor.size());
		for (ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
			//不检查的，检查通过的不标记
			if (examineCheckReportV1.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine
					|| examineCheckReportV1.getExamineCheckResultEnum() == ExamineCheckResultEnum.Pass) {
				continue;
			}

			List<ExamineCheckMemGroup> noPassMemberGroups = ExamineReportUtils.getNoPassMemberGroupV1(examineCheckReportV1);
			//收集不通过的区域
			for (ExamineCheckMemGroup noPassMemberGroup : noPassMemberGroups) {
				if (noPassMemberGroup.getDimNums() == null || noPassMemberGroup.getDimNums().length == 0 || noPassMemberGroup.getMemberKeys().size() == 0) {
					continue;
				}

				Set<MembersKey> membersKeySet = noPassMemberGroup.getMemberKeys()
						.stream().map(MembersKey::of)
						.collect(Collectors.toSet());
				Map<MembersKey, List<ECell>> cellMap = getCellByMemberMap(noPassMemberGroup.getDimIndex(), membersKeySet);

				//不通过的区域
				List<CellArea> needUpdateCellArea = new ArrayList<>(100);
				for (MembersKey membersKey : membersKeySet) {
					List<ECell> cellList = cellMap.get(membersKey);
					if (CollectionUtils.isNotEmpty(cellList)) {
						// 统计前100个，多了忽略
						for (ECell eCell : cellList) {
							if (needUpdateCellArea.size() > 99) {
								getView().showTipNotification(ResManager.loadKDString("仅支持前100个进行标记。了解更多详情，请查看检查报告。", "DynamicReportProcess_39", "epm-eb-formplugin"), 5000);
								break;
							}
							needUpdateCellArea.add(new CellArea(eCell.getRow(), eCell.getCol(), 1, 1));
						}
					}
				}

				//记录当前检查的结果中，表页中，不满足检查的区域
				String color = examineNoPassSignColor.get(noPassMemberGroup.getExamineNumber());
				List<CellArea> cellAreas = examineToNeedUpdateCellArea.computeIfAbsent(color, k-> new ArrayList<>(16));
				cellAreas.addAll(needUpdateCellArea);
			}
		}

		updateCellColorByPosition(examineToNeedUpdateCellArea, "remarkColpr");
	}



	/**
	 * Both values are stored Base64-serialised per process id.
	 */
	private void cacheExamineCheckResult(List<ExamineCheckReportV1> examineCheckReportV1List, Map<String, String> examineNoPassSignColor) {
		String resultKey = "examineCheckResult" + getProcessId();
		this.getView().getPageCache().put(resultKey, SerializationUtils.serializeToBase64(examineCheckReportV1List));

		String signKey = "examineSignColor" + getProcessId();
		this.getView().getPageCache().put(signKey, SerializationUtils.serializeToBase64(examineNoPassSignColor));


	}

	/**
	 * Missing entries come back as empty list and map, so the caller returns without painting.
	 */
	private kd.epm.eb.common.ebcommon.common.Pair<List<ExamineCheckReportV1>, Map<String,String>> getExamineCheckResultFromCache() {
		List<ExamineCheckReportV1> examineCheckReportV1List = Collections.emptyList();
		Map<String,String> examineNoPassSignColor = Collections.emptyMap();

		String resultKey = "examineCheckResult" + getProcessId();
		String resultCache = this.getView().getPageCache().get(resultKey);
		if (StringUtils.isNotEmpty(resultCache)) {
			examineCheckReportV1List = (List<ExamineCheckReportV1>) SerializationUtils.deSerializeFromBase64(resultCache);
		}

		String signKey = "examineSignColor" + getProcessId();
		String signCache = this.getView().getPageCache().get(signKey);
		if (StringUtils.isNotEmpty(signCache)) {
			examineNoPassSignColor =(Map<String,String>) SerializationUtils.deSerializeFromBase64(signCache);
		}
		return kd.epm.eb.common.ebcommon.common.Pair.onePair(examineCheckReportV1List, examineNoPassSignColor);
	}


    /**
     * 根据颜色值查找区域，更改任意区域的格式
     * @param examineResultColorAndArea 需要处理的区域及颜色存储列表
     */
    public void updateCellColorByPosition(Map<String, List<CellArea>> examineResultColorAndArea,String remarkKey) {
        if (examineResultColorAndArea.size() == 0) {
            return;
        }

        // 按颜色准备存储AreasStyle对象
        List<AreasStyle> areasStyles = new ArrayList<>(examineResultColorAndArea.size());

        // 需要缓存原背景色的区域
        List areas = new ArrayList<>(examineResultColorAndArea.size());
        for (Map.Entry<String, List<CellArea>> entry : examineResultColorAndArea.entrySet()) {

            String color = entry.getKey();
            List<CellArea> cellAreas = entry.getValue();
            if (cellAreas.isEmpty() || StringUtils.isEmpty(color)) {
                continue;
            }

            // 按行排序
            cellAreas.sort(Comparator.comparingInt(CellArea::getR));

            if (remarkColorKey.contains(remarkKey)) {
                areas.addAll(cellAreas);
            }

            // 新范围
            areasStyles.add(
                    new AreasStyle(cellAreas, new CellStyleInfo().ofBkc(color)));
        }
        setBeforeStyle(null);
        //缓存单元格在标记之前的样式
        if ( ! areas.isEmpty()) {

            if("remarkColVc".equals(remarkKey)) {
                getspreadContainer().getRangeStyles( areas, "0", "getBeforeBackColor");
            }else if ("remarkAdjrecord".equals(remarkKey)){
                getspreadContainer().getRangeStyles(areas, "0", "getBeforeBackColorWithVirtual");
            }

        }
        if (areasStyles.isEmpty()) return;

        // 存储新范围
        cacheRemarkCol(remarkKey, areasStyles);

        // 修改单元格颜色
        getspreadContainer().setCellStyle(areasStyles);
    }

    /**
     * Cell position to background colour before marking, mirrored in the page cache compressed
     * under beforeRemarkStyle.
     */
    private Map<String, String> beforeStyle = null;

    /**
     * A null or empty map removes the cache entry, so getBeforeStyle then finds nothing to
     * restore.
     */
    public void setBeforeStyle(Map<String, String> beforeStyle) {
        this.beforeStyle = beforeStyle;
        if (beforeStyle == null || beforeStyle.isEmpty()) {
            getPageCache().remove("beforeRemarkStyle");
        } else {
            getPageCache().put("beforeRemarkStyle", CommonShowDetail.compressDetail(beforeStyle));
        }
    }

    public Map<String, String> getBeforeStyle() {
        if (beforeStyle == null) {
            String compress = getPageCache().get("beforeRemarkStyle");
            if (StringUtils.isNotEmpty(compress)) {
                beforeStyle = (Map<String, String>) JSONUtils.parse(CommonShowDetail.unCompressDetail(compress), HashMap.class);
            }
        }
        return beforeStyle;
    }

    public void getBeforeBackColorWithVirtual(Object params) {
        getBeforeBackColor( params);
    }

    /**
     * Reads the control's reply {"data":[{"r":..,"c":..,"style":{"backColor":..}}]} into
     * position-to-colour entries, ignoring cells without a colour, and replaces the saved map.
     */
    public void getBeforeBackColor( Object params) {

        Map<String, String> _beforeStyle = new HashMap<>(10);
        if (params instanceof HashMap ) {

            Object data = ((HashMap) params).get("data");
            if (data instanceof List) {
                List dataList = (List) data;
                for (Object obj : dataList) {

                    if (obj instanceof HashMap) {

                        Object style = ((HashMap) obj).get("style");
                        if (style instanceof HashMap) {
                            String backColor = StringUtils.toNoEmptyString(
                                    ((HashMap) style).get("backColor"));
                            if (StringUtils.isNotEmpty(backColor)) {
                                Object r = ((HashMap) obj).get("r");
                                Object c = ((HashMap) obj).get("c");

                                String cell = ExcelUtils.xy2Pos(
                                        (Integer) c,
                                        (Integer) r);
                                _beforeStyle.put(cell, backColor);
                            }

                        }
                    }
                }
            }
        }

        setBeforeStyle(_beforeStyle);
    }

    /**
     * Forwards the style reply as a command to this form's own entity.
     */
    public void getRangeStyleCallback(Object params) {

        CommandParam cmd = new CommandParam(getView().getEntityId(), "",
                                            "getRangeStyleCallback",
                                            new Object[]{params});
        sendMsg(getView(), cmd);
    }

    /**
     * 去掉标识列
     */
    public void removeRemarkCol() {
        removeRemarkCol("remarkColpr", true);
        removeRemarkCol("remarkColRel", false);
        removeRemarkCol("remarkColVc", true);

    }

    /**
     * 去掉版本对比标识列
     */
    public void removeVersionMark() {
        getPageCache().put("hasQueryVersionConstrast", "true");
        removeRemarkCol("remarkColVc", true);
    }

    /**
     * Undoes the cached marks of one kind. Version marks from another page view (no matching
     * comparison and no float-row parameter) only lose their cache entry and the grid is left as
     * is. Version and adjustment marks are repainted with their saved original colours grouped by
     * colour (a missing colour becomes empty), or with an empty background when none were saved;
     * other kinds get an empty background.
     */
    public void removeRemarkCol(String remarkKey, boolean isRemoveCache) {
        String cacheKey = remarkKey + getProcessId();
        String lastRemarkColpr = this.getView().getPageCache().get(cacheKey);
        if (StringUtils.isNotEmpty(lastRemarkColpr)) {
            List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(lastRemarkColpr);
            if ("remarkColVc".equals(remarkKey)) {
                VersionConstrastCheckDto dto = getVersionConstrastResultFromCache();
                if (!checkViewMember(dto) && StringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("reportfloatrows" + getProcessId()))) {
                    if (isRemoveCache) {
                        this.getView().getPageCache().remove(cacheKey);
                    }
                    return;
                }
            }
            if (remarkColorKey.contains(remarkKey)) {
                //恢复为标记前缓存的背景色
                Map<String, AreasStyle> newAreaStyles = new HashMap<>(16);
                Map<String, String> beforeStyle = this.getBeforeStyle();
                if (beforeStyle != null && !beforeStyle.isEmpty()) {
                    for (AreasStyle style : lastAreaStyles) {
                        if (style.getRange() == null || style.getRange().isEmpty()) {
                            continue;
                        }
                        for (CellArea area : style.getRange()) {
                            String cell = ExcelUtils.xy2Pos(area.getC(), area.getR());

                            String backColor = "";//不存在用空代替
                            if (beforeStyle.containsKey(cell)) {
                                backColor = beforeStyle.get(cell);
                            }

                            //按背景色归并区域
                            AreasStyle newStyle = newAreaStyles.get(backColor);
                            if (newStyle == null) {
                                newStyle = new AreasStyle(new ArrayList(16), new CellStyleInfo().ofBkc(backColor));
                                newAreaStyles.put(backColor, newStyle);
                            }
                            newStyle.getRange().add(area);//多个区域格式相同，merge在一起
                        }
                    }
                    lastAreaStyles.clear();
                    lastAreaStyles.addAll(newAreaStyles.values());
                } else {
                    lastAreaStyles.stream().forEach(style -> style.getStyle().ofBkc(""));
                }
            } else {
                //设置样式
                lastAreaStyles.stream().forEach(style -> style.getStyle().ofBkc(""));
            }

            // 刷新
            getspreadContainer().setCellStyle(lastAreaStyles);
            if (isRemoveCache) {
                // 删除缓存
                this.getView().getPageCache().remove(cacheKey);
            }
        }
    }

    /**
     * Stores the applied styles Base64-serialised per process id, the form removeRemarkCol and
     * setRemarkColStyle read.
     */
    protected void cacheRemarkCol(String remarkKey, List<AreasStyle> areasStyles) {
        String cacheKey = remarkKey + getProcessId();
        this.getView().getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(areasStyles));
    }

    /**
     * 将缓存的标识列样式添加上
     */
    protected void setRemarkColStyle(String cacheKey) {
        String remarkColStr = this.getView().getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(remarkColStr)) return;
        List<AreasStyle> areasStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(remarkColStr);
        if (CollectionUtils.isEmpty(areasStyles)) return;
        //设置单元格样式
        getspreadContainer().setCellStyle(areasStyles);
        // 设置焦点
        List<CellArea> areas = areasStyles.get(0).getRange();
        if (!CollectionUtils.isNotEmpty(areas)) return;
        CellArea cellArea = areas.get(0);
        spreadContainer.setSelections(cellArea, true);
    }

    /**
     * @param rowPartitionDimMem    行分区维度
     * @param colPartitionDimMem    列分区维度
     * @param noPassRowColDimGroups 不通过的分区维度组合
     */
    protected boolean checkExamineMatchCell(Map<String, CellDimMember> rowPartitionDimMem, Map<String, CellDimMember> colPartitionDimMem, Set<Map<String, String>> noPassRowColDimGroups) {
        if (rowPartitionDimMem == null || rowPartitionDimMem.size() == 0 || colPartitionDimMem == null || colPartitionDimMem.size() == 0) {
            return true;
        }
        rowPartitionDimMem.putAll(colPartitionDimMem);
        // 判断是否和不通过的分区表格处于相同位置 不包含不通过的为true
        boolean isMatch;
        for (Map<String, String> noPassRowColMap : noPassRowColDimGroups) {

            isMatch = true;
            for (Map.Entry<String, String> entry : noPassRowColMap.entrySet()) {
                isMatch = isMatch && rowPartitionDimMem.get(entry.getKey()) != null && entry.getValue().equals(rowPartitionDimMem.get(entry.getKey()).getDimMemberNumber());
                if (!isMatch) {
                    break;
                }
            }
            if (isMatch) {
                return false;
            }
        }
        return true;
    }

    /**
     * 0L when the report process or its approval bill is missing.
     */
    public Long getApproveBillIdByReportProcessId(Long reportProcessId) {

        DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_reportprocess",
                                                                "approvebill",
                                                                new QFilter[]{
                                                                        new QFilter("id",
                                                                                    "=",
                                                                                    reportProcessId)
                                                                });
        if (null != dy) {
            DynamicObject approvebill = dy.getDynamicObject("approvebill");
            if (null != approvebill) {
                return approvebill.getLong("id");
            }
        }

        return 0L;
    }

    /**
     * 枚举F7查找数据后的回调函数
     *
     * @param metricMember
     */
    public void afterEnumSpreadF7LookUpData(Member metricMember) {

    }

    /**
     * 是否是整表锁定的
     *
     * @return
     */
    public boolean wholePageIsLocked() {
        // Reads the stop flag written by lockCells.
        return "true".equals(this.getPageCache().get("spreadLockContextIsStop"));
    }

    /**
     * 细粒度设置焦点 和单元格选择范围
     * @param cellArea
     * @param istargetsel
     */
    public void setSelections(CellArea cellArea, boolean istargetsel) {
        if (cellArea == null) {
            return;
        }
        getspreadContainer().setSelections(cellArea, istargetsel);
    }

    /**
     * 单独设置焦点(移动单元格)，不通知单元格点击事件
     * @param cellArea
     */
    public void setSelectionsWithoutNotify(CellArea cellArea, boolean istargetsel) {
        if (cellArea == null) {
            return;
        }
        setNofityCellClick(false);
        getspreadContainer().setSelections(cellArea, istargetsel);
    }

    /**
     * 设置是否要通知单元格点击事件
     * @param isNofity
     */
    public void setNofityCellClick(boolean isNofity) {
        log.info("setNofityCellClick:" + isNofity);
        if (isNofity) {
            getPageCache().remove("isNotifyCellClick");
        } else {
            getPageCache().put("isNotifyCellClick", Boolean.FALSE.toString());
        }
    }

    /**
     * 返回是否要通知单元格点击事件
     * @return
     */
    public boolean isNofityCellClick() {
        // An absent flag means notifications are on.
        return Convert.toBool(getPageCache().get("isNotifyCellClick"), true);
    }

    /**
     * 统一获取数据的转换
     * @param value
     * @param datatype
     * @param metricMember
     * @return
     */
    public Object getUnitValue(Object value, MetricDataTypeEnum datatype, String metricMember) {

        if (value == null) return value;

        BigDecimal unit = getUnit(datatype, metricMember);
        if (unit != null) {
            if (value == null) return BigDecimal.ZERO;

            if (!(value instanceof BigDecimal)) {
                value = new BigDecimal(value.toString());
            }
            value = ((BigDecimal) value).multiply(unit);
        }

        return value;
    }

    /**
     * 获取数据转换单位的倍数
     * @param datatype
     * @param metricMember
     * @return
     */
    public BigDecimal getUnit(MetricDataTypeEnum datatype, String metricMember) {

        // 模板单位设置,按照指标粒度
        ITemplateModel templateModel = getTemplateModel();
        Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(templateModel);

        // 获取本地设置的单位
        BigDecimal unit = OlapQuerySync.getDataUnit(getDataUnit());

        // 按量纲作为标识获取是否进行转化
        if (MetricDataTypeEnum.CURRENCY != datatype && MetricDataTypeEnum.NONMONETARY != datatype) {
            // 量纲非金额和数字 返回null
            return null;
        }

        kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricMember);
        // 如果该指标单独设置了转换，则使用该转换
        if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
            unit = unitSetting.p2;
        }

        return unit;
    }

    /**
     * Unknown button keys fall back to the name display type.
     */
    public static int getMemberDisplayTypeFromBtnKey(String key){
        for(MemberDisplayTypeEnum memberDisplayTypeEnum:MemberDisplayTypeEnum.values()){
            if(memberDisplayTypeEnum.getBtnKey().equals(key)){
                return memberDisplayTypeEnum.getIndex();
            }
        }
        return MemberDisplayTypeEnum.NAME.getIndex();
    }
    /**
     * 缓存一下维度值展示类型
     *
     * @param memberDisplayType
     */
    public void cacheMemberDisplayType(int memberDisplayType) {
        getPageCache().put("MemberDisplayType" + getProcessId(), String.valueOf(memberDisplayType));
    }

    /**
     * Defaults to the name display type when nothing was cached for this process.
     */
    public int getMemberDisplayType() {
        String str = getPageCache().get("MemberDisplayType" + getProcessId());
        if (str != null) {
            return Integer.parseInt(str);
        } else {
            return MemberDisplayTypeEnum.NAME.getIndex();
        }
    }

    /**
     * Each row is [entryid, enumnumber, enumname], ordered by textfield1; the list is cached as
     * JSON, an empty one included, so the query runs again only after clearMetricEnumCache.
     */
    public List<Object> getMetricEnumValue(long enumId) {
        String cacheKey = "cache_metric_enum_value_key_" + enumId;
        String cacheStr = getPageCache().get(cacheKey);
        List<Object> dataList;
        if (StringUtils.isEmpty(cacheStr)) {
            QFilter filter = new QFilter("id", "=", enumId);
            DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[]{filter}, "textfield1");
            dataList = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(docs)) {
                for (DynamicObject doc : docs) {
                    List<Object> arr = new ArrayList<>(16);
                    arr.add(doc.getString("entryid"));
                    arr.add(doc.getString("enumnumber"));
                    arr.add(doc.getString("enumname"));
                    dataList.add(arr);
                }
            }
            getPageCache().put(cacheKey, SerializationUtils.toJsonString((Object) dataList));
        } else {
            dataList = SerializationUtils.fromJsonString(cacheStr, List.class);
        }
        return dataList;
    }

    /**
     * 获取当前实体的offset子节点
     * @param entityNumber
     * @return
     */
    public Set<DynamicObject> getCurrentEntityOffsetChildren(String entityNumber) {
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(currentEntityOffsetChildren)) {
            Map<String, Long> dimemsionViews = this.getSpreadManager().getDimemsionViews();
            Long entityView = DimensionViewServiceHelper.getViewId(dimemsionViews, SysDimensionEnum.Entity.getNumber(), "");
            DynamicObjectCollection offsetEntity = DimensionServiceHelper.getOffsetEntity(getModelId(), entityView, entityNumber);

            currentEntityOffsetChildren = new HashSet<>(16);

            if (org.apache.commons.collections4.CollectionUtils.isEmpty(offsetEntity)) {
                return currentEntityOffsetChildren;
            }
            for (DynamicObject dynamicObject : offsetEntity) {
                currentEntityOffsetChildren.add(dynamicObject);
            }
        }
        return currentEntityOffsetChildren;
    }

    /**
     * 检查面板是否处于打开状态
     * @param rightPanelEnum 若为null 直接返回
     *                       若不为null 则以该值为特殊状态 其它状态检查
     */
    public void checkPanelOpen(RightPanelEnum rightPanelEnum){
        if (rightPanelEnum==null){
            return;
        }
        // 如果版本对比面板已经打开，抛出异常，给出异常提示
        if (RightPanelEnum.VERSIONCONSTRAST != rightPanelEnum && isOpenVersionConstrast()){
            throw new KDBizException(ResManager.loadKDString("请完成版本对比后，再进行其他操作。", "PeriodDistributionCommand2_1", "epm-eb-formplugin", new Object[0]));
        }

        // 如果调整面板已经打开，抛出异常，给出异常提示
        if (RightPanelEnum.ADJUSTRECORD != rightPanelEnum && getPageCache().get("adjPageModel_" + getProcessId()) != null){
            throw new KDBizException(ResManager.loadKDString("请完成调整记录后，再进行其他操作。", "PeriodDistributionCommand2_3", "epm-eb-formplugin", new Object[0]));
        }

        // 如果预测面板已经打开，抛出异常，给出异常提示
        if(RightPanelEnum.PREDICT != rightPanelEnum && Boolean.parseBoolean(getPageCache().get("predictShow"))){
            throw new KDBizException(ResManager.loadKDString("请完成智能预测后，再进行其他操作。", "PeriodDistributionCommand2_4", "epm-eb-formplugin", new Object[0]));
        }
        // 如果期间分布面板已经打开，抛出异常，给出异常提示
        if (RightPanelEnum.PERIODDISTRIBUTION != rightPanelEnum && PeriodDisUtils.isOpenPeriodDistribution(this)) {
            throw new KDBizException(ResManager.loadKDString("请完成期间分布后，再进行其他操作。", "PeriodDistributionCommand2_2", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新后的回调
     */
    public void afterRefreshSpread(){

    }


    /**
     * 返回pageCache中存储的sysCurVarMemberCache
     */
    public Map<String, List<MemberCondition>> getSysCurVarMemberCache() {
        // Deserialises the per-process system variable members, or returns an empty map when none
        // are cached.
        String memberCacheStr = getPageCache().get(getProcessId() + "sysCurVarMemberCache");
        if (StringUtils.isNotEmpty(memberCacheStr)) {
            return (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        return new HashMap<>(16);
    }

    /**
     * 获取当前系统变量的维度成员的设置
     * @return
     */
    public Map<String, List<MemberCondition>> getSysCurVarMemberMap() {
        if (MapUtils.isEmpty(this.sysCurVarMemberMap)) {
            this.sysCurVarMemberMap = new HashMap<>(16);
            String currentEntityViewId = getCurrentEntityViewId();
            String currentEntityNumber = getCurrentEntityNumber();
            if (StringUtils.isNotEmpty(currentEntityViewId) && StringUtils.isNotEmpty(currentEntityNumber)) {
                Long viewId = IDUtils.toLong(currentEntityViewId);
                Member defaultMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, currentEntityNumber);
                MemberCondition memberCondition = new MemberCondition(defaultMember.getNumber(), defaultMember.getName(), "", String.valueOf(RangeEnum.ONLY.getIndex()));
                memberCondition.setId(String.valueOf(defaultMember.getId()));
                memberCondition.setProp(false);
                memberCondition.setViewId(String.valueOf(viewId));
                this.sysCurVarMemberMap.put(SysDimensionEnum.Entity.getNumber(), Lists.newArrayList(memberCondition));
            }
        }
        return this.sysCurVarMemberMap;
    }

    public void setSysCurVarMemberMap(Map<String, List<MemberCondition>> sysCurVarMemberMap) {
        this.sysCurVarMemberMap = sysCurVarMemberMap;
    }}
