package kd.epm.eb.spread.baseplugin;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.MutexRequest.AppCacheMutexRequestService;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.Shortcut;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * module: 报表插件基类(报表界面) editPlugin 编辑 queryplugin 查询 analysisplugin 分析 表单共用代码
 **/
public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport, MainPage {

	private final static Log log = LogFactory.getLog(AbstractReportPlugin.class);

	/**
	 * 注册快捷键
	 */
	protected void regShortcutKey() {

		// Each shortcut names the public method, taking one Object argument, that the spread
		// container invokes. Renaming one of these methods breaks its shortcut.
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
		// Passing true clears all report mutex locks under this key. Passing false, as
		// forceReleaseMutexCurrentUser does, clears only the locks held by the current user.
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
			IPageCache pageCache = (IPageCache) getView().getService(IPageCache.class);
			if (pageCache != null) {
				Map<String, String> map = pageCache.getAll();
				boolean onlyPrintLogCache = logCacheEnabled();
				boolean isPageCacheQuery = "true".equals(map.get("pageCacheQuery"));
				StringBuilder sb = new StringBuilder();
				char char_eq = '=';
				char char_semicolon = ';';
				// When log caching is on, only entries whose key starts with "enableLogCache" are
				// listed. Otherwise every page-cache entry is written out as key=value; pairs.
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
		// This toggles the setting. A missing cache entry counts as off, so the first call turns
		// it on.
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
		// The value "true" means hiding of empty total rows is switched off. A missing entry means
		// hiding is on.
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

	/**
	 * afterSaveReoprt always runs, even when beforeSaveReport refused the save. It receives false
	 * in that case, and it only acts when the save succeeded.
	 */
	public boolean saveReportData() {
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
				// Outside the query form, a cleared f7 is put back to its previous member id. Note
				// that oldValueObj must be non-null for that, or getLong throws.
				DynamicObject oldValueObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
				if(e.getChangeSet()[0].getNewValue() == null) {
					getModel().setValue(key, oldValueObj.getLong("id"));
					return;
				}
			}

			// This is a reference comparison, so only the same object, or null to null, counts as
			// unchanged. Equal members held in different objects still go on to refresh.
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

			// The key of the changed control is cached before the refresh so that the reload logic
			// can tell which dimension triggered it.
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
		// When there is no underscore, lastIndexOf gives -1 and the whole key is returned as its
		// own suffix.
		int pos = ctrlKey.lastIndexOf("_");
		String suffix = ctrlKey.substring(pos + 1);
		return suffix;
	}

	public Map<String, String> getDimMapping() {
		String f7serial = "";
		// The query form keeps its f7-to-dimension mapping under a different cache key. If the
		// cache holds nothing, the mapping falls back to the "f7_mapping_key" show parameter, and
		// it becomes an empty map when that is also empty.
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
		// instanceof is false for null, so a null new value returns here and the null check below
		// never fires.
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
		// Each mapped dimension gets the newly chosen member for the changed control, and the
		// model's current value for all other controls. Controls with no value are left out of
		// defaultDimMember.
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
			// For entity f7 keys, the control's own QFilter is passed on as an extra entity
			// filter. This runs once per mapping entry, with the same control key each time.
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
		// defaultDimMember must be cached before afterCreateNewData rebuilds the page, because the
		// rebuild reads it back from the page cache.
		getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));

		// 刷新页面
		afterCreateNewData(null);

		// 滤镜
		String memberCacheStr = getPageCache().get(getProcessId() + "filterMemberCache");
		Map<String, List<MemberCondition>> memberCacheMap = new HashMap<String, List<MemberCondition>>(16);
		if (kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)) {
			memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
		}
		// The member filters cached for this process are re-applied after the reload. If nothing
		// is cached, an empty map is used.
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
		// Only an explicit "false" (in any case) for the visibility entry turns hiding on.
		// Removing the entry, as resetHideEmptyRows does, restores the default of showing empty
		// rows.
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

		// Cached hide settings for empty rows and columns are applied only in the query form.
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

		String baseKey = ctrlKey;
		// Only the _row, _col and _page suffixes are stripped. For example, "ebf7_entity_page"
		// gives "ebf7_entity", while "ebf7_entity" is left as it is.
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
			value = ((BigDecimal) value).toPlainString();
		}
		
		// Accepts an optional minus sign, then "0", a decimal with a nonzero leading digit and a
		// fractional part that may be empty ("12." or "12.5"), a fraction under one with at least
		// one nonzero digit ("0.05"), or an all-zero fraction (".0", "0.00"). Plain integers such
		// as "12" fail here because the first branch needs a dot.
		boolean isDouble = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$").matcher(String.valueOf(value)).find();
		if (!isDouble) {
			// The second pass appends ".0" so that integers match: "12" becomes "12.0" and passes,
			// while "abc" becomes "abc.0" and still fails. A leading zero such as "012" fails both
			// passes.
			isDouble = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$").matcher(String.valueOf(value) + ".0").find();
			if (!isDouble) {
				cellValueEvent.setSetValueNull(true);
				// Each checkErrorDisplayed_* flag is set on the first failure and is never reset
				// in this class. Each kind of tip is therefore shown at most once per plugin
				// instance, while later bad cells are still cleared without a message.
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
			// Even after the pattern check, a value that BigDecimal cannot parse lands in the
			// catch and is treated as "not a number", not as a range error.
			tmpValue = new BigDecimal(String.valueOf(value));

			// Both bounds are inclusive. A value outside them is cleared, and the message shows it
			// without trailing zeros, so 1.500 is shown as 1.5.
			if (tmpValue.compareTo(BgConstant.MAX_VALUE) <= 0 && tmpValue.compareTo(BgConstant.MIN_VALUE) >= 0) {
				return true;
			}

			cellValueEvent.setSetValueNull(true);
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
		boolean convertSuccess = true;
		if (cellValueEvent.getNewValue() == null) {
			return true;
		}
		String values = String.valueOf(cellValueEvent.getNewValue());
		// Values starting with "/OADate" are accepted without parsing. Every other value must
		// match yyyy/MM/dd strictly, because setLenient(false) rejects out-of-range parts such as
		// month 13.
		if (values.startsWith("/OADate")) {
			return true;
		}
		// A new SimpleDateFormat is made on every call because the class is not thread-safe. Note
		// that parse only needs a valid prefix, so trailing text after a valid date is not
		// rejected.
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
			// Unlike the CellValueEvent overload, this one does not clear the cell; it aborts the
			// caller with a KDBizException.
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
			// Text longer than 600 characters is cut to its first 600 characters, and the method
			// always returns true. For example, 750 characters are stored as the first 600.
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

	private IModelCacheHelper modelCacheHelper;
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

		// In report-query mode, or when the form was opened from the relation graph, an extra flag
		// is passed to the overload.
		showAttchement(membersKey, callbackId, type, isReportQuery() || isFromRelationGraph());
	}

	private boolean isFromRelationGraph() {
		String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
		return StringUtils.isNotEmpty(idstr);
	}

}
