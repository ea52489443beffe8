package kd.epm.eb.spread.baseplugin;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RightPanelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport, MainPage {

    private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);

    private Map<String, List<MemberCondition>> sysCurVarMemberMap;

    /**
     * 需要在标记前缓存单元格原背景色的标识类型（版本对比、调整记录）
     */
    protected static final List<String> remarkColorKey = Arrays.asList("remarkColVc", "remarkAdjrecord");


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

            // Only version-contrast and adjustment-record marks save the original background;
            // other marks are cleared to no color when removed.
            if (remarkColorKey.contains(remarkKey)) {
                areas.addAll(cellAreas);
            }

            // 新范围
            areasStyles.add(
                    new AreasStyle(cellAreas, new CellStyleInfo().ofBkc(color)));
        }
        // Any original colors from an earlier marking are dropped first, so a key not listed in
        // remarkColorKey never restores stale colors.
        setBeforeStyle(null);
        //缓存单元格在标记之前的样式
        if ( ! areas.isEmpty()) {

            if("remarkColVc".equals(remarkKey)) {
                // This asks the spread for the current styles, and the reply arrives later through
                // the named callback method. So the original colors are captured by that callback,
                // not by this call.
                getspreadContainer().getRangeStyles( areas, "0", "getBeforeBackColor");
            }else if ("remarkAdjrecord".equals(remarkKey)){
                getspreadContainer().getRangeStyles(areas, "0", "getBeforeBackColorWithVirtual");
            }

        }
        // An empty style list is never cached. Otherwise removeRemarkCol would later repaint
        // nothing, while the old marks could still be on screen.
        if (areasStyles.isEmpty()) return;

        // 存储新范围
        cacheRemarkCol(remarkKey, areasStyles);

        // 修改单元格颜色
        getspreadContainer().setCellStyle(areasStyles);
    }

    /**
     * This is also kept in the page cache, since plugin instances may not survive between
     * requests; getBeforeStyle reloads it from there on demand.
     */
    private Map<String, String> beforeStyle = null;

    /**
     * A null or empty map removes the cache entry, so getBeforeStyle then returns null instead of
     * an empty map.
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

    /**
     * Same as getBeforeBackColor; the separate name lets the adjustment-record request pick its
     * own callback.
     */
    public void getBeforeBackColorWithVirtual(Object params) {
        getBeforeBackColor( params);
    }

    /**
     * Callback for getRangeStyles. It expects
     * {"data":[{"r":row,"c":col,"style":{"backColor":...}}]}. Cells without a background are
     * skipped, so they are later restored to an empty color.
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

                                // The key is a cell position such as column 1, row 0. It must be
                                // built the same way as in removeRemarkCol, or the lookup of
                                // original colors fails.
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
        // The boolean says whether the cached ranges are dropped; for remarkColRel they are kept
        // so the marks can be applied again later.
        removeRemarkCol("remarkColpr", true);
        removeRemarkCol("remarkColRel", false);
        removeRemarkCol("remarkColVc", true);

    }

    /**
     * 去掉版本对比标识列
     */
    public void removeVersionMark() {
        // The flag is set before the marks are cleared so other code can see that a version
        // contrast has already been queried.
        getPageCache().put("hasQueryVersionConstrast", "true");
        removeRemarkCol("remarkColVc", true);
    }

    public void removeRemarkCol(String remarkKey, boolean isRemoveCache) {
        // Cache keys carry the process id so several report processes on one page keep separate
        // remark styles.
        String cacheKey = remarkKey + getProcessId();
        String lastRemarkColpr = this.getView().getPageCache().get(cacheKey);
        if (StringUtils.isNotEmpty(lastRemarkColpr)) {
            List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(lastRemarkColpr);
            if ("remarkColVc".equals(remarkKey)) {
                VersionConstrastCheckDto dto = getVersionConstrastResultFromCache();
                // When the version-contrast result no longer matches the view and no float-row
                // parameter exists, the marks are not repainted; only the cached ranges may be
                // dropped.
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
                // Cells marked without a cached original color fall back to an empty background;
                // cells are regrouped by their original color so one style command covers each
                // color.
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
                    // The cached list is refilled in place so the cells that get repainted are the
                    // same ones that were marked.
                    lastAreaStyles.clear();
                    lastAreaStyles.addAll(newAreaStyles.values());
                } else {
                    // No original colors were captured, so every marked cell just has its
                    // background cleared.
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
        // This returns when the first style has no ranges; focus only follows the first color
        // group.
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
        // When either partition map is missing or empty, the cell is treated as passing.
        if (rowPartitionDimMem == null || rowPartitionDimMem.size() == 0 || colPartitionDimMem == null || colPartitionDimMem.size() == 0) {
            return true;
        }
        // This merges into the caller's row map, so column entries overwrite row entries with the
        // same key and the caller's map is changed.
        rowPartitionDimMem.putAll(colPartitionDimMem);
        // 判断是否和不通过的分区表格处于相同位置 不包含不通过的为true
        boolean isMatch;
        for (Map<String, String> noPassRowColMap : noPassRowColDimGroups) {

            isMatch = true;
            for (Map.Entry<String, String> entry : noPassRowColMap.entrySet()) {
                // A failed group matches only when every one of its dimensions is present in the
                // cell with the same member number. An empty group matches every cell.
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

        // 0 means no process was found or no approval bill is linked, never null.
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
        // The flag stays off until something calls setNofityCellClick(true), so later clicks are
        // not reported either.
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
        // With no cache entry the default is true, so only an explicit false turns notification
        // off.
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

        // A null value is returned as null, so the unit never turns a missing value into zero.
        if (value == null) return value;

        BigDecimal unit = getUnit(datatype, metricMember);
        if (unit != null) {
            if (value == null) return BigDecimal.ZERO;

            if (!(value instanceof BigDecimal)) {
                // Non-decimal values are parsed from their string form, so non-numeric text throws
                // NumberFormatException here.
                value = new BigDecimal(value.toString());
            }
            // For example, value 1500 with unit 0.001 gives 1.5000.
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

    public static int getMemberDisplayTypeFromBtnKey(String key){
        for(MemberDisplayTypeEnum memberDisplayTypeEnum:MemberDisplayTypeEnum.values()){
            if(memberDisplayTypeEnum.getBtnKey().equals(key)){
                return memberDisplayTypeEnum.getIndex();
            }
        }
        // Unknown button keys fall back to showing member names.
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

    public int getMemberDisplayType() {
        String str = getPageCache().get("MemberDisplayType" + getProcessId());
        if (str != null) {
            // This throws NumberFormatException if the cached text is not an integer;
            // cacheMemberDisplayType always writes one.
            return Integer.parseInt(str);
        } else {
            return MemberDisplayTypeEnum.NAME.getIndex();
        }
    }

    public List<Object> getMetricEnumValue(long enumId) {
        // The cache key holds only the enum id, so entries are shared by all processes on the page
        // and are never refreshed until the page cache is cleared.
        String cacheKey = "cache_metric_enum_value_key_" + enumId;
        String cacheStr = getPageCache().get(cacheKey);
        List<Object> dataList;
        if (StringUtils.isEmpty(cacheStr)) {
            QFilter filter = new QFilter("id", "=", enumId);
            DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[]{filter}, "textfield1");
            dataList = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(docs)) {
                for (DynamicObject doc : docs) {
                    // Each row is [entryid, enumnumber, enumname]; the order is fixed and callers
                    // read by position.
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


    protected Set<DynamicObject> currentEntityOffsetChildren = null;

    /**
     * 获取当前实体的offset子节点
     * @param entityNumber
     * @return
     */
    public Set<DynamicObject> getCurrentEntityOffsetChildren(String entityNumber) {
        // An empty result is not remembered, so an entity without offset children queries again on
        // every call. The entityNumber argument is ignored once a result is cached.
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
        // An empty map is rebuilt on every call, and a map set through the setter is used as long
        // as it is not empty.
        if (MapUtils.isEmpty(this.sysCurVarMemberMap)) {
            this.sysCurVarMemberMap = new HashMap<>(16);
            String currentEntityViewId = getCurrentEntityViewId();
            String currentEntityNumber = getCurrentEntityNumber();
            if (StringUtils.isNotEmpty(currentEntityViewId) && StringUtils.isNotEmpty(currentEntityNumber)) {
                Long viewId = IDUtils.toLong(currentEntityViewId);
                // This assumes the member exists in the model cache; a missing member would throw
                // a NullPointerException on the next line.
                Member defaultMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, currentEntityNumber);
                // The current entity is stored as a single-member condition, with only the member
                // itself in range, under the Entity dimension number.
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
    }
}
