/*
 * Gives code on a report page one entry point to the spreadsheet report's plugin and its state.
 * The constructor finds an AbstractReportPlugin on the given view, its parent or a child of the
 * parent, either directly or through a reflective getter on a known host plugin class, and throws
 * if none is found. Most other methods then delegate to that plugin, its spread manager, template
 * model or spread container. Cell lookups map positions or member combinations to dimension
 * members or ECell objects. The update methods write values and background colours back to the
 * sheet in batches capped at 1000 entries.
 */
package kd.epm.eb.spread.utils;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * @description : 报表编辑页面信息设置帮助类
 */
@SuppressWarnings("unchecked")
public class ReportEditHelper {

    /**
     * View of the found report plugin, which may be the parent or a child view rather than the
     * view passed to the constructor.
     */
    private final IFormView formView;

    /**
     * Page cache of that same plugin; getReportPeriod reads the current period from it.
     */
    private final IPageCache pageCache;

    /**
     * 需要获取到下列信息:
     * 1. IFormView formView
     * 2. IPageCache pageCache
     * 3. IEbSpreadManager
     * 4. ITemplateModel
     * 5. IModelCacheHelper getModelCacheHelper
     * 6. kd.epm.eb.spread.control.ISpreadContainer
     * 7. List<Long> getDimRelation()
     */

    private AbstractReportPlugin reportPlugin = null;


    /**
     * Tries each source in order and stops at the first hit. First comes a plugin on this view
     * that is itself an AbstractReportPlugin, then host plugins of three classes loaded by name,
     * each searched on this view and then on the parent view.
     */
    public ReportEditHelper(IFormView formView) {

        FormViewPluginProxy proxy = formView.getService(FormViewPluginProxy.class);
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin instanceof AbstractReportPlugin) {
                reportPlugin = (AbstractReportPlugin) plugin;
                break;
            }
        }
        // A host class is loaded only while no plugin has been found yet. Its getter is then
        // invoked through findReportPlugin on each view searched.
        if (reportPlugin == null) {
            /*
             * ReportEditExPlugin 编辑报表页面插件
             * IBgTaskExecutePlugin 预算表编辑插件
             */
            Class<?> iBgTaskExecutePlugin;
            Method reportPluginMethod;
            try {
                // If this class or its getter cannot be resolved, the constructor throws
                // KDBizException here, and the later fallbacks are not tried.
                iBgTaskExecutePlugin = Class.forName("kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin");
                reportPluginMethod = iBgTaskExecutePlugin.getMethod("getReportProcessPlugin");
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                throw new KDBizException(e.getMessage());
            }
            reportPlugin = findReportPlugin(formView, iBgTaskExecutePlugin, reportPluginMethod);
            if (reportPlugin == null && formView.getParentView() != null) {
                reportPlugin = findReportPlugin(formView.getParentView(), iBgTaskExecutePlugin, reportPluginMethod);
            }
        }
        if (reportPlugin == null) {
            /*
             * ReportEditExPlugin 编辑报表页面插件
             * WorkbenchReportPlugin 工作台报表页面插件
             */
            Class<?> iBgTaskExecutePlugin;
            Method reportPluginMethod;
            try {
                iBgTaskExecutePlugin = Class.forName("kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin");
                reportPluginMethod = iBgTaskExecutePlugin.getMethod("getReportProcessPlugin");
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                throw new KDBizException(e.getMessage());
            }
            reportPlugin = findReportPlugin(formView, iBgTaskExecutePlugin, reportPluginMethod);
            if (reportPlugin == null && formView.getParentView() != null) {
                reportPlugin = findReportPlugin(formView.getParentView(), iBgTaskExecutePlugin, reportPluginMethod);
            }
        }

        if (reportPlugin == null) {
            /*
             * ReportEditExPlugin 编辑报表页面插件
             * AnalysisCanvasReportPlugin 分析画布报表页面插件
             */
            Class<?> iBgTaskExecutePlugin;
            Method reportPluginMethod;
            try {
                iBgTaskExecutePlugin = Class.forName("kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasReportPlugin");
                reportPluginMethod = iBgTaskExecutePlugin.getMethod("getReportPlugin");
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                throw new KDBizException(e.getMessage());
            }
            reportPlugin = findReportPlugin(formView, iBgTaskExecutePlugin, reportPluginMethod);
            if (reportPlugin == null && formView.getParentView() != null) {
                reportPlugin = findReportPlugin(formView.getParentView(), iBgTaskExecutePlugin, reportPluginMethod);
                if (reportPlugin == null) {
                    String pageId = formView.getPageId();
                    // Takes the part of the page id before the form id as the key of a child view
                    // under the parent. For example, page id abcform1xyz with form id form1 gives
                    // abc.
                    String elementId = pageId.substring(0, pageId.indexOf(formView.getFormShowParameter().getFormId()));
                    IFormView subFormView = formView.getParentView().getView(elementId);
                    reportPlugin = findReportPlugin(subFormView, iBgTaskExecutePlugin, reportPluginMethod);
                }
            }
            if (reportPlugin == null && formView.getParentView() != null) {
                reportPlugin = findReportPlugin(formView.getParentView(), iBgTaskExecutePlugin, reportPluginMethod);
            }
        }

        // Reached only when every search above came back empty.
        if (reportPlugin == null) {
            throw new KDBizException("Page or parent page not ReportEditPage.");
        }
        // Both fields come from the found plugin, so they follow the view that owns it.
        this.formView = reportPlugin.getView();
        this.pageCache = reportPlugin.getPageCache();
        reportPlugin.getSpreadManager();
        reportPlugin.getspreadContainer();
        reportPlugin.getTemplateModel();
    }

    /**
     * Checks the view's plugins in list order and returns the first match. A direct
     * AbstractReportPlugin is returned as is; an instance of the host class yields its reflective
     * getter's result, cast to AbstractReportPlugin. Reflection failures are rethrown as
     * KDBizException with the original message, and null means no plugin matched.
     */
    private AbstractReportPlugin findReportPlugin(IFormView formView, Class<?> iBgTaskExecutePlugin, Method reportPluginMethod) {
        FormViewPluginProxy proxy = formView.getService(FormViewPluginProxy.class);
        for (IFormPlugin plugin : proxy.getPlugIns()) {
            if (plugin instanceof AbstractReportPlugin) {
                return (AbstractReportPlugin) plugin;
            } else if (iBgTaskExecutePlugin.isAssignableFrom(plugin.getClass())) {
                try {
                    return (AbstractReportPlugin) reportPluginMethod.invoke(plugin);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        return null;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * Read from the plugin on each call rather than held in a field, like the template model and
     * spread container getters below.
     */
    public IEbSpreadManager getSpreadManager() {
        return reportPlugin.getSpreadManager();
    }

    public ITemplateModel getTemplateModel() {
        return reportPlugin.getTemplateModel();
    }

    public ISpreadContainer getSpreadContainer() {
        return reportPlugin.getspreadContainer();
    }

    /**
     * 刷新模型缓存
     */
    public void refreshModelCache() {
        reportPlugin.getModelCacheHelper(null, true);
    }

    /**
     * @return 获取模型下所有维度ID
     */
    public List<Long> getDimRelation() {
        return reportPlugin.getDimRelation();
    }

    /**
     * @return 维度关系
     */
    public Map<String, Set<String>> getDimRelationMap() {
        return reportPlugin.getDimRelationMap();
    }

    public Long getReportOrgViewId() {
        // Converts the plugin's current entity view id to Long with IDUtils.
        return IDUtils.toLong(reportPlugin.getCurrentEntityViewId());
    }

    public Long getReportPeriod() {
        // Reads the value stored under CURRENT_PERIOD in the page cache and converts it to Long.
        return IDUtils.toLong(IDUtils.toLong(pageCache.get("CURRENT_PERIOD")));
    }

    public Member getReportOrgMem() {
        // Gets or creates the model cache for the plugin's model. It then looks up the Entity
        // dimension member by the report org view id and the current entity number.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(reportPlugin.getModelId());
        return modelCache.getMember(SysDimensionEnum.Entity.getNumber(), getReportOrgViewId(), reportPlugin.getCurrentEntityNumber());
    }

    /**
     * 获取页面维度
     *
     * @return 维度编码
     */
    public List<String> getPageDim() {
        ITemplateModel templateModel = getTemplateModel();
        // Yields one dimension number per page member entry of the template, in entry order.
        return templateModel.getPagemembentry().stream().map(p -> p.getDimension().getNumber()).collect(Collectors.toList());
    }

    /**
     * 获取页面维度成员
     *
     * @return Map [维度编码, 成员编码]
     */
    public Map<String, String> getPageViewMember() {
        IEbSpreadManager spreadManager = getSpreadManager();
        Map<String, String> pageMemberMap = new HashMap<>(16);
        // Keys are the dimension numbers of the spread manager's page view dims, and each value is
        // that dimension's member number.
        for (Map.Entry<String, PageViewDimMember> pageViewDim : spreadManager.getPageViewDims().entrySet()) {
            pageMemberMap.put(pageViewDim.getKey(), pageViewDim.getValue().getNumber());
        }
        return pageMemberMap;
    }

    /**
     * 获取页面维度视图
     *
     * @return Map [维度编码, 维度视图ID]
     */
    public Map<String, Long> getPageViewView() {
        IEbSpreadManager spreadManager = getSpreadManager();
        Map<String, Long> pageViewMap = new HashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> pageViewDim : spreadManager.getPageViewDims().entrySet()) {
            String dimNum = pageViewDim.getKey();
            // The view id comes from the manager's dimension view map for the same dimension. A
            // dimension absent there maps to null, which HashMap accepts.
            pageViewMap.put(dimNum, spreadManager.getDimemsionViews().get(dimNum));
        }
        return pageViewMap;
    }

    public Map<String, String> getMemberMapByCell(int row, int col) {
        // xy2Pos takes the column first, so the arguments are swapped here. Row 2, col 3 builds
        // the position of column 3, row 2.
        String pos = ExcelUtils.xy2Pos(col, row);
        return getMemberMapByCell(pos);
    }

    public Map<String, String> getMemberMapByCell(String pos) {
        // The position string is parsed back into a Point, which the plugin resolves to
        // dimension-to-member numbers.
        Point point = ExcelUtils.pos2Point(pos);
        return reportPlugin.getAllDimMembNumByCell(point);
    }

    public List<Map<String, String>> getMemberMapByRange(List<String> posList) {
        // Gives one member map per position in the list, as resolved by the plugin.
        return reportPlugin.getAllDimMemNumByRange(posList);
    }

    /**
     * 获取报表单元格成员关系
     * <br>
     * <strong>注意:</strong>
     * 1. 如果区域内有浮动成员导致范围过大,可能会导致解析速度缓慢
     * 2. 不能获取外锁成员和获取不到浮动成员
     *
     * @param needAllFloatMember 判断在浮动下如果映射到多个成员是否判断在范围内
     * @return 区域成员关系 数据格式 [区域, [维度编码, [成员编码]]]
     */
    public Map<String, Map<String, Set<String>>> getAllMemberWithArea(boolean needAllFloatMember) {
        return reportPlugin.getAllDimMemNumWithArea(needAllFloatMember);
    }

    /**
     * 根据成员信息查找单元格<br>
     *
     * @param memberList 成员关系
     * @return 获取整个sheet下范围内单元格也有可能超过，长度需要注意 <br>
     * 数据格式 [成员关系,[单元格]]
     */
    public Map<MembersKey, List<ECell>> getCellByMemberMap(List<Map<String, String>> memberList) {
        // Null or empty input returns an immutable empty map without calling the plugin. More than
        // 1000 combinations throws, so exactly 1000 still passes.
        if (CollectionUtils.isEmpty(memberList)) {
            return Collections.emptyMap();
        }
        if (memberList.size() > 1000) {
            throw new KDBizException("Maximum param size exceeded.");
        }
        return reportPlugin.getCellByMemberMap(memberList);
    }

    /**
     * 根据成员信息查找单元格<br>
     *
     * @param membersKeySet 成员关系
     * @return 最后获取的cell长度是根据keyDim做确定，长度需要注意 <br>
     * 数据格式 [成员关系,[单元格]]
     */
    public Map<MembersKey, List<ECell>> getCellByMemberMap(Map<String, Integer> dimIndex, Set<MembersKey> membersKeySet) {
        // Uses the same guards as the list overload: a null or empty set gives an immutable empty
        // map and over 1000 keys throws. dimIndex is passed on unchanged.
        if (CollectionUtils.isEmpty(membersKeySet)) {
            return Collections.emptyMap();
        }
        if (membersKeySet.size() > 1000) {
            throw new KDBizException("Maximum param size exceeded.");
        }
        return reportPlugin.getCellByMemberMap(dimIndex, membersKeySet);
    }

    /**
     * 根据维度获取的映射关系批量更新单元格的值
     *
     * @param dimIndex [维度编码, 索引], 用来确认MembersKey中的keyDim<br>
     *                 该维度会影响页面上实际上更新的单元格数量,从而也会影响性能<br>
     *                 单元格只与页面上使用的成员信息有关
     * @param valueMap 数据格式 [成员关系,值]
     */
    public void updateCellValue(Map<String, Integer> dimIndex, Map<MembersKey, Object> valueMap) {
        // Cells are resolved from the value map's keys. An empty valueMap returns early and more
        // than 1000 keys throws, either way before any cell is changed.
        Map<MembersKey, List<ECell>> cellMap = getCellByMemberMap(dimIndex, valueMap.keySet());
        if (MapUtils.isEmpty(cellMap)) {
            return;
        }
        List<Map<String, Object>> valueMapList = new ArrayList<>(cellMap.size());
        List<ECell> cellList = new ArrayList<>(cellMap.size());
        for (Map.Entry<MembersKey, List<ECell>> entry : cellMap.entrySet()) {
            // Every cell matched by a key gets that key's value. For example, one key matched to
            // three cells yields three r/c/v entries with the same value.
            Object value = valueMap.get(entry.getKey());
            for (ECell cell : entry.getValue()) {
                cell.setValue(value);
                cellList.add(cell);
                // LinkedHashMap keeps r, c and v in insertion order within each entry.
                Map<String, Object> map = new LinkedHashMap<>(3);
                map.put("r", cell.getRow());
                map.put("c", cell.getCol());
                map.put("v", value);
                valueMapList.add(map);
            }
        }
        // The template type is an int while the enum number is a string, so it is converted with
        // String.valueOf before comparing. Fixed templates get FixSpreadJsAction; all others get
        // SpreadJsAction.
        int templateType = reportPlugin.getTemplateModel().getTemplateBaseInfo().getTemplatetype();
        SpreadJsAction spreadJsAction;
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateType))) {
            spreadJsAction = new FixSpreadJsAction(reportPlugin, "report");
        } else {
            spreadJsAction = new SpreadJsAction(reportPlugin, "report");
        }
        // The r/c/v list is wrapped in a SpreadEvent on a new Spread, the form that the action's
        // updateCellValue takes. The container then receives the same cells, whose values were
        // already set above.
        SpreadEvent spreadEvent = buildSpreadEvent(new Spread(), valueMapList);
        spreadJsAction.updateCellValue(spreadEvent);
        reportPlugin.getspreadContainer().updateCellValue2(cellList);
    }

    /**
     * 批量更新单元格背景色
     *
     * @param cellList 单元格
     * @param color    背景色
     */
    public void updateCellBkColor(List<ECell> cellList, String color) {
        // More than 1000 cells throws. Each cell becomes a 1x1 CellArea, and all of them share one
        // AreasStyle carrying the given background colour.
        if (cellList.size() > 1000) {
            throw new KDBizException("Maximum param size exceeded.");
        }
        List<CellArea> cellAreaList = new ArrayList<>(cellList.size());
        for (ECell eCell : cellList) {
            cellAreaList.add(new CellArea(eCell.getRow(), eCell.getCol(), 1, 1));
        }
        List<AreasStyle> areasStyles = Lists.newArrayList(new AreasStyle(cellAreaList,
                new CellStyleInfo().ofBkc(color)));
        reportPlugin.getspreadContainer().setCellStyle(areasStyles);
        // endProxy is called after the style is set, once for the whole batch.
        reportPlugin.getspreadContainer().endProxy();
    }


    /**
     * 请求单元格区域样式, 结果通过 getRangeStyleCallback 回调返回
     *
     * @param cellList 单元格
     */
    public void getRangeStyle(List<ECell> cellList) {
        // A null or empty list sends nothing.
        if (CollectionUtils.isEmpty(cellList)) {
            return;
        }
        List<Object> cellAreaList = new ArrayList<>(cellList.size());
        for (ECell eCell : cellList) {
            cellAreaList.add(new CellArea(eCell.getRow(), eCell.getCol(), 1, 1));
        }
        // The styles are not returned here; the container is asked to answer through the callback
        // named getRangeStyleCallback. sendFormAction is then issued on the plugin's view.
        reportPlugin.getspreadContainer().getRangeStyles(cellAreaList, "0", "getRangeStyleCallback");
        reportPlugin.getView().sendFormAction(reportPlugin.getView());
    }

    /**
     * Puts the r/c/v list under the key values in the post data of the event.
     */
    private SpreadEvent buildSpreadEvent(Spread spread, List<Map<String, Object>> valueMapList) {
        SpreadPostDataInfo spreadPostDataInfo = new SpreadPostDataInfo();
        LinkedHashMap<String, Object> valueMapLinkedList = new LinkedHashMap<>();
        valueMapLinkedList.put("values", valueMapList);
        spreadPostDataInfo.setValues(valueMapLinkedList);
        return new SpreadEvent(spread, spreadPostDataInfo);
    }

    /**
     * 根据单元格获取维度视图的对应关系
     * 同一维度的同一成员必须维度视图都相同.
     * 例:存在场景1和场景2下的数据.
     * 如果单元格包含场景1 - 预算数, 场景2 - 预算数
     * 则该Map中场景的视图id是一致的
     *
     * @param row 行
     * @param col 列
     * @return [维度, 维度视图下的成员]
     */
    public Map<String, Long> getDimensionViewByCell(int row, int col) {
        String pos = ExcelUtils.xy2Pos(col, row);
        return getDimensionViewByCell(pos);
    }

    /**
     * 根据单元格获取维度视图的对应关系
     * 同一维度的同一成员必须维度视图都相同.
     * 例:存在场景1和场景2下的数据.
     * 如果单元格包含场景1 - 预算数, 场景2 - 预算数
     * 则该Map中场景的视图id是一致的
     *
     * @param pos 单元格位置
     * @return [维度, 维度视图下的成员]
     */
    public Map<String, Long> getDimensionViewByCell(String pos) {
        return reportPlugin.getDimensionViewByPos(pos);
    }

    /**
     * 根据所选区域获取维度视图的对应关系
     * 区域越大性能越差, 清先确认单单元格下维度视图是一致的,如果不一致则不需要获取
     *
     * @param posList 多个单元格位置
     * @return [多选是否相同, [维度, 维度视图下的成员]], [维度, 维度视图]
     */
    public Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> getDimensionViewByRange(List<String> posList) {
        return reportPlugin.getDimensionViewByRange(posList);
    }

    /**
     * @param viewRangeMap 维度-维度视图
     * @return 同一维度是否存在不同的维度视图
     * true: 存在
     * false: 不存在
     */
    public boolean existsMultiView(Map<String, Map<String, Long>> viewRangeMap) {
        // Keeps the first view id seen for each dimension across all ranges, and returns true as
        // soon as the same dimension shows a different id. For example, {A1:{Scenario:10},
        // B1:{Scenario:10, Year:5}, C1:{Scenario:11}} returns true at C1; without C1 it returns
        // false. An empty map returns false.
        Map<String, Long> viewMap = new HashMap<>(16);
        for (Map<String, Long> viewRange : viewRangeMap.values()) {
            Set<Map.Entry<String, Long>> entrySet = viewRange.entrySet();
            for (Map.Entry<String, Long> entry : entrySet) {
                String key = entry.getKey();
                Long value = entry.getValue();
                Long viewId = viewMap.get(key);
                if (viewId == null) {
                    viewMap.put(key, value);
                } else if (viewId.longValue() != value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取指标格式
     *
     * @param member 单元格成员
     * @return 指标格式
     */
    public String getMetricFmt(MetricCellDimMember member) {
        // Builds a new controller on each call and initialises it from the template model, which
        // must happen before the lookup. The format string is then read from the returned style.
        FixSheetMetricDimStyleController controller = new FixSheetMetricDimStyleController();
        controller.initMetricCellStyleInfos(getTemplateModel());
        CellStyleInfo cellStyleInfoByDataType = controller.getCellStyleInfoByDataType(member);
        return cellStyleInfoByDataType.getFm();
    }

    public MemberDisplayTypeEnum getMemberDisplayType() {
        // The plugin holds the display type as an index, which is mapped to the enum here.
        int memberDisplayType = reportPlugin.getMemberDisplayType();
        return MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(memberDisplayType);
    }

    public String getDataUnit() {
        return reportPlugin.getDataUnit();
    }

    public String getSettingDataUnit() {
        return reportPlugin.getSettingDataUnit();
    }

    /**
     * @return 是否为隐藏空行
     */
    public boolean isHideEmptyRow() {
        return reportPlugin.isHideEmptyRowsOn();
    }

    /**
     * @return 是否为隐藏空列
     */
    public boolean isHideEmptyCol() {
        return reportPlugin.isHideEmptyColsOn();
    }

    /**
     * @return 所选位置
     */
    public List<String> getSelectedRange() {
        // Positions of the current selection, read from the plugin's spread selector.
        return reportPlugin.getSpreadSelector().getRangePosition();
    }

    public void showTipNotification(String tips) {
        // Shown on the helper's formView, which is the found plugin's view.
        formView.showTipNotification(tips);
    }

    public SpreadSelector getSpreadSelector() {
        return reportPlugin.getSpreadSelector();
    }
}
