package kd.epm.eb.common.analysereport.constants;

/**
 * Operations of analysis report formula functions: how many arguments each takes and how it is
 * written.
 */
public enum FunOperationEnum {
    ;

    /**
     * How many arguments the function takes; express is how it is written in the formula.
     */
    private final int argSize;
    private final String express;

    FunOperationEnum(int argSize, String express) {
        this.argSize = argSize;
        this.express = express;
    }

    public int getArgSize() {
        return argSize;
    }

    public String getExpress() {
        return express;
    }
}
