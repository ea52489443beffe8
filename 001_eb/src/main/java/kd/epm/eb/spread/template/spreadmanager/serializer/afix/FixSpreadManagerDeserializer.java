/*
 * Rebuilds a FixSpreadManager from a JSON tree read in one pass from the parser. It restores the
 * model identity, business model and dataset ids, dimension member sets, dimension views and
 * page-view members. It also restores the show-number flag, the area managers, the formula and
 * hyperlink maps and the process fields. The manager is created first and filled by adding into
 * the collections its getters return, and each area manager decoded from the areaManager array is
 * linked back to it. busModelid, datasetid, isShowNum, modelNum and modelid are read without null
 * checks, so JSON lacking any of them fails with a NullPointerException. The process fields fall
 * back to 0 or an empty string.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.BaseEntry;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

public class FixSpreadManagerDeserializer extends JsonDeserializer<FixSpreadManager> {
    
    @Override
    public FixSpreadManager deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        FixSpreadManager fixSpreadManager = new FixSpreadManager();
        // readTree consumes the whole object, so every later read works on the tree and not on the
        // parser.
        JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);
        fixSpreadManager.setModelobj(this.readModelObj(rootNode));
        fixSpreadManager.setBusModelid(rootNode.get("busModelid").asLong());
        fixSpreadManager.setDatasetid(rootNode.get("datasetid").asLong());
        fixSpreadManager.getAlldimensionWithMembers().putAll(this.readAllDimMembs(rootNode));
        fixSpreadManager.getDimemsionViews().putAll(this.readDimensionViews(rootNode));
        fixSpreadManager.getPageViewDims().putAll(this.readPVDims(rootNode));

        fixSpreadManager.setShowNumber(rootNode.get("isShowNum").asBoolean());

        // The manager is passed along so each decoded area can be linked back to it before it is
        // added.
        fixSpreadManager.getMultiAreaManager()
                .addAll(this.readMultAreaManager(rootNode, fixSpreadManager, deserializationContext));

        // Both maps use the same two-level reader. An absent key adds nothing.
        Map<String, Map<String, String>> formulaMap = readFormulaMap(rootNode, "formulaMap");
        fixSpreadManager.getFormulaMap().putAll(formulaMap);
        Map<String, Map<String, String>> outAreaHyperLink = readFormulaMap(rootNode, "outAreaHyperLink");
        fixSpreadManager.getOutAreaHyperLink().putAll(outAreaHyperLink);
        // The serializer writes these ids as strings. JsonNode.asLong parses numeric text, so
        // "123" comes back as 123L.
        fixSpreadManager.setReportProcessId(rootNode.get("reportprocessId") == null ? 0L : rootNode.get("reportprocessId").asLong());
        fixSpreadManager.setProcessId(rootNode.get("processId") == null ? 0L : rootNode.get("processId").asLong());
        fixSpreadManager.setProcessType(rootNode.get("processType") == null ? "" : rootNode.get("processType").asText());
        return fixSpreadManager;
    }
    /**
     * Turns an object of objects into a map of maps and converts each inner value to text, e.g.
     * {"A1":{"f":"=B1"}} gives {A1={f==B1}}. Returns an empty map when the key is absent.
     */
    private Map<String, Map<String, String>> readFormulaMap(JsonNode rootNode,String key) {
        Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
        JsonNode node = rootNode.get(key);
        if(node != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode fieldNode = field.getValue();
                Iterator<Map.Entry<String, JsonNode>> fieldsEntry = fieldNode.fields();
                Map<String, String> formula = new HashMap<>(16);
                while (fieldsEntry.hasNext()) {
                    Map.Entry<String, JsonNode> field1 = fieldsEntry.next();
                    formula.put(field1.getKey(), field1.getValue() != null ? field1.getValue().asText() : "");
                }

                formulaMap.put(field.getKey(), formula);
            }
        }
        return formulaMap;
    }

    /**
     * Each dimension key gets its own new HashSet of the member numbers in its array, so repeated
     * numbers collapse and array order is not kept.
     */
    private Map<String, Set<String>> readAllDimMembs(JsonNode rootNode) {
        Map<String, Set<String>> allDimMembs = new HashMap<>();
        JsonNode node = rootNode.get("allDimMembs");
        Set<String> membNums = null;
        if(node != null){
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()){
                membNums = new HashSet<>();
                Map.Entry<String, JsonNode> field = fields.next();
                if(field.getValue() != null){
                    Iterator<JsonNode> membsIte = field.getValue().elements();
                    while (membsIte.hasNext()) {
                        membNums.add(membsIte.next().asText());
                    }
                }
                allDimMembs.put(field.getKey(), membNums);
            }
        }
        return allDimMembs;
    }

    /**
     * Values are read as text and parsed with Long.parseLong, so "42" gives 42L and non-numeric
     * text throws NumberFormatException.
     */
    private Map<String, Long> readDimensionViews(JsonNode rootNode) {
        Map<String, Long> dimensionViews = new HashMap<>();
        JsonNode node = rootNode.get("dimemsionViews");
        if(node != null){
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while(fields.hasNext()){
                Map.Entry<String, JsonNode> field = fields.next();
                dimensionViews.put(field.getKey(), field.getValue() != null ? Long.parseLong(field.getValue().asText()) : 0L);
            }
        }
        return dimensionViews;
    }

    /**
     * Reads the page-view map written under PVDimMembs and builds each member from its number and
     * leaf fields.
     */
    private Map<String, PageViewDimMember> readPVDims(JsonNode rootNode) {
        Map<String, PageViewDimMember> PVDims = new HashMap<>();
        JsonNode node = rootNode.get("PVDimMembs");
        Set<String> membNums = null;
        if(node != null){
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            PageViewDimMember dimMember = null;
            while(fields.hasNext()){
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode memb = field.getValue();
                if(memb != null){
                    dimMember = new PageViewDimMember(memb.get("number").asText(), memb.get("leaf").asBoolean());
                }
                PVDims.put(field.getKey(), dimMember);
            }
        }
        return PVDims;
    }

    /**
     * Both modelNum and modelid must be present. The entry is built with an empty string as its
     * third argument.
     */
    private IBaseEntry readModelObj(JsonNode rootNode) {
        String modelNum = rootNode.get("modelNum").asText();
        Long modelid = rootNode.get("modelid").asLong();
        return new BaseEntry(modelid, modelNum,"");
    }

    /**
     * A new FixMulAreaManagerDeserializer decodes each array element from its tree node. An absent
     * areaManager gives an empty list.
     */
    private List<MultiAreaManager> readMultAreaManager(JsonNode rootNode, FixSpreadManager fixSpreadManager,
            DeserializationContext deserializationContext) throws IOException {
        List<MultiAreaManager> multiAreaManagers = new ArrayList<>();
        MultiAreaManager manager = null;
        JsonNode areaManagerNode = rootNode.get("areaManager");
        if(areaManagerNode != null){
            Iterator<JsonNode> managersIte = areaManagerNode.elements();
            while(managersIte.hasNext()){
                FixMulAreaManagerDeserializer areaManagerDeserializer = new FixMulAreaManagerDeserializer();
                JsonNode node = managersIte.next();
                manager = areaManagerDeserializer.deserialize(node, deserializationContext);
                manager.setEbSpreadManager(fixSpreadManager);
                multiAreaManagers.add(manager);
            }
        }
        return multiAreaManagers;
    }
}
