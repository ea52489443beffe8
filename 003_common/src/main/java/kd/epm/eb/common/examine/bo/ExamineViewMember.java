package kd.epm.eb.common.examine.bo;

/**
 * A member number with its view, as an examine formula names it.
 */
public class ExamineViewMember {
}
