/*
 * Serializable holder for one rule-defined setting, the Shrek paging configuration. That field
 * starts null and nothing here creates it, so callers must set it or handle null before reading
 * paging values from it.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

import java.io.Serializable;

public class RuleDefinedConfig implements Serializable {
    private static final long serialVersionUID = 4579223964857293978L;

    private ShrekPageTypeConfig shrekPageTypeConfig;

    public ShrekPageTypeConfig getShrekPageTypeConfig() {
        return shrekPageTypeConfig;
    }

    public void setShrekPageTypeConfig(ShrekPageTypeConfig shrekPageTypeConfig) {
        this.shrekPageTypeConfig = shrekPageTypeConfig;
    }
}
