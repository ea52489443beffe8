/*
 * Upgrades stored dimension matching rules into rule groups, checks a rule group before it is
 * saved or enabled, and builds per-dimension member mapping tables. ruleBillUpgrade reads joined
 * rule rows, groups them by bill and then by rule number, and fills four batches. The batches
 * insert group rows and their zh_CN names, rewrite each rule row, and add rule names; they run
 * only after every bill is processed. checkGroup loads the enabled groups of the same bill and
 * tests uniqueness, control-mode and duplicate-rule rules against them. The remaining helpers
 * convert old priority encodings, map bracket codes, reorder sequence numbers and query lookup
 * maps; no state is shared between calls.
 */
package kd.epm.eb.common.control.dimmaterule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class DimmateruleUtils {
    /**
     * Returns a new object on every call; the class has no instance fields, so any instance
     * behaves the same.
     */
    public static DimmateruleUtils getInstance() {
        return new DimmateruleUtils();
    }

    /**
     * Mapping-id columns read from each rule row in initDimensionMemberMap; every nonzero value
     * goes into a set, so the order here does not affect the result.
     */
    public static final String[] memberMappingCols = {"fentrydimsionmapid", "faccountdimsionmapid", "fuserdefined1dimsionmapid",
            "fuserdefined2dimsionmapid", "fuserdefined3dimsionmapid", "fuserdefined4dimsionmapid", "fuserdefined5dimsionmapid",
            "fuserdefined6dimsionmapid"};

    /**
     * 匹配规则分组增量升级
     */
    public void ruleBillUpgrade(String condition) {
        // Stays empty when the query yields no DataSet, so the early return below covers that case
        // too.
        List<Map<String, Object>> ruleList = new ArrayList<>(16);
        // Joins rule header a, application b and rule bill c; the optional condition is appended
        // right after the last join predicate, so it must start with a connective such as "and".
        StringBuilder sqlBuilder = new StringBuilder("select a.fmodelid,b.fapplication,c.fentryid,c.fdetailid,c.fnumber,c.ftitle,c.fbillid,c.feffectivetime,c.finvalidtime," +
                "c.fserqfilter,c.fpriority,c.fdiscription,c.fmetricfield");
        sqlBuilder.append(",c.fuserdefineddimid1,c.fuserdefined1fieldid,c.fuserdefineddimid2,c.fuserdefined2fieldid,c.fuserdefineddimid3,c.fuserdefined3fieldid," +
                "c.fuserdefineddimid4,c.fuserdefined4fieldid,c.fuserdefineddimid5,c.fuserdefined5fieldid,c.fuserdefineddimid6,c.fuserdefined6fieldid")
                .append(" from t_eb_dimmaterule a,t_eb_dimmateruleapp b,t_eb_dimmaterulebill c where a.fid = b.fid and b.fentryid = c.fentryid ");
        if (condition != null) {
            sqlBuilder.append(condition);
        }
        // Try-with-resources closes the DataSet even if the transform throws.
        try (DataSet ds = DB.queryDataSet("queryModel", BgBaseConstant.epm, sqlBuilder.toString())) {
            if (ds != null) {
                ruleList = CommonServiceHelper.transDataSet(ds);
            }
        }
        // With no rows nothing is written and none of the lookups below are run.
        if (ruleList.isEmpty()) {
            return;
        }
        // 构建维度id与对应名称map
        Set<Long> modelIds = ruleList.stream().map(k -> IDUtils.toLong(k.get("fmodelid"))).collect(Collectors.toSet());
        // The model id set is never empty here because ruleList has at least one row, which
        // dimensionNameMaps relies on to build its IN list.
        Map<Long, String> dimNameMaps = dimensionNameMaps(modelIds);

        // 判断是否需要升级成多重控制
        Map<String, Boolean> billIsMultiControlMap = billIsMultiControlMap();

        // 单据分组
        Map<String, List<Map<String, Object>>> billGrp = ruleList.stream().collect(Collectors.groupingBy(k -> k.get("fbillid").toString(), Collectors.toList()));
        // The four batches are filled in lockstep: one group row and one group-language row per
        // group, and one update and one language row per rule detail.
        List<Object[]> insertObjs = new ArrayList<>(16);
        List<Object[]> insertLangObjs = new ArrayList<>(16);
        List<Object[]> updateObjs = new ArrayList<>(16);
        List<Object[]> dimmateruleBillLangObjs = new ArrayList<>(16);

        // One pass per bill; every group id, name and sequence number below is scoped to this
        // bill.
        for (Map.Entry<String, List<Map<String, Object>>> entry : billGrp.entrySet()) {
            // 如果已经设置为多重控制，则根据编码分组，否则直接走单重控制逻辑
            String billId = entry.getKey();
            // A bill missing from the control-default table is treated as single control.
            Boolean isMultiCtl = billIsMultiControlMap.containsKey(billId) && billIsMultiControlMap.get(billId);
            // Rule sequence counter; in single control it runs across all numbers of the bill, in
            // multi-control it restarts per number. E.g. numbers with 2 and 3 rules give 1..5
            // versus 1,2 and 1,2,3.
            int index = 0;
            // In single control this one id is the group of every rule in the bill; in
            // multi-control it is replaced for each number group.
            Long groupId = GlobalIdUtil.genGlobalLongId();
            // Set from the first number visited; groupingBy builds a HashMap, so which number
            // comes first is not fixed. Only the single-control group row uses it.
            String groupNumber = null;
            Object description = "";
            // The single-control group name is formatted with an empty suffix, so it carries no
            // running number.
            String groupName = ResManager.loadResFormat("默认规则分组%1","DimmateruleUtils_2","epm-eb-common","");


            // 根据编码分组
            Map<String, List<Map<String, Object>>> numberGrp = entry.getValue().stream().collect(Collectors.groupingBy(k -> k.get("fnumber").toString(), Collectors.toList()));
            // Running suffix for multi-control group names, giving 1, 2, 3 in iteration order.
            int groupIndex=0;
            for (Map.Entry<String, List<Map<String, Object>>> subEntry : numberGrp.entrySet()) {
                String number = subEntry.getKey();
                // Rules of one number are ordered by the decoded old priority, ascending, which
                // fixes their new sequence numbers.
                List<Map<String, Object>> dimmateRuleList = subEntry.getValue().stream().sorted(Comparator.comparing(k -> getPriorityOld(k.get("fpriority"))))
                        .collect(Collectors.toList());
                // Taken from the first rule after sorting; in single control each number
                // overwrites it, so the group row gets the value from the last number visited.
                description = dimmateRuleList.get(0).get("fdiscription");
                // 需要升级均需要，根据编码生成分组数据
                if (isMultiCtl) {
                    // Each rule number becomes its own group with status "1", isonlycheck "0" and
                    // the rule number as group number.
                    groupId = GlobalIdUtil.genGlobalLongId();
                    groupName = ResManager.loadResFormat("默认规则分组%1","DimmateruleUtils_2","epm-eb-common",++groupIndex);
                    index = 0;
                    // Column order must match the insert into t_eb_dimmaterulegroup below; the
                    // application id comes from the bill's first row.
                    insertObjs.add(new Object[]{groupId, IDUtils.toLong(billId), IDUtils.toLong(entry.getValue().get(0).get("fapplication")), "1", "0",
                            groupName, description, number});
                    // 分组多语言信息
                    insertLangObjs.add(new Object[]{UUID.randomUUID().toString().replaceAll("-", "").toLowerCase().substring(0, 12),
                            groupId, "zh_CN", groupName, description});
                }

                for (Map<String, Object> dr : dimmateRuleList) {
                    // Only the first non-null assignment sticks, so later numbers never change
                    // groupNumber.
                    if (groupNumber == null) {
                        groupNumber = number;
                    }

                    // 序列化优先级，serqfilter由字符串修改为base64
                    Object serqfilter = "";
                    // With a null priority the filter is cleared to an empty string.
                    if (dr.get("fpriority") != null) {
                        // For tab-style priorities the stored base64 map is reduced to the one
                        // entry for that priority. The new value is the priority without its first
                        // character, a comma, and the base64 of that entry; e.g. "0tabpage1"
                        // becomes "tabpage1,<base64 of tabpage1Qf entry>".
                        if (dr.get("fpriority").toString().contains("tab")) {
                            if (dr.get("fserqfilter") != null && !"".equals(dr.get("fserqfilter").toString())) {
                                Map<String, String> rowSerqfilter = getqfilterMap(dr.get("fserqfilter").toString(), dr.get("fpriority").toString());
                                serqfilter = dr.get("fpriority").toString().substring(1)+ ","+SerializationUtils.serializeToBase64(rowSerqfilter);
                            }
                        } else {
                            // Numeric priorities keep their stored filter unchanged.
                            serqfilter = dr.get("fserqfilter");
                        }
                    }

                    index++;
                    // The same value is written to both fpriority and fseq, so the new priority
                    // equals the position after sorting.
                    int seqId = index;
                    String title = "";
                    // An empty or missing title is replaced by a numbered default built from the
                    // running index.
                    if ((dr.get("ftitle") != null && !"".equals(dr.get("ftitle")))) {
                        title = dr.get("ftitle").toString();
                    } else {
                        title = ResManager.loadResFormat("匹配规则%1","DimmateruleUtils_1","epm-eb-common",index);
                    }

                    // 默认控制维度名称
                    List<String> dimnames = Lists.newArrayList(SysDimensionEnum.Entity.getChineseName(),
                            SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.BudgetPeriod.getChineseName(),
                            SysDimensionEnum.Currency.getChineseName(),SysDimensionEnum.Metric.getChineseName());
                    // Without a metric field the default list swaps budget period for year and
                    // drops metric. Lists.newArrayList returns a mutable list, so user-defined
                    // names can still be appended.
                    if (dr.get("fmetricfield") == null || "0".equals(dr.get("fmetricfield").toString())) {
                        dimnames = Lists.newArrayList(SysDimensionEnum.Entity.getChineseName(),
                                SysDimensionEnum.Account.getChineseName(), SysDimensionEnum.Year.getChineseName(),
                                SysDimensionEnum.Currency.getChineseName());
                    }

                    // Checks user-defined slots 1 to 6. A name is added only when the slot's field
                    // id is set and its dimension id is nonzero and found in the zh_CN name map.
                    for (int i = 1; i < 7; i++) {
                        Object o = dr.get("fuserdefined" + i + "fieldid");
                        if (o == null || "0".equals(o.toString())) {
                            continue;
                        }
                        if (dr.get("fuserdefineddimid" + i) != null && !"0".equals(dr.get("fuserdefineddimid" + i).toString()) && dimNameMaps.containsKey(IDUtils.toLong(dr.get("fuserdefineddimid" + i)))) {
                            dimnames.add(dimNameMaps.get(IDUtils.toLong(dr.get("fuserdefineddimid" + i))));
                        }
                    }
                    // Element order must match the placeholders of updateSql: title, group id,
                    // model, filter, priority, seq, joined control dimensions, detail id.
                    Object[] dimmateRuleObj = new Object[]{title, groupId, IDUtils.toLong(dr.get("fmodelid")), serqfilter, seqId, seqId,
                            StringUtils.join(dimnames, "、"), IDUtils.toLong(dr.get("fdetailid"))};
                    updateObjs.add(dimmateRuleObj);

                    // 添加多语系
                    dimmateruleBillLangObjs.add(new Object[]{UUID.randomUUID().toString().replaceAll("-", "").toLowerCase().substring(0, 12),
                            IDUtils.toLong(dr.get("fdetailid")), "zh_CN", title});
                }
            }
            // Single-control bills get their one group row only after all numbers are processed,
            // using the id created before the loop.
            if (!isMultiCtl) {
                insertObjs.add(new Object[]{groupId, IDUtils.toLong(billId), IDUtils.toLong(entry.getValue().get(0).get("fapplication")), "1", "0",
                        groupName, description, groupNumber});
                // 分组多语言信息
                insertLangObjs.add(new Object[]{UUID.randomUUID().toString().replaceAll("-", "").toLowerCase().substring(0, 12),
                        groupId, "zh_CN", groupName, description});
            }
        }
        // The batches run in order: groups, group names, then rule updates. The rule-name batch
        // sits inside the update branch because it has one row per update.
        if (insertObjs.size() > 0) {
            String insertSql = "insert into t_eb_dimmaterulegroup(fid,fbill,fapplication,fstatus,fisonlycheck,fgroupname,fdiscription,fnumber) values(?,?,?,?,?,?,?,?);";
            DB.executeBatch(new DBRoute("epm"), insertSql, insertObjs);
        }
        if (insertLangObjs.size() > 0) {
            String insertLangSql = "insert into t_eb_dimmaterulegroup_l(fpkid,fid,flocaleid,fgroupname,fdiscription) values(?,?,?,?,?);";
            DB.executeBatch(new DBRoute("epm"), insertLangSql, insertLangObjs);
        }
        if (updateObjs.size() > 0) {
            String updateSql = "update t_eb_dimmaterulebill set ftitle = ?,fid=?,fmodelid=?,fserqfilter=?,fpriority=?,fseq=?,fisonlycontrolsuit='1',fcontroldimension=? " +
                    "where fdetailid = ?;";
            DB.executeBatch(new DBRoute("epm"), updateSql, updateObjs);

            // 匹配规则多语系
            String dimmateruleBillLang = "insert into t_eb_dimmaterulebill_l (fpkid,fdetailid,flocaleid,ftitle) values (?,?,?,?)";
            DB.executeBatch(new DBRoute("epm"), dimmateruleBillLang, dimmateruleBillLangObjs);
        }
    }

    /**
     * 匹配规则组校验
     */
    public String checkGroup(DynamicObject obj) {
        // Loads the enabled groups of the same bill; the group being checked may be among them,
        // which is why the filters below compare numbers.
        QFilter[] qFilter = QFBuilder.newQFilter().add("bill.id", "=", obj.getLong("bill.id")).add("status", "=", true).toArray();
        String field1 = "number,name,isonlycheck,cardentity.model,cardentity.bussmodel,cardentity.controldimension,";
        String field2 = "cardentity.entityfield,cardentity.accountfield,cardentity.yearfield,cardentity.currencyfield,cardentity.metricfield," +
                "cardentity.changetypefield,cardentity.userdefined1field,cardentity.userdefined2field,cardentity.userdefined3field,cardentity.userdefined4field,cardentity.userdefined5field,cardentity.userdefined6field,cardentity.entityfieldext," +
                "cardentity.accountfieldext,cardentity.currencyfieldext,cardentity.userdefined1fieldext,cardentity.userdefined2fieldext,cardentity.userdefined3fieldext,cardentity.userdefined4fieldext,cardentity.userdefined5fieldext,cardentity.userdefined6fieldext," +
                "cardentity.changetypefieldext";
        String fields = field1 + field2;
        // field2 doubles as the list of entry fields used later to build duplicate-rule keys.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_adddimmaterule", fields, qFilter);

        //已存在唯一匹配规则、保存或启用非唯一匹配规则
        if ((Arrays.stream(dynamicObjects).filter(k -> !k.getString("number").equals(obj.getString("number"))).count() > 0 &&
                Arrays.stream(dynamicObjects).filter(k -> !k.getString("number").equals(obj.getString("number")) && !k.getBoolean("isonlycheck")).count() < 1) &&
                (!obj.getBoolean("status") || obj.getBoolean("isonlycheck")) ||
                //唯一编码不存在，启用状态、唯一匹配唯一编码
                (Arrays.stream(dynamicObjects).filter(k -> !k.getString("number").equals(obj.getString("number"))).count() == 0 &&
                        obj.getBoolean("status") && obj.getBoolean("isonlycheck"))) {
            return ResManager.loadKDString("唯一匹配规则组必须记录实际数。","DimmateruleUtils_6","epm-eb-common");

        } else if (!obj.getBoolean("status")) {
            //保存状态非生效
            return null;
        }

        //生效匹配规则cout
        long effectCnt = Arrays.stream(dynamicObjects).filter(k -> StringUtils.isEmpty(obj.getString("number")) || !obj.getString("number").equals(k.getString("number"))).count();

        //单重控制启用2个以及以上
        if (effectCnt > 0) {
            // More than one enabled group is allowed only when the bill's control default row
            // exists with ismulticontrol set.
            QFilter multiContFilter = new QFilter("fieldtable", "=", obj.getString("bill.number"));
            DynamicObject bgcontrolDefault = BusinessDataServiceHelper.loadSingle("eb_bgcontroldefault", "orgfield,periodfield,fieldtable,ismapping,ismulticontrol", multiContFilter.toArray());
            if (bgcontrolDefault == null || !bgcontrolDefault.getBoolean("ismulticontrol")) {
                return ResManager.loadKDString("单重控制不允许多个生效维度匹配规则组。","DimmateruleUtils_4","epm-eb-common");
            }
        }

        //最多可存在5个生效规则组
        if (effectCnt > 4) {
            // effectCnt excludes this group, so 4 others plus this one (5) pass while 5 others are
            // rejected.
            return ResManager.loadKDString("最多可存在5个生效规则组。","DimmateruleUtils_5","epm-eb-common");
        }

        // Only-check groups skip the duplicate-rule comparison.
        if (obj.getBoolean("isonlycheck")) {
            return null;
        }
        DynamicObjectCollection currentObjEntity = obj.getDynamicObjectCollection("cardentity");
        // Compares against every other enabled group that is not only-check.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.getBoolean("isonlycheck") || obj.getString("number").equals(dynamicObject.getString("number"))) {
                continue;
            }
            DynamicObjectCollection compareObjEntity = dynamicObject.getDynamicObjectCollection("cardentity");
            // Each path such as "cardentity.entityfield" is later turned into "entityfield.id" by
            // getCheckKey.
            String[] checkVal = field2.split(",");
            for (DynamicObject o1 : currentObjEntity) {
                String checkKey1 = getCheckKey(o1, checkVal);
                for (DynamicObject o2 : compareObjEntity) {
                    // A pair is compared only when both entries share the same model id and either
                    // both lack a business model or both have the same one.
                    if (o1.getString("model.id") == null || !o1.getString("model.id").equals(o2.getString("model.id")) || (!(o1.get("bussmodel") == null && o2.get("bussmodel") == null) && !(o2.get("bussmodel") != null && o2.getString("bussmodel.id").equals(o1.getString("bussmodel.id"))))) {
                        continue;
                    }
                    String checkKey2 = getCheckKey(o2, checkVal);
                    // Equal keys mean the same nonzero field ids with the same values. The message
                    // names the other group and model, and adds the business model name only for
                    // models where isBgmdModel is true.
                    if (checkKey1.equals(checkKey2)) {
                        if (CommonUtils.isBgmdModel(o1.getLong("model.id"))) {
                            return ResManager.loadResFormat("当前匹配规则分组与%1规则组存在相同的匹配规则；规则信息：体系：%2，业务模型：%3，控制维度：%4。","DimmateruleUtils_0","epm-eb-common",
                                    dynamicObject.getString("name"), o1.getString("model.name"), o2.getString("bussmodel.name"), o2.getString("controldimension"));
                        }
                        return ResManager.loadResFormat("当前匹配规则分组与%1规则组存在相同的匹配规则；规则信息：体系：%2，控制维度：%3。","DimmateruleUtils_7","epm-eb-common",
                                dynamicObject.getString("name"), o1.getString("model.name"), o2.getString("controldimension"));
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds "path_id!" for each nonzero field id in checkVal order; e.g. entity 100 and account
     * 200 give "entityfield.id_100!accountfield.id_200!". Fields with id 0 are left out.
     */
    private String getCheckKey(DynamicObject o1, String[] checkVal) {
        StringBuilder value = new StringBuilder();
        if (checkVal == null || o1 == null) {
            return value.toString();
        }

        for (String field : checkVal) {
            field = field.replaceFirst("cardentity.", "") + ".id";
            if (o1.getLong(field) != 0) {
                value.append(field).append("_").append(o1.getLong(field)).append("!");
            }
        }
        return value.toString();
    }

    /**
     * Deserializes a map of filter maps and returns the entry for the priority key. Tab-style
     * priorities drop their first character, and numeric ones go through transOld; "Qf" is
     * appended in both cases. E.g. "1" looks up "tabpageapQf". A missing key returns null.
     */
    public Map<String, String> getqfilterMap(String serqfilter, String priority) {
        Map<String, Map<String, String>> map =(Map<String, Map<String, String>>) SerializationUtils.deSerializeFromBase64(serqfilter);
        priority =( priority.contains("tabpage")? priority.substring(1):transOld(priority)) + "Qf";
        return map.get(priority);
    }

    /**
     * Maps 1 to "tabpageap", 3 to "tabpage1" and 4 to "tabpage2"; any other number n gives
     * "tabpage"+n. Non-numeric input throws NumberFormatException.
     */
    public String transOld(String priority) {
        int priorityNum = Integer.parseInt(priority);
        if (priorityNum == 1) {
            return "tabpageap";
        } else if (priorityNum == 3) {
            return "tabpage1";
        } else if (priorityNum == 4) {
            return "tabpage2";
        }else{
            return "tabpage"+priorityNum;
        }
    }

    /**
     * Decodes an old priority for sorting. A null or empty value gives 1. Tab-style values map
     * their leading digit 0..3 to 1..4, with any other leading character giving 4. Plain numbers
     * are parsed, and unparsable ones give 1. E.g. "2tabpage1" gives 3.
     */
    public int getPriorityOld(Object oldPriority) {
        if (oldPriority == null || "".equals(oldPriority.toString())) {
            return 1;
        }
        if (oldPriority.toString().contains("tabpage")) {
            String substring = oldPriority.toString().substring(0, 1);
            switch (substring) {
                case "0":
                    return 1;
                case "1":
                    return 2;
                case "2":
                    return 3;
                case "3":
                    return 4;
                default:
                    return 4;
            }
        } else {
            try {
                return Integer.parseInt(oldPriority.toString());
            } catch (Exception e) {
                return 1;
            }
        }
    }

    /**
     * Codes 2 to 5 give 1 to 4 closing brackets, and codes 6 to 9 give the same brackets followed
     * by "!". Code 1, other numbers and empty input give "". Non-numeric text throws
     * NumberFormatException.
     */
    public String getAfterMark(Object value) {
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return "";
        }
        int i = Integer.parseInt(value.toString());
        if (i == 1) {
            return "";
        } else if (i == 2) {
            return ")";
        } else if (i == 3) {
            return "))";
        } else if (i == 4) {
            return ")))";
        } else if (i == 5) {
            return "))))";
        } else if (i == 6) {
            return ")!";
        } else if (i == 7) {
            return "))!";
        } else if (i == 8) {
            return ")))!";
        } else if (i == 9) {
            return "))))!";
        } else {
            return "";
        }
    }

    /**
     * Mirrors getAfterMark: codes 2 to 5 give 1 to 4 opening brackets, and codes 6 to 9 put "!"
     * before them. E.g. code 7 gives "!((", pairing with "))!".
     */
    public String getBeforeMark(Object value) {
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return "";
        }
        int i = Integer.parseInt(value.toString());
        if (i == 1) {
            return "";
        } else if (i == 2) {
            return "(";
        } else if (i == 3) {
            return "((";
        } else if (i == 4) {
            return "(((";
        } else if (i == 5) {
            return "((((";
        } else if (i == 6) {
            return "!(";
        } else if (i == 7) {
            return "!((";
        } else if (i == 8) {
            return "!(((";
        } else if (i == 9) {
            return "!((((";
        } else {
            return "";
        }
    }

    /**
     * Mutates realseqInt in place. Each seq not yet present is inserted right after the nearest
     * earlier priority whose seq is present. If there is none, the first priority goes to the
     * front and later ones go to the end. E.g. seqs [1,2,3] with realseqInt [3,1] give [3,1,2],
     * then the map {3:1, 1:2, 2:3}.
     */
    public Map<Integer, Integer> sortPrioritys(List<DynamicObject> prioritys, List<Integer> realseqInt) {
        //排列顺序为实际执行顺序
        Map<Integer, Integer> realPriorityMap = new HashMap<>(realseqInt.size());
        try {
            for (int i = 0; i < prioritys.size(); i++) {
                int fi = i;
                // Integer elements are unboxed for the comparison, so values are compared
                // numerically.
                if (realseqInt.stream().noneMatch(k1 -> k1 == prioritys.get(fi).getInt("seq"))) {
                    // 需要插入的位置索引
                    int insertindex = -1;
                    for (int j = fi - 1; j >= 0; j--) {
                        boolean findOrder = false;
                        for (int k = 0; k < realseqInt.size(); k++) {
                            if (prioritys.get(j).getInt("seq") == realseqInt.get(k)) {
                                insertindex = k + 1;
                                findOrder = true;
                                break;
                            }
                        }
                        if (findOrder) {
                            break;
                        }
                    }
                    // 将序列中未存在的序号插入
                    if (insertindex != -1) {
                        realseqInt.add(insertindex, prioritys.get(fi).getInt("seq"));
                    } else {
                        if (i == 0) {
                            realseqInt.add(0, prioritys.get(fi).getInt("seq"));
                            continue;
                        }
                        // 实际seq未读取到添加至最后
                        realseqInt.add(prioritys.get(fi).getInt("seq"));
                    }
                }
            }
        } catch (Exception e) {}

        // Positions are 1-based; if realseqInt holds a seq twice, its later position wins. An
        // exception in the loop above is swallowed, and the map is built from whatever the list
        // holds at that point.
        for (int i = 0; i < realseqInt.size(); i++) {
            realPriorityMap.put(realseqInt.get(i), i + 1);
        }
        return realPriorityMap;
    }

    /**
     * Keyed by the bill value as a string, matching the fbillid strings used in ruleBillUpgrade.
     */
    private Map<String, Boolean> billIsMultiControlMap() {
        Map<String, Boolean> billMultiControlMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("querybgcontrolrefdefault", BgBaseConstant.epm, "select fbill,fismulticontrol from t_eb_bgconbizregdefault;", null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    billMultiControlMap.put(next.getString("fbill"), next.getBoolean("fismulticontrol"));
                }
            }
        }
        return billMultiControlMap;
    }

    /**
     * Concatenates the model ids into an IN list, so the caller must pass a non-empty set. The
     * zh_CN filter on the joined table keeps only dimensions that have a zh_CN name.
     */
    private Map<Long, String> dimensionNameMaps(Set<Long> modelIds) {
        Map<Long, String> dimensionNameMap = new HashMap<>(16);

        StringBuilder querysql = new StringBuilder();
        querysql.append("select d.fid,d.fnumber,dl.fname from t_eb_dimension d left join t_eb_dimension_l dl on d.fid=dl.fid where dl.flocaleid = 'zh_CN' and  fmodelid in (");
        for (Long aLong : modelIds) {
            querysql.append(aLong).append(",");
        }
        // Removes the trailing comma left by the loop before closing the list.
        querysql.deleteCharAt(querysql.length() - 1).append(")");
        try (DataSet ds = DB.queryDataSet("querydimensionSet", BgBaseConstant.epm, querysql.toString(), null)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    dimensionNameMap.put(next.getLong("fid"), next.getString("fname"));
                }
            }
        }
        return dimensionNameMap;
    }

    /**
     * 获取匹配规则编制交互时，维度成员的映射关系
     *
     * @param modelId         模型id
     * @param businessModelId 业务模型id
     */
    public static Map<String, Map<Long, Long>> initDimensionMemberMap(Long modelId, Long businessModelId) {
        // Collects every nonzero mapping id referenced by rules of enabled groups for this model
        // and business model.
        Set<Long> mappings = new HashSet<>(16);
        String dimmateruleSql = "select b.fentrydimsionmapid,b.faccountdimsionmapid,b.fuserdefined1dimsionmapid,b.fuserdefined2dimsionmapid,b.fuserdefined3dimsionmapid,b.fuserdefined4dimsionmapid,b.fuserdefined5dimsionmapid,b.fuserdefined6dimsionmapid from t_eb_dimmaterulegroup a,t_eb_dimmaterulebill b where a.fid=b.fid and a.fstatus ='1' and fmodelid = ? and b.fbussmodelid = ?";
        try (DataSet ds = DB.queryDataSet("querydimensionmembermapId", BgBaseConstant.epm, dimmateruleSql, new Object[]{modelId, businessModelId})) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                for (String col : memberMappingCols) {
                    if (row.getLong(col) != null && row.getLong(col) != 0L) {
                        mappings.add(row.getLong(col));
                    }
                }
            }
        }
        Map<String, Map<Long, Long>> dimensionMemberMap = new HashMap<>(16);

        // Without referenced mappings an empty map is returned and the model cache is not touched.
        if (mappings.size() > 0) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // View id per dimension number, used for every member and parent lookup below.
            Map<String, Long> viewMaps = modelCache.getViewsByBusModelIncludeBase(businessModelId);
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Reads enabled mapping entries of the collected mapping headers for the same model
            // and business model.
            sqlBuilder.append("select A.fdim,B.fdimmemberid,B.fbudimmemberid from t_eb_dimmembermapping A,t_eb_membermapping B where A.FID=B.FID and A.fmodel = ? and A.fbussmodelid = ?",
                    new Object[]{modelId, businessModelId});
            sqlBuilder.append(" and B.fentrystatus = '1'",new Object[0]);
            sqlBuilder.appendIn(" and A.fid", mappings.toArray());
            try (DataSet ds = DB.queryDataSet("querydimensionmembermap", BgBaseConstant.epm,sqlBuilder)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    // Rows lacking either the source or the target member id are ignored.
                    if (IDUtils.isNull(row.getLong("fdimmemberid")) || IDUtils.isNull(row.getLong("fbudimmemberid"))) {
                        continue;
                    }
                    // A new inner map is not stored by getOrDefault itself; the put at the end of
                    // the loop body keeps it.
                    Map<Long, Long> dimMapMembers = dimensionMemberMap.getOrDefault(row.getString("fdim"), new HashMap<>(16));

                    Long dimmemberid = row.getLong("fdimmemberid");
                    Long budimmemberid = row.getLong("fbudimmemberid");
                    String dimNumber = row.getString("fdim");
                    Member member = modelCache.getMember(dimNumber, viewMaps.get(dimNumber), dimmemberid);
                    Member mapperMember = modelCache.getMember(dimNumber, viewMaps.get(dimNumber), budimmemberid);

                    // The target must exist in the cache and be among the source member's parents;
                    // otherwise the row is skipped.
                    if (mapperMember == null) {
                        continue;
                    }
                    List<Member> parents = modelCache.getParents(viewMaps.get(dimNumber), member, false);
                    if (parents == null || parents.stream().noneMatch(m -> m.getId().equals(mapperMember.getId()))) {
                        continue;
                    }

                    // When a source member already has a target, the one with the larger level
                    // value is kept. E.g. an old target at level 2 is replaced by a new one at
                    // level 3.
                    if (dimMapMembers.containsKey(dimmemberid)) {
                        //已存在的成员映射低级次，变成高级次
                        Member oldMember = modelCache.getMember(dimNumber, viewMaps.get(dimNumber), dimMapMembers.get(row.getLong("fdimmemberid")));
                        if (oldMember == null || mapperMember == null) {
                            continue;
                        }
                        if (oldMember.getLevel() < mapperMember.getLevel()) {
                            dimMapMembers.put(dimmemberid, budimmemberid);
                        }
                    } else {
                        //不存在则加入
                        dimMapMembers.put(dimmemberid, budimmemberid);
                    }
                    // The result maps each dimension number to source member id and mapped parent
                    // member id.
                    dimensionMemberMap.put(dimNumber,dimMapMembers);
                }
            }
            return dimensionMemberMap;
        }
        return new HashMap<>();
    }
}
