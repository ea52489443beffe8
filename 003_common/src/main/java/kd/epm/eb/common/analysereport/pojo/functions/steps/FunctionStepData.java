package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

/**
 * Settings of one step of an analysis report function.
 */
public abstract class FunctionStepData implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract FunctionStepEnum getStepType();

    /**
     * Records what the step quotes.
     */
    public abstract void selectQuote(VarQuoteInfo quoteInfo);

    /**
     * Adds the errors of the step's settings.
     */
    public abstract void check(CheckResult checkResult);
}
