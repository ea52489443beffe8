/*
 * Lists eb_rulefunctionsentity and an unprefixed name for each column in EbRulefunctionDbConstant,
 * for example ruleid for fruleid.
 */
package kd.epm.eb.common.orm;

public interface EbRulefunctionOrmConstant {

    final String eb_rulefunctionsentity = "eb_rulefunctionsentity";

    String id = "id";

    String ruleid = "ruleid";

    String functiontype = "functiontype";

    String functionkey = "functionkey";

    String functionshowstr = "functionshowstr";

    String functioninfostr = "functioninfostr";

}
