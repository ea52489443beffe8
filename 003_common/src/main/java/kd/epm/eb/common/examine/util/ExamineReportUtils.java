/*
 * Converts the dimension range of an examine check report between forms. JSON object text is
 * parsed into an ordered map of dimension number to member number. That map can be resolved
 * through a model cache into dimension and member names and joined into readable text. Failing
 * member combinations of a report are grouped by the set of dimensions they use, with each
 * combination's members lined up in sorted dimension order.
 */
package kd.epm.eb.common.examine.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.bo.ExamineCheckRangePojo;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;

/**
 * The dimension range of an examine check report, kept as JSON (dimension number to member
 * number) in its dimrange field.
 */
public class ExamineReportUtils {

    /**
     * Returns an empty map, not null, for null or blank text. Otherwise each key of the parsed
     * JSON object maps to its value read as a string, in the key order of the parsed object, and
     * the LinkedHashMap keeps that order.
     */
    public static Map<String, String> getDimensionAndMemberNumberMap(String dimRange) {
        Map<String, String> result = new LinkedHashMap<>(8);
        if (dimRange == null || dimRange.trim().isEmpty()) {
            return result;
        }
        JSONObject json = JSON.parseObject(dimRange);
        for (String dimNumber : json.keySet()) {
            result.put(dimNumber, json.getString(dimNumber));
        }
        return result;
    }

    /**
     * "Dimension name: member name(number)" of each dimension, joined by ", ".
     */
    public static String getDimRangeString(Map<String, String> dimMemberNumbers, IModelCacheHelper modelCacheHelper) {
        ExamineCheckRangePojo range = getExamineCheckRangePojo(dimMemberNumbers, modelCacheHelper);
        StringBuilder sb = new StringBuilder();
        range.getDimMemberNumbers().forEach((dimNumber, memberNumber) -> {
            // Adds the separator only before the second and later entries, so two dimensions give
            // "A:x(1), B:y(2)" with no trailing comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(range.getDimNames().get(dimNumber)).append(':').append(range.getMemberNames().get(dimNumber))
                    .append('(').append(memberNumber).append(')');
        });
        return sb.toString();
    }

    public static ExamineCheckRangePojo getExamineCheckRangePojo(Map<String, String> dimMemberNumbers,
                                                                 IModelCacheHelper modelCacheHelper) {
        ExamineCheckRangePojo range = new ExamineCheckRangePojo();
        // Each entry costs one dimension lookup and one member lookup in the cache. An empty input
        // map gives an empty pojo.
        dimMemberNumbers.forEach((dimNumber, memberNumber) -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            Member member = modelCacheHelper.getMemberByAnyView(dimNumber, memberNumber);
            // A dimension or member the cache cannot find is not an error, because its number is
            // used as its name. With the dimension missing, Entity and E01 are stored with Entity
            // as the dimension name.
            range.addMember(dimNumber, dimension == null ? dimNumber : dimension.getName(), memberNumber,
                    member == null ? memberNumber : member.getName());
        });
        return range;
    }
    /**
     * The combinations that did not pass, grouped by the dimensions they name (in dimension
     * number order).
     */
    public static List<ExamineCheckMemGroup> getNoPassMemberGroupV1(ExamineCheckReportV1 report) {
        // Keyed by the comma-joined sorted dimension numbers in first-seen order, so combinations
        // over the same dimensions share one group.
        Map<String, ExamineCheckMemGroup> groups = new LinkedHashMap<>(4);
        // A null report or a null list of failing members gives an empty list rather than null.
        if (report == null || report.getNoPassMembers() == null) {
            return new ArrayList<>(groups.values());
        }
        for (Map<String, String> members : report.getNoPassMembers()) {
            // Sorting makes the key independent of map order. {Entity:E01, Account:A1} and
            // {Account:A2, Entity:E02} both get the key "Account,Entity".
            String[] dimNums = members.keySet().stream().sorted().toArray(String[]::new);
            ExamineCheckMemGroup group = groups.computeIfAbsent(String.join(",", dimNums), key -> {
                // Each dimension's position in the sorted array, built only when its group is
                // first created.
                Map<String, Integer> dimIndex = new LinkedHashMap<>(dimNums.length);
                for (int i = 0; i < dimNums.length; i++) {
                    dimIndex.put(dimNums[i], i);
                }
                return new ExamineCheckMemGroup(report.getExamineNumber(), dimNums, dimIndex);
            });
            String[] memberKey = new String[dimNums.length];
            for (int i = 0; i < dimNums.length; i++) {
                // Members follow the same sorted dimension order, so the first example above gives
                // [A1, E01]. A key mapped to null keeps null in its slot.
                memberKey[i] = members.get(dimNums[i]);
            }
            group.getMemberKeys().add(memberKey);
        }
        return new ArrayList<>(groups.values());
    }
}
