/*
 * Static helpers that take the quoted fetch items out of an examine formula, group their members
 * by dimension, look up each member's name and id, and rewrite the formula into a readable form.
 * The usual path is findMembInfoStr to collect the items, then mapDimMembNums to group them, then
 * qureyDimMembInfo to resolve them against the model cache and the dimension-view table, then
 * changeFormulaShow to render the formula with those names. mapDimMembNums and changeFormulaShow
 * both parse an item through splitMemberInfo, so they drop template prefixes, dataset entries and
 * entries without a '|' in the same way.
 */
package kd.epm.eb.business.examine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

/**
 * 审核规则（勾稽关系）公式的成员信息：公式中双引号内为一个取数项，
 * 形如 "Template|模板ID#维度|成员|视图,维度|成员,dataset|数据集ID"（模板前缀、视图、数据集可无）。
 */
public class ExamineServiceHelper {

    /** 成员信息表的列：成员编码、视图编码、成员名称、成员ID */
    private static final String[] MEMBER_PROPS = new String[]{"number", "viewnumber", "name", "id"};

    private static final String TEMPLATE_PREFIX = "Template";

    private static final String DATASET_PREFIX = "dataset";

    private ExamineServiceHelper() {
    }

    /**
     * 取出公式中双引号内的各取数项，依次加入列表
     */
    public static void findMembInfoStr(List<String> membInfoStrList, String formulaStr) {
        // A null formula adds nothing; the list is only appended to, so items from earlier calls
        // stay in it.
        if (formulaStr == null) {
            return;
        }
        int start = formulaStr.indexOf('"');
        while (start >= 0) {
            int end = formulaStr.indexOf('"', start + 1);
            // An opening quote with no closing one takes the rest of the formula as its last item,
            // e.g. "A|1"+"B|2 yields A|1 and B|2.
            if (end < 0) {
                membInfoStrList.add(formulaStr.substring(start + 1));
                return;
            }
            membInfoStrList.add(formulaStr.substring(start + 1, end));
            start = formulaStr.indexOf('"', end + 1);
        }
    }

    /**
     * 各取数项中的成员按维度归集（维度编码 -> 成员及视图），跳过模板与数据集信息。
     *
     * @param dimMapMembNums  归集到的已有结果，为空时新建
     * @param membInfoStrList 取数项
     * @param varValues       变量取值（维度 -> 变量 -> 成员编码），变量按取值归集；为空时跳过变量
     * @param dimNumbers      只归集这些维度，为空时归集全部
     */
    public static Map<String, Set<ExamineViewMember>> mapDimMembNums(Map<String, Set<ExamineViewMember>> dimMapMembNums,
                                                                     List<String> membInfoStrList,
                                                                     Map<String, Map<String, String>> varValues,
                                                                     Set<String> dimNumbers) {
        // A passed map is filled in place and returned, so repeated calls accumulate into one
        // result.
        Map<String, Set<ExamineViewMember>> result = dimMapMembNums == null ? new LinkedHashMap<>(16) : dimMapMembNums;
        for (String membInfoStr : membInfoStrList) {
            for (String[] dimInfo : splitMemberInfo(membInfoStr)) {
                String dimNumber = dimInfo[0];
                String memNumber = dimInfo[1];
                // The dimension filter runs before the variable lookup, so variables of
                // filtered-out dimensions are not resolved here.
                if (dimNumbers != null && !dimNumbers.contains(dimNumber)) {
                    continue;
                }
                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    Map<String, String> dimVars = varValues == null ? null : varValues.get(dimNumber);
                    memNumber = dimVars == null ? null : dimVars.get(memNumber);
                    // A variable with no value for its dimension is skipped silently rather than
                    // failing the call.
                    if (memNumber == null) {
                        continue;
                    }
                }
                // The view is the third part of the entry or an empty string, e.g. Entity|E1|V2
                // gives view V2 and Account|A01 gives an empty view.
                result.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16))
                        .add(new ExamineViewMember(memNumber, dimInfo.length > 2 ? dimInfo[2] : ""));
            }
        }
        return result;
    }

    /**
     * 查询各维度成员的名称与ID：维度编码 -> 成员信息表（列见 MEMBER_PROPS），按成员所在视图查找，
     * 视图不存在或未给视图时在任意视图中查找；找不到的成员不列出
     */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfo(Map<String, Set<ExamineViewMember>> dimMapMembNums, Long modelId) {
        Map<String, DynamicInfoCollection> result = new LinkedHashMap<>(16);
        // Null or empty input returns an empty map without touching the model cache or the
        // database.
        if (dimMapMembNums == null || dimMapMembNums.isEmpty()) {
            return result;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // All view ids are loaded in one query before the loop instead of one lookup per member.
        Map<String, Long> viewIds = getViewIds(modelId, dimMapMembNums);
        for (Map.Entry<String, Set<ExamineViewMember>> entry : dimMapMembNums.entrySet()) {
            String dimNumber = entry.getKey();
            DynamicInfoCollection collection = new DynamicInfoCollection(dimNumber, MEMBER_PROPS);
            for (ExamineViewMember viewMember : entry.getValue()) {
                // Members with an empty view, or a view number not found in the table, get no view
                // id and go straight to the any-view lookup.
                Long viewId = viewIds.get(viewMember.getViewNumber());
                Member member = viewId == null ? null : modelCache.getMember(dimNumber, viewId, viewMember.getNumber());
                if (member == null) {
                    member = modelCache.getMemberByAnyView(dimNumber, viewMember.getNumber());
                }
                // Members found by neither lookup are left out, so a collection can hold fewer
                // rows than its input set.
                if (member != null) {
                    collection.addInfo(viewMember.getNumber(), viewMember.getViewNumber(), member.getName(), member.getId());
                }
            }
            // A dimension is listed even when none of its members resolved, with an empty
            // collection.
            result.put(dimNumber, collection);
        }
        return result;
    }

    /**
     * 公式的显示文本：每个取数项换成 [模板编码#]成员名称，主维度以外的成员前加维度名称，
     * 如 "Account|A01,Entity|E1" 在主维度为科目时显示为 [收入,组织:总部]；查不到名称的成员显示编码
     */
    public static String changeFormulaShow(String formulaStr, Map<String, DynamicInfoCollection> dimMembFullInfo,
                                           Map<Long, String> templateInfoMap, Dimension mainDimension) {
        if (formulaStr == null) {
            return null;
        }
        // Flattens the resolved info into dimension number -> member number -> name; putIfAbsent
        // keeps the first name when the same number was resolved under several views.
        Map<String, Map<String, String>> nameMap = new HashMap<>(16);
        if (dimMembFullInfo != null) {
            for (Map.Entry<String, DynamicInfoCollection> entry : dimMembFullInfo.entrySet()) {
                Map<String, String> names = nameMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16));
                for (DynamicInfoCollection.InfoObject info : entry.getValue().getValues()) {
                    names.putIfAbsent(String.valueOf(info.getValueByPropName("number")), String.valueOf(info.getValueByPropName("name")));
                }
            }
        }
        // With no main dimension every member is shown with its dimension prefix.
        String mainDimNumber = mainDimension == null ? null : mainDimension.getNumber();
        StringBuilder show = new StringBuilder(formulaStr.length() + 16);
        int pos = 0;
        int start = formulaStr.indexOf('"');
        while (start >= 0) {
            int end = formulaStr.indexOf('"', start + 1);
            // An unclosed quote ends the rewrite; the text from the last processed position on is
            // appended unchanged after the loop.
            if (end < 0) {
                break;
            }
            show.append(formulaStr, pos, start);
            String membInfoStr = formulaStr.substring(start + 1, end);
            show.append('[');
            int templateEnd = membInfoStr.indexOf('#');
            // The template id after the first '|' is shown as the template number from the map; a
            // non-numeric or unknown id is shown raw, and a prefix with no '|' leaves nothing
            // before '#'.
            if (templateEnd >= 0) {
                String[] templateInfo = membInfoStr.substring(0, templateEnd).split("\\|");
                String templateNumber = null;
                if (templateInfo.length > 1 && templateInfoMap != null) {
                    try {
                        templateNumber = templateInfoMap.get(Long.valueOf(templateInfo[1]));
                    } catch (NumberFormatException e) {
                        templateNumber = null;
                    }
                }
                show.append(templateNumber == null ? (templateInfo.length > 1 ? templateInfo[1] : "") : templateNumber).append('#');
            }
            boolean first = true;
            for (String[] dimInfo : splitMemberInfo(membInfoStr)) {
                if (!first) {
                    show.append(',');
                }
                first = false;
                Map<String, String> names = nameMap.get(dimInfo[0]);
                String name = names == null ? null : names.get(dimInfo[1]);
                // Example: with main dimension Account, names A01 -> Sales and none for E1, and
                // template map 12 -> T01, the item "Template|12#Account|A01,Entity|E1" becomes
                // [T01#Sales,Entity:E1]; the prefix is the dimension number as written in the
                // formula.
                if (!dimInfo[0].equals(mainDimNumber)) {
                    show.append(dimInfo[0]).append(':');
                }
                show.append(name == null ? dimInfo[1] : name);
            }
            show.append(']');
            pos = end + 1;
            start = formulaStr.indexOf('"', pos);
        }
        show.append(formulaStr.substring(pos));
        return show.toString();
    }

    /**
     * 一个取数项中的维度成员：{维度, 成员[, 视图]}，不含模板与数据集信息及不成对的部分
     */
    private static List<String[]> splitMemberInfo(String membInfoStr) {
        // Example: "Template|12#Account|A01|V1, dataset|5,Entity" gives only {Account, A01, V1};
        // entries are trimmed, and the dataset prefix matches in any case while Template matches
        // only exactly.
        List<String[]> dimInfos = new java.util.ArrayList<>(8);
        String memberInfo = membInfoStr;
        int templateEnd = membInfoStr.indexOf('#');
        if (templateEnd >= 0) {
            memberInfo = membInfoStr.substring(templateEnd + 1);
        }
        for (String dimInfo : memberInfo.split(",")) {
            String[] parts = dimInfo.trim().split("\\|");
            if (parts.length < 2 || DATASET_PREFIX.equalsIgnoreCase(parts[0]) || TEMPLATE_PREFIX.equals(parts[0])) {
                continue;
            }
            dimInfos.add(parts);
        }
        return dimInfos;
    }

    private static Map<String, Long> getViewIds(Long modelId, Map<String, Set<ExamineViewMember>> dimMapMembNums) {
        // Only non-empty view numbers are collected; with none, no query runs and the map stays
        // empty.
        Set<String> viewNumbers = new LinkedHashSet<>(8);
        dimMapMembNums.values().forEach(members -> members.forEach(member -> {
            if (!member.getViewNumber().isEmpty()) {
                viewNumbers.add(member.getViewNumber());
            }
        }));
        Map<String, Long> viewIds = new HashMap<>(8);
        if (viewNumbers.isEmpty()) {
            return viewIds;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "in", viewNumbers));
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", "id,number", filter.toArray());
        for (DynamicObject view : views) {
            // Views are matched by number within the model; should two rows share a number, the
            // later one overwrites the earlier.
            viewIds.put(view.getString("number"), view.getLong("id"));
        }
        return viewIds;
    }
}
