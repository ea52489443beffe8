/*
 * Names the physical table and its columns as constants. EbBizruleformulaacc reads these names in
 * its mapping annotations. Each column name is the matching key from
 * EbBizruleformulaaccOrmConstant with an f in front, for example pkid and fpkid.
 */
package kd.epm.eb.common.orm;

public interface EbBizruleformulaaccDbConstant {
	
	public static final String t_eb_bizruleformulaacc = "t_eb_bizruleformulaacc";
	public static final String fpkid = "fpkid";
	public static final String fmemberkey = "fmemberkey";
	/**
	 * Deprecated, but the annotation on accountidLong still refers to it, so removing it would
	 * stop EbBizruleformulaacc from compiling.
	 */
	@Deprecated
	public static final String faccountid = "faccountid";
	public static final String fruleid = "fruleid";
	public static final String fdimenstionjsonfix = "fdimenstionjsonfix";
	public static final String fdimenstionjsonvar = "fdimenstionjsonvar";
	public static final String fisleft = "fisleft";
	public static final String fmemberid = "fmemberid";
	public static final String faggtype = "faggtype";
	public static final String fperiodshift = "fperiodshift";
}
