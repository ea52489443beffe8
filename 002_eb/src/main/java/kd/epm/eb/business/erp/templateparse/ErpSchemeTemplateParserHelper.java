/*
 * Walks a budget template model and feeds each dimension member it finds to an
 * IErpSchemeTemplateParser, tagged with area, area key, dimension, position and row type.
 * parseTemplateModel runs three walkers in a fixed order, viewpoint, then page, then row and
 * column areas, so the parser sees members in that order. Fixed templates are walked per area
 * setting: area viewpoint entries, cells that carry dimension data, floating partitions and
 * quick-add parents. Default templates are walked per row and column partition. The helper keeps
 * no state, and the cache argument is passed along but never read.
 */
package kd.epm.eb.business.erp.templateparse;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ErpSchemeTemplateParserHelper {
    /**
     * A null model produces no parse calls, because the view and page walkers test for null and
     * the instanceof checks in parseRowCol fail.
     */
    public static void parseTemplateModel(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, IErpSchemeTemplateParser parser) {
        // 视图维度解析，区分变量与普通成员
        parseView(templateModel, modelCacheHelper,parser);

        // 方案—其他维度
        parsePage(templateModel, modelCacheHelper,parser);

        // 模板下行列处理
        parseRowCol(templateModel, modelCacheHelper,parser);
    }

    /**
     * Only FixTemplateModel and DefaultTemplateModel are walked; any other model type produces no
     * row or column calls.
     */
    private static void parseRowCol(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, IErpSchemeTemplateParser parser) {
        if (templateModel instanceof FixTemplateModel) {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            // A null or empty area list ends the whole row and column walk for this model.
            if (CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
                return;
            }
            for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
                // The area key is the text before the first colon of the range; for example,
                // "A1:D10" gives "A1". This key is passed with every call for the area.
                String _areaIndex = multiAreaSetting.getAreaRange().split(":")[0];
                // Area viewpoint entries are reported as PAGE members with ONLY scope, at
                // positions 0, 1, 2 and so on within each area.
                int index = 0;
                for (IViewPointDimensionEntry entry : multiAreaSetting.getAreaViewpointmembentry()) {
                    IDimensionMember mem = new DefaultDimMember();
                    mem.setNumber(entry.getMember().getNumber());
                    mem.setScope(RangeEnum.ONLY.getIndex());
                    parser.parse(RangeF7PropertyCataEnum.Member, TemplateAreaEnum.PAGE, _areaIndex, entry.getDimension().getNumber(), mem, index++, IErpSchemeTemplateParser.TYPE_NORMAL);
                }

                // Cell positions restart at 0 for each area and are counted apart from viewpoint
                // positions. An AtomicInteger is used because a plain local int cannot be changed
                // inside the lambda.
                AtomicInteger atomicInteger = new AtomicInteger(0);
                multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                    Object _dimNumber = cell.getUserObject("dimnumber");
                    Object _memberNumber = cell.getUserObject("number");
                    // Cells lacking either user object return before getAndIncrement, so they do
                    // not use up a position.
                    if (_dimNumber == null || _memberNumber == null) {
                        return;
                    }

                    String dimNumber = String.valueOf(_dimNumber);
                    String memNumber = String.valueOf(_memberNumber);
                    
                    IDimensionMember mem = new DefaultDimMember();
                    mem.setNumber(memNumber);
                    mem.setScope(RangeEnum.ONLY.getIndex());
                    // The member is forced to ONLY scope, so it stands for the single member
                    // number stored in the cell.
                    parser.parse(RangeF7PropertyCataEnum.Member, TemplateAreaEnum.ROW, _areaIndex, dimNumber, mem, atomicInteger.getAndIncrement(), IErpSchemeTemplateParser.TYPE_NORMAL);
                });


                // A float position of -1 means the area has no floating rows; float and quick-add
                // calls happen only otherwise.
                if (multiAreaSetting.getFloatOnWhere() != -1) {
                    // The counter is reset so that float indexes restart for each area instead of
                    // continuing from the cell count.
                    atomicInteger.set(0);
                    multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                        RowColPartition rowColPartition = floatInfo.getPartition();
                        // The increment comes before the entries, so the first float gets index 1,
                        // and all entries and quick-add parents of one float share an index; for
                        // example, the third float reports 3.
                        atomicInteger.getAndIncrement();
                        for (IRowColDimensionEntry entry : rowColPartition.getRowColDimensionEntries()) {
                            String dimNumber = entry.getDimension().getNumber();
                            Dimension dimension = new Dimension();
                            dimension.setNumber(dimNumber);
                            // The entry's own member list is passed with the FLOAT type;
                            // SchemeDisTemplateReplace clears and refills that list in place.
                            parser.parse(TemplateAreaEnum.ROW,_areaIndex,dimNumber,entry.getMembers(),atomicInteger.get(),IErpSchemeTemplateParser.TYPE_FLOAT);
                        }

                        // 新增数据
                        for(IRowColDimensionEntry rowColDimensionEntry: floatInfo.getPartition().getRowColDimensionEntries()){
                            // Only entries that are flagged for quick add, have a dimension and
                            // have a non-empty default parent number report that parent. It is
                            // sent as one ONLY-scope QUICKNEW member under the same float index.
                            if(rowColDimensionEntry != null
                                    && rowColDimensionEntry.isQuickAddNew()
                                    && rowColDimensionEntry.getDimension() != null
                                    && StringUtils.isNotEmpty(rowColDimensionEntry.getDefaultParentNum())){
                                IDimensionMember mem = new DefaultDimMember();
                                mem.setNumber(rowColDimensionEntry.getDefaultParentNum());
                                mem.setScope(RangeEnum.ONLY.getIndex());
                                parser.parse(RangeF7PropertyCataEnum.Member, TemplateAreaEnum.ROW, _areaIndex, rowColDimensionEntry.getDimension().getNumber(), mem,atomicInteger.get(),IErpSchemeTemplateParser.TYPE_QUICKNEW);
                            }
                        }
                    });
                }
            }
        } else if (templateModel instanceof DefaultTemplateModel) {
            DefaultTemplateModel defaultTemplateModel = (DefaultTemplateModel) templateModel;
            // Without a partition setting, a default template produces no row or column calls.
            if (defaultTemplateModel.getPartitionSetting() != null) {
                int rowPartIndex = 0;
                for (RowColPartition partition : defaultTemplateModel.getPartitionSetting().getRowPartition()) {
                    // The key is built before the increment, but the index is read after it, so
                    // partition "r0" reports index 1 and "r1" reports 2.
                    String rowPart = "r" + (rowPartIndex++);
                    for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                        String dim = entry.getDimension().getNumber();
                        parser.parse(TemplateAreaEnum.ROW,rowPart,dim,entry.getMembers(),rowPartIndex,IErpSchemeTemplateParser.TYPE_NORMAL);
                    }

                    // Metric members are kept apart from the dimension entries, so they are sent
                    // separately under the Metric dimension number with the same key and index.
                    if(!partition.getMetricDimMmebers().isEmpty()){
                        String dim = SysDimensionEnum.Metric.getNumber();
                        parser.parse(TemplateAreaEnum.ROW,rowPart,dim,partition.getMetricDimMmebers(),rowPartIndex,IErpSchemeTemplateParser.TYPE_NORMAL);
                    }
                }



                // Columns repeat the row scheme with "c" keys and the COL area; for example, the
                // second column partition gets key "c1" and index 2.
                int colPartIndex = 0;
                for (RowColPartition partition : defaultTemplateModel.getPartitionSetting().getColPartition()) {
                    String colPart = "c" + (colPartIndex++);
                    for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                        String dim = entry.getDimension().getNumber();
                        parser.parse(TemplateAreaEnum.COL,colPart,dim,entry.getMembers(),colPartIndex,IErpSchemeTemplateParser.TYPE_NORMAL);
                    }

                    if(!partition.getMetricDimMmebers().isEmpty()){
                        String dim = SysDimensionEnum.Metric.getNumber();
                        parser.parse(TemplateAreaEnum.COL,colPart,dim,partition.getMetricDimMmebers(),colPartIndex,IErpSchemeTemplateParser.TYPE_NORMAL);
                    }
                }
            }
        }
    }

    private static void parsePage(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, IErpSchemeTemplateParser parser) {

        if (templateModel != null) {
            if (CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
                return;
            }
            for (IPageDimensionEntry pageMem : templateModel.getPagemembentry()) {
                String dimNumber = pageMem.getDimension().getNumber();
                // Page members carry no area key and index 0, so the parser can tell them apart
                // only by dimension.
                parser.parse(TemplateAreaEnum.PAGE,null,dimNumber,pageMem.getMembers(),0,IErpSchemeTemplateParser.TYPE_NORMAL);
            }
        }
    }

    /**
     * Viewpoint members go to PAGE with no area key and index 0. checkIsVar decides whether a
     * member is sent as a Var or a Member.
     */
    private static void parseView(ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, IErpSchemeTemplateParser parser) {
        if (templateModel != null) {
            if (CollectionUtils.isEmpty(templateModel.getViewpointmembentry())) {
                return;
            }
            for (IViewPointDimensionEntry viewMem : templateModel.getViewpointmembentry()) {
                String dimNumber = viewMem.getDimension().getNumber();
                IDimensionMember member = viewMem.getMember();
                if (TemplateVarCommonUtil.checkIsVar(member.getNumber(), dimNumber)) {
                    parser.parse(RangeF7PropertyCataEnum.Var,TemplateAreaEnum.PAGE,null,dimNumber,member,0,IErpSchemeTemplateParser.TYPE_NORMAL);
                } else {
                    parser.parse(RangeF7PropertyCataEnum.Member,TemplateAreaEnum.PAGE,null,dimNumber,member,0,IErpSchemeTemplateParser.TYPE_NORMAL);
                }
            }
        }
    }

}
