/*
 * Collects, per dimension number, the member numbers whose ancestors are to be recomputed.
 * ScriptCommand reads them through getMembers, while calc always throws.
 */
package kd.epm.eb.business.expr.business;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;

/**
 * 汇总命令：重算这些成员（维度编码 -> 成员编码）的所有上级成员的值；由 ScriptCommand 执行
 */
public class AggregateExpr implements IExpress {
    /**
     * Insertion order is kept, and ScriptCommand aggregates dimensions in this order.
     */
    private final Map<String, Set<String>> members = new LinkedHashMap<>(16);

    public void addMembers(String dimNumber, Collection<String> memberNumbers) {
        // A dimension is registered even for a null collection, which leaves it with an empty set.
        Set<String> set = members.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
        if (memberNumbers != null) {
            for (String number : memberNumbers) {
                // Null numbers are dropped, and the set keeps a repeated number only once.
                if (number != null) {
                    set.add(number);
                }
            }
        }
    }

    public Map<String, Set<String>> getMembers() {
        return members;
    }

    /**
     * 汇总命令不在求值上下文中计算，而由 ScriptCommand 在多维数据库上执行
     */
    @Override
    public Object calc(Evaluator evaluator) {
        throw new UnsupportedOperationException("AggregateExpr is executed by ScriptCommand");
    }

    @Override
    public Type getReturnType() {
        return Type.All;
    }

    @Override
    public String toString() {
        return "AGGREGATE" + members;
    }
}
