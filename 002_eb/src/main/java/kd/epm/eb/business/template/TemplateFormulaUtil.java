/*
 * Manages the cells of a spreadsheet template that show formula-driven labels: unit, entity, year,
 * version, data type or a dimension name, each with optional prefix and suffix text. The callers
 * own one map from a range string (for example "B2:D3") to that range's settings under the keys
 * "formulaType", "preText", "sufText" and "clear", and the methods here read and update it in
 * place. During design, a dialog collects the settings, its result is stored at the selection, and
 * the range is merged, centred and locked with a placeholder label. At run time the real values
 * are resolved from the model cache, a scheme assignment or a task list and written to each
 * range's top-left cell. When rows or columns are deleted, the stored keys are shifted to match.
 */
package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * 设置模板里公式相关的工具类
 */
public class TemplateFormulaUtil {

    /**
     * 模型ID
     */
    public static final String MODEL_ID = "MODEL_ID";
    /**
     * 显示样式
     */
    public static final String DISPLAY_TYPE = "DISPLAY_TYPE";
    /**
     * 流程类型
     */
    public static final String PROCESS_TYPE = "PROCESS_TYPE";
    /**
     * 流程ID
     */
    public static final String PROCESS_ID = "PROCESS_ID";
    /**
     * 实体（组织）Number
     */
    public static final String ENTITY_NUMBER = "ENTITY_NUMBER";
    /**
     * 实体（组织）视图ID
     */
    public static final String ENTITY_VIEW_ID = "ENTITY_VIEW_ID";
    /**
     * 单位
     */
    public static final String DATA_UNIT = "DATA_UNIT";

    /**
     * 实体公用页面
     */
    public static final String ENTITY_PAGEVIEW = "ENTITY_PAGEVIEW";

    /**
     * Holds no fields of its own, so the one shared instance can be used by every caller; all
     * state comes in through parameters.
     */
    private static final TemplateFormulaUtil instance = new TemplateFormulaUtil();

    /**
     * 使用单例模式
     *
     * @return
     */
    public static TemplateFormulaUtil getInstance() {
        return instance;
    }

    /**
     * 判断是不是清空公式
     *
     * @param formulaMap
     * @return
     */
    private boolean isClearFormula(Map<String, String> formulaMap) {
        // An empty result map from the dialog counts as a clear request as well as an explicit
        // non-empty "clear" entry.
        if (formulaMap.size() == 0) {
            return true;
        }
        String clear = formulaMap.get("clear");
        return StringUtils.isNotEmpty(clear);
    }

    /**
     * Entry point for the formula dialog's result: a clear request removes the formula under the
     * selection, otherwise the selection gets the new settings. Null selector or container ends
     * the call with no change.
     */
    public void handleCellFormulaReturnValue(SpreadSelector spreadSelector, ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap,
                                             Map<String, String> formulaMap, Map<String, String> formulaDimMap) {
        if (spreadSelector == null || spreadContainer == null) {
            return;
        }

        if (isClearFormula(formulaMap)) {
            this.clearFormula(spreadSelector, spreadContainer, templateFormulaMap);
        } else {
            this.dealRetFormula(spreadSelector, spreadContainer, templateFormulaMap, formulaMap, formulaDimMap);
        }
    }


    /**
     * 处理公式
     *
     * @param spreadSelector    选择区域
     * @param formulaMap
     * @param formulaDimMap
     */
    private void dealRetFormula(SpreadSelector spreadSelector, ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap, Map<String, String> formulaMap,
                                Map<String, String> formulaDimMap) {
        // At most one stored range may overlap the selection, because replacing two ranges with
        // one would be ambiguous; more than one raises a business error before anything is
        // changed.
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, templateFormulaMap);
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。", "TemplateFormulaUtil_8", "epm-eb-business", new Object[0]));
        }
        String rect = spreadSelector.getRect();
        if (formulaRecs.size() == 1) {
            // The overlapping range is removed before the new key is added so that a re-selection
            // of a slightly different area replaces the old setting instead of leaving two
            // overlapping entries.
            templateFormulaMap.remove(formulaRecs.get(0));
        }
        templateFormulaMap.put(rect, formulaMap);

        List<CellArea> areas = new ArrayList<>(16);
        areas.add(new CellArea(spreadSelector.getRect()));

        // The whole selection becomes one merged, vertically centred and locked cell, so the label
        // cannot be edited by hand.
        spreadContainer.setSpan(areas);
        spreadContainer.setCellStyle(Collections.singletonList(getMergeCellStyle(areas)));
        spreadContainer.lockCells(areas);

        String preValue;
        FormulaTypeEnum formulaType = FormulaTypeEnum.getTypeByNumber(formulaMap.get("formulaType"));
        // A formulaType that is not a FormulaTypeEnum number is taken to be a dimension number,
        // whose display name comes from formulaDimMap; otherwise the enum's description is the
        // placeholder text.
        if (formulaType == null) {
            preValue = formulaDimMap.get(formulaMap.get("formulaType"));
        } else {
            preValue = formulaType.getDesc();
        }
        String sufText;
        String preText = formulaMap.get("preText");
        sufText = formulaMap.get("sufText");
        // Builds the design-time label as prefix + placeholder + suffix, with a missing prefix or
        // suffix treated as empty.
        String value = (preText == null ? "" : preText) + preValue + (sufText == null ? "" : sufText);
        this.setCellValue(spreadContainer, spreadSelector.getRect(), value);
    }

    /**
     * 获取合并单元格的样式
     *
     * @param areas
     * @return
     */
    private AreasStyle getMergeCellStyle(List<CellArea> areas) {
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(areas);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setVa(VerticalAlignEnum.Center);
        areasStyle.setStyle(cellStyleInfo);
        // Style has vertical centring only; the same style object is set on the area list.
        areasStyle.setStyle(cellStyleInfo);
        return areasStyle;
    }

    /**
     * 清除公式设置
     *
     * @param spreadSelector
     */
    private void clearFormula(SpreadSelector spreadSelector, ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap) {
        // Uses the same single-overlap rule as setting a formula, so a selection touching two
        // stored ranges cannot clear either.
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, templateFormulaMap);
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。", "TemplateFormulaUtil_8", "epm-eb-business", new Object[0]));
        }
        String clearRec = spreadSelector.getRect();
        if (formulaRecs.size() == 1) {
            clearRec = formulaRecs.get(0);
            templateFormulaMap.remove(clearRec);
        }
        // The value and style are cleared on the stored formula rectangle that was removed, or on
        // the selection's rectangle when no formula overlaps it.
        this.setCellValue(spreadContainer, clearRec, null);
        this.clearFormulaCellStyle(spreadContainer, clearRec);
    }

    /**
     * 获取当前区域设置的公式单元格的区域范围
     *
     * @param spreadSelector
     * @param templateFormulaMap
     * @return
     */
    public List<String> getCurAreaFormulasRec(SpreadSelector spreadSelector, Map<String, Map<String, String>> templateFormulaMap) {
        // Returns every stored range key that overlaps the selection, in the map's iteration
        // order; an empty map yields an empty list.
        String rect = spreadSelector.getRect();
        return templateFormulaMap.keySet().stream().filter(e -> ExcelUtils.isOverlap(rect, e)).collect(Collectors.toList());
    }

    /**
     * 设置单元格值域
     *
     * @param spreadContainer
     * @param formulaRec
     * @param value
     */
    private void setCellValue(ISpreadContainer spreadContainer, String formulaRec, String value) {
        // Only the top-left cell of the range is written, since the range is shown as one merged
        // cell; a null value empties that cell.
        CellArea area = new CellArea(formulaRec);
        List<ECell> cells = new ArrayList<>(16);
        ECell cell = new ECell();
        cell.setRowAndCol(area.getR(), area.getC());
        cell.setValue(value);
        cells.add(cell);
        spreadContainer.updateCellValue2(cells);
    }

    /**
     * 清除单元格格式
     *
     * @param spreadContainer
     * @param formulaRec
     */
    private void clearFormulaCellStyle(ISpreadContainer spreadContainer, String formulaRec) {
        // Removes styles and then unlocks, undoing the merge-centre-lock applied when the formula
        // was set.
        List<CellArea> areas = new ArrayList<>(16);
        areas.add(new CellArea(formulaRec));
        spreadContainer.clearCellsStyle(areas);
        spreadContainer.unlockCells(areas);
    }

    /**
     * 所选的行列在动态区域的后面则为不可设置取数函数
     *
     * @param selectorRec 所选区域
     * @param areaRec     数据区域
     * @return
     */
    public boolean isInDynamicAreaRange(String selectorRec, String areaRec) {
        // Returns true when the selection's end column and end row both reach the start position
        // of the dynamic data area, that is, when the selection extends into the region from that
        // start onward.
        RangeModel a = new RangeModel(selectorRec);
        Point point = ExcelUtils.pos2Point(areaRec);
        return a.getXEnd() >= point.x && a.getYEnd() >= point.y;

    }

    /**
     * 所选范围与固定模板的数据区域重叠则为不可设置取数函数
     *
     * @param selectorRec 所选区域
     * @param areaRanges 数据区域
     * @return
     */
    private boolean isInFixAreaRange(String selectorRec, List<IMultiAreaSetting> areaRanges) {
        // Any overlap with any configured data area is enough to reject the selection; an empty
        // list always allows it.
        for(IMultiAreaSetting areaRange : areaRanges) {
            if(ExcelUtils.isOverlap(selectorRec,areaRange.getAreaRange())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 显示公式参数的页面
     *
     * @param plugin
     * @param spreadSelector 选中区域
     */
    public void showFormulaPage(AbstractFormPlugin plugin, SpreadSelector spreadSelector, ITemplateModel templateModel, boolean isFix) {
        // Validation shows its own tip message, so a failed check just returns without opening the
        // dialog.
        if (!formulaAreaCheck(plugin, spreadSelector, templateModel, isFix)) {
            return;
        }
        // The entity option is offered only when the entity dimension is not placed on rows or
        // columns, because then the entity comes from the page view.
        boolean showEntityPageView = !templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber());
        Map<String, String> formulaDimMap = this.getFormulaDimMap(templateModel);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("showEntityPageView", showEntityPageView);
        formShowParameter.setCustomParam("formulaDimMap", formulaDimMap);
        formShowParameter.setFormId("eb_formulaparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Existing settings of the formula under the selection are passed as custom parameters so
        // the dialog opens with them filled in; this call also raises the multiple-formula error.
        Map<String, String> notAreaFormulaCell = this.getNotAreaFormulaCell(spreadSelector, templateModel.getFormulaMap());
        if (notAreaFormulaCell.size() != 0) {
            notAreaFormulaCell.forEach(formShowParameter::setCustomParam);
        }
        // Results come back to the calling plugin through a close callback whose action id is
        // "setFormula".
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "setFormula"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 设置公式时，对设置的范围进行校验
     * @param plugin
     * @param spreadSelector    选择的范围
     * @param templateModel
     * @param isFix
     * @return
     */
    private boolean formulaAreaCheck(AbstractFormPlugin plugin, SpreadSelector spreadSelector, ITemplateModel templateModel,boolean isFix) {
        if (spreadSelector == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要设置函数的范围。", "TemplateFormulaUtil_0", "epm-eb-business", new Object[0]));
            return false;
        }
        boolean isInAreaRange = false;
        String rect = spreadSelector.getRect();
        // Fixed templates check overlap with each multi-area data range, while dynamic templates
        // check against the partition start position.
        if (isFix) { //固定行列模板判断
            List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
            isInAreaRange = isInFixAreaRange(rect, areaRanges);
        } else {
            IPartitionSetting  partitionSetting = templateModel.getPartitionSetting();
            // A dynamic template without a partition setting has no data area, so any selection is
            // accepted.
            if(partitionSetting == null) {
                return true;

            }
            String startPosition = partitionSetting.getPartitionInfo().getStartposition();
            isInAreaRange = this.isInDynamicAreaRange(rect, startPosition);
        }
        if (isInAreaRange) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据区域范围内不允许引用公式取数。", "TemplateFormulaUtil_1", "epm-eb-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 若所选的范围设置了多个公式函数则不允许编辑
     *
     * @param spreadSelector
     * @param formulaMap
     * @return
     */
    private Map<String, String> getNotAreaFormulaCell(SpreadSelector spreadSelector, Map<String, Map<String, String>> formulaMap) {
        if (spreadSelector == null || formulaMap == null) {
            return new HashMap<>(16);
        }
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, formulaMap);
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。", "TemplateFormulaUtil_2", "epm-eb-business", new Object[0]));
        }
        // Returns the stored settings map of the single overlapping range itself, or a new empty
        // map when none overlaps.
        return formulaRecs.size() == 0 ? new HashMap<>(16) : formulaMap.get(formulaRecs.get(0));
    }

    /**
     * 刷新单位单元格的数据
     *
     * @param spreadContainer
     * @param formulaMap
     * @param unit
     */
    public void refreshUnitFormulaCell(ISpreadContainer spreadContainer, Map<String, Map<String, String>> formulaMap, String unit) {
        List<ECell> cells = new ArrayList<>(16);
        // Only UNIT formulas are rewritten; every other formula cell keeps its current text. An
        // unparsable unit string falls back to unit index 0 in getUnitName.
        formulaMap.forEach((key, value) -> {
            String formulaType = value.get("formulaType");
            FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
            if (FormulaTypeEnum.UNIT == typeByNumber) {
                RangeModel rangeModel = new RangeModel(key);
                int row = rangeModel.getYStart();
                int col = rangeModel.getXStart();
                String preText = value.get("preText");
                String sufText = value.get("sufText");
                ECell cell = new ECell();
                cell.setRowAndCol(row, col);
                cell.setValue((preText == null ? "" : preText) + this.getUnitName(unit) + (sufText == null ? "" : sufText));
                cells.add(cell);
            }
        });
        if (cells.size() != 0) {
            spreadContainer.updateCellValue2(cells);
        }
    }

    /**
     * 封装需要替换的数据
     *
     * @param processType
     * @param processId
     * @param entityNumber
     * @param dataUnit
     * @param modelId
     * @param displayTypeIndex
     * @param entityViewId
     * @return
     */
    public static Map<String, Object> ofDatasMap(String processType, Long processId, String entityNumber, String dataUnit, Long modelId, int displayTypeIndex, Long entityViewId, String entityPageView) {
        // Bundles the runtime context under the class's key constants, which
        // replaceFormulaCellValue reads back with defaults for missing values.
        Map<String, Object> datas = new HashMap<>(16);
        datas.put(MODEL_ID, modelId);
        datas.put(PROCESS_TYPE, processType);
        datas.put(PROCESS_ID, processId);
        datas.put(ENTITY_NUMBER, entityNumber);
        datas.put(ENTITY_VIEW_ID, entityViewId);
        datas.put(DATA_UNIT, dataUnit);
        datas.put(DISPLAY_TYPE, displayTypeIndex);
        datas.put(ENTITY_PAGEVIEW, entityPageView);
        return datas;
    }

    /**
     * 填充公式的真实值
     *
     * @param spreadContainer
     * @param formulaMap
     * @param datas
     * @param dimMemMap
     */
    public void replaceFormulaCellValue(ISpreadContainer spreadContainer, Map<String, Map<String, String>> formulaMap, Map<String, Object> datas, Map<String, String> dimMemMap) {
        // Any null argument skips the whole refresh, so callers with no member map get no values
        // written.
        if (spreadContainer == null || formulaMap == null || datas == null || dimMemMap == null) {
            return;
        }
        List<ECell> cells = new ArrayList<>(16);
        List<CellArea> areas = new ArrayList<>(16);
        Long modelId = IDUtils.toLong(datas.get(MODEL_ID));
        String processType = datas.get(PROCESS_TYPE) == null ? "" : (String) datas.get(PROCESS_TYPE);
        Long processId = IDUtils.toLong(datas.get(PROCESS_ID));
        // Display type defaults to showing names; the value is parsed through its string form, so
        // both Integer and numeric String entries are accepted.
        int displayTypeIndex = datas.get(DISPLAY_TYPE) == null ? MemberDisplayTypeEnum.NAME.getIndex() : Integer.parseInt(datas.get(DISPLAY_TYPE) + "");
        String entityNumber = datas.get(ENTITY_NUMBER) == null ? "" : (String) datas.get(ENTITY_NUMBER);
        Long entityViewId = IDUtils.toLong(datas.get(ENTITY_VIEW_ID));
        String dataUnit = datas.get(DATA_UNIT) == null ? "" : (String) datas.get(DATA_UNIT);
        String entityPageView = datas.get(ENTITY_PAGEVIEW) == null ? "" : (String) datas.get(ENTITY_PAGEVIEW);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Works out once, before the loop, whether the model's display settings use long display
        // for the entity dimension, so each entity formula can reuse the flag.
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(displayTypeIndex, modelCacheHelper);

        final boolean hasEntityLongDisplay = longDisplayDimNums.contains(SysDimensionEnum.Entity.getNumber());
        formulaMap.forEach((key, value) -> {
            RangeModel rangeModel = new RangeModel(key);
            int row = rangeModel.getYStart();
            int col = rangeModel.getXStart();
            ECell cell = new ECell();
            cell.setRowAndCol(row, col);
            // Entity page view formulas show the caller's page view text at run time, but the enum
            // description when there is no process type, as in the template designer.
            if (FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber().equals(value.get("formulaType"))) {
                String preText = value.get("preText");
                String sufText = value.get("sufText");
                String formulaValue = StringUtils.isEmpty(processType) ? FormulaTypeEnum.ENTITY_PAGEVIEW.getDesc() : entityPageView;
                cell.setValue((preText == null ? "" : preText) + (formulaValue == null ? "" : formulaValue) + (sufText == null ? "" : sufText));
            } else {
                cell.setValue(getShowValue(value, processType, processId, entityNumber, dataUnit, modelId, displayTypeIndex, entityViewId, hasEntityLongDisplay, dimMemMap));
            }
            cells.add(cell);
            areas.add(new CellArea(key));
        });
        // The merge and centre style are reapplied to every formula range before values are
        // written, so ranges keep their merged look after a reload.
        if (cells.size() != 0) {
            spreadContainer.setSpan(areas);
            spreadContainer.setCellStyle(Collections.singletonList(getMergeCellStyle(areas)));
            spreadContainer.updateCellValue2(cells);
        }
    }


    /**
     * 获取取数单元格需要展示的值域
     *
     * @param formulaInfo
     * @param processType
     * @param processId
     * @param entityNumber
     * @param modelId
     * @param dimMemMap
     * @return
     */
    private String getShowValue(Map<String, String> formulaInfo, String processType, Long processId, String entityNumber, String dataUnit, Long modelId, int displayTypeIndex, Long entityViewId, boolean hasEntityLongDisplay, Map<String, String> dimMemMap) {
        String preText = formulaInfo.get("preText");
        String sufText = formulaInfo.get("sufText");
        String formulaType = formulaInfo.get("formulaType");
        FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
        String formulaValue = "";
        // A formulaType not found in FormulaTypeEnum is a dimension number and is looked up in
        // dimMemMap; a missing entry or a null resolved value becomes empty text, never "null".
        if (typeByNumber == null) {
            formulaValue = dimMemMap.get(formulaType);
        } else {
            formulaValue = this.getFormulaValue(dataUnit, formulaType, processType, processId, entityNumber, modelId, displayTypeIndex, entityViewId, hasEntityLongDisplay);
        }
        return (preText == null ? "" : preText) + (formulaValue == null ? "" : formulaValue) + (sufText == null ? "" : sufText);
    }

    /**
     * 获取公式展示类型对应的值
     *
     * @param formulaType
     * @param processType
     * @param processId
     * @param entityNumber
     * @param entityViewId
     * @return
     */
    public String getFormulaValue(String dataUnit, String formulaType, String processType, Long processId, String entityNumber, Long modelId, int displayTypeIndex, Long entityViewId, boolean hasEntityLongDisplay) {
        if (StringUtils.isEmpty(formulaType)) {
            return "";
        }
        // Without a process type there is no runtime context, so the enum's description is
        // returned as a placeholder. For example, a BUDGET formula then shows the BUDGET
        // description instead of a year name.
        if (StringUtils.isEmpty(processType)) {
            return this.getSelfDesc(formulaType);
        }
        FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
        // Unit and entity values come from the passed context and need no process lookup; every
        // other type is resolved through the report scheme or task, depending on process type.
        if (FormulaTypeEnum.UNIT == typeByNumber) {
            return this.getUnitName(dataUnit);
        } else if (FormulaTypeEnum.ENTITY == typeByNumber) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // The entity is found by number within the given entity view; an unknown member or
            // display type leaves the value empty.
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),entityViewId, entityNumber);
            String formulaValue = "";
            if (member != null) {
                MemberDisplayTypeEnum memberDisplayTypeEnum = DisplayUtils.getMemberDisplayTypeEnum(displayTypeIndex);
                if (memberDisplayTypeEnum != null) {
                    formulaValue = DisplayUtils.getDisplayString(memberDisplayTypeEnum, hasEntityLongDisplay,modelCacheHelper,entityViewId,member);
                }

            }
            return formulaValue;
        }
        // Unknown process types give empty text.
        if (ProcessTypeEnum.REPORT.getNumber().equals(processType)) {
            return this.getFormulaValueFromRptScheme(processId, typeByNumber);
        } else if (ProcessTypeEnum.TASK.getNumber().equals(processType)) {
            return getFormulaValueFromTask(modelId, processId, typeByNumber);
        } else {
            return "";
        }
    }

    private String getFormulaValueFromRptScheme(Long processId, FormulaTypeEnum typeByNumber) {
        try {
            // processId is treated as the id of an eb_schemeassign record. BUDGET reads the year
            // name, DATATYPE the data type name and any other type the version name; a missing
            // record or any exception gives null, which callers render as empty.
            DynamicObject schemeAssign = BusinessDataServiceHelper.loadSingle(processId, "eb_schemeassign");
            if (schemeAssign == null) {
                return null;
            }
            if (FormulaTypeEnum.BUDGET == typeByNumber) {
                return schemeAssign.getString("year.name");
            } else if (FormulaTypeEnum.DATATYPE == typeByNumber) {
                return schemeAssign.getString("datatype.name");
            } else {
                return schemeAssign.getString("version.name");
            }
        } catch (Exception e) {
            return null;
        }
    }

    private String getFormulaValueFromTask(Long modelId, Long processId, FormulaTypeEnum typeByNumber) {
        Collection<Long> taskListIds = ReportVarUtil.getTaskListFromTaskProcess(modelId, processId);
        // Takes the first task list linked to the process; an empty collection makes next() throw
        // NoSuchElementException.
        Long taskListId = taskListIds.iterator().next();
        // Loads only the three name fields needed, with the same BUDGET, DATATYPE and
        // fallback-to-version mapping as the report scheme path.
        DynamicObject query = QueryServiceHelper.queryOne("eb_tasklist", "year.name, version.name, datatype.name",
                new QFilter[]{new QFilter("id", "=", taskListId)});
        if (FormulaTypeEnum.BUDGET == typeByNumber) {
            return query.getString("year.name");
        } else if (FormulaTypeEnum.DATATYPE == typeByNumber) {
            return query.getString("datatype.name");
        } else {
            return query.getString("version.name");
        }
    }

    /**
     * 获取公式类型的描述
     *
     * @param formulaType
     * @return
     */
    private String getSelfDesc(String formulaType) {
        // Unknown type numbers give empty text instead of null.
        FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
        if (typeByNumber == null) {
            return "";
        }
        return typeByNumber.getDesc();
    }

    /**
     * 获取单位的名称
     *
     * @param unit
     * @return
     */
    private String getUnitName(String unit) {
        int dataUnit;
        try {
            // Null or non-numeric unit text is parsed as 0 so that a name is still looked up
            // instead of failing.
            dataUnit = Integer.parseInt(unit);
        } catch (Exception e) {
            dataUnit = 0;
        }
        return ReportHelper.getDataUnitName(dataUnit);
    }

    /**
     * Keeps stored formula ranges in step with deleted rows and columns. A formula whose top-left
     * row or column is deleted is dropped; others move up and left by the count of deleted indices
     * before them. Only the top-left cell is tested, so a range that spans but does not start on a
     * deleted row is kept and shifted.
     */
    public void updateFormulaMap(Map<String, Map<String, String>> formulaMap, List<Integer> rowIndexes, List<Integer> colIndexes) {
        if (formulaMap.size() == 0) {
            return;
        }
        Map<String, String> replaceMap = new HashMap<>(16);
        List<String> deleteList = new ArrayList<>(16);
        formulaMap.forEach((key, value) -> {
            CellArea area = new CellArea(key);
            int row = area.getR();
            int col = area.getC();
            if ((rowIndexes != null && rowIndexes.contains(row)) || (colIndexes != null && colIndexes.contains(col))) {
                deleteList.add(key);
            } else {
                if (rowIndexes != null) {
                    int sums = existLargerSums(row, rowIndexes);
                    if (sums != 0) {
                        replaceMap.put(key, getAfterRemoveRec(area, sums, true));
                    }
                }
                if (colIndexes != null) {
                    int sums = existLargerSums(col, colIndexes);
                    if (sums != 0) {
                        // When both rows and columns shift, the column shift is applied to the
                        // already row-shifted range, so both moves add up.
                        String rec = replaceMap.get(key);
                        if (StringUtils.isNotEmpty(rec)) {
                            area = new CellArea(rec);
                        }
                        replaceMap.put(key, getAfterRemoveRec(area, sums, false));
                    }
                }
            }
        });
        // New keys are applied in two phases, first removing all moved keys and then adding them
        // back, because a moved range can take a key that another moving entry still holds;
        // putting one by one could overwrite it.
        deleteList.forEach(formulaMap::remove);
        // Copies the map after deletions so the settings of moved keys are still readable after
        // their old keys are removed.
        Map<String, Map<String, String>> tmp = new HashMap<>(formulaMap);
        Map<String, Map<String, String>> newValue = new HashMap<>(formulaMap.size());
        List<String> oldKey = new ArrayList<>(16);
        replaceMap.forEach((key, value) -> {
            Map<String, String> formula = tmp.get(key);
            if (formula != null) {
                newValue.put(value, formula);
                oldKey.add(key);
            }
        });
        oldKey.forEach(formulaMap::remove);
        newValue.forEach((key, vaule) -> formulaMap.put(key, vaule));
    }

    /**
     * 得到新的位置坐标
     *
     * @param area
     * @param sums  行或列的主键减少的数量
     * @param isRow
     * @return
     */
    private String getAfterRemoveRec(CellArea area, int sums, boolean isRow) {
        // Shifts start and end by sums and keeps the size. For example, a range starting at row 5,
        // column 2, spanning 3 rows and 2 columns, with sums 2 for rows, goes to start row 3,
        // column 2 and end row 5, column 3.
        int row = area.getR();
        int col = area.getC();
        String startPos = isRow ? ExcelUtils.xy2Pos(col, row - sums) : ExcelUtils.xy2Pos(col - sums, row);
        String endPos = isRow ? ExcelUtils.xy2Pos(col + area.getCc() - 1, row - sums + area.getRc() - 1) :
                ExcelUtils.xy2Pos(col + area.getCc() - sums - 1, row + area.getRc() - 1);
        return startPos + ":" + endPos;
    }

    /**
     * 判断坐标是否存在比当前下标小的index，存在则获取索引数量
     *
     * @param index         当前下标索引
     * @param deleteIndixes 被删除的行或列下标
     * @return
     */
    private int existLargerSums(int index, List<Integer> deleteIndixes) {
        // Counts deleted indices strictly below index. For example, index 7 with deletions [2, 5,
        // 9] gives 2, so the range moves up or left by two.
        int sum = 0;
        for (Integer integer : deleteIndixes) {
            if (integer < index) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * 获取当前区域设置的所有单元格的值域
     *
     * @param rec
     * @param formulaValue
     * @return
     */
    public List<ECell> getAllAreaCells(String rec, String formulaValue, boolean isDivideCell) {
        // Without division, only the top-left cell carries the value, as for a merged range; with
        // it, every cell from start to end row and column gets the same value, row by row.
        RangeModel rangeModel = new RangeModel(rec);
        int row = rangeModel.getYStart();
        int col = rangeModel.getXStart();
        List<ECell> cells = new ArrayList<>(16);
        if (!isDivideCell) {
            ECell cell = new ECell();
            cell.setRowAndCol(row, col);
            cell.setValue(formulaValue);
            cells.add(cell);
        } else {
            int rowEnd = rangeModel.getYEnd();
            int colEnd = rangeModel.getXEnd();
            for (int i = row; i <= rowEnd; i++) {
                for (int j = col; j <= colEnd; j++) {
                    ECell cell = new ECell();
                    cell.setRowAndCol(i, j);
                    cell.setValue(formulaValue);
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    /**
     * 清除当前系统存在的所有公式
     *
     * @param spreadContainer
     * @param templateFormulaMap
     */
    public void clearAllFormulas(ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap, boolean isNeedRemoveTemplate) {
        // Removes through the iterator so entries can be dropped during the loop without a
        // ConcurrentModificationException; with isNeedRemoveTemplate false, the cells are cleared
        // and the map stays unchanged.
        Iterator<Map.Entry<String, Map<String, String>>> templateFormulaIterator = templateFormulaMap.entrySet().iterator();
        while (templateFormulaIterator.hasNext()) {
            Map.Entry<String, Map<String, String>> templateFormula = templateFormulaIterator.next();
            this.setCellValue(spreadContainer, templateFormula.getKey(), null);
            this.clearFormulaCellStyle(spreadContainer, templateFormula.getKey());
            if (isNeedRemoveTemplate) {
                templateFormulaIterator.remove();
            }
        }
    }

    /**
     * 清除选中的公式
     *
     * @param spreadContainer
     * @param templateFormulaMap
     * @param keys
     */
    public void clearFormulas(ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap, Set<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        // Each key is cleared on the sheet even when templateFormulaMap is null, in which case
        // only the sheet changes.
        for (String key : keys) {
            this.setCellValue(spreadContainer, key, null);
            this.clearFormulaCellStyle(spreadContainer, key);
            if (templateFormulaMap != null) {
                templateFormulaMap.remove(key);
            }
        }
    }

    /**
     * Guards formula ranges against having their content cleared: for each range overlapping
     * position, the design-time label is written back and an error notification is shown.
     */
    public void checkExistFormula(IFormView view, ISpreadContainer spreadContainer, String position, Map<String, Map<String, String>> templateFormulaMap, Map<String, String> dimMemMap) {
        if (templateFormulaMap == null || templateFormulaMap.size() == 0 || dimMemMap == null) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> templateFormula : templateFormulaMap.entrySet()) {
            String rec = templateFormula.getKey();
            if (!ExcelUtils.isOverlap(rec, position)) {
                continue;
            }
            // Passes no process context, so the label is rebuilt from the enum description or the
            // dimension name in dimMemMap, as in the designer.
            this.setCellValue(spreadContainer, templateFormula.getKey(), getShowValue(templateFormula.getValue(), null, 0L, null, null, 0L, MemberDisplayTypeEnum.NAME.getIndex(), 0L, false, dimMemMap));
            view.showErrorNotification(ResManager.loadKDString("该区域已设置编制属性，无法清除内容。", "TemplateFormulaUtil_11", "epm-eb-business", new Object[0]));
        }
    }

    public static boolean hasSetFormula(Map<String, Map<String, String>> formulaMap, String type) {
        if (formulaMap == null || type == null) {
            return false;
        }
        // The entity dimension is represented by the entity page view formula type, so asking
        // about the entity dimension checks for that type.
        if (SysDimensionEnum.Entity.getNumber().equals(type)) {
            type = FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber();
        }
        Collection<Map<String, String>> values = formulaMap.values();
        for (Map<String, String> map : values) {
            if (type.equals(map.get("formulaType"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 对表样结构表里存入的链接表的相关数据进行设置
     *
     * @param spreadContainer
     * @param outAreaLinkInfo
     */
    public void replaceOutAreaLinkInfoCellValue(ISpreadContainer spreadContainer, Map<String, Map<String, String>> outAreaLinkInfo) {
        if (spreadContainer == null || outAreaLinkInfo == null) {
            return;
        }
        List<ECell> cells = new ArrayList<>(16);
        List<CellArea> areas = new ArrayList<>(16);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        // Link cells get a blue font and are locked; their shown text is the "name" entry stored
        // for each range.
        cellStyleInfo.setFrc("#0000FF");

        outAreaLinkInfo.forEach((key, value) -> {
            RangeModel rangeModel = new RangeModel(key);
            int row = rangeModel.getYStart();
            int col = rangeModel.getXStart();
            ECell cell = new ECell();
            cell.setRowAndCol(row, col);
            String name = value.get("name");
            cell.setValue(name);
            cells.add(cell);
            areas.add(new CellArea(key));
        });

        if (cells.size() != 0) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(areas);
            areasStyle.setStyle(cellStyleInfo);

            spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
            spreadContainer.lockECells(cells);
            spreadContainer.updateCellValue2(cells);
        }
    }


    /**
     * 获取公式中参数提示
     *
     * @param dimNumber
     * @return
     */
    public String getShowMsg(ITemplateModel templateModel, String dimNumber) {
        String showMsg;
        // The entity dimension has a fixed message; any other dimension's name is taken from
        // getFormulaDimMap, so a dimension missing from that map gives null in the message.
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            showMsg = ResManager.loadKDString("组织维度放在行列维将撤销已设置的预算组织编制属性，是否继续？", "BgFixTemplateDimSettingPlugin_12", "epm-eb-formplugin", new Object[0]);
        } else {
            Map<String, String> formulaDimMap = this.getFormulaDimMap(templateModel);
            String dimName = formulaDimMap.get(dimNumber);
            showMsg = ResManager.loadResFormat("%1维度放在行列维将撤销已设置的%2编制属性，是否继续？", "BgFixTemplateDimSettingPlugin_13", "epm-eb-formplugin", dimName, dimName);
        }
        return showMsg;
    }

    /**
     * 获取公式中参数所需的维度类型数据
     *
     * @param templateModel
     * @return
     */
    public Map<String, String> getFormulaDimMap(ITemplateModel templateModel) {
        Map<String, String> formulaDimMap = new HashMap<>(16);
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        if (templateBaseInfo == null) {
            return formulaDimMap;
        }
        Long templateId = templateBaseInfo.getId();
        List<IPageDimensionEntry> pageDimensionList = templateModel.getPagemembentry();
        List<IViewPointDimensionEntry> hideDimensionList = templateModel.getViewpointmembentry();
        List<String> rowColDims = templateModel.getRowcolDims();

        // A template counts as new only when it has no id and no page, viewpoint or row/column
        // dimensions; then the full list of candidate built-in dimensions is offered.
        boolean isInitState = IDUtils.isNull(templateId) && CollectionUtils.isEmpty(pageDimensionList) && CollectionUtils.isEmpty(hideDimensionList) && CollectionUtils.isEmpty(rowColDims);
        if (isInitState) { //未保存，展示所有内置维度
            formulaDimMap.put(SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.DataType.getChineseName());
            formulaDimMap.put(SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Currency.getChineseName());
            formulaDimMap.put(SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.AuditTrail.getChineseName());
            formulaDimMap.put(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.ChangeType.getChineseName());
            // Metric is offered only for fixed (EBFIX) templates.
            boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
            if (isFixReport) {
                formulaDimMap.put(SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Metric.getChineseName());
            }
            Map<String, String> customDimMap = this.getCustomDimMap(templateModel);
            if (CollectionUtils.isNotEmpty(customDimMap)) {
                formulaDimMap.putAll(customDimMap);
            }
        } else {
            // A saved template offers only dimensions on its page or viewpoint, since a dimension
            // on rows or columns has no single value to show. Entity, version and budget period
            // are skipped because dedicated formula types cover them.
            Map<String, String> customDimMap = this.getCustomDimMap(templateModel);
            for (IPageDimensionEntry entry : pageDimensionList) {
                String dimNumber = entry.getDimension().getNumber();
                if (SysDimensionEnum.include(dimNumber, true)) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                            || SysDimensionEnum.Version.getNumber().equals(dimNumber)
                            || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                    ) {
                        continue;
                    }
                    formulaDimMap.put(dimNumber, SysDimensionEnum.getEnumByNumberNew(dimNumber).getChineseName());
                }
                // A custom dimension's name from the model replaces any built-in name for the same
                // number.
                if (CollectionUtils.isNotEmpty(customDimMap) && customDimMap.containsKey(dimNumber)) {
                    formulaDimMap.put(dimNumber, customDimMap.get(dimNumber));
                }
            }
            for (IViewPointDimensionEntry entry : hideDimensionList) {
                String dimNumber = entry.getDimension().getNumber();
                if (SysDimensionEnum.include(dimNumber, true)) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                            || SysDimensionEnum.Version.getNumber().equals(dimNumber)
                            || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                    ) {
                        continue;
                    }
                    formulaDimMap.put(dimNumber, SysDimensionEnum.getEnumByNumberNew(dimNumber).getChineseName());
                }
                if (CollectionUtils.isNotEmpty(customDimMap) && customDimMap.containsKey(dimNumber)) {
                    formulaDimMap.put(dimNumber, customDimMap.get(dimNumber));
                }
            }
        }
        return formulaDimMap;
    }

    /**
     * 筛选参数需要的自定义维度和需要显示的内置自定义维度
     *
     * @param templateModel
     * @return
     */
    public Map<String, String> getCustomDimMap(ITemplateModel templateModel) {
        // A template without base info yields an empty map.
        Map<String, String> customDimMap = new HashMap<>(16);
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        if (templateBaseInfo == null) {
            return customDimMap;
        }
        Long modelId = templateBaseInfo.getModelID();
        Long datasetId = templateBaseInfo.getDatasetID();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            // Keeps every non-preset dimension of the template's dataset plus the preset internal
            // company dimension, keyed by number with the dimension's name.
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber) || !dimension.isPreset()) {
                customDimMap.put(dimNumber, dimension.getName());
            }
        }
        return customDimMap;
    }
}
