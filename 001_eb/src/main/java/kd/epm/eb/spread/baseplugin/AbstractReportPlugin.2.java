package kd.epm.eb.spread.baseplugin;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport, MainPage {

	private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);

	private SpreadStyleControlContext spreadStyleControlContext = null;

	//当前数据是否模拟生成
	private boolean isMockCreateNewData = false;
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
				// Row-area dimensions lay out across columns, so a hidden row dimension hides a
				// sheet column. Its index is its header offset plus the first dimension column.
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
				// Column-area dimensions lay out down rows, so a hidden column dimension hides a
				// sheet row offset from the first dimension row.
				colVisibleIndexIntegerList.add(dimAndPropPos+dimRowStartInt);
			}
		}
		if(CollectionUtils.isNotEmpty(colVisibleIndexIntegerList)) {
			getspreadContainer().setRowsVisible(colVisibleIndexIntegerList, false);
		}
	}
	private List<Integer> autofitrows;
	private List<Integer> autofircols;
	private List<SpreadStyleControlContext.RowColsWidth> colswidth;
	private List<SpreadStyleControlContext.RowColsWidth> rowsheigth;
	private void handleMetricDimRowVisiable(){
		//处理指标维度行列隐藏
		ITemplateModel templateModel = getTemplateModel();
		// V2 templates skip this handling entirely.
		if (EbTemplateVersionEnum.V2.name().equals(templateModel.getTemplateBaseInfo().getTempversionString())) {
			return;
		}
		List<Integer> metricColIndex = this.getHideMetricColIndex();
		List<Integer> metricRowIndex = this.getHideMetricRowIndex();
		boolean isHideMetric = getTemplateModel().getIsHideMetric();
		Boolean metricInRow = getTemplateModel().getAreaRangeEntry().isMetricInRow();
		// Metric columns are only toggled when the metric sits in the row area, and metric rows
		// only when it sits in the column area. A null metricInRow matches neither, so nothing
		// changes.
		if(CollectionUtils.isNotEmpty(metricColIndex) && Boolean.TRUE.equals(metricInRow)){
			if(!isHideMetric && colswidth != null){
				// Only a width entry whose index list equals the metric column list exactly counts
				// as a match. A recorded width of 0 means the column was collapsed, so it is
				// auto-fitted before being shown again; otherwise it would come back with no
				// width.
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
				// Same rule for metric rows: a matching height entry of 0 is auto-fitted before
				// the rows become visible.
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
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);
		// A negative value area start means the sheet has no value area yet. Locking and styling
		// are then skipped entirely.
		if (sheet.getValueAreaRowStart() < 0
				|| sheet.getValueAreaColStart() < 0) {
			return;
		}
		// Locks are resolved before styles. setCellStyles then captures the auto-fit and width
		// lists that handleMetricDimRowVisiable reads later.
		resolveSpreadLock();
		rowColDimensionSpecialColor();
		setCellStyles();
	}

	protected void afterResolveStyles(){

	}

	//设置工作薄属性
	protected void setWorkbookOptions(){
		WorkbookOptions workbookOptions = new WorkbookOptions();
		workbookOptions.setGrayAreaBackColor("#ffffff");
		workbookOptions.setClipBoardOptions(1);
		getspreadContainer().setWorkbookOptions(workbookOptions);
	}

	private void hideToolbarAndContextMenuItems() {
		//隐藏工具栏和右键菜单
		List<ToolBarItemsEnum> lockToolBarItems = getHideToolBarItems();
		List<ContextMenuItemsEnum> hideContextItems = getHideContextMenuItems();
		if (lockToolBarItems != null && lockToolBarItems.size() > 0) {
			String formId = getView().getFormShowParameter().getFormId();
			// Export is locked together with the other hidden items on every form except
			// eb_reportquery_new. It is only added when the subclass already hides at least one
			// toolbar item, and it is added to the subclass's own list.
			if (!StringUtils.equals(formId, "eb_reportquery_new")){
				lockToolBarItems.add(ToolBarItemsEnum.EXPORTFILE);
			}
			getspreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
		}
		if (hideContextItems != null && hideContextItems.size() > 0) {
			getspreadContainer().hideContextMenuItems(hideContextItems, new ArrayList<>());
		}
	}

	protected abstract List<ContextMenuItemsEnum>  getHideContextMenuItems();

	protected abstract List<ToolBarItemsEnum>  getHideToolBarItems();

	protected abstract List<Integer>  getHideMetricColIndex();

	protected abstract List<Integer>  getHideMetricRowIndex();

	protected abstract void refreshCellData(OlapQuerySync.ViewArea viewArea);

	protected abstract void initSpreadManager();

	protected abstract void rebuildSpreadReportView();

	protected void resolveSpreadLock() {
		List<ISpreadLockControl> spreadStyleControls = new ArrayList<>();
		resolveSpreadLockController(spreadStyleControls);
		lockCells(spreadStyleControls);
	}

	public abstract void resolveSpreadLockController(List<ISpreadLockControl> spreadStyleControls);

	protected String getReportProcessId4ApproveLock(){
		// The process id comes from "curProcessId", falling back to "current_report_id".
		String reportProcessId = getPageCache().get("curProcessId");
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(reportProcessId)){
			reportProcessId = getPageCache().get("current_report_id");
		}
		// When the status check fails and an entity page dimension is present, the id is looked up
		// again from the model, the template, the entity member and the period, version and data
		// type taken from the process. The entity view comes from the spread manager.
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
							(Long) getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
					// A result of "0" means no process was found, so the alternative lookup is
					// tried with the same arguments.
					if (kd.bos.dataentity.utils.StringUtils.equals(reportProcessId,"0")){
						reportProcessId = String.valueOf(ReportProcessUtil.checkVimReportProcessStatus(getTemplateModel().getModelId(),
								getTemplateModel().getTemplateBaseInfo().getId(),
								pageViewDimMember.getNumber(),
								map.get(SysDimensionEnum.BudgetPeriod.getNumber()),
								map.get(SysDimensionEnum.Version.getNumber()),
								map.get(SysDimensionEnum.DataType.getNumber()),
								(Long) getSpreadManager().getDimemsionViews().get(SysDimensionEnum.Entity.getNumber())));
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
		// These fields stay null until setCellStyles has run. The metric visibility code checks
		// for null before using the width lists.
		this.autofitrows = spreadStyleControlContext.getAutofitrows();
		this.autofircols = spreadStyleControlContext.getAutofitcols();
		this.colswidth = spreadStyleControlContext.getColsWidths();
		this.rowsheigth = spreadStyleControlContext.getRowsheigths();
	}

	/**
	 * The context is created once and reused. The spread manager and template model are rebound on
	 * each call so it never holds stale ones.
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
		// A null or empty controller list, or a context without a spread manager, returns null and
		// leaves the page cache flag unchanged.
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
			// A controller can set the stop command to end the chain. The remaining controllers
			// are skipped, and the stop is recorded in the page cache as "true" or "false".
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
		// The template model is cached only when the dimensions are not all "all".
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
		// Opening the rule form marks examine as hidden in the page cache and collapses the rule
		// split panel.
		changeSplRuleStatus(true, true);
	}

	public void changeSplRuleStatus(boolean hidden, boolean handleVisible){
		getPageCache().put("isExamineVisible", String.valueOf(false));
		SplitContainer splRptRule = this.getControl("split_rpt_rule");
		if(splRptRule!=null){
			String formId = getView().getFormShowParameter().getFormId();
			// On bgm_workbench the lower panel is left as it is and only the rule area is
			// collapsed.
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
		String pointStr = getSpreadSelector().getStartPosition();
		if (pointStr == null) {
			return;
		}
		Point point = ExcelUtils.pos2Point(pointStr);
		Map<String, String> allDimNum = getAllDimMembNumByCell(point);
		// Every dimension of the cell must resolve to a non-empty member number. Otherwise only a
		// tip is shown.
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

	private void openDimDataDetailPage(Map<String, String> allDimNum,Map<String, Long> dimensionView) {
		String prePageCacheId = getPageCache().get("bgm_dimension_detailcache");
		// Any detail window opened earlier from this page is closed first, so that at most one
		// stays open.
		if (StringUtils.isNotEmpty(prePageCacheId) && getView().getView(prePageCacheId) != null) {
			IFormView preView = getView().getView(prePageCacheId);
			preView.close();
			this.getView().sendFormAction(preView);
		}

		// A timestamped page id keeps each detail window distinct. It is cached so the next call
		// can find and close this one.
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
			// Extra height is 40px for each dimension member beyond 10, capped at 180px, on a
			// 520px base. For example, 14 members give 520 + 160 = 680px, and 20 or more members
			// give 700px.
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
		// true runs the linked query over the accumulated period, and false (currentPeriod) over
		// the current period only.
		this.relQueryExecuteRecord(true);
	}


}
