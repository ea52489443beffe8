package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * A batch plan of business rules, kept in the page cache in serialized form.
 */
public class RuleBatchPlanPojo implements Serializable {

    /**
     * Kept fixed so serialized forms stay readable; fields changed incompatibly need a new value.
     */
    private static final long serialVersionUID = 1L;
}
