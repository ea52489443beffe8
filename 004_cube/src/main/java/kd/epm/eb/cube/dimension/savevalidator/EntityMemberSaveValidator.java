/*
 * Entity member validation runs the base steps, but a new member's number also fails the rule
 * check when it ends with "offsetentry", ignoring case.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import java.util.Locale;

public class EntityMemberSaveValidator extends DimensionMemberSaveValidator {
    public EntityMemberSaveValidator() {
    }

    @Override
    public void validate() {
        super.validate();
    }

    @Override
    protected boolean doCheck(String newnumber) {
        return super.doCheck(newnumber) && !newnumber.toLowerCase(Locale.getDefault()).endsWith("offsetentry");
    }
}
