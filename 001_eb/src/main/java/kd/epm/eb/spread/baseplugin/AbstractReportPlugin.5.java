package kd.epm.eb.spread.baseplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin
        implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport, MainPage {

    private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);

    private IModelCacheHelper modelCacheHelper;

    /**
     * 双击锁定单元格时提示其数据锁定方案信息
     *
     * @param row
     * @param col
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {

        // The helper takes the column first and then the row, the reverse of this method's
        // parameter order; the position string is then turned back into a Point for the member
        // lookup.
        String pos = ExcelUtils.xy2Pos(col, row);
        Point point = ExcelUtils.pos2Point(pos);
        Map<String, String> memberMapByCell = getAllDimMembNumByCell(point);
        Map<String, Long> dimensionView = getDimensionViewByPos(pos);

        // With no members for the cell there is nothing to test against lock schemes, so the lock
        // cache is never loaded.
        if (MapUtils.isEmpty(memberMapByCell)) {
            //退出
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        Long bizModel = templateModel.getTemplateBaseInfo().getBizModel();

        //获取当前数据锁的缓存
        BgmdDataLockService instance = BgmdDataLockService.getInstance();
        IBgmdDataLockCache dataLockCache = instance.getDataLockCache(templateModel.getModelId(), bizModel);

        // The left value says whether the cell's member combination is locked; the right value is
        // the id of the lock scheme that matched.
        Pair<Boolean, Long> dataLockWithCase = dataLockCache.isDataLockWithCase(memberMapByCell);

        if (dataLockWithCase.getLeft()) {


            Long caseId = dataLockWithCase.getRight();
            // The filter is on the primary id, so the loaded map holds at most the one scheme
            // object the tip is built from.
            Map<Object, DynamicObject> dojMap = BusinessDataServiceHelper.loadFromCache("bgmd_datalockcase",
                    new QFilter("id", "=", caseId).toArray());

            DynamicObject caseDoj = dojMap.values().iterator().next();

            // The tip is shown for 5000 ms and lists the cell's members by their dimension views
            // together with the scheme details.
            getView().showTipNotification(BgmdDataLockUtils.getTips(templateModel.getModelId(), memberMapByCell, dimensionView, caseDoj), 5000);


        }
    }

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

        // The left part maps each dimension number to its slot in a MembersKey; the right part is
        // the set of keys built from memberList.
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
            // Every slot index is raised by one in the caller's own map, so the caller sees the
            // shifted values. For example, {"Entity":0,"Account":1} becomes
            // {"Entity":1,"Account":2}.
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
            // A key counts only if it matched at least one row and at least one column; otherwise
            // no cell can sit at their crossing.
            List<Integer> matchCols = matchColMap.get(membersKey);
            if (CollectionUtils.isEmpty(matchRows) || CollectionUtils.isEmpty(matchCols)) {
                continue;
            }
            for (Integer matchRow : matchRows) {
                Map<String, String> rowMemberMap = matchRowToDimValueMap.get(matchRow);
                for (Integer matchCol : matchCols) {
                    Map<String, String> colMemberMap = matchColumnToDimValMap.get(matchCol);

                    // The row members are merged into the stored column map itself, so the check
                    // below covers row and column members together, and that column map keeps the
                    // merged entries afterwards.
                    colMemberMap.putAll(rowMemberMap);

                    boolean match = true;
                    for (Map.Entry<String, String> memberEntry : colMemberMap.entrySet()) {
                        String dimNum = memberEntry.getKey();
                        String memNum = memberEntry.getValue();
                        // A blank member never matches. Each dimension's member is compared with
                        // the key element at that dimension's slot in dimIndex.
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

                            // With a multi-area manager the cell is looked up relative to the
                            // value area start, then given its absolute position again. For
                            // example, sheet row 12 with a value area starting at row 5 is looked
                            // up as row 7.
                            eCell = getECell(multiAreaManager, matchRow - rowStart, matchCol - colStart);

                            eCell.setRow(matchRow);
                            eCell.setCol(matchCol);
                        } else {
                            eCell = getECell(multiAreaManager, matchRow, matchCol);

                        }

                        // Crossings with no cell object are dropped; matches are grouped per key
                        // in the order they are found.
                        if (eCell != null) {
                            List<ECell> cellList = resultMap.computeIfAbsent(membersKey, k1 -> new ArrayList<>(8));
                            cellList.add(eCell);
                        }
                    }
                }
            }
        }
    }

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
        // Only these form ids, plus report preview, get the entity page dimension filled in.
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
                    // A blank entity view id falls back to view 0.
                    Long viewId = StringUtils.isNotEmpty(getCurrentEntityViewId()) ? Long.parseLong(getCurrentEntityViewId()) : 0L;
                    // RangeEnum.ALL takes the current entity together with all of its members
                    // below, before the permission filter.
                    List<Member> entityList = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, getCurrentEntityNumber(), RangeEnum.ALL.getIndex());
                    Set<Long> permEntityIds = new HashSet<>(16);
                    Long modelId = templateModel.getTemplateBaseInfo().getModelID();
                    Long bizModelId = templateModel.getTemplateBaseInfo().getBizModel();
                    if (modelId != null && bizModelId != null) {
                        // Read permission is applied only when both the model id and the business
                        // model id are known.
                        Set<Long> permIds = EpmThreadLocalUtils.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, viewId, DimMembPermType.READ, true);
                        if (CollectionUtils.isNotEmpty(permIds)) {
                            permEntityIds.addAll(permIds);
                        }
                    }

                    List<IDimensionMember> dmList = entityList
                            .stream()
                            .filter(member -> {
                                // An empty permission set means no filtering at all, so every
                                // entity in the range is kept.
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
                    // Only the first entity entry among the page dimensions has its members
                    // replaced.
                    optional.get().setMembers(dmList);
                }
            }
        }
    }

    protected void cacheTemplateModel() {

    }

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

             // The left band runs down every row to the last row, but only across the columns
             // before the value area. Cells where it overlaps the upper band are styled twice with
             // the same values.
             for(int row = dimStartrow; row < maxrow; ++row) {
                 for(int col = dimStartcol; col < startcol; ++col) {
                     StyleCell styleCell = (StyleCell)sheet.getECell(row, col);
                     styleCell.setLocked(true);
                     styleCell.setBackColor(cellStyleInfo.getBkc());
                 }
             }
        }

    protected CellStyleInfo getRowColDimensionAreaColor(){
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        // Only the background colour is used by the dimension area styling; the font is set on the
        // info object as well.
        cellStyleInfo.setBkc("#F3F3F5");
        cellStyleInfo.setF("10pt Microsoft YaHei");
        return cellStyleInfo;
    }

    public abstract String getDataUnit();

    public String getSettingDataUnit() {
        // The data unit is kept per process, under a page cache key made of the prefix and the
        // process id.
        return this.getPageCache().get("cacheDataUnit" + getProcessId());
    }

    protected int cellIndetCol = -1;

    /**
     * 设置缩进单元格的文本缩进，并记录首个缩进单元格所在列
     */
    protected void dealCellsIndent(IEbSpreadManager ebSpreadManager) {

        Map<Integer, List<ECell>> indentcells = ebSpreadManager.getIndentcells();

        if (indentcells != null && indentcells.size() > 0) {
            Integer[] col = new Integer[1];
            // The key of each entry is the indent applied to that entry's cells.
            indentcells.entrySet().forEach(entry -> {
                List<ECell> cells = entry.getValue();
                int ti = entry.getKey();

                if (cells != null && cells.size() > 0) {
                    // The recorded column is that of the first cell in the first non-empty list
                    // met while iterating the map.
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
        buildSpreadRowColDimension(isshowdimnumber, null);

    }

    protected void buildSpreadRowColDimension(boolean isshowdimnumber, Map<String, List<PropertyObj>> propertyMap) {

        // true shows members by number and false by name, with the same choice for rows and
        // columns.
        buildSpreadRowColDimension(isshowdimnumber ? MemberDisplayTypeEnum.NUMBER.getIndex() : MemberDisplayTypeEnum.NAME.getIndex(), propertyMap);
    }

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
        // Both the display type cache and the page cache keep the row display type only, even when
        // the column type differs.
        cacheMemberDisplayType(rowMemberDisplayTypeEnum.getIndex());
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
        // All relabelled cells go to the client in one update, and the spread manager is cached
        // only after that.
        getspreadContainer().updateCellValue2(cells);

        //存放环境缓存
        getPageCache().put("MemberDisplayType" + getProcessId(), String.valueOf(rowMemberDisplayTypeEnum.getIndex()));
        cacheSpreadManager();

    }

    public static boolean checkDimensionisAll(ITemplateModel templateModel) {

        // A missing template, missing base info or template id 0 counts as covering every
        // dimension, and no entries are added.
        if (null == templateModel || null == templateModel.getTemplateBaseInfo() || 0 == templateModel.getTemplateBaseInfo().getId()) {

            return true;

        }

        IModelCacheHelper  modelCacheHelper =    ModelCacheContext.getOrCreate(templateModel.getModelId());


        Set<String> datasetDims = BgDimensionServiceHelper.getDataSetDims(templateModel.getTemplateBaseInfo().getDatasetID());


        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateModel.getTemplateBaseInfo().getDatasetID());


        // These are all the dimension numbers the template already places as hidden, viewpoint,
        // page, row or column dimensions.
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
        // Each dataset dimension the template does not place gets a viewpoint entry fixed to a
        // default member, and the template model gains those entries. The result is true only if
        // none had to be added.
        for (String dimNumber : datasetDims) {

            if (templatemodelNumbers.contains(dimNumber)) {

                continue;

            }

            Dimension dimension = modelCacheHelper.getDimension(dimNumber);

            // The default member number is the dimension's short number followed by "None".
            String membernumber = dimension.getShortNumber() + "None";

            // When the main/sub control check for this model and template returns true, the member
            // whose number equals the dimension number is used instead.
            if (BgmdMainSubControlHelper.getInstance().checkTemplateNewDimIsCollect(modelCacheHelper.getModelobj().getId(), templateModel.getTemplateBaseInfo().getId())) {
                membernumber = dimension.getNumber();
            }

            // The member is looked up in the view that the dataset assigns to this dimension.
            Member none_member = modelCacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), membernumber);


            // A dimension whose default member cannot be found is only logged and skipped, so it
            // does not make the result false.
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

}
