/*
 * Placeholder for formulas that are not analysis functions. It asks for no extra members, and calc
 * always throws, so callers must evaluate such rows elsewhere.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 不是分析函数的公式（普通四则运算），由调用方按普通公式求值
 */
public class EmptyExpr extends BaseAnalyseExpr {

    /**
     * 普通公式不需要额外读取成员
     */
    @Override
    public Map<String, Set<String>> getMetas() {
        return null;
    }

    /**
     * 普通公式不在这里求值
     */
    @Override
    public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap) {
        throw new UnsupportedOperationException("a plain formula is evaluated by the formula engine");
    }
}
