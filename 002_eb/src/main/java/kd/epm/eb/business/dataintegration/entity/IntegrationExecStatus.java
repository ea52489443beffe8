/*
 * Gives each execution status the string code that is stored in the status field of the
 * integration log.
 */
package kd.epm.eb.business.dataintegration.entity;

/**
 * 数据集成执行状态（集成日志 status 字段的取值）：等待、执行中、成功、失败
 */
public enum IntegrationExecStatus {
    WAIT("0"),
    ING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String val;

    IntegrationExecStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
