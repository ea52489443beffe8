/*
 * Lists the t_eb_rulefunction table name and its f-prefixed column names as implicitly public
 * static final constants.
 */
package kd.epm.eb.common.orm;

public interface EbRulefunctionDbConstant {

    String t_eb_rulefunction = "t_eb_rulefunction";

    String fid = "fid";

    String fruleid = "fruleid";

    String ffunctiontype = "ffunctiontype";

    String ffunctionkey = "ffunctionkey";

    String ffunctionshowstr = "ffunctionshowstr";

    String ffunctioninfostr = "ffunctioninfostr";

}
