/*
 * Parses a seven-argument fetch formula, resolves it against base data and reads one numeric
 * result for a subclass-defined account query. check() runs doCheckAndParse() at most once,
 * turning the quoted argument list into organisation, book type, currency, fetch type, year and
 * period fields, and storing any failure as the message. excute() then calls initCondition() to
 * turn relative year and period values into absolute ones and to find the book, account table and
 * period, then getAccountItem() and query(). Finally, getResult() reads the resolved fetch column
 * from each returned row. arrangeFormula() writes the seven arguments back in the same order that
 * parsing reads them.
 */
package kd.epm.eb.ebBusiness.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.FetchTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.ebBusiness.util.IntergrationUtil;

public abstract class FormulaModel extends AbstractFormula {

	public static final String ORGNUM = "orgNum";
	public static final String ORGID = "orgID";
	public static final String FY = "fyear";
	public static final String PERIOD = "period";
	public static final String CURRENCY = "currency";
	/**
	 * Separator between formula arguments, and between the parts of the string that getMatchStr()
	 * builds.
	 */
	public static final char SPLIT = ',';
	/**
	 * Setting this to true makes check() skip parsing, so the parsed fields must already be filled
	 * in some other way.
	 */
	public void setHasCheck(boolean hasCheck) {
		this.hasCheck = hasCheck;
	}
	/**
	 * Text built up by addGroupCondition(), which appends to it and never clears it.
	 */
	protected String groupCondition = "";
	protected String formulaType;
	/* 组织 */
	protected Long orgid;
	private String orgNumber;
	private String orgName;
	/* 账簿类型 */
	private long bookTypeId;
	private String bookTypeNumber;
	private String bookTypeName;
	/* 取数类型 */
	private String fetchType;
	/* 取数列名 */
	protected String fetchField;
	/* 公式财年 */
	private int year;
	/* 财年 */
	private int fy;
	/* 期间 */
	private int period, periodAct;
	/* 期间ID */
	private long periodId;
	/**
	 * Filled by initCondition() from the matched book's start period; it stays 0 until that has
	 * run.
	 */
	protected long startPeriodId;
	/* 币种 */
	private Long currencyId;
	private String currencyNumber;
	private String currencyName;
	/* 科目和辅助项NT[pc=1#pt=1030#department=0011207#project=020001] */
	private String accountAndAssvalStr;
	protected Long accountId;
	protected String accountNumber;
	protected String accountName;
	protected List<String> asstNum = new ArrayList<>();
	protected List<String> asstVal = new ArrayList<>();
	/**
	 * Set to true in check()'s finally block even when parsing fails, so a bad formula is never
	 * parsed a second time.
	 */
	protected boolean hasCheck = false;
	protected long accounttable;
	/**
	 * Expected type for each of the seven argument positions: positions 0–3 and 6 must be quoted
	 * strings, and 4 and 5 (year and period) are bare numbers. doCheckAndParse() and
	 * arrangeFormula() both index this array.
	 */
	private Class<?>[] types = new Class<?>[] { String.class, String.class, String.class, String.class, Long.class, Long.class, String.class };//固定7个参数
	/**存储辅助维度过滤信息asstFilter*/
	protected List<Map<String,Long>>   asstFilter = new ArrayList<>();

    /**
     * Returns the start-period id that initCondition() loaded; it is 0 before then.
     */
    public Long getStartPeriod(){
        return this.startPeriodId;
    }

    public FormulaModel(String formulaStr) {
        super(formulaStr);
    }
	/**
	 *
     * @param checkAccoutExists
     *            是否需要检查科目存在
	 * @return 是否存在错误信息
	 */
	public boolean check(boolean checkAccoutExists) {
		// An existing message short-circuits the check, so an error recorded earlier always wins.
		if (StringUtils.isNotEmpty(this.msg))
			return true;
		try {
            if (!this.hasCheck) {
            	this.doCheckAndParse(this.formulaStr, checkAccoutExists);
            }
        } catch (Exception e) {
            this.msg = e.getMessage();
        } finally {
        	this.hasCheck = true;
        }
        // True means an error was found; callers treat true as "stop".
        return StringUtils.isNotEmpty(this.msg);
	}
	
	private void doCheckAndParse(final String formulaStr, boolean checkAccoutExists) throws KDBizException {
		// An empty formula, or empty parentheses, returns without error and leaves every field at
		// its default.
		if (StringUtils.isEmpty(formulaStr))
			return;
		// All whitespace is removed, including whitespace inside quoted arguments, before the text
		// between the first '(' and the first ')' is taken. Arguments therefore must not
		// themselves contain ')' or ','.
		final String strippedFormulaStr = formulaStr.replaceAll("\\s*", "");
		int index1 = strippedFormulaStr.indexOf('(');
		int index2 = strippedFormulaStr.indexOf(')');
        final String argsStr = strippedFormulaStr.substring(index1 + 1, index2);
        if (StringUtils.isEmpty(argsStr))
			return;
		String[] formulaStrs = argsStr.split(String.valueOf(SPLIT));
		if (StringUtils.isNotEmpty(getMsg()))
			return;
		// Exactly seven comma-separated arguments are required, in the order used by
		// arrangeFormula().
		if (formulaStrs.length != 7) {
			throw new KDBizException(ResManager.loadKDString("公式字符串参数应该为7个。", "FormulaModel_0", "epm-eb-spread", new Object[0]));
		}

		for (int i = 0; i < formulaStrs.length; i++) {
			if (types[i] == String.class) {
				final String str = formulaStrs[i];
				// A literal "" becomes the empty string. Any other string argument must split on
				// quote marks into exactly two pieces. For example "ORG01" splits into an empty
				// piece and ORG01 (the trailing empty piece is dropped), and the second piece is
				// kept. An unquoted value gives one piece and is rejected.
				if ("\"\"".equals(str)) {
					formulaStrs[i] = "";
					continue;
				}
				final String[] subStr = str.split("\"");
				if (subStr.length != 2)
					throw new KDBizException(ResManager.loadKDString("公式字符串参数类型错误。", "FormulaModel_1", "epm-eb-spread", new Object[0]));
				formulaStrs[i] = subStr[1];
			}
		}
		String orgnum = formulaStrs[0];
		// An empty organisation number is allowed here; initCondition() then takes the
		// organisation from params.
		if (!StringUtils.isEmpty(orgnum)) {
			QFilter orgFilter = new QFilter("number", "=", orgnum);
			if (!QueryServiceHelper.exists("bos_org", new QFilter[] { orgFilter })) {
				throw new KDBizException(ResManager.loadKDString("公式组织编码错误，组织不存在。", "FormulaModel_3", "epm-eb-spread", new Object[0]));
			}
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { orgFilter });
			this.orgid = Long.valueOf(org.getLong("id"));
			this.orgNumber = org.getString("number");
			this.orgName = org.getString("name");
		}
		String bookTypeNum = formulaStrs[1];
		if (!StringUtils.isEmpty(bookTypeNum)) {
			QFilter bookTypeFilter = new QFilter("number", "=", bookTypeNum);
			if (!QueryServiceHelper.exists("bd_accountbookstype", new QFilter[] { bookTypeFilter })) {
				throw new KDBizException(ResManager.loadKDString("公式账簿类型编码错误，账簿类型不存在。", "FormulaModel_4", "epm-eb-spread", new Object[0]));
			}
			DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id,number,name", new QFilter[] { bookTypeFilter });
			this.bookTypeId = bookType.getLong("id");
			this.bookTypeNumber = bookType.getString("number");
			this.bookTypeName = bookType.getString("name");
		} else {
			QFilter bookTypeFilter = new QFilter("accounttype", "=", "1");
			DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id,number,name", new QFilter[] { bookTypeFilter });
			this.bookTypeId = bookType.getLong("id");
			this.bookTypeNumber = bookType.getString("number");
			this.bookTypeName = bookType.getString("name");
		}
		String accountStr = formulaStrs[2];					  

		// The whole argument string is passed as well as the account argument, so the subclass can
		// parse the account and its assist values.
		parseAssvalStr(argsStr, accountStr, checkAccoutExists);
		
		String currencyStr = formulaStrs[6];
		if (!StringUtils.isEmpty(currencyStr)) {
			String currencyNum = currencyStr;
			QFilter currencyNumFilter = new QFilter("number", "=", currencyNum); // 本位币
			if (!QueryServiceHelper.exists("bd_currency", new QFilter[] { currencyNumFilter })) {
				throw new KDBizException(ResManager.loadKDString("公式币种编码错误，币种不存在。", "FormulaModel_5", "epm-eb-spread", new Object[0]));
			}
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name,number", new QFilter[] { currencyNumFilter });
			this.currencyId = Long.valueOf(currency.getLong("id"));
			this.currencyNumber = currency.getString("number");
			this.currencyName = currency.getString("name");
		}
		this.fetchType = formulaStrs[3];
		if (StringUtils.isEmpty(fetchType)) {
			throw new KDBizException(ResManager.loadKDString("公式取数类型错误。", "FormulaModel_6", "epm-eb-spread", new Object[0]));
		}
		// The fetch type is upper-cased before the field lookup, so it matches regardless of case.
		// The column chosen also depends on formulaType and on the currency id resolved just
		// above, so currency must be parsed first.
		fetchField = FetchTypeEnum.getField(fetchType.toUpperCase(Locale.getDefault()), formulaType, currencyId);
		if (StringUtils.isEmpty(fetchField)) {
			throw new KDBizException(ResManager.loadKDString("公式取数类型错误。", "FormulaModel_6", "epm-eb-spread", new Object[0]));
		}
		String fyStr = formulaStrs[4];
		if (StringUtils.isEmpty(fyStr)) {
            throw new KDBizException(
                    ResManager.loadKDString("请按要求填写“公式财年”。", "FormulaModel_8", "epm-eb-spread", new Object[0]));
        }
        // More than four characters is rejected before parsing, so "2018" and "-1" pass but
        // "20180" does not. A non-numeric value throws NumberFormatException, which check()
        // records as the message.
        if (fyStr.length() > 4) {
            throw new KDBizException(
                    ResManager.loadKDString("公式无法获取财年。", "FormulaModel_16", "epm-eb-spread", new Object[0]));
        }
        this.year = Integer.parseInt(fyStr);
		String periodStr = formulaStrs[5];
		if (StringUtils.isEmpty(periodStr)) {
            throw new KDBizException(
                    ResManager.loadKDString("请按要求填写“公式期间”。", "FormulaModel_9", "epm-eb-spread", new Object[0]));
        }
        this.period = Integer.parseInt(periodStr);
	}

	/**
	 * Any failure ends as the message and not as a thrown exception. The account is not checked
	 * for existence here (false is passed) but is resolved later by getAccountItem().
	 */
	@Override
	public void excute(Long modelId) {
		if (this.check(false))
			return;

		try {
			this.initCondition(modelId);
            this.getAccountItem(accounttable, orgid);
			List<Map<String, Object>> data = this.query();
			if (data != null) {
				// The result is overwritten for each row, so when several rows come back only the
				// last row's value is kept.
				for (Map<String, Object> value : data) {
					result = this.getResult(value);
				}
			}
		} catch (Exception e) {
			log.error(ThrowableHelper.toString(e));
			this.msg = StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
		}
	}

	public void initCondition(Long modelId) {
		boolean isFalse = false;
		boolean isRelative = false;
		// Any year below 1000, including 0, negatives and small positives, is an offset from the
		// model year. For example, params fyear "FY2018" with year -1 gives fy 2017, and with year
		// 1 gives 2019.
		if (this.year <= 0) {
			isRelative = true;
		} else if (this.year < 1000) {
			isRelative = true;
		}
		if (isRelative) {
			// 获取模型年份 如YYYY->FY2018
			if (this.params.get(FY) == null)
				throw new KDBizException(ResManager.loadKDString("无法获取财年。", "FormulaModel_7", "epm-eb-spread", new Object[0]));
			String fyParam = this.params.get(FY).toString();
			fyParam = fyParam.replaceAll("FY", "");

			this.fy = Integer.parseInt(fyParam) + this.year;
		} else {
			this.fy = this.year;
		}

		isRelative = false;
		// A period of 0 or below is an offset from the model period with its "M_M" prefix removed.
		// For example, "M_M05" with period -1 gives periodAct 4, and "M_M01" with period -1 gives
		// 0.
		if (this.period <= 0) {
			isRelative = true;
		}

		if (isRelative) {
			if (this.params.get(PERIOD) == null)
				throw new KDBizException(ResManager.loadKDString("无法获取期间。", "FormulaModel_10", "epm-eb-spread", new Object[0]));

			String periodParam = this.params.get(PERIOD).toString();
			periodParam = periodParam.replaceAll("M_M", "");

			this.periodAct = Integer.parseInt(periodParam) + this.period;

		} else {
			this.periodAct = this.period;
		}

		// When the formula named no organisation, params orgID is used first, then orgNum. If
		// orgNum is present but empty, orgid keeps whatever value it had.
		if (StringUtils.isEmpty(this.orgNumber)) {
			if (this.params.get(ORGID) != null) {
				this.orgid = (Long) this.params.get(ORGID);
			} else {
				if (this.params.get(ORGNUM) != null) {
					String orgnum = this.params.get(ORGNUM).toString();
					if (!StringUtils.isEmpty(orgnum)) {
						QFilter orgFilter = new QFilter("number", "=", orgnum);
						if (!QueryServiceHelper.exists("bos_org", new QFilter[] { orgFilter })) {
							throw new KDBizException(ResManager.loadKDString("无法获取组织。", "FormulaModel_11", "epm-eb-spread", new Object[0]));
						}
						DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { orgFilter });
						this.orgid = org.getLong("id");
						this.orgNumber = org.getString("number");
						this.orgName = org.getString("name");
					}
				} else
					throw new KDBizException(ResManager.loadKDString("无法获取组织。", "FormulaModel_11", "epm-eb-spread", new Object[0]));
			}
		}

		QFilter orgFilter = new QFilter("org.id", "=", this.orgid);
		QFilter bookFilter = new QFilter("bookstype.id", "=", this.bookTypeId);
		// The book is found by organisation and book type. Its account table and period type must
		// be non-zero. A start period is required only when the fetch type is NCYE.
		DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(IntergrationUtil.getAccountBookMetadataNumber(), "startperiod.id,accounttable.id,periodType.id", new QFilter[] { orgFilter, bookFilter });
		if (book == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取账簿。", "FormulaModel_12", "epm-eb-spread", new Object[0]));
		}
		this.accounttable = book.getLong("accounttable.id");
		final long periodType = book.getLong("periodType.id");
		this.startPeriodId = book.getLong("startperiod.id");
		if (this.accounttable == 0) {
			throw new KDBizException(ResManager.loadKDString("无法获取科目表。", "FormulaModel_13", "epm-eb-spread", new Object[0]));
		}
		if (periodType == 0) {
			throw new KDBizException(ResManager.loadKDString("无法获取期间。", "FormulaModel_10", "epm-eb-spread", new Object[0]));
		}
		if (this.startPeriodId == 0 && this.getFetchType().equals(FetchTypeEnum.NCYE.getValue()))
			throw new KDBizException(ResManager.loadKDString("无法获取开始期间。", "FormulaModel_14", "epm-eb-spread", new Object[0]));

		DynamicObject period = null;
		// periodAct 0 means the last non-adjusting period of the previous year: periods of fy-1
		// are sorted by period number descending and the first is taken. Otherwise the exact year,
		// period number and period type must match.
		if (this.periodAct == 0) {
			QFilter fyFilter = new QFilter("periodyear", "=", this.fy - 1);
			QFilter adjustFilter = new QFilter("isadjustperiod", "=", isFalse);
			QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
			DynamicObjectCollection periodCollection = QueryServiceHelper.query("bd_period", "id", new QFilter[] { fyFilter, adjustFilter, periodTypeFilter },
					"periodnumber desc");
			if (periodCollection != null && periodCollection.size() > 0) {
				period = periodCollection.get(0);
			}
		} else {
			QFilter fyFilter = new QFilter("periodyear", "=", this.fy);
			QFilter periodFilter = new QFilter("periodnumber", "=", this.periodAct);
			QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
			period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", new QFilter[] { fyFilter, periodFilter, periodTypeFilter });
		}
		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取期间。", "FormulaModel_10", "epm-eb-spread", new Object[0]));
		}
		this.periodId = period.getLong("id");
		// With no currency from the formula, params currency is looked up. If nothing matches,
		// currencyId is set to 0 rather than raising an error.
		if (StringUtils.isEmpty(this.currencyNumber)) {
			if (this.params.get(CURRENCY) != null) {
				this.currencyNumber = this.params.get(CURRENCY).toString();
			}
			QFilter currencyNumFilter = new QFilter("number", "=", this.currencyNumber); // 本位币
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name,number", new QFilter[] { currencyNumFilter });
			if (currency == null) {
				this.currencyId = 0L;
			} else {
				this.currencyId = (currency == null ? 0L : currency.getLong("id"));
				this.currencyNumber = currency.getString("number");
				this.currencyName = currency.getString("name");
			}
		}
	}

	/**
	 * 获取科目，以单科目为单位
	 * 
     * @param accountTable
     * @param orgId
	 */
    public abstract void getAccountItem(long accountTable, long orgId);

	/**
	 * 获取科目，以分组为单位
	 * 
	 * @param accountColl
	 */
    public void getAccountItem4Group(DynamicObjectCollection accountColl, long accounttableG) {
		for (DynamicObject account : accountColl) {
			if (accounttableG == account.getLong("accounttable") && this.accountNumber.equals(account.getString("number"))) {
				this.accountId = account.getLong("id");
				this.accountName = account.getString("name");
				break;
			}
		}
		if (this.accountId == null || this.accountId == 0) {
			throw new KDBizException(ResManager.loadKDString("科目不存在。", "FormulaModel_15", "epm-eb-spread", new Object[0]));
		}
	}

    /**
     * The row is read by the column name that doCheckAndParse() chose, so check() must have
     * succeeded first.
     */
    protected Double getResult(Map<String, Object> value) {
		return this.getDoubleValue(value.get(this.fetchField));
	}

    /**
     * A missing value counts as 0. A Double is returned as it is. Anything else is converted
     * through its text, which throws NumberFormatException if the text is not numeric.
     */
    protected Double getDoubleValue(Object obj) {
		if (obj == null)
			return 0D;
		return obj instanceof Double ? (Double) obj : Double.valueOf(obj.toString());
	}

	public abstract void parseAssvalStr(String formulaStr, String accountStr, boolean checkAccountExists);

    public abstract String unParse();

    public abstract List<Map<String, Object>> query();

    /**
     * Rebuilds the seven arguments in parse order, without the function name or parentheses.
     * String positions are quoted, with null written as "", and numbers are written bare. The
     * result looks like "ORG01","BT01","acct","type",-1,0,"CNY". The final trailing separator is
     * then removed.
     */
    protected StringBuffer arrangeFormula() {
		StringBuffer formulaStr = new StringBuffer();
		Object[] formulaArray = new Object[7];
		int i = 0;
		formulaArray[i++] = getOrgNumber();
		formulaArray[i++] = getBookTypeNumber();
		formulaArray[i++] = getAccountAndAssvalStr();
		formulaArray[i++] = getFetchType();
		formulaArray[i++] = getYear();
		formulaArray[i++] = getPeriod();
		formulaArray[i++] = getCurrencyNumber();
		for (i = 0; i < formulaArray.length; i++) {
			if (types[i] == String.class)
				formulaStr.append('\"').append(formulaArray[i]==null?"":formulaArray[i]).append('\"').append(SPLIT);
			else
				formulaStr.append(formulaArray[i]).append(SPLIT);
		}
		formulaStr = formulaStr.replace(formulaStr.length() - 1, formulaStr.length(), "");
		return formulaStr;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public String getBookTypeNumber() {
		return bookTypeNumber;
	}

	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}

	public String getBookTypeName() {
		return bookTypeName;
	}

	public void setBookTypeName(String bookTypeName) {
		this.bookTypeName = bookTypeName;
	}

	public String getFetchType() {
		return fetchType;
	}

	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}

	public String getFetchField() {
		return fetchField;
	}

	public void setFetchField(String fetchField) {
		this.fetchField = fetchField;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public List<String> getAsstNum() {
		return asstNum;
	}

	public void setAsstNum(List<String> asstNum) {
		this.asstNum = asstNum;
	}

	public List<String> getAsstVal() {
		return asstVal;
	}

	public void setAsstVal(List<String> asstVal) {
		this.asstVal = asstVal;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getPeriod() {
		return period;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public String getAccountAndAssvalStr() {
		return accountAndAssvalStr;
	}

	public void setAccountAndAssvalStr(String accountStr) {
		this.accountAndAssvalStr = accountStr;
	}

	public int getFy() {
		return fy;
	}

	public void setFy(int fy) {
		this.fy = fy;
	}

	public int getPeriodAct() {
		return periodAct;
	}

	public void setPeriodAct(int periodAct) {
		this.periodAct = periodAct;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public String getFormulaType() {
		return formulaType;
	}

	public void setFormulaType(String formulaType) {
		this.formulaType = formulaType;
	}

	public boolean isHasCheck() {
		return hasCheck;
	}
	
	public String getGroupCondition() {
		return groupCondition;
	}

	public void addGroupCondition(Object addGroupCondition) {
		this.groupCondition = this.groupCondition + addGroupCondition;
	}

	public long getAccounttable() {
		return accounttable;
	}

	public void setAccounttable(long accounttable) {
		this.accounttable = accounttable;
	}

	/**
	 * Builds a comparison key from type, organisation, book type, the raw year and period, fetch
	 * type, currency id and field, followed by the trimmed assist numbers and then the assist
	 * values. When orgNumber is null, params orgNum must be present, or toString() fails on null.
	 */
	public String getMatchStr() {
		final StringBuilder str = new StringBuilder();
		str.append(formulaType).append(SPLIT).append(orgNumber != null ? orgNumber : params.get(ORGNUM).toString()).append(SPLIT)
				.append(bookTypeNumber).append(SPLIT).append(year).append(SPLIT).append(period).append(SPLIT).append(fetchType)
				.append(SPLIT).append(currencyId).append(SPLIT).append(fetchField);
		for (String asstN : asstNum) {
			str.append(SPLIT);
			str.append(asstN.trim());
		}
		for (String asstV : asstVal) {
			str.append(SPLIT);
			// Non-empty assist values are written as XXX and empty or null ones are written as
			// they are, so the key depends only on which values are set, not on what they are.
			str.append(StringUtils.isNotEmpty(asstV) ? "XXX" : asstV);
		}
		return str.toString();
	}

	public void setAsstFilter(List<Map<String, Long>> asstFilter) {
		this.asstFilter = asstFilter;
	}
	
	public	List<Map<String,Long>> getAsstFilter(){
		return this.asstFilter;
	}
}
