package kd.epm.eb.business.bizrule;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the graph builder whether only the relations of some rules are to be worked out again
 * (the "refresh part of the successors" parameter is on and rules were named), and which rules.
 */
public class AccountRelationTester {

    /**
     * init is fixed at construction; only the rule set can change later.
     */
    private final boolean init;

    /**
     * The set starts empty and is null only if the setter is given null.
     */
    private Set<Long> currentRule = new HashSet<>(16);

    public AccountRelationTester(boolean init) {
        this.init = init;
    }

    public boolean isInit() {
        return init;
    }

    public Set<Long> getCurrentRule() {
        return currentRule;
    }

    public void setCurrentRule(Set<Long> currentRule) {
        this.currentRule = currentRule;
    }
}
