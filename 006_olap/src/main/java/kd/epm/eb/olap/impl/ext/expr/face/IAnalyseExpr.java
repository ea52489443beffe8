package kd.epm.eb.olap.impl.ext.expr.face;

public interface IAnalyseExpr {
}
