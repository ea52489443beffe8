/*
 * Base form plugin for spreadsheet-style report pages. It keeps the spread manager, the selector,
 * the loaded-row set and the last view area in the page cache so they survive between requests. At
 * initialize it registers a SpreadJsAction as the ISpreadAction service. The spread manager is
 * read lazily from the big-object cache and written back either at once or, when deferred, in
 * destory. viewAreaToRefresh uses the loaded-row set to choose the next block of rows to load
 * while the user scrolls up or down. Helpers for cell display text and operation logging sit
 * alongside.
 */
package kd.epm.eb.spread.baseplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.stylecontroller.proxy.SpreadCellStyleProxy;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.cache.TemplateCache;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractSpreadPlugin extends AbstractFormPlugin implements IReportModelSupport, SpreadActionListener, ISpreadBaseSupport, CommonMethod {

    /**
     * In-memory spread manager; null until it is set or getSpreadManager reads it from the page
     * cache.
     */
    protected IEbSpreadManager ebSpreadManager = null;
    protected ISpreadContainer spreadContainer = null;
    private SpreadSelector spreadSelector = null;
    private static final String SPREAD_SELECTOR_CACHE_KEY = "spread_selector_cache_key";
    /**
     * Big-object page cache key that holds the spread manager JSON; getSpreadManager,
     * cacheSpreadManager and destory all use it.
     */
    public static final String SPREAD_MANANGER_CACHE_KEY = "spread_mananger_cache_key";
    private static final Log logger = LogFactory.getLog(AbstractSpreadPlugin.class);

    /**
     * redis超过最大限制抛出的异常编码
     * */
    private final static String REDIS_OVER_MAX_SIZE = "bos.redisCacheOverMaxSize";


    @Override
    public void setView(IFormView formView) {
        super.setView(formView);

        setBgMarkOnSetView(formView);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering the service here lets spread client actions go to a SpreadJsAction built
        // with this plugin and its spread key.
        initService();
    }

    public void initService() {
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
    }

    /**
     * Subclasses may override this to register a different ISpreadAction service object.
     */
    protected Object getSpreadDataModelService() {
        return new SpreadJsAction(this, getSpreadKey());
    }

    @Override
    public IEbSpreadManager getSpreadManager() {
        // Once the field is set, the page cache is not read again; with no cached entry the method
        // returns null.
        if (this.ebSpreadManager != null) {
            return this.ebSpreadManager;
        }
        String serial = this.getPageCache().getBigObject(SPREAD_MANANGER_CACHE_KEY);

        if (StringUtils.isNotEmpty(serial)) {
            this.ebSpreadManager = EbSpreadManagerSerializerUtil.read(serial);
        }
        return ebSpreadManager;
    }

    @Override
    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    /**
     * Set by a deferred cacheSpreadManager call; destory then performs the write and resets the
     * flag.
     */
    protected boolean isCacheSpreadManager = false;
    /**
     * Row indices already loaded into the sheet, mirrored as JSON under "refreshDataRows"; stays
     * null until getRefreshedRows or cacheRefreshRows fills it.
     */
    protected Set<Integer> refreshRows;

    /**
     * With isDefer true this only raises the flag and nothing is written until destory; otherwise
     * it writes now, and a null manager stores null.
     */
    public void cacheSpreadManager(boolean isDefer) {
        if (isDefer) {
            this.isCacheSpreadManager = true;
        } else {
            try {
                if (this.ebSpreadManager != null) {
                    // The serialization form is set from isNewSerial before toJson runs, so
                    // subclass overrides take effect here.
                    this.ebSpreadManager.setNewSerial(isNewSerial());
                }
                this.getPageCache().putBigObject(SPREAD_MANANGER_CACHE_KEY,
                        this.ebSpreadManager == null ? null : EbSpreadManagerSerializerUtil.toJson(this.ebSpreadManager));
            } catch (KDException e) {
                // Redis cache entry length is greater than maxsize.
                if (e.getErrorCode() != null)
                    if (REDIS_OVER_MAX_SIZE.equals(e.getErrorCode().getCode())) {
                        throw new KDBizException(ResManager.loadKDString("当前报表大小超出限制，请缩小维度成员范围或联系运维人员增加系统缓存最大值限制。", "EbSpreadManager_2", "epm-eb-spread", new Object[0]));
                    }
            }
        }
    }

    @Override
    public void cacheSpreadManager() {
        cacheSpreadManager(false);
    }

    /**
     * Default for the manager's serialization flag; subclasses override it.
     */
    protected boolean isNewSerial() {
        return false;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
    	//保证页面打开之后只能是一个容器
        if (this.spreadContainer == null) {
            SpreadContainer _spreadContainer = new SpreadContainer(this.getView(), getSpreadKey());
            _spreadContainer.registerCellStyleProxy(new SpreadCellStyleProxy(getSpreadKey(), _spreadContainer.getClientViewProxy()));
            this.spreadContainer = _spreadContainer;
        }
        return this.spreadContainer;
    }

    /**
     * 结束代理.
     */
    public void endSpreadProxy() {
        // This call creates the container if none exists yet, and endProxy runs only on the
        // concrete SpreadContainer type.
        ISpreadContainer _spreadContainer = getspreadContainer();
        if (_spreadContainer instanceof SpreadContainer) {
            ((SpreadContainer) _spreadContainer).endProxy();
        }

    }

    /**
     * 从页面缓存中读取选择器信息
     */
    @Override
    @SdkDeprecated
    public SpreadSelector getSpreadSelector() {
        // The selector is deserialized from the page cache string at most once; later calls return
        // the field.
        if (this.spreadSelector == null) {
            String serial = this.getPageCache().get(SPREAD_SELECTOR_CACHE_KEY);
            if (StringUtils.isNotEmpty(serial)) {
                this.spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadSelector;
    }

    @Override
    public void setSpreadSelector(SpreadSelector spreadSelector) {
        // Unlike the spread manager, setting the selector writes it to the page cache immediately.
        this.spreadSelector = spreadSelector;
        cacheSpreadSelector();
    }

    @Override
    public void cacheSpreadSelector() {
        if (this.spreadSelector == null) {
            // Storing null clears the cached selector.
            this.getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, null);
        } else {
            this.getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, ObjectSerialUtil.toByteSerialized(this.spreadSelector));
        }
    }

    @Override
    public void cellClick(SpreadSelector selector) {

    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {

    }

    @Override
    public void afterCellValueUpdate() {
        // 处理存在异常信息提示
        String cacheErrorMsg = this.getPageCache().get("cacheErrorMsg");
        if (StringUtils.isNotEmpty(cacheErrorMsg)) {
            Set<String> errorMsg = SerializationUtils.fromJsonString(cacheErrorMsg, Set.class);
            if (CollectionUtils.isNotEmpty(errorMsg)) {
                getView().showTipNotification(String.join(",", errorMsg));
            }
            this.getPageCache().remove("cacheErrorMsg");
        }
    }

    protected void cacheRefreshRows(OlapQuerySync.ViewArea viewArea) {
        // Called for its side effect of loading refreshRows into the field before rows are added.
        getRefreshedRows();

        // The range is inclusive: startrow 0 and endrow 49 add 50 rows.
        for (int i = viewArea.getStartrow(); i <= viewArea.getEndrow(); ++i) {
            refreshRows.add(i);
        }
        // The whole set is written again on each call.
        this.getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(refreshRows));
    }

    public void cacheRefreshRows(int startRow, int endRow) {
        // Fixed columns 0 to 100 are passed only to build a ViewArea; this path records rows only.
        cacheRefreshRows(new OlapQuerySync.ViewArea(startRow, endRow, 0, 100));
    }

    public void cacheRefreshRows(Set<Integer> rows) {
        // This replaces the set instead of merging; null clears the cache entry and resets the
        // field to an empty set.
        this.refreshRows = rows;
        if (rows != null) {
            this.getPageCache().put("refreshDataRows", SerializationUtils.toJsonString(rows));
        } else {
            removeRefreshRows();
        }
    }

    protected Set<Integer> getRefreshedRows() {
        if (refreshRows != null) {
            return refreshRows;
        }
        String serial = this.getPageCache().get("refreshDataRows");
        if (StringUtils.isNotEmpty(serial)) {
            refreshRows = (Set<Integer>) SerializationUtils.fromJsonString(serial, Set.class);
        } else {
            refreshRows = new HashSet<>();
        }
        return refreshRows;
    }

    /**
     * Leaves an empty set rather than null, so later adds work without reloading.
     */
    protected void removeRefreshRows() {
        this.getPageCache().remove("refreshDataRows");
        this.refreshRows = new HashSet<>();
    }

    /**
     * True only when the cached rows form one gap-free block covering the whole view. Example:
     * rows 10..59 give max-min 49 = size-1, so the block is continuous; view 20..40 returns true,
     * view 50..70 returns false.
     */
    protected boolean isViewDataRefreshed(OlapQuerySync.ViewArea viewArea) {
        Set<Integer> rows = getRefreshedRows();

        // An empty set means nothing is loaded yet, so the area is not refreshed.
        if (rows == null || rows.isEmpty()) {
            return false;
        }

        if (viewArea == null) {
            return false;
        }

        Integer minRow = rows.stream().min(Integer::compareTo).get();
        Integer maxRow = rows.stream().max(Integer::compareTo).get();

        boolean noJumpRows = (maxRow - minRow == rows.size() - 1);
        return noJumpRows && minRow <= viewArea.getStartrow() && maxRow >= viewArea.getEndrow();
    }

    /**
     * Returns null when every row of viewArea is already loaded, returns viewArea itself when it
     * is null, and otherwise returns a block of count rows that ends at an anchor row (isUpScore
     * true, scrolling up) or starts at it (scrolling down). Columns are copied from viewArea.
     */
    protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea, boolean isUpScore) {
        if (viewArea != null) {
            Integer count = null;
            try {
                // count comes from model parameter BG065 "defaultloadrow" and is raised to at
                // least the view's row span (count 500 with view 0..799 gives 799). Any exception,
                // including a null count in the comparison, falls back to 1000.
                count = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
                int diff = viewArea.getEndrow() - viewArea.getStartrow();

                if (count < diff) {
                    count = diff;
                }
            } catch (Exception e) {
                logger.error("load params error:", e);
                count = 1000;
            }
            logger.info("viewAreaToRefresh:begin: " + viewArea + "isUpScore:" + isUpScore);
            int startRow = viewArea.getStartrow();
            int endRow = viewArea.getEndrow();

            refreshRows = getRefreshedRows();

            int notRefreshedRowStart = startRow;

            boolean isAllRowsRefreshed = true;

            int cachedEdgeRow = -1;
            boolean continuous = true;

            //从上向下划
            if (!isUpScore) {

                if (refreshRows != null && !refreshRows.isEmpty()) {
                    // Scrolling down, the anchor edge is the highest cached row, and the same gap
                    // test as isViewDataRefreshed sets continuous.
                    cachedEdgeRow = refreshRows.stream().max(Integer::compareTo).get();
                    logger.info("最大值为: " + cachedEdgeRow);
                    Integer minRow = refreshRows.stream().min(Integer::compareTo).get();
                    if (cachedEdgeRow - minRow != (refreshRows.size() - 1)) {
                        continuous = false;
                    }
                }

                // Finds the first unloaded row from the top of the view; if none is found, the
                // method returns null below.
                for (int i = startRow; i <= endRow; ++i) {
                    if (refreshRows != null && !refreshRows.contains(i)) {
                        notRefreshedRowStart = i;
                        isAllRowsRefreshed = false;
                        break;
                    }
                }
            } else {//从下向上划

                // The upward branch does no gap test, so continuous stays true here.
                if (refreshRows != null && !refreshRows.isEmpty()) {
                    // In this branch cachedEdgeRow holds the smallest cached row; the
                    // anchor step below relies on that.
                    cachedEdgeRow = refreshRows.stream().min(Integer::compareTo).get();
                    logger.info("最小值为: " + cachedEdgeRow);
                }

                // Scans from the bottom of the view for the last unloaded row.
                for (int i = endRow; i >= startRow; --i) {
                    if (refreshRows != null && !refreshRows.contains(i)) {
                        notRefreshedRowStart = i;
                        isAllRowsRefreshed = false;
                        break;
                    }
                }
            }

            if (isAllRowsRefreshed) {
                logger.info("viewAreaToRefresh:all rows refreshed: " + viewArea);
                return null;
            }

            // Whenever rows are cached, loading restarts from the cached edge, not the first gap.
            // Example down: cached 0..999, view 950..1100, count 1000: the first gap is 1000, the
            // anchor becomes 999, and the result is rows 999..1999.
            if (cachedEdgeRow > -1) {
                notRefreshedRowStart = cachedEdgeRow;
            }

            // When a downward cache has gaps, the anchor falls back to the view's start row.
            if (!continuous) {
                notRefreshedRowStart = startRow;
            }

            // Upward example: cached 500..1499, view 400..600, count 1000: the scan finds 499, the
            // anchor becomes 500, and the start is clamped to 0, giving rows 0..500.
            OlapQuerySync.ViewArea viewAreaToRefresh = isUpScore ?
                    new OlapQuerySync.ViewArea((notRefreshedRowStart - count) < 0 ? 0 : notRefreshedRowStart - count, notRefreshedRowStart, viewArea.getStartcol(), viewArea.getEndcol()) :
                    new OlapQuerySync.ViewArea(notRefreshedRowStart, notRefreshedRowStart + count, viewArea.getStartcol(), viewArea.getEndcol());

            logger.info("viewAreaToRefresh:resetting " + viewArea + " to " + viewAreaToRefresh + ", count=" + count + ", refreshRows=" + refreshRows);

            return viewAreaToRefresh;
        }
        return viewArea;
    }

    /**
     * A null area removes both "lastViewArea" and "prevTopRow"; otherwise only the area is stored.
     */
    protected void cacheLastViewArea(OlapQuerySync.ViewArea viewArea) {
        if (viewArea == null) {
            this.getPageCache().remove("lastViewArea");
            this.getPageCache().remove("prevTopRow");
        } else {
            this.getPageCache().put("lastViewArea", ObjectSerialUtil.toByteSerialized(viewArea));
        }
    }

    /**
     * Returns null when no area has been stored.
     */
    protected OlapQuerySync.ViewArea getLastViewArea() {
        String serial = this.getPageCache().get("lastViewArea");
        if (StringUtils.isNotEmpty(serial)) {
            return (OlapQuerySync.ViewArea) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }

    protected boolean canQuickAnalyze() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // && binds tighter than ||, so eb_reportqueryprocess always qualifies, while
        // eb_executetask needs role "supervisor" or a non-empty "approveBill" custom parameter.
        return "eb_reportqueryprocess".equals(formId) || "eb_executetask".equals(formId) && (
                "supervisor".equals(formShowParameter.getCustomParam("role")) ||
                        StringUtils.isNotEmpty((String) formShowParameter.getCustomParam("approveBill")));
    }

    /**
     * 清理缓存
     */
    @Override
    public void destory() {
        super.destory();
        // Clears the model, member-property and template caches held by these helpers when the
        // plugin is destroyed.
        ModelCacheContext.remove();
        MemberPropCacheService.remove();
        TemplateCache.remove();
        // A deferred manager is written here directly, without the setNewSerial step or the
        // size-error translation that cacheSpreadManager(false) performs.
        if (this.isCacheSpreadManager) {/**大字段回存**/
            this.getPageCache().putBigObject(SPREAD_MANANGER_CACHE_KEY,
                    this.ebSpreadManager == null ? null : EbSpreadManagerSerializerUtil.toJson(this.ebSpreadManager));
        }
        this.isCacheSpreadManager = false;
    }

    /**
     * 根据成员显示方式设置单元格值
     *
     * @param cell           单元格对象
     * @param memName        成员显示值
     * @param longDimNumList 长名域设置维度编码集合
     */
    protected void setCellValueByDisplayType(int dimMemShowType, ECell cell, String memName, List<String> longDimNumList) {
        // An empty member name leaves the cell untouched.
        if (StringUtils.isEmpty(memName)) {
            return;
        }
        Object simpleName = cell.getUserObject("simplename");
        // "shnum" is preferred whenever that key exists, even if its value is null; otherwise
        // "number" is used.
        Object memNum = cell.getUserObject().containsKey("shnum") ? cell.getUserObject("shnum") : cell.getUserObject("number");
        Object longName = cell.getUserObject("longname");
        Object longNumber = cell.getUserObject("longnumber");

        // A missing simple name or long name falls back to the display name memName.
        if (simpleName == null || StringUtils.isEmpty(simpleName.toString())) {
            simpleName = memName;
        }
        if (longName == null || StringUtils.isEmpty(longName.toString())) {
            longName = memName;
        }

        // Property cells use "typenum#properytnum" as their number; because this runs before the
        // long-number fallback, longNumber also takes that value.
        if (DimPropertyHelper.checkPropertyCell(cell)) {
            memNum = cell.getUserObject("typenum") + "#" + cell.getUserObject("properytnum");
        }

        if (longNumber == null || StringUtils.isEmpty(longNumber.toString())) {
            longNumber = memNum;
        }

        // The short display text is written first; setCellValueByLongDisplayType may then
        // overwrite it for the listed dimensions.
        String notLongDisplayString = DisplayUtils.getNotLongDisplayString(dimMemShowType, memName, ObjUtils.getString(memNum), ObjUtils.getString(simpleName));
        cell.setValue(notLongDisplayString);

        setCellValueByLongDisplayType(dimMemShowType, cell, longDimNumList, longName, longNumber);
    }

    /**
     * 根据成员显示方式设置指定维度的单元格值
     *
     * @param cell           单元格对象
     * @param longDimNumList 长名域设置维度编码集合
     */
    protected void setCellValueByLongDisplayType(int dimMemShowType, ECell cell, List<String> longDimNumList, Object longName, Object longNumber) {
        // With no long-name dimensions configured, the short value set earlier stays.
        if (cell == null || CollectionUtils.isEmpty(longDimNumList)) {
            return;
        }
        Object dimnum = cell.getUserObject("dimnumber");
        // Only a String dimension number found in the list qualifies; a null display string keeps
        // the short value.
        if (dimnum instanceof String && longDimNumList.contains(dimnum.toString())) {
            String longNameNumberString = DisplayUtils.getLongNameNumberString(dimMemShowType, ObjUtils.getString(longName), ObjUtils.getString(longNumber), null);
            if (longNameNumberString != null) cell.setValue(longNameNumberString);
        }
    }

    /**
     * @param keyWord      关键词
     * @param opKey        操作标识
     * @param opNameBridge 操作名称  支持多语
     * @param opDescBridge 操作描述  支持多语
     * @param opDescArgs   操作描述参数  格式化填充操作描述
     */
    public void writeLog(String keyWord, String opKey, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String[] opDescArgs) {
        // Logs under the form's app id and the data model's entity name.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), keyWord, opKey, opNameBridge, opDescBridge, opDescArgs);
    }

    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

}
