package kd.epm.eb.business.model.entity;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The budget period tree of a model, below the BudgetPeriod root: years (FY2024), half years
 * (FY2024.HF1), quarters (FY2024.Q1) and months (FY2024.M01). Each period keeps its first and last
 * day (startdate, enddate) and the month and day they fall on (effmonth/effday, expmonth/expday,
 * effdate/expdate as "1月1日").
 * A year whose periods begin in another month than January starts in that month of the calendar
 * year before it: with start month 4, FY2024.M01 is April 2023.
 */
public class BudgetPeriodMemTree extends AbstractDimensionMemTree {

	private static final long serialVersionUID = 1L;

	private static final String ENTITY = "epm_bperiodmembertree";

	private static final String RES = "epm-eb-business";

	private static final String YEAR_PREFIX = "FY";

	private Date startdate;

	private Date enddate;

	private Integer effmonth;

	private Integer effday;

	private Integer expmonth;

	private Integer expday;

	private String effdate;

	private String expdate;

	/**
	 * The tree's root (level 1); its number and long number are those of the stored root member.
	 */
	public BudgetPeriodMemTree(DynamicObject model, DynamicObject dimension) {
		super(model, dimension);
		setLevel(1);
	}

	private BudgetPeriodMemTree(BudgetPeriodMemTree root, String number, String name) {
		super(root.getModel(), root.getDimension());
		setNumber(number);
		setName(name);
	}

	@Override
	public String getDynaEntityname() {
		return ENTITY;
	}

	@Override
	public boolean hasTransName() {
		return false;
	}

	/**
	 * Adds the years fromYear to toYear (such as 2024, both included), every step years, below the
	 * root.
	 */
	public void initYearTree(int fromYear, int toYear, int step) {
		for (int year = fromYear; year <= toYear; year += Math.max(step, 1)) {
			BudgetPeriodMemTree yearNode = new BudgetPeriodMemTree(this, YEAR_PREFIX + year,
					ResManager.loadResFormat("%1年", "BudgetPeriodMemTree_1", RES, year));
			addChild(yearNode);
		}
	}

	/**
	 * Adds below each year its half years, quarters and months, as asked; a level left out puts the
	 * next one directly below the level above it. The first month of each year is startMonth (1 to
	 * 12). The dates of the years are set as well.
	 */
	public void initPeriodTree(int startMonth, boolean halfYear, boolean quarter, boolean month) {
		int firstMonth = startMonth < 1 || startMonth > 12 ? 1 : startMonth;
		for (AbstractDimensionMemTree child : getChildren()) {
			BudgetPeriodMemTree yearNode = (BudgetPeriodMemTree) child;
			int year = Integer.parseInt(yearNode.getNumber().substring(YEAR_PREFIX.length()));
			yearNode.setDates(monthStart(year, firstMonth, 1), monthEnd(year, firstMonth, 12));
			for (int h = 1; h <= 2; h++) {
				BudgetPeriodMemTree halfNode = yearNode;
				if (halfYear) {
					halfNode = new BudgetPeriodMemTree(this, yearNode.getNumber() + ".HF" + h,
							ResManager.loadKDString(h == 1 ? "上半年" : "下半年",
									h == 1 ? "BudgetPeriodMemTree_2" : "BudgetPeriodMemTree_3", RES));
					halfNode.setDates(monthStart(year, firstMonth, h * 6 - 5), monthEnd(year, firstMonth, h * 6));
					yearNode.addChild(halfNode);
				}
				for (int q = h * 2 - 1; q <= h * 2; q++) {
					BudgetPeriodMemTree quarterNode = halfNode;
					if (quarter) {
						quarterNode = new BudgetPeriodMemTree(this, yearNode.getNumber() + ".Q" + q,
								ResManager.loadResFormat("第%1季度", "BudgetPeriodMemTree_4", RES, q));
						quarterNode.setDates(monthStart(year, firstMonth, q * 3 - 2), monthEnd(year, firstMonth, q * 3));
						halfNode.addChild(quarterNode);
					}
					if (!month) {
						continue;
					}
					for (int m = q * 3 - 2; m <= q * 3; m++) {
						BudgetPeriodMemTree monthNode = new BudgetPeriodMemTree(this,
								yearNode.getNumber() + ".M" + (m < 10 ? "0" + m : String.valueOf(m)),
								ResManager.loadResFormat("%1月", "BudgetPeriodMemTree_5", RES, calendarMonth(firstMonth, m)));
						monthNode.setDates(monthStart(year, firstMonth, m), monthEnd(year, firstMonth, m));
						quarterNode.addChild(monthNode);
					}
				}
			}
		}
	}

	private void setDates(Date start, Date end) {
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		this.startdate = start;
		this.effmonth = c.get(Calendar.MONTH) + 1;
		this.effday = c.get(Calendar.DAY_OF_MONTH);
		this.effdate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", RES, effmonth, effday);
		c.setTime(end);
		this.enddate = end;
		this.expmonth = c.get(Calendar.MONTH) + 1;
		this.expday = c.get(Calendar.DAY_OF_MONTH);
		this.expdate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", RES, expmonth, expday);
	}

	/** the calendar month (1-12) of period month m (1-12) of a year starting in firstMonth */
	private static int calendarMonth(int firstMonth, int m) {
		return (firstMonth - 1 + m - 1) % 12 + 1;
	}

	/** the calendar year of period month m of fiscal year `year` */
	private static int calendarYear(int year, int firstMonth, int m) {
		int start = firstMonth == 1 ? year : year - 1;
		return start + (firstMonth - 1 + m - 1) / 12;
	}

	private static Date monthStart(int year, int firstMonth, int m) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(calendarYear(year, firstMonth, m), calendarMonth(firstMonth, m) - 1, 1);
		return c.getTime();
	}

	private static Date monthEnd(int year, int firstMonth, int m) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(calendarYear(year, firstMonth, m), calendarMonth(firstMonth, m) - 1, 1);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}
}
