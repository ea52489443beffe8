/*
 * Describes one member choice in a field; QingAnalysisDSQuery expands number by scope, and
 * QingAnalysisDSVarService stores the variable ones.
 */
package kd.epm.eb.business.qinganalysis.model;

import java.io.Serializable;

/**
 * 数据源字段中选中的维度成员：编码、名称、范围（RangeEnum 的 index）；variable 为 true 时
 * number 是变量编码，成员在变量赋值中指定
 */
public class DimMemberDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    /**
     * Used when no scope is set; a value RangeEnum.getRangeByVal does not match is expanded as the
     * member alone.
     */
    private int scope = 10;
    private boolean variable;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
