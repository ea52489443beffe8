package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * 不是分析函数的公式（普通四则运算），由调用方按普通公式求值
 */
public class EmptyExpr implements IAnalyseExpr {

    private List<String> params = new ArrayList<>(0);

    private Map<String, IDataRow> dataRowMap;

    private Map<String, String> commMemberMap;

    private IModelCacheHelper modelCacheHelper;

    @Override
    public List<String> getParams() {
        return params;
    }

    @Override
    public void setParams(List<String> params) {
        this.params = params;
    }

    @Override
    public Map<String, IDataRow> getDataRowMap() {
        return dataRowMap;
    }

    @Override
    public void setDataRowMap(Map<String, IDataRow> dataRowMap) {
        this.dataRowMap = dataRowMap;
    }

    @Override
    public Map<String, String> getCommMemberMap() {
        return commMemberMap;
    }

    @Override
    public void setCommMemberMap(Map<String, String> commMemberMap) {
        this.commMemberMap = commMemberMap;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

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
