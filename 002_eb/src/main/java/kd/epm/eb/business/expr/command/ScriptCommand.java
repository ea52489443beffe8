/*
 * Runs command expressions against an OLAP connection; AggregateExpr is the only supported type.
 * For each dimension of the expression, aggregate finds the ancestors of its members in the model
 * cache. Working deepest level first, computeParent sends one compute command per ancestor,
 * setting the parent to the sum of its direct children and filtering on the other dimensions'
 * members. The ancestors then join the scope, so later dimensions filter on them too. The
 * connection is closed when execute ends, whether it succeeds or throws.
 */
package kd.epm.eb.business.expr.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.business.expr.business.AggregateExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * 在多维数据库上执行命令表达式。汇总（AggregateExpr）按维度依次进行：该维度涉及成员的所有上级，
 * 由下往上各自计算为直接下级之和，其它维度限定在涉及的成员（含已汇总出的上级）内。执行后关闭连接。
 */
public class ScriptCommand {
    private final OlapConnection connection;

    private ScriptCommand(OlapConnection connection) {
        this.connection = connection;
    }

    /**
     * Each call wraps the given connection in a new instance; the connection is closed after the
     * first execute.
     */
    public static ScriptCommand getIntance(OlapConnection connection) {
        return new ScriptCommand(connection);
    }

    public static OlapConnection getOlapConnection(String cubeNumber) {
        return OlapServiceHelper.getOlapConnection(cubeNumber);
    }

    public void execute(Long modelId, IExpress expr) {
        execute(modelId, Collections.singletonList(expr));
    }

    public void execute(Long modelId, List<IExpress> exprs) {
        // The model cache supplies the members with their parents, levels and children.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        try {
            for (IExpress expr : exprs) {
                if (expr instanceof AggregateExpr) {
                    aggregate(modelCache, (AggregateExpr) expr);
                } else {
                    // Any other expression type stops the run after the expressions before it have
                    // already been executed; the finally block still closes the connection.
                    throw new UnsupportedOperationException(String.valueOf(expr));
                }
            }
        } finally {
            connection.close();
        }
    }

    private void aggregate(IModelCacheHelper modelCache, AggregateExpr expr) {
        Map<String, Set<String>> scope = new LinkedHashMap<>(16);
        // Works on a copy, so adding ancestors does not change the expression's own sets.
        expr.getMembers().forEach((dim, numbers) -> scope.put(dim, new LinkedHashSet<>(numbers)));
        for (String dimNumber : new ArrayList<>(scope.keySet())) {
            // ancestors by level, deepest first
            TreeMap<Integer, Set<Member>> ancestors = new TreeMap<>(Collections.reverseOrder());
            // Members missing from the cache are skipped; each remaining member's chain is walked
            // to the root, and shared ancestors are collected once in the set for their level.
            for (String number : scope.get(dimNumber)) {
                Member member = modelCache.getMember(dimNumber, number);
                Member parent = member == null ? null : member.getParent();
                while (parent != null) {
                    ancestors.computeIfAbsent(parent.getLevel(), k -> new LinkedHashSet<>()).add(parent);
                    parent = parent.getParent();
                }
            }
            // The highest level number comes first, so a parent's recomputed value is already in
            // place when its own parent sums it.
            for (Set<Member> level : ancestors.values()) {
                for (Member parent : level) {
                    // A parent without children is skipped, so no command with an empty sum is
                    // sent.
                    if (parent.getChildren() == null || parent.getChildren().isEmpty()) {
                        continue;
                    }
                    computeParent(dimNumber, parent, scope);
                }
            }
            // The ancestors join this dimension's scope, so a later dimension's filter covers the
            // parents just computed. For example, with dimensions A then B, B's commands filter A
            // on its members plus their ancestors.
            ancestors.values().forEach(level -> level.forEach(parent -> scope.get(dimNumber).add(parent.getNumber())));
        }
    }

    private void computeParent(String dimNumber, Member parent, Map<String, Set<String>> scope) {
        FelLambdaExpressionItem item = new FelLambdaExpressionItem();
        // The target is written dimension@parent and the expression sums the children, e.g. parent
        // P with children C1 and C2 in dimension D gives D@P = v('D@C1') + v('D@C2').
        item.setExpressLeft(dimNumber + "@" + parent.getNumber());
        item.setExpression(parent.getChildren().stream()
                .map(child -> "v('" + dimNumber + "@" + child.getNumber() + "')")
                .collect(Collectors.joining(" + ")));
        ComputingCommandInfo command = new ComputingCommandInfo();
        List<DimensionFilterItem> filters = new ArrayList<>(scope.size());
        // The dimension being aggregated is left out, since it is set as the main dimension below;
        // dimensions with an empty member set add no filter either.
        scope.forEach((dim, numbers) -> {
            if (!dim.equals(dimNumber) && !numbers.isEmpty()) {
                filters.add(new DimensionFilterItem(dim, new ArrayList<>(numbers)));
            }
        });
        command.setFilter(filters);
        command.getExpressionItems().add(item);
        command.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        command.setMainDimName(dimNumber);
        new OlapCommand(connection, command).executeCompute();
    }
}
