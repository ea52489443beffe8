/*
 * Base for rule functions that carry a function key and the formula text they were parsed from;
 * subclasses supply their children and their MDX output.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.List;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;

/**
 * 带函数key的规则函数（公式中写作 @Name[key](...)）
 */
public abstract class AbstractFun implements IExpress {

    private String funKey;

    /** 解析前的公式原文 */
    private String baseStr;

    public String getFunKey() {
        return funKey;
    }

    public void setFunKey(String funKey) {
        this.funKey = funKey;
    }

    public String getBaseStr() {
        return baseStr;
    }

    public void setBaseStr(String baseStr) {
        this.baseStr = baseStr;
    }

    /**
     * 子表达式，没有时为 null
     */
    public abstract List<IExpress> getChildren();

    @Override
    public String toShrekString(Environment env) {
        return toMdx(env);
    }
}
