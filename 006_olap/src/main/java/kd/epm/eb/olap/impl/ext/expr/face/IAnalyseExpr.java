/*
 * Contract for an analysis column formula. A parser fills in parameters, rows, common members and
 * the model cache through the setters. getMetas then reports the extra members to read, and calc
 * computes one cell value from the cells read.
 */
package kd.epm.eb.olap.impl.ext.expr.face;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 分析方案中的分析函数列（如同比、环比）：参数为引用的数据列，按当前单元的成员求值
 */
public interface IAnalyseExpr {

    /**
     * Referenced column identifiers; when built by AnalyseExprParse they are trimmed and contain
     * no blanks.
     */
    List<String> getParams();

    void setParams(List<String> params);

    Map<String, IDataRow> getDataRowMap();

    void setDataRowMap(Map<String, IDataRow> dataRowMap);

    /**
     * 当前单元的公共维度成员：维度编码 -> 成员编码
     */
    Map<String, String> getCommMemberMap();

    void setCommMemberMap(Map<String, String> commMemberMap);

    IModelCacheHelper getModelCacheHelper();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    /**
     * 求值还需要读取的成员：维度编码 -> 成员编码；无需额外成员时为 null
     */
    Map<String, Set<String>> getMetas();

    /**
     * @param key         当前单元的成员键，第一个元素之后按维度顺序排列
     * @param dataMap     已读取的单元
     * @param dimIndexMap 维度编码 -> 维度序号
     */
    Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap);
}
