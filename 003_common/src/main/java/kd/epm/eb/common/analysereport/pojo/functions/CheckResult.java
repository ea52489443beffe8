/*
 * Collects error messages in the order they are added while a function is checked;
 * FunctionStepData.check adds them, and the check succeeds only while no message has been added.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors found when an analysis report function is checked.
 */
public class CheckResult {

    private final List<String> errorInfos = new ArrayList<>(4);

    public void addErrorInfo(String errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<String> getErrorInfos() {
        return errorInfos;
    }

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }
}
