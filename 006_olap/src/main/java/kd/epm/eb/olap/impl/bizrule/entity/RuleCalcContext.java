/*
 * Holds one rule after conversion to MDX: its source rule, its number, the left and right MDX
 * expressions and two flags about the right side. Everything except hasVirMember is final and
 * fixed by the constructor. hasVirMember starts false and can only be changed through its setter.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/**
 * 转为 mdx 后待运算的一条规则
 */
public class RuleCalcContext {

    private final RuleDto ruleDto;

    /** 规则编码，拆分后的规则带后缀 */
    private final String number;

    private final String mdxLeft;

    private final String mdxRight;

    /**
     * Both right-side flags are passed in by whoever builds the MDX; nothing here computes them
     * from mdxRight.
     */
    private final boolean rightHasNumber;

    private final boolean rightHasCalcFuncValue;

    private boolean hasVirMember;

    /**
     * The number is stored separately from ruleDto so a rule split into parts can carry a suffixed
     * number.
     */
    public RuleCalcContext(RuleDto ruleDto, String number, String mdxLeft, String mdxRight, boolean rightHasNumber, boolean rightHasCalcFuncValue) {
        this.ruleDto = ruleDto;
        this.number = number;
        this.mdxLeft = mdxLeft;
        this.mdxRight = mdxRight;
        this.rightHasNumber = rightHasNumber;
        this.rightHasCalcFuncValue = rightHasCalcFuncValue;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public String getNumber() {
        return number;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public boolean isRightHasNumber() {
        return rightHasNumber;
    }

    public boolean isRightHasCalcFuncValue() {
        return rightHasCalcFuncValue;
    }

    public boolean isHasVirMember() {
        return hasVirMember;
    }

    public void setHasVirMember(boolean hasVirMember) {
        this.hasVirMember = hasVirMember;
    }
}
