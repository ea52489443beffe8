/*
 * Base for expressions that yield a member set of one dimension; dimNumber may stay null until the
 * parser fills it from a dimension argument, and the return type is Word.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;

/**
 * 返回某维度成员集合的函数
 */
public abstract class SetFun extends AbstractFun {

    private String dimNumber;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Word;
    }
}
