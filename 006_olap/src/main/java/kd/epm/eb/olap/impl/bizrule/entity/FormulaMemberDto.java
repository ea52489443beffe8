/*
 * Serializable mutable bean for one formula item's member on one dimension. The six-argument
 * constructor fills id, number, long number, name and both dimension codes. viewId and viewNumber
 * can only be set through setters, and stay null until then; variable stays false until set. The
 * no-argument constructor leaves every field null or false, for filling through setters.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.io.Serializable;

/**
 * 规则公式中一项在某维度上的成员（由规则分录的维度成员 json 读出）
 */
public class FormulaMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it stays null until a constructor or setter supplies it.
     */
    private Long id;

    private String number;

    private String longNumber;

    private String name;

    /**
     * dimNumber and dimShortNumber are stored independently; nothing here derives one from the
     * other.
     */
    private String dimNumber;

    private String dimShortNumber;

    /**
     * viewId and viewNumber are set together by no code shown here, so either may be null while
     * the other is not.
     */
    private Long viewId;

    private String viewNumber;

    /** 成员是否为期间变量 */
    private boolean variable;

    public FormulaMemberDto() {
    }

    public FormulaMemberDto(Long id, String number, String longNumber, String name, String dimNumber, String dimShortNumber) {
        this.id = id;
        this.number = number;
        this.longNumber = longNumber;
        this.name = name;
        this.dimNumber = dimNumber;
        this.dimShortNumber = dimShortNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShortNumber() {
        return dimShortNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    /**
     * The getter uses the get prefix even though the field is a boolean.
     */
    public boolean getVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
