package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Member combinations of one examine over the same dimensions: the dimensions, each dimension's
 * place in a combination, and the combinations (member numbers in that order).
 */
public class ExamineCheckMemGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String examineNumber;
    private final String[] dimNums;
    private final Map<String, Integer> dimIndex;
    /**
     * Callers fill this list. Each array holds member numbers in the order set by dimIndex, so its
     * length should match dimNums.
     */
    private final List<String[]> memberKeys = new ArrayList<>(8);

    /**
     * The array and the map are stored as given, and getDimNums hands out that same array, so
     * writes to it change this group.
     */
    public ExamineCheckMemGroup(String examineNumber, String[] dimNums, Map<String, Integer> dimIndex) {
        this.examineNumber = examineNumber;
        this.dimNums = dimNums;
        this.dimIndex = dimIndex;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public String[] getDimNums() {
        return dimNums;
    }

    public Map<String, Integer> getDimIndex() {
        return dimIndex;
    }

    public List<String[]> getMemberKeys() {
        return memberKeys;
    }
}
