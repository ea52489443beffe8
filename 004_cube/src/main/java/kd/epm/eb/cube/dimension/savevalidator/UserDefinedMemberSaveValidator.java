package kd.epm.eb.cube.dimension.savevalidator;

/**
 * Validator for user-defined (project) dimension members: the base member rules apply as they are.
 */
public class UserDefinedMemberSaveValidator extends DimensionMemberSaveValidator {
    public UserDefinedMemberSaveValidator() {
    }

    /**
     * Adds no rule of its own; every check is the base class's.
     */
    @Override
    public void validate() {
        super.validate();
    }
}
