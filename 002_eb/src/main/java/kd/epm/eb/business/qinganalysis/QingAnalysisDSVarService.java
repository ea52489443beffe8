/*
 * Keeps one variable row per data source and distinct dimension/variable pair in
 * eb_qinganalysisdsvar. save reads the stored assignments, builds new rows from the data model's
 * variable members, then deletes all stored rows of the model and data source and inserts the new
 * ones. A variable still in use carries its variablejson over, a dropped one vanishes, and every
 * row gets a new id on each save.
 */
package kd.epm.eb.business.qinganalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 轻分析数据源变量：数据模型里以变量选取成员的维度各有一行，变量赋值存于 variablejson
 */
public class QingAnalysisDSVarService {
    private static final String ENTITY_NAME = "eb_qinganalysisdsvar";

    /**
     * Holder class: the JVM creates the single instance once, on the first getInstance call,
     * without explicit locking.
     */
    private static class InnerClass {
        private static final QingAnalysisDSVarService instance = new QingAnalysisDSVarService();
    }

    public static QingAnalysisDSVarService getInstance() {
        return InnerClass.instance;
    }

    private QingAnalysisDSVarService() {
    }

    /**
     * 按数据模型的维度重建变量行：仍在使用的变量保留已有赋值，不再使用的变量行删除
     */
    public void save(long modelId, long qingDsId, List<DimensionDto> dimensionDtos) {
        Map<String, String> oldAssigned = new HashMap<>(16);
        for (QingAnalysisDSVar var : queryVarConf(modelId, qingDsId)) {
            // Keyed by dimension number and variable code joined with "|", the same key the new
            // rows use below.
            oldAssigned.put(var.getDimNumber() + "|" + var.getVariable(), var.getVariableJson());
        }
        Map<String, DynamicObject> rows = new LinkedHashMap<>(16);
        for (DimensionDto dimensionDto : dimensionDtos) {
            if (dimensionDto.getMembers() == null) {
                continue;
            }
            for (DimMemberDto memberDto : dimensionDto.getMembers()) {
                String key = dimensionDto.getDimNumber() + "|" + memberDto.getNumber();
                // Non-variable members are skipped, and a variable repeated in a dimension, even
                // across fields, yields one row.
                if (!memberDto.isVariable() || rows.containsKey(key)) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                row.set("id", GlobalIdUtil.genGlobalLongId());
                row.set("model", modelId);
                row.set("qingds", qingDsId);
                row.set("dimnumber", dimensionDto.getDimNumber());
                row.set("variable", memberDto.getNumber());
                // Null for a variable new to this data source: if Entity|V1 was stored with a
                // value it keeps that value, while a new Period|V3 gets null.
                row.set("variablejson", oldAssigned.get(key));
                rows.put(key, row);
            }
        }
        // Must come after queryVarConf above, or the old assignments would be lost; when no
        // variable remains, the data source ends with no rows.
        delete(modelId, qingDsId);
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.values().toArray(new DynamicObject[0]));
        }
    }

    public void delete(long modelId, long qingDsId) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("qingds", "=", qingDsId)});
    }

    public List<QingAnalysisDSVar> queryVarConf(long modelId, long qingDsId) {
        // Sorted by dimension number; model and data source ids come from the arguments, not from
        // the rows.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_NAME, "id, dimnumber, variable, variablejson",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("qingds", "=", qingDsId)}, "dimnumber");
        List<QingAnalysisDSVar> vars = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            QingAnalysisDSVar var = new QingAnalysisDSVar();
            var.setId(row.getLong("id"));
            var.setModelId(modelId);
            var.setQingDsId(qingDsId);
            var.setDimNumber(row.getString("dimnumber"));
            var.setVariable(row.getString("variable"));
            var.setVariableJson(row.getString("variablejson"));
            vars.add(var);
        }
        return vars;
    }
}
