package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member number with its view, as an examine formula names it.
 */
public class ExamineViewMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    /** The view number; empty when the formula names no view. */
    private final String viewNumber;

    public ExamineViewMember(String number, String viewNumber) {
        this.number = number;
        // A null view and an empty one become the same value, so equals and hashCode treat "no
        // view" one way and the member can serve as a set or map key.
        this.viewNumber = viewNumber == null ? "" : viewNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExamineViewMember)) {
            return false;
        }
        ExamineViewMember other = (ExamineViewMember) o;
        // The number may be null; Objects.equals and Objects.hash accept that.
        return Objects.equals(number, other.number) && Objects.equals(viewNumber, other.viewNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, viewNumber);
    }
}
