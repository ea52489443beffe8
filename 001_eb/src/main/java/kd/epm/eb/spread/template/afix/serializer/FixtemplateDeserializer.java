/*
 * Rebuilds a fixed-template model from JSON by reading the whole input once as a tree, then
 * handing the root node to a series of reader methods. Each reader pulls one top-level key and
 * adds to or sets the matching part of a single model instance. Most readers return quietly when
 * their key is absent, so missing sections leave the model as constructed. Each element of
 * "areaRanges" becomes one area setting, filled by smaller readers for its sheet, float ranges,
 * row sequence, dynamic titles, hyperlinks, dimension properties and headers. Those area readers
 * share one sheet deserializer per call.
 */
package kd.epm.eb.spread.template.afix.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.serializer.ESheetDeSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

/**
 * Keeps no fields, so each deserialize call works only on its own tree and the model it creates.
 */
public class FixtemplateDeserializer extends JsonDeserializer<FixTemplateModel> {
    /**
     * Runs the section readers one after another against the same root node and model. The three
     * map sections are merged into maps the model already holds, so the model's getters must hand
     * back mutable maps.
     */
    @Override
    public FixTemplateModel deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {

        FixTemplateModel fixTemplateModel = new FixTemplateModel();
        // Reading the current value as a tree lets every reader look up its keys in any order,
        // instead of following the token stream.
        JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);
        readHideEntry(rootNode,fixTemplateModel);
        readViewEntry(rootNode,fixTemplateModel);
        readPageEntry(rootNode,fixTemplateModel);
        readBgtemplate(rootNode,fixTemplateModel);
        readMetricCellStyle(rootNode,fixTemplateModel);
        readRowColDims(rootNode,fixTemplateModel);
        readAreaRanges(rootNode,fixTemplateModel,deserializationContext);
        readFilterDims(rootNode, fixTemplateModel);
        // The key and getter are spelt "dimemsionViews" on both sides, so they stay matched as
        // written.
        fixTemplateModel.getDimemsionViews().putAll(readDimensionViews(rootNode));

        // "formulaMap" and "outAreaHyperLink" share one two-level shape, so one reader serves
        // both. For example, {"A1":{"f":"x"}} becomes A1 -> {f -> "x"}.
        fixTemplateModel.getFormulaMap().putAll(readFormulaMap(rootNode,"formulaMap"));

        fixTemplateModel.getOutAreaHyperLink().putAll(readFormulaMap(rootNode,"outAreaHyperLink"));

        return fixTemplateModel;
    }

    /**
     * Each array element is added through textValue, which Jackson returns as null for non-text
     * nodes, so a numeric element adds a null entry.
     */
    private void readFilterDims(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        if(rootNode == null || rootNode.get("filterDims")==null){
            return;
        }
        Iterator<JsonNode> filterNodes = rootNode.get("filterDims").elements();
        while (filterNodes != null && filterNodes.hasNext()){
            fixTemplateModel.getFilterDims().add( filterNodes.next().textValue());
        }
    }

    /**
     * Builds an outer key -> (inner key -> text) map from nested objects. Inner values are turned
     * into text with asText, so a number 5 is stored as "5". An absent key yields an empty map
     * rather than null.
     */
    private Map<String,Map<String,String>> readFormulaMap(JsonNode rootNode,String key) {
        Map<String,Map<String,String>>  formulaMap=new HashMap<>(16);
        final JsonNode node = rootNode.get(key);
        if(node != null){
            node.fields().forEachRemaining((field)->{
                final JsonNode iFormulaNode = field.getValue();
                Iterator<Map.Entry<String, JsonNode>> fieldsEntry = iFormulaNode.fields();
                Map<String, String> formula = new HashMap<>(16);
                while (fieldsEntry.hasNext()) {
                    final Map.Entry<String, JsonNode> iFormulaFiledNode = fieldsEntry.next();
                    formula.put(iFormulaFiledNode.getKey(),iFormulaFiledNode.getValue()!=null? iFormulaFiledNode.getValue().asText():"");
                }
                formulaMap.put(field.getKey(),formula);
            });
        }
        return formulaMap;
    }

    /**
     * Each value is read as text and then parsed, so both 12 and "12" give 12L. A value that is
     * not a whole number throws NumberFormatException, which ends the whole deserialize call.
     */
    private Map<String,Long> readDimensionViews(JsonNode rootNode) {
        Map<String,Long> dimensionViews=new HashMap<>();
        final JsonNode node = rootNode.get("dimemsionViews");
        if(node != null){
            node.fields().forEachRemaining((field)->{
                dimensionViews.put(field.getKey(), field.getValue()!=null?Long.parseLong(field.getValue().asText()):0L);
            });
        }
        return dimensionViews;
    }

    /**
     * Builds one area setting per element of "areaRanges", in array order. Here areaRange,
     * startPosition, rowdims, coldims and floatOnWhere are read without null checks, so every area
     * element must carry them. The later readers test their own keys.
     */
    private void readAreaRanges(JsonNode rootNode, FixTemplateModel fixTemplateModel,DeserializationContext deserializationContext) {
        JsonNode area_root = rootNode.get("areaRanges");
        if(area_root == null){
            return;
        }
        Iterator<JsonNode> areanodes = area_root.elements();
        // Created once and passed to readSheet for every area, so all area sheets of one call are
        // read with the same context.
        ESheetDeSerializer eSheetDeSerializer=new ESheetDeSerializer(deserializationContext);
        while (areanodes != null && areanodes.hasNext()) {
            JsonNode areanode = areanodes.next();
            IMultiAreaSetting multiAreaSetting = new MultiAreaSetting();
            multiAreaSetting.setAreaRange(areanode.get("areaRange").asText());
            multiAreaSetting.setStartPosition(areanode.get("startPosition").asText());
            // Viewpoint entries local to this area come from its "areaviewentry" array and go onto
            // the area, not the model.
            readAreaViewEntry(areanode,multiAreaSetting);
            Iterator<JsonNode> rowdimnodes = areanode.get("rowdims").elements();
            while (rowdimnodes != null && rowdimnodes.hasNext()) {
                multiAreaSetting.getRowdims().add(rowdimnodes.next().textValue());
            }
            Iterator<JsonNode> coldimnodes = areanode.get("coldims").elements();
            while (coldimnodes != null && coldimnodes.hasNext()) {
                multiAreaSetting.getColdims().add(coldimnodes.next().textValue());
            }
            // asInt yields 0 for a value that is not numeric.
            multiAreaSetting.setFloatOnWhere(areanode.get("floatOnWhere").asInt());
            readSheet(multiAreaSetting, areanode,eSheetDeSerializer);
            readFloatInfos(multiAreaSetting, areanode);
            readRowSeqSetting(multiAreaSetting,areanode);
            readDynamicTitle(multiAreaSetting,areanode);
            // The "cellHyperLink" child node is passed here, not the area element itself.
            readCellHyperLinkInfo(multiAreaSetting,areanode.get("cellHyperLink"));
            // Properties must be set before the header fallback below, because that fallback
            // builds property header entries from getDimPropertys.
            readDimPropertys(multiAreaSetting,areanode.get("DimPropertys"));
            if(areanode.get("userStyle")!=null){
                multiAreaSetting.setUserStyle(areanode.get("userStyle").asBoolean());
            }
            //兼容旧版没有的情况
            JsonNode rowheadersnode = areanode.get("rowheaders");
            // Stored headers are a JSON string embedded inside the JSON, so the node's text is
            // parsed again into a list of maps before being turned into header objects.
            if(rowheadersnode != null){
                multiAreaSetting.setRowHeaders(readHeaderInfo( SerializationUtils.fromJsonString(rowheadersnode.asText(), List.class)));
            } else {
                // Without stored headers they are derived from the dimensions. For example,
                // rowdims ["A","B"] with properties {"A":[p]} give Dimension A, Property p (ref
                // A), Dimension B.
                multiAreaSetting.setRowHeaders(readHeaderInfo(multiAreaSetting.getRowdims(),multiAreaSetting.getDimPropertys()));
            }
            JsonNode colheadersnode = areanode.get("colheaders");
            if(colheadersnode != null){
                multiAreaSetting.setColHeaders(readHeaderInfo( SerializationUtils.fromJsonString(colheadersnode.asText(), List.class)));
            } else {
                multiAreaSetting.setColHeaders(readHeaderInfo(multiAreaSetting.getColdims(),multiAreaSetting.getDimPropertys()));
            }
            fixTemplateModel.getAreaRanges().add(multiAreaSetting);
        }
    }

    /**
     * Whatever the helper returns replaces the empty map built first, so the area holds exactly
     * the helper's result.
     */
    private void readDimPropertys(IMultiAreaSetting multiAreaSetting, JsonNode propertyNode) {
        Map<String, List<PropertyObj>> propertys = new HashMap<>();
        propertys = FixSerializerCommonUtils.getDimPropertys(propertyNode);
        multiAreaSetting.setDimPropertys(propertys);
    }

    /**
     * Absent "fixReportRowSeqDto" leaves the area's row sequence unset. Inside it, each field is
     * optional, and a missing one keeps the DTO's own default.
     */
    private void readRowSeqSetting(IMultiAreaSetting multiAreaSetting, JsonNode areanode) {
        final JsonNode jsonNode = areanode.get("fixReportRowSeqDto");
        if(jsonNode == null){
            return;
        }
        FixReportRowSeqDto fixReportRowSeqDto = new FixReportRowSeqDto();
        if(jsonNode.get("seqcol") !=null){
            fixReportRowSeqDto.setSeqcol(jsonNode.get("seqcol").asInt());
        }
        if(jsonNode.get("seqstart") !=null){
            fixReportRowSeqDto.setSeqstart(jsonNode.get("seqstart").asInt());
        }
        if(jsonNode.get("seqSuffix") !=null){
            fixReportRowSeqDto.setSeqSuffix(jsonNode.get("seqSuffix").asText());
        }
        if(jsonNode.get("seqPrefix") !=null){
            fixReportRowSeqDto.setSeqPrefix(jsonNode.get("seqPrefix").asText());
        }
        if(jsonNode.get("totalRowNeedSeq") != null){
            // asBoolean(false) gives false for a value that is not a boolean.
            fixReportRowSeqDto.setTotalRowNeedSeq(jsonNode.get("totalRowNeedSeq").asBoolean(false));
        }
        multiAreaSetting.setRowSeq(fixReportRowSeqDto);
    }

    /**
     * Each float entry must carry the four offset keys. rangeType, filterTopItems, the total-row
     * lists, lockcols and partition are optional.
     */
    private void readFloatInfos(IMultiAreaSetting multiAreaSetting, JsonNode areanode) {
        JsonNode float_root = areanode.get("floatInfos");
        if(float_root == null){
            return;
        }
        Iterator<JsonNode> infos = float_root.elements();
        while (infos != null && infos.hasNext()) {
            JsonNode info = infos.next();
            MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
            floatInfo.setRow_offset(info.get("row_offset").asInt());
            floatInfo.setRowEnd_offset(info.get("rowEnd_offset").asInt());
            floatInfo.setCol_offset(info.get("col_offset").asInt());
            floatInfo.setColEnd_offset(info.get("colEnd_offset").asInt());
            if(info.get("rangeType") !=null){
                floatInfo.setRangeType(info.get("rangeType").asInt());
            }
            if(info.get("filterTopItems") !=null){
                floatInfo.setFilterTopItems(info.get("filterTopItems").asBoolean());
            }
            if(info.get("totalRowSortInfos")!=null){
                // All six keys must be present on each sort element, and the list keeps the array
                // order.
                final Iterator<JsonNode> elements = info.get("totalRowSortInfos").elements();

                List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(16);
                while (elements.hasNext()){
                    final JsonNode totalRowSortInfoNode = elements.next();
                    FixReportSortDiminfoDto fixReportSortDiminfoDto = new FixReportSortDiminfoDto();
                    fixReportSortDiminfoDto.setDimnumber(totalRowSortInfoNode.get("dimnumber").asText());
                    fixReportSortDiminfoDto.setCustom(totalRowSortInfoNode.get("custom").asBoolean());
                    fixReportSortDiminfoDto.setSortOrder(totalRowSortInfoNode.get("sortOrder").asText());
                    fixReportSortDiminfoDto.setLevelCombo(totalRowSortInfoNode.get("levelCombo").asText());
                    fixReportSortDiminfoDto.setOrderBy(totalRowSortInfoNode.get("orderBy").asText());
                    fixReportSortDiminfoDto.setIndex(totalRowSortInfoNode.get("index").asInt());
                    sortDiminfoDtos.add(fixReportSortDiminfoDto);
                }
                floatInfo.setTotalRowSortInfos(sortDiminfoDtos);
            }
            if(info.get("totalRowFormatInfos")!=null){
                // All four keys must be present on each format element. Its "dimnumber" key feeds
                // setDimNumber.
                final Iterator<JsonNode> elements = info.get("totalRowFormatInfos").elements();
                List<FixReportTotalTitleFormatDto> fixReportTotalTitleFormatDtos = new ArrayList<>(16);
                while (elements.hasNext()){
                    final JsonNode totalRowFormat = elements.next();
                    final FixReportTotalTitleFormatDto fixReportTotalTitleFormatDto = new FixReportTotalTitleFormatDto();
                    fixReportTotalTitleFormatDto.setDimNumber(totalRowFormat.get("dimnumber").asText());
                    fixReportTotalTitleFormatDto.setFormat(totalRowFormat.get("format").asText());
                    fixReportTotalTitleFormatDto.setSuffix(totalRowFormat.get("suffix").asText());
                    fixReportTotalTitleFormatDto.setPrefix(totalRowFormat.get("prefix").asText());
                    fixReportTotalTitleFormatDtos.add(fixReportTotalTitleFormatDto);
                }
                floatInfo.setTotalRowFormatInfos(fixReportTotalTitleFormatDtos);
            }
            if(info.get("lockcols")!=null){
                // lockcols is a JSON string holding a set, so it is parsed a second time. The
                // element types are whatever SerializationUtils produces for a raw Set.
                floatInfo.setLockCols(SerializationUtils.fromJsonString(info.get("lockcols").asText(),Set.class));
            }
            // Set even when "partition" is absent, in which case readRCPartition returns null.
            floatInfo.setPartition(readRCPartition(info.get("partition")));
            multiAreaSetting.getFloatInfos().add(floatInfo);
        }
    }

    /**
     * Builds a dynamic title for each element of "titles". An element lacking any of tRange, tDim,
     * tSpType, tSPosition or tEPosition is skipped without notice.
     */
    private void readDynamicTitle(IMultiAreaSetting multiAreaSetting, JsonNode areanode) {
        JsonNode dynamicTitle = areanode.get("titles");
        if(dynamicTitle == null){
            return;
        }
        Iterator<JsonNode> infos = dynamicTitle.elements();
        while (infos != null && infos.hasNext()) {
            JsonNode info = infos.next();
            FixTemplateDynTitle fixTemplateDynTitle = new FixTemplateDynTitle();
            if(info.get("tRange") != null && info.get("tDim") != null && info.get("tSpType") != null && info.get("tSPosition") != null && info.get("tEPosition") != null){
                fixTemplateDynTitle.setTitleRange(info.get("tRange").asText());
                // tPrefix, tSpCount and tSuffix are not part of the check above, yet they are read
                // without null checks.
                fixTemplateDynTitle.setTitlePrefix(info.get("tPrefix").asText());
                fixTemplateDynTitle.setTitleDimension(info.get("tDim").asText());
                fixTemplateDynTitle.setTitleSplitType(info.get("tSpType").asText());
                fixTemplateDynTitle.setTitleSplitCount(info.get("tSpCount").asInt());
                fixTemplateDynTitle.setTitleSuffix(info.get("tSuffix").asText());
                fixTemplateDynTitle.setTitleStartPosition(info.get("tSPosition").asText());
                fixTemplateDynTitle.setTitleEndPosition(info.get("tEPosition").asText());

                multiAreaSetting.getFixTemplateDynTitle().add(fixTemplateDynTitle);
            }

        }
    }

    /**
     * Receives the "cellHyperLink" child despite the parameter name. The helper's map replaces the
     * empty one built first.
     */
    private void readCellHyperLinkInfo(IMultiAreaSetting multiAreaSetting, JsonNode areanode) {
        Map<String, Set<CellHyperLinkPOJO>> cellLinks = new HashMap<>();
        cellLinks = FixSerializerCommonUtils.getCellHyperLinkMap(areanode);
        multiAreaSetting.setCellHyperLinkMap(cellLinks);
    }

    /**
     * Returns null for a missing node. Otherwise "rowColDimensionEntries" must exist, and entries
     * without "dimnum" are dropped because readRowColDimEntry returns null for them.
     */
    private RowColPartition readRCPartition(JsonNode jsonNode) {
        if(jsonNode == null){
            return null;
        }
        RowColPartition partition=new RowColPartition();
        //>>  先读维度的设置，然后成员，然后属性
        Iterator<JsonNode> entityNodes = jsonNode.get("rowColDimensionEntries").elements();
        JsonNode node=null;
        IRowColDimensionEntry entry=null;
        while (entityNodes != null && entityNodes.hasNext()) {
            node = entityNodes.next();
            entry=readRowColDimEntry(node);
            if(entry !=null){
                partition.addOneRowColDimensionEntry(entry);
            }
        }
        return partition;
    }

    /**
     * Returns null unless the node has "dimnum", which lets the caller skip such entries.
     * addpnumber, isFloat, isQAdd, "mem" and "exprop" are optional, and a missing addpnumber
     * becomes a null default parent.
     */
    private IRowColDimensionEntry readRowColDimEntry(JsonNode jsonNode) {
        if(jsonNode != null && jsonNode.get("dimnum") !=null){
            IRowColDimensionEntry pageentry =  new DefaultRowColDimensionEntry();
            DefaultDimension dimension = new DefaultDimension();
            dimension.setNumber(jsonNode.get("dimnum").asText());
            pageentry.setDimension(dimension);
            pageentry.setDefaultParentNum(jsonNode.get("addpnumber") == null ? null : jsonNode.get("addpnumber").asText());
            JsonNode isFloat = jsonNode.get("isFloat");
            if(isFloat!=null){
                pageentry.setFloat(isFloat.asBoolean());
            }
            JsonNode isQuickAddNew = jsonNode.get("isQAdd");
            if(isQuickAddNew!=null){
                pageentry.setQuickAddNew(isQuickAddNew.asBoolean());
            }
            if(jsonNode.get("mem") != null){
                Iterator<JsonNode> membernodes = jsonNode.get("mem").elements();
                while (membernodes != null && membernodes.hasNext()) {
                    JsonNode membernode = membernodes.next();
                    DefaultDimMember dimMember = new DefaultDimMember();
                    // Each member needs "dimmemnum" and "scope". Type, long number and exclusion
                    // are set only when present, so members otherwise keep their defaults.
                    dimMember.setNumber(membernode.get("dimmemnum").asText());
                    if (membernode.get("dimmemtype") != null) {
                        dimMember.setType(membernode.get("dimmemtype").asText());
                    }
                    if (membernode.get("dimmemlongnum") != null) {
                        dimMember.setLongNumber(membernode.get("dimmemlongnum").asText());
                    }
                    if(membernode.get("isExclude") !=null){
                        dimMember.setExclude(membernode.get("isExclude").asBoolean(false));
                    }
                    dimMember.setScope(membernode.get("scope").asInt());
                    pageentry.addOneMember(dimMember);

                }
            }
            if(jsonNode.get("exprop") != null){
                Iterator<JsonNode> membernodes = jsonNode.get("exprop").elements();
                while (membernodes != null && membernodes.hasNext()) {
                    JsonNode membernode = membernodes.next();
                    // Each "exprop" element must carry "expropnum". Its text is appended in array
                    // order.
                    pageentry.getExProp().add(membernode.get("expropnum").asText());
                }
            }

            return pageentry;
        }
        return null;
    }

    /**
     * Delegates to the shared sheet deserializer. When "areaSheet" is absent the area's sheet is
     * left unset.
     */
    private void readSheet(IMultiAreaSetting multiAreaSetting, JsonNode areanode,ESheetDeSerializer eSheetDeSerializer) {
        if(areanode == null){
            return;
        }
        JsonNode sheetnode = areanode.get("areaSheet");
        if(sheetnode != null){
            ISheet sheet = eSheetDeSerializer.readSheet(sheetnode);
            multiAreaSetting.setAreaSheet(sheet);

        }
    }

    /**
     * Copies the "rowcolDims" array by textValue in order, so non-text elements add null.
     */
    private void readRowColDims(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        if(rootNode == null || rootNode.get("rowcolDims")==null){
            return;
        }
        Iterator<JsonNode> rowcolnodes = rootNode.get("rowcolDims").elements();
        while (rowcolnodes != null && rowcolnodes.hasNext()){
            fixTemplateModel.getRowcolDims().add( rowcolnodes.next().textValue());
        }
    }

    /**
     * Keys read with isNull must be present, and a JSON null maps to a Java null. isReadOnly and
     * isDimRelation may be missing entirely, which also gives null. The status key is read as
     * "satatus". Ids read with asLong give 0 for values that are not numeric.
     */
    private void readBgtemplate(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        if(rootNode == null){
            return;
        }
        JsonNode baseinfonode = rootNode.get("baseinfo");
        if(baseinfonode !=null){
            BgTemplate bgTemplate=new BgTemplate();
            bgTemplate.setId(baseinfonode.get("templateid").asLong());
            bgTemplate.setName(baseinfonode.get("name").isNull()?null:baseinfonode.get("name").asText());
            bgTemplate.setNumber(baseinfonode.get("number").isNull()?null:baseinfonode.get("number").asText());
            bgTemplate.setCatalog(baseinfonode.get("catalog").asLong());
            bgTemplate.setModelID(baseinfonode.get("model").asLong());
            bgTemplate.setDatasetID(baseinfonode.get("dataset").asLong());
            bgTemplate.setDataunit(baseinfonode.get("dataunit").isNull()?null:baseinfonode.get("dataunit").asText());
            bgTemplate.setTemplatetype(baseinfonode.get("templatetype").asInt());
            bgTemplate.setVarBase(baseinfonode.get("varbaseforeb").isNull()?null:baseinfonode.get("varbaseforeb").asText());
            //拓展信息
            bgTemplate.setSpreadType(baseinfonode.get("spreadType").isNull()?null:baseinfonode.get("spreadType").asText());
            //系统维度map
            bgTemplate.setSysDimMap(baseinfonode.get("sysDimMap").isNull()?null:baseinfonode.get("sysDimMap").asText());

            bgTemplate.setStatus(baseinfonode.get("satatus").isNull()?null:baseinfonode.get("satatus").asText());
            bgTemplate.setIsReadOnly(baseinfonode.get("isReadOnly") == null ? null : baseinfonode.get("isReadOnly").asText());
            bgTemplate.setIsDimRelation(baseinfonode.get("isDimRelation") == null ? null : baseinfonode.get("isDimRelation").asText());
            fixTemplateModel.setTemplateBaseInfo(bgTemplate);
        }

    }

    /**
     * metricnum, dt and fm must be present on each style. mustinput, userptunit and unit are
     * optional. The list is handed over with a setter, so it replaces any earlier styles rather
     * than adding to them.
     */
    private void readMetricCellStyle(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        if(rootNode == null || rootNode.get("metriccellstyle")==null){
            return;
        }
        Iterator<JsonNode> stylenodes = rootNode.get("metriccellstyle").elements();
        if(stylenodes !=null){
            List<MetricCellStyleInfo> metricCellStyleInfo=new ArrayList<>();
            while (stylenodes.hasNext()){
                JsonNode stylenode = stylenodes.next();
                MetricCellStyleInfo msi = new MetricCellStyleInfo();
                msi.setMetricNumber(stylenode.get("metricnum").asText());
                msi.setDatatype(stylenode.get("dt").asInt());
                msi.setFm(stylenode.get("fm").asText());
                if(stylenode.get("mustinput") != null){
                    msi.setMustInput(stylenode.get("mustinput").asBoolean());
                }
                if(stylenode.get("userptunit")!=null){
                    msi.setUseRptunit(stylenode.get("userptunit").asBoolean());
                }
                if(stylenode.get("unit")!=null){
                    msi.setUnit(stylenode.get("unit").asText());
                }
                metricCellStyleInfo.add(msi);
            }
            fixTemplateModel.setMetricCellStyleInfo(metricCellStyleInfo);
        }
    }


    //<editor-fold defaultstate="collapsed" desc="pageentry">
    private void readPageEntry(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        // Reads each "pageentry" element through readOnePageEntry and adds it to the model in
        // array order.
        if(rootNode == null || rootNode.get("pageentry")==null){
            return;
        }
        Iterator<JsonNode> viewnodes = rootNode.get("pageentry").elements();
        while (viewnodes != null && viewnodes.hasNext()) {
            JsonNode viewnode = viewnodes.next();
            IPageDimensionEntry pageDimensionEntry = readOnePageEntry(viewnode);
            fixTemplateModel.addPagemembentry(pageDimensionEntry);
        }
    }

    /**
     * "dimnum" is required, while "mem" is optional and its absence gives an entry with no
     * members. Page members take only number and scope, unlike row/col members.
     */
    private IPageDimensionEntry readOnePageEntry(JsonNode viewnode) {
        IPageDimensionEntry pageentry =  new DefaultPageDimensionEntry();
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(viewnode.get("dimnum").asText());
        pageentry.setDimension(dimension);
        JsonNode memberNode = viewnode.get("mem");
        if(memberNode == null){
            return pageentry;
        }
        Iterator<JsonNode> membernodes = memberNode.elements();
        while (membernodes != null && membernodes.hasNext()) {
            JsonNode membernode = membernodes.next();
            DefaultDimMember dimMember = new DefaultDimMember();
            dimMember.setNumber(membernode.get("dimmemnum").asText());
            dimMember.setScope(membernode.get("scope").asInt());
            pageentry.addOneMember(dimMember);

        }
        return pageentry;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="viewentry">
    private void readViewEntry(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        // Reads the model-level viewpoint entries from "viewentry".
        readViewEntry(rootNode, fixTemplateModel, "viewentry");
    }

    private void readAreaViewEntry(JsonNode rootNode, IMultiAreaSetting multiAreaSetting) {
        // Reads the area-level viewpoint entries from "areaviewentry".
        readAreaViewEntry(rootNode, multiAreaSetting, "areaviewentry");
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="hidentry">
    private void readHideEntry(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        // Hidden dimension entries have the same shape as viewpoint entries, so they go through
        // the same reader under the key "hidentry".
        readViewEntry(rootNode, fixTemplateModel, "hidentry");
    }
    //</editor-fold>

    private void readViewEntry(JsonNode rootNode, FixTemplateModel fixTemplateModel, String prefix) {
        // The prefix is both the JSON key and the selector for the target list. Each entry pairs
        // one dimension with exactly one member, and both "dimnum" and "dimmemnum" are required. A
        // prefix other than "hidentry" or "viewentry" reads its entries but adds none.
        if(rootNode == null || rootNode.get(prefix)==null){
            return;
        }
        Iterator<JsonNode> entrys = rootNode.get(prefix).elements();
        while (entrys != null && entrys.hasNext()) {
            JsonNode entry = entrys.next();
            DefaultViewPointDimensionEntry viewentry = new DefaultViewPointDimensionEntry();
            DefaultDimMember member=new DefaultDimMember();
            member.setNumber(entry.get("dimmemnum").asText());
            DefaultDimension dimension=new DefaultDimension();
            dimension.setNumber(entry.get("dimnum").asText());
            viewentry.setDimension(dimension);
            viewentry.setMember(member);
            if("hidentry".equals(prefix)){
                fixTemplateModel.addHidedimentry(viewentry);
            }else if("viewentry".equals(prefix)){
                fixTemplateModel.addViewpointmembentry(viewentry);
            }
        }
    }

    private void readAreaViewEntry(JsonNode rootNode, IMultiAreaSetting multiAreaSetting, String prefix) {
        // Same entry shape as the model-level reader, but only the "areaviewentry" prefix adds
        // entries, and they go onto the area setting.
        if(rootNode == null || rootNode.get(prefix)==null){
            return;
        }
        Iterator<JsonNode> entrys = rootNode.get(prefix).elements();
        while (entrys != null && entrys.hasNext()) {
            JsonNode entry = entrys.next();
            DefaultViewPointDimensionEntry viewentry = new DefaultViewPointDimensionEntry();
            DefaultDimMember member=new DefaultDimMember();
            member.setNumber(entry.get("dimmemnum").asText());
            DefaultDimension dimension=new DefaultDimension();
            dimension.setNumber(entry.get("dimnum").asText());
            viewentry.setDimension(dimension);
            viewentry.setMember(member);
            if("areaviewentry".equals(prefix)){
                multiAreaSetting.addAreaViewpointmembentry(viewentry);
            }
        }
    }


    /**
     * A null list gives null, not an empty list, and null maps are skipped. Values pass through
     * String.valueOf, so a number 3 becomes "3", while a missing key becomes null.
     */
    private List<IHeaderInfo> readHeaderInfo(List<Map<String,Object>> listOfMaps) {
        if(listOfMaps !=null){
            List<IHeaderInfo> headerInfos = new ArrayList<>(listOfMaps.size());
            for(int i=0;i<listOfMaps.size();i++){
                final Map<String, Object> map = listOfMaps.get(i);
                if(map !=null){
                    String type = map.get("type") == null ? null : String.valueOf(map.get("type"));
                    String number = map.get("number") == null ? null : String.valueOf(map.get("number"));
                    String refDimension = map.get("refDimension") == null ? null : String.valueOf(map.get("refDimension"));
                    IHeaderInfo headerInfo = new HeaderInfo(type,number,refDimension);
                    headerInfos.add(headerInfo);
                }
            }
            return headerInfos;
        }
        return null;
    }
    /**
     * Never returns null, and a null dimension list gives an empty list. Each dimension is
     * followed directly by one Property entry per property, each referring back to that dimension,
     * so dimension order sets the header order.
     */
    private List<IHeaderInfo> readHeaderInfo(List<String> dimNumbers,Map<String, List<PropertyObj>> dimPropertys) {
        List<IHeaderInfo> headerInfos = new ArrayList<>(16);
        if(dimNumbers !=null){
            for(String dimNumber:dimNumbers){
                headerInfos.add(new HeaderInfo("Dimension",dimNumber));
                List<PropertyObj> propertyObjs = dimPropertys==null?null:dimPropertys.get(dimNumber);
                if(propertyObjs != null && propertyObjs.size()>0){
                    for (PropertyObj propertyObj : propertyObjs) {
                        headerInfos.add(new HeaderInfo("Property",propertyObj.getNumber(),dimNumber));
                    }
                }
            }
        }
        return headerInfos;
    }


}
