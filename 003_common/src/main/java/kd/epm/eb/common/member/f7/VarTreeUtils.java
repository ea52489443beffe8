/*
 * Builds the flat row list for a variable tree in an F7 picker. queryVariableData loads period
 * variables from the cache, filtered by model, dimension, variable type, allowed range and
 * selected ids. It turns each variable into a map and gives it a parent.id, so the row sits under
 * its own parent, under a year or period group node, or under the variable root. It then appends
 * fixed nodes: the root from buildRootVarData, the two group nodes, and optionally the
 * current-member row from buildSystemVarData. Every row uses the shared keys id, parent.id,
 * shownumber, dt and cp, and the fixed nodes also set chk.
 */
package kd.epm.eb.common.member.f7;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class VarTreeUtils {

    /**
     * Key names shared by every row map, so each row can be read the same way whether it is a real
     * variable or a fixed node.
     */
    private static final String ID = "id";
    private static final String PARENT_ID = "parent.id";
    private static final String SHOW_NUMBER = "shownumber";
    private static final String DATA_TYPE = "dt";

    /**
     * Fixed "current member" system variable row; it hangs under the variable root and is only
     * added for the Entity dimension.
     */
    public static Map<String, Object> buildSystemVarData() {
        Map<String, Object> systemVar = new HashMap<>();
        systemVar.put(ID, F7Constant.ENTITY_SYSTEM_VAR_ID);
        systemVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "@SYS_CUR");
        systemVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1],  ResManager.loadKDString("当前成员", "DynamicTreeBuilder_1", "epm-eb-business", new Object[0]));
        systemVar.put(PARENT_ID, F7Constant.VAR_TYPE_ID);
        systemVar.put(SHOW_NUMBER, "@SYS_CUR");
        systemVar.put("cp", null);
        systemVar.put(DATA_TYPE, "v");
        systemVar.put(PARENT_ID, F7Constant.VAR_TYPE_ID);
        return systemVar;
    }

    public static List<Map<String, Object>> queryVariableData(@NotNull MemberF7Parameter _f7Param, boolean showSysVar) {
        QFBuilder builder = new QFBuilder();
        // 根据体系和维度过滤
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());
        // Variable type 0 allows all groups but drops year-offset variables unless they are
        // allowed. Type 1 drops grouptype "2" and, unless year offsets are allowed, keeps only
        // self-adapting offsets. Type 2 keeps only grouptype "2". Any other value adds no group
        // filter.
        if (_f7Param.getVariableType() == 0) {
            if (!_f7Param.isShowYearOffsetVar()) {
                builder.add("offsettype", "!=", OffsetTypeEnum.YEAR_OFFSET.getKey());
            }
        } else if (_f7Param.getVariableType() == 1) {
            builder.add("grouptype", "!=", "2");
            if (!_f7Param.isShowYearOffsetVar()) {
                builder.add("offsettype", "=", OffsetTypeEnum.SELF_ADAPTION.getKey());
            }
        } else if (_f7Param.getVariableType() == 2) {
            builder.add("grouptype", "=", "2");
        }
        // 添加可用范围限制
        QFilter _varFilters = _f7Param.varFilters();
        if (_varFilters != null) {
            builder.add(_varFilters);
        }

        // A null set means no restriction by id. An empty set is padded with 0L so the in clause
        // still receives one value.
        Set<Long> selectRangeIds = _f7Param.getSelectRangeIds();
        if (selectRangeIds != null) {
            Set<Long> tmpIds = new HashSet<>(selectRangeIds);
            if (tmpIds.isEmpty()) {
                tmpIds.add(0L);
            }
            builder.add(ID, "in", tmpIds);
        }

        // Rows come back ordered by number; only the map values are used below.
        Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable", "id,number,name,grouptype,parentid", builder.toArray(), "number");

        List<Map<String, Object>> varTypeData = Collections.emptyList();
        if (vars != null && !vars.isEmpty()) {
            // The extra capacity covers the root node and the two group nodes that may be
            // appended.
            varTypeData = Lists.newArrayListWithExpectedSize(vars.size() + 3);
            // The system row needs both the caller flag and the parameter flag, and only applies
            // to the Entity dimension.
            if (showSysVar && _f7Param.isShowSysVar()) {
                if (SysDimensionEnum.Entity.getNumber().equals(_f7Param.getDimensionNumber())) {
                    varTypeData.add(VarTreeUtils.buildSystemVarData());
                }
            }

            for (DynamicObject _var : vars.values()) {
                Map<String, Object> varData = new HashMap<>();
                varData.put(ID, _var.get("id"));
                varData.put("number", _var.getString("number"));
                varData.put(SHOW_NUMBER, _var.getString("number"));
                varData.put("name", _var.getString("name"));
                varData.put("grouptype", _var.getString("grouptype"));
                varData.put("parentid", _var.getString("parentid"));
                varTypeData.add(varData);
            }

            // Second pass over every row, including the system row, which has no parentid. A
            // non-empty parentid other than "0" is kept. Otherwise, on the BudgetPeriod dimension,
            // grouptype "2" goes under MULTI_VAR_ID and anything else under SINGLE_VAR_ID; on
            // other dimensions the row goes under VAR_TYPE_ID. Example: parentid "0" with
            // grouptype "2" on BudgetPeriod gives MULTI_VAR_ID.
            for (Map<String, Object> _varType : varTypeData) {
                String _parentId = (String)_varType.get("parentid");
                if (!Objects.isNull(_parentId) && !"0".equals(_parentId) && !StringUtils.isEmpty(_parentId)) {
                    _varType.put(PARENT_ID, _parentId);
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                    if ("2".equals(_varType.get("grouptype"))) {
                        _varType.put(PARENT_ID, F7Constant.MULTI_VAR_ID);
                    } else {
                        _varType.put(PARENT_ID, F7Constant.SINGLE_VAR_ID);
                    }
                } else {
                    _varType.put(PARENT_ID, F7Constant.VAR_TYPE_ID);
                }
                _varType.put(DATA_TYPE, "v");
                _varType.put("cp", null);
            }

            // The root is appended after the reparenting loop, so its parent.id of 0L is not
            // overwritten.
            varTypeData.add(buildRootVarData());

            // The year-variable group node is skipped for type 1, whose filter already excludes
            // grouptype "2" rows.
            if (_f7Param.getVariableType() != 1) {
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                    Map<String, Object> multiVar = new HashMap<>();
                    multiVar.put(ID, F7Constant.MULTI_VAR_ID);
                    multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Year variables");
                    multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1],  ResManager.loadKDString("年变量", "VariableManagerList_31", "epm-eb-formplugin", new Object[0]));
                    multiVar.put(PARENT_ID, F7Constant.VAR_TYPE_ID);
                    multiVar.put(SHOW_NUMBER, "Year variables");
                    multiVar.put("cp", null);
                    multiVar.put(DATA_TYPE, "v");
                    multiVar.put("chk", true);
                    varTypeData.add(multiVar);
                }
            }

            // The period-variable group node is skipped for type 2, which keeps only grouptype "2"
            // rows.
            if (_f7Param.getVariableType() != 2) {
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                    Map<String, Object> singleVar = new HashMap<>();
                    singleVar.put(ID, F7Constant.SINGLE_VAR_ID);
                    singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Period variables");
                    singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("期间变量", "VariableManagerList_32", "epm-eb-formplugin", new Object[0]));
                    singleVar.put(PARENT_ID, F7Constant.VAR_TYPE_ID);
                    singleVar.put(SHOW_NUMBER, "Period variables");
                    singleVar.put("cp", null);
                    singleVar.put(DATA_TYPE, "v");
                    singleVar.put("chk", true);
                    varTypeData.add(singleVar);
                }
            }
        } else {
            // No variables were found. On the Entity dimension with the system variable enabled,
            // only the root and the system row are returned. Otherwise the immutable empty list is
            // returned, so callers must not add to it.
            if (showSysVar && _f7Param.isShowSysVar()) {
                if (SysDimensionEnum.Entity.getNumber().equals(_f7Param.getDimensionNumber())) {
                    varTypeData = Lists.newArrayListWithExpectedSize(2);
                    varTypeData.add(buildRootVarData());
                    varTypeData.add(VarTreeUtils.buildSystemVarData());
                }
            }
        }
        return varTypeData;
    }


    /**
     * Top node of the variable tree; its parent.id of 0L marks it as a root, and every other
     * variable row ends up beneath it.
     */
    public static Map<String, Object> buildRootVarData() {
        Map<String, Object> varRoot = new HashMap<>();
        varRoot.put(ID, F7Constant.VAR_TYPE_ID);
        varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Variable");
        varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("变量", "DynamicTreeBuilder_0", "epm-eb-business", new Object[0]));
        varRoot.put(PARENT_ID, 0L);
        varRoot.put(SHOW_NUMBER, "Variable");
        varRoot.put("cp", null);
        varRoot.put(DATA_TYPE, "v");
        varRoot.put("chk", true);
        return varRoot;
    }
}
