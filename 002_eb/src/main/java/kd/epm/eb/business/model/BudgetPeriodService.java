package kd.epm.eb.business.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Start dates of a model's budget periods.
 * Periods are generated with years starting on 1 January (FY2024.M01 is January 2024). A model
 * whose first month starts on another day has a modified default; periods added later (such as
 * received ones) are then moved to the same start: month m of year Y starts as many months after
 * the first month as lie between them, on the first month's day, and ends the day before the
 * next month starts; quarters, half years and years span their months.
 */
public class BudgetPeriodService {

	private static final String ENTITY = "epm_bperiodmembertree";

	private static final String FIELDS = "id,number,level,startdate,enddate,effmonth,effday,effdate,expmonth,expday,expdate";

	/** FY2024, FY2024.HF1, FY2024.Q1, FY2024.M01 */
	private static final Pattern NUMBER = Pattern.compile("^FY(\\d{4})(?:\\.(HF|Q|M)(\\d{1,2}))?$");

	private static final BudgetPeriodService INSTANCE = new BudgetPeriodService();

	public static BudgetPeriodService getInstance() {
		return INSTANCE;
	}

	private BudgetPeriodService() {
	}

	/**
	 * Whether the model's first month does not start on the default day (1 January of its year).
	 */
	public boolean hasModifyDefault(Long modelId) {
		DynamicObject first = getFirstPeriod(modelId);
		if (first == null || first.getDate("startdate") == null) {
			return false;
		}
		int[] range = monthRange(first.getString("number"));
		// The number matched "M" in getFirstPeriod, so range is never null here.
		return !first.getDate("startdate").equals(defaultStart(range[0], range[1]));
	}

	/**
	 * The model's first month (the lowest month number), or null when it has none.
	 */
	public DynamicObject getFirstPeriod(Long modelId) {
		DynamicObject first = null;
		// Months are compared by monthIndex across years. For example, FY2024.M12 (24299) comes
		// before FY2025.M01 (24300).
		int firstIndex = Integer.MAX_VALUE;
		for (DynamicObject period : loadPeriods(modelId)) {
			String number = period.getString("number");
			Matcher m = NUMBER.matcher(number == null ? "" : number);
			if (!m.matches() || !"M".equals(m.group(2))) {
				continue;
			}
			int index = monthIndex(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3)));
			if (index < firstIndex) {
				firstIndex = index;
				first = period;
			}
		}
		return first;
	}

	/**
	 * Moves the periods of the model that still have their default dates to the start given by
	 * the first period; periods with dates of their own are left as they are.
	 */
	public void modifyStartDate(Long modelId, DynamicObject firstPeriod) {
		if (firstPeriod == null || firstPeriod.getDate("startdate") == null) {
			return;
		}
		int[] firstRange = monthRange(firstPeriod.getString("number"));
		int firstIndex = monthIndex(firstRange[0], firstRange[1]);
		Date firstStart = firstPeriod.getDate("startdate");
		List<DynamicObject> changed = new ArrayList<>(16);
		for (DynamicObject period : loadPeriods(modelId)) {
			int[] range = monthRange(period.getString("number"));
			if (range == null) {
				continue;
			}
			Date start = period.getDate("startdate");
			// Periods whose stored start differs from the default keep their own dates. Periods
			// with no start date are moved as well.
			if (start != null && !start.equals(defaultStart(range[0], range[1]))) {
				continue;
			}
			// Example: FY2024.M01 starts on 15 January 2024. FY2024.Q2 covers months 4 to 6, so it
			// starts 3 months later on 15 April. Its end is 6 months after the first start, minus
			// a day, which gives 14 July.
			Date newStart = shift(firstStart, monthIndex(range[0], range[1]) - firstIndex);
			Date newEnd = dayBefore(shift(firstStart, monthIndex(range[0], range[2]) + 1 - firstIndex));
			// Periods already on the target dates are not saved again.
			if (newStart.equals(start) && newEnd.equals(period.getDate("enddate"))) {
				continue;
			}
			setDates(period, newStart, newEnd);
			changed.add(period);
		}
		if (!changed.isEmpty()) {
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
			// The cache is dropped after saving so the model is rebuilt with the new dates.
			ModelCacheContext.removeModel(modelId);
		}
	}

	private List<DynamicObject> loadPeriods(Long modelId) {
		List<DynamicObject> periods = new ArrayList<>(16);
		for (DynamicObject period : BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter("model", "=", modelId).toArray())) {
			if (NUMBER.matcher(period.getString("number") == null ? "" : period.getString("number")).matches()) {
				periods.add(period);
			}
		}
		return periods;
	}

	/** the year and the first and last month (1-12) the period number covers; null for another number */
	private static int[] monthRange(String number) {
		Matcher m = NUMBER.matcher(number == null ? "" : number);
		if (!m.matches()) {
			return null;
		}
		int year = Integer.parseInt(m.group(1));
		if (m.group(2) == null) {
			return new int[]{year, 1, 12};
		}
		int n = Integer.parseInt(m.group(3));
		switch (m.group(2)) {
			case "HF":
				return new int[]{year, n * 6 - 5, n * 6};
			case "Q":
				return new int[]{year, n * 3 - 2, n * 3};
			default:
				return new int[]{year, n, n};
		}
	}

	private static int monthIndex(int year, int month) {
		return year * 12 + month - 1;
	}

	private static Date defaultStart(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so the result equals a stored date only when that date
		// is at local midnight.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getTime();
	}

	/** the date the given number of months after start, on start's day or the month's last day */
	private static Date shift(Date start, int months) {
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Moving to day 1 before adding months stops a day such as 31 from rolling over into the
		// following month.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		// The day is capped at the target month's length. Example: 31 January shifted by 1 month
		// gives 29 February 2024.
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return c.getTime();
	}

	private static Date dayBefore(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, -1);
		return c.getTime();
	}

	private static void setDates(DynamicObject period, Date start, Date end) {
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		int effMonth = c.get(Calendar.MONTH) + 1;
		int effDay = c.get(Calendar.DAY_OF_MONTH);
		period.set("startdate", start);
		period.set("effmonth", effMonth);
		period.set("effday", effDay);
		// The display texts are built from the same month and day stored in the numeric fields.
		period.set("effdate", ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business", effMonth, effDay));
		c.setTime(end);
		int expMonth = c.get(Calendar.MONTH) + 1;
		int expDay = c.get(Calendar.DAY_OF_MONTH);
		period.set("enddate", end);
		period.set("expmonth", expMonth);
		period.set("expday", expDay);
		period.set("expdate", ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business", expMonth, expDay));
	}
}
