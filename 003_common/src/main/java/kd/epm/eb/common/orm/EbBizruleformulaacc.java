/*
 * Holds one row of the t_eb_bizruleformulaacc table as a plain serializable object. Each field is
 * tied to its column by an annotation whose value is a column-name constant. The class implements
 * both constant interfaces, so those column names and the matching entity keys can be used here
 * without qualification. Getters and setters only read and write fields. Every setter returns the
 * same instance, so a row can be filled in one chain, such as new
 * EbBizruleformulaacc().setPkidLong(1L).setRuleidLong(2L). All fields are boxed, so an unset one
 * reads as null.
 */
package kd.epm.eb.common.orm;

import java.io.Serializable;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * The table name is read from EbBizruleformulaaccDbConstant, the same interface that supplies
 * every column name below.
 */
@OrmTableAnnotation(value = EbBizruleformulaaccDbConstant.t_eb_bizruleformulaacc)
public class EbBizruleformulaacc implements Serializable,EbBizruleformulaaccDbConstant,EbBizruleformulaaccOrmConstant {

	/**
	 * A fixed value, so serialization does not derive an id from the shape of the class.
	 */
	private static final long serialVersionUID = -1L;
	
	@OrmColumnAnnotation(value = fpkid)
	private Long pkidLong;

	/**
	 * The memberkey column carries a declared limit of 50 characters.
	 */
	@OrmColumnAnnotation(value = fmemberkey)
	@OrmColumnMaxLengthAnnotation(value = 50)
	private String memberkeyString;
	
	/**
	 * Marked deprecated together with its accessors and its column constant, yet the annotation
	 * still maps it to faccountid.
	 */
	@Deprecated
	@OrmColumnAnnotation(value = faccountid)
	private Long accountidLong;

	@OrmColumnAnnotation(value = fruleid)
	private Long ruleidLong;
	
	@OrmColumnAnnotation(value = fdimenstionjsonfix)
	private String dimenstionjsonfixString;
	
	@Deprecated
	@OrmColumnAnnotation(value = fdimenstionjsonvar)
	private String dimenstionjsonvarString;
	
	/**
	 * Declared with a limit of one character, as is periodshift below.
	 */
	@OrmColumnAnnotation(value = fisleft)
	@OrmColumnMaxLengthAnnotation(value = 1)
	private String isleftString;

	@OrmColumnAnnotation(value = fmemberid)
	private Long memberidLong;
	
	@OrmColumnAnnotation(value = faggtype)
	private Long aggtypeLong;
	
	@OrmColumnAnnotation(value = fperiodshift)
	@OrmColumnMaxLengthAnnotation(value = 1)
	private String periodshiftString;

	public Long getPkidLong() {
		return pkidLong;
	}

	/**
	 * Returns this rather than void, so calls can be chained.
	 */
	public EbBizruleformulaacc setPkidLong(Long pkidLong) {
		this.pkidLong = pkidLong;
		return this;
	}

	public String getMemberkeyString() {
		return memberkeyString;
	}

	public EbBizruleformulaacc setMemberkeyString(String memberkeyString) {
		this.memberkeyString = memberkeyString;
		return this;
	}
	/**
	 * Deprecated like the field it reads.
	 */
	@Deprecated
	public Long getAccountidLong() {
		return accountidLong;
	}
	@Deprecated
	public EbBizruleformulaacc setAccountidLong(Long accountidLong) {
		this.accountidLong = accountidLong;
		return this;
	}

	public Long getRuleidLong() {
		return ruleidLong;
	}

	public EbBizruleformulaacc setRuleidLong(Long ruleidLong) {
		this.ruleidLong = ruleidLong;
		return this;
	}

	public String getDimenstionjsonfixString() {
		return dimenstionjsonfixString;
	}

	public EbBizruleformulaacc setDimenstionjsonfixString(String dimenstionjsonfixString) {
		this.dimenstionjsonfixString = dimenstionjsonfixString;
		return this;
	}
	@Deprecated
	public String getDimenstionjsonvarString() {
		return dimenstionjsonvarString;
	}
	@Deprecated
	public EbBizruleformulaacc setDimenstionjsonvarString(String dimenstionjsonvarString) {
		this.dimenstionjsonvarString = dimenstionjsonvarString;
		return this;
	}

	public String getIsleftString() {
		return isleftString;
	}

	public EbBizruleformulaacc setIsleftString(String isleftString) {
		this.isleftString = isleftString;
		return this;
	}

	public Long getMemberidLong() {
		return memberidLong;
	}

	public EbBizruleformulaacc setMemberidLong(Long memberidLong) {
		this.memberidLong = memberidLong;
		return this;
	}
	public Long getAggtypeLong() {
		return aggtypeLong;
	}

	public EbBizruleformulaacc setAggtypeLong(Long aggtypeLong) {
		this.aggtypeLong = aggtypeLong;
		return this;
	}
	public String getPeriodshiftString() {
		return periodshiftString;
	}

	public EbBizruleformulaacc setPeriodshiftString(String periodshiftString) {
		this.periodshiftString = periodshiftString;
		return this;
	}

}
