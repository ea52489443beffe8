/*
 * Looks up a data value at the evaluator's current member coordinate; DataReader implements it.
 */
package kd.epm.eb.business.expr;

/**
 * 检查取数：按求值上下文的当前成员坐标取数据值
 */
public interface IDataReader {

    Object getByEvaluator(Evaluator evaluator);
}
