package kd.epm.eb.olap.impl.ext.expr;

public class AnalyseExprParse {
}
