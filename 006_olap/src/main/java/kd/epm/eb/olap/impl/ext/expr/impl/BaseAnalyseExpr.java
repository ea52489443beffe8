/*
 * Plain state holder behind every analysis expression: parameters, data rows by key, common
 * members and the model cache. Each setter stores the reference it is given, without copying or
 * checking it, so later changes made by the caller are seen by the expression.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * 公式的参数、数据行、公共成员与模型缓存，分析函数和普通公式共用
 */
public abstract class BaseAnalyseExpr implements IAnalyseExpr {

    /**
     * Starts as an empty list, but setParams may replace it with null, which getParams then
     * returns.
     */
    private List<String> params = new ArrayList<>(1);

    private Map<String, IDataRow> dataRowMap;

    /**
     * Null until it is set, unless a subclass constructor fills it.
     */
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
}
