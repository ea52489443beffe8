/*
 * Lists the entity-level keys: eb_bizrulesetacc as the entity name, and one key for each field.
 * Each key equals its column name in EbBizruleformulaaccDbConstant without the leading f.
 * EbBizruleformulaacc inherits these keys, although its own annotations use only the column names.
 */
package kd.epm.eb.common.orm;

public interface EbBizruleformulaaccOrmConstant {

	public static final String eb_bizrulesetacc = "eb_bizrulesetacc";
	public static final String pkid = "pkid";
	public static final String memberkey = "memberkey";
	@Deprecated
	public static final String accountid = "accountid";
	public static final String ruleid = "ruleid";
	public static final String dimenstionjsonfix = "dimenstionjsonfix";
	public static final String dimenstionjsonvar = "dimenstionjsonvar";
	public static final String isleft = "isleft";
	public static final String memberid = "memberid";
	public static final String aggtype = "aggtype";
	public static final String periodshift = "periodshift";
}
