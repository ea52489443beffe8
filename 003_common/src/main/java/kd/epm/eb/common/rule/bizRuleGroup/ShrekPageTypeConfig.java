/*
 * Serializable settings for Shrek paging: a paging-mode code that matches ShrekPageTypeEnum
 * values, plus two integer page sizes. The constructor fills in defaults, so a new instance means
 * no paging until the type is changed.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

import java.io.Serializable;

/**
 * @description: Shrek分页
 */
public class ShrekPageTypeConfig implements Serializable {
    private static final long serialVersionUID = 7101636526287798224L;

    private int customShrekPage;

    private int shrekPageType;

    private int customShrekCartPage;

    /**
     * The defaults are customShrekPage 1, page type 0 (NOT_PAGE) and cart page size 1000000
     * (ONE_MILLION). The setters store any int without checking it against either enum, so a value
     * that getEnumByValue cannot map can still be saved.
     */
    public ShrekPageTypeConfig() {
        this.customShrekPage = 1;
        this.shrekPageType = ShrekPageTypeEnum.NOT_PAGE.getValue();
        this.customShrekCartPage = ShrekCartPageTypeEnum.ONE_MILLION.getValue();
    }

    public int getCustomShrekPage() {
        return customShrekPage;
    }

    public void setCustomShrekPage(int customShrekPage) {
        this.customShrekPage = customShrekPage;
    }

    public int getShrekPageType() {
        return shrekPageType;
    }

    public void setShrekPageType(int shrekPageType) {
        this.shrekPageType = shrekPageType;
    }

    public int getCustomShrekCartPage() {
        return customShrekCartPage;
    }

    public void setCustomShrekCartPage(int customShrekCartPage) {
        this.customShrekCartPage = customShrekCartPage;
    }
}
