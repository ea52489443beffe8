package kd.epm.eb.common.examine.bo;

import java.io.Serializable;

/**
 * The dimension range an examine check report covers.
 */
public class ExamineCheckRangePojo implements Serializable {

    private static final long serialVersionUID = 1L;
}
