/*
 * Base for evaluating a formula function over a list of BigDecimal arguments. getResult first
 * checks the argument count against the operation a subclass reports, then delegates to calculate.
 * In this base class no operation is reported and the result is zero.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.analysereport.constants.FunOperationEnum;

public class FunctionCalculate {

    private List<BigDecimal> args;

    public List<BigDecimal> getArgs() {
        return args;
    }

    public void setArgs(List<BigDecimal> args) {
        this.args = args;
    }

    /**
     * The argument check must run before calculate so that subclasses can rely on the expected
     * number of arguments.
     */
    public BigDecimal getResult() {
        checkArgValid();

        return calculate();
    }

    /**
     * Default result when a subclass does not override it.
     */
    protected BigDecimal calculate() {
        return BigDecimal.ZERO;
    }

    private void checkArgValid() {
        FunOperationEnum curOperate = getCurOperate();
        // Without an operation the count cannot be known, so the check is skipped.
        if (curOperate == null) {
            return;
        }
        // If an operation is reported, args must be set. For example, an operation needing 2
        // arguments that is given 3 raises an error showing its expression, 2 and 3.
        if (curOperate.getArgSize() != args.size()) {
            throw new KDBizException(ResManager.loadResFormat("函数%1参数数量不正确：需要%2，实际%3。",
                    "FunctionCalculate_0", "epm-eb-common", curOperate.getExpress(),
                    curOperate.getArgSize(), args.size()));
        }
    }

    /**
     * 子类定义当前操作，用于获取操作描述等信息
     */
    protected FunOperationEnum getCurOperate() {
        return null;
    }

}
