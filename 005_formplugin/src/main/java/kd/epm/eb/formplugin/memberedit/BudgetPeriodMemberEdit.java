/*
 * Handles editing of a budget-period member and keeps the neighbouring periods in line when a
 * leaf's end date changes. afterLoadData decides whether the end date is editable and caches the
 * loaded end date in the page cache. beforeDoOperation compares the edited date with that cached
 * value: it refuses changes when the model's user-defined period switch is off, and it keeps the
 * new date inside the old date's month. After a successful save, afterDoOperation recomputes the
 * start date of the next month, and for quarter or half-year closing months it also updates the
 * matching quarter and half-year members. It saves them in one batch and refreshes the cache.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.CalendarHelper;

/**
 * @Title: 预算周期维度成员编辑类
 */
public class BudgetPeriodMemberEdit extends DimensionMemberBaseEdit  {

    /**
     * Page-cache key that holds the Base64-serialized end date as last loaded or saved. It is the
     * baseline for deciding whether the user changed the date.
     */
    private static final String END_DATE_CACHE = "endDateCache";

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        final IFormView view = getView();
        view.setVisible(Boolean.FALSE, new String[] { "baritemaddlevel" });
        // Only leaf members other than the one ending in M12 can have their end date edited.
        // Parent members and the year's last month stay locked.
        boolean isLeaf = (boolean) getModel().getValue("isleaf");
        if(isLeaf) {
        	String number = (String) getModel().getValue("number");
        	if(number.endsWith("M12")) {
        		view.setEnable(false, "enddate");
        	}else {
        		view.setEnable(true, "enddate");
        	}
        }else {
        	view.setEnable(false, "enddate");
        }
        // The date is written to the cache even when it is null. getOldEndDate then yields null,
        // and the later checks treat that as having no baseline.
        Date oldEndDate = (Date) this.getModel().getValue("enddate");
        //缓存旧结束日期，用于在afterDoOperation中，判断结束日期是否改变
        this.getPageCache().put(END_DATE_CACHE, SerializationUtils.serializeToBase64(oldEndDate));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey)) {
            // 参数设置中的非财年模式控制开关关闭时，提示不允许修改
            boolean periodUserDefine = MemberParamsUtils.isPeriodUserDefine(this.getModelId());
            Date newEndDate = (Date) this.getModel().getValue("enddate");
            Date oldEndDate = this.getOldEndDate();
            // This shows a tip and cancels the save when the end date was changed.
            if(!periodUserDefine) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "基础设置-参数配置-预算体系中的维度管理中'启用非财年模式控制'开关已关闭，不允许修改。",
                        "BudgetPeriodStartDateModify_5", "epm-eb-formplugin"));
                // The tip is shown whenever the switch is off, but the save is cancelled only when
                // a baseline exists and the date was cleared or moved. A save with no cached
                // baseline goes through.
                args.setCancel(oldEndDate != null && (newEndDate == null || newEndDate.compareTo(oldEndDate) != 0));
                return;
            }
            // Without a cached baseline, or with an unchanged date, no range check or field
            // rewrite happens and the save runs as is.
            if(oldEndDate != null && newEndDate.compareTo(oldEndDate) != 0) {
                CalendarHelper calendarHelper = new CalendarHelper(oldEndDate);
                int year = calendarHelper.getCurrentlyYear();
                int month = calendarHelper.getCurrentlyMonth();
                // The allowed window is the calendar month of the old end date. For an old date of
                // 31 March, firstDay is 1 March and lastDay is 31 March, so 2 April is rejected
                // with year and month filled into the message.
                Date firstDay = calendarHelper.getFirstDayOfMonth(year, month);
                Date lastDay = calendarHelper.getLastDayOfMonth(year, month);
                if(newEndDate.before(firstDay) || newEndDate.after(lastDay)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("仅可在%1年%2月的日期范围内，选择结束日期。",
                            "BudgetPeriodMemberEdit_1", "epm-eb-formplugin", year, month));
                    args.setCancel(true);
                    return;
                }else {
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    CalendarHelper newCalendarHelper = new CalendarHelper(newEndDate);
                    int newMonth = newCalendarHelper.getCurrentlyMonth();
                    int newDay = newCalendarHelper.getCurrentlyDay();
                    // The localized month/day label is rebuilt from the new date so expdate and
                    // expday match enddate when the record is saved.
                    String expDateStr = ResManager.loadResFormat("%1月%2日",
                            "BudgetPeriodMemTree_6", "epm-eb-business", newMonth, newDay);
                    dataEntity.set("expday", newDay);
                    dataEntity.set("expdate", expDateStr);
                    // The stored end date is pushed to 23:59:59 of the chosen day, so the whole
                    // last day belongs to the period.
                    dataEntity.set("enddate", getEndDate(newEndDate));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 校验通过
        boolean isSuccess = e.getOperationResult().isSuccess();
        // Neighbouring periods are changed only after a save that succeeded.
        if (!isSuccess) {
            return;
        }
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            // This reads the value saved by this operation, which beforeDoOperation already moved
            // to 23:59:59.
            Date endDate = (Date) this.getModel().getValue("enddate");
            Date oldEndDate = this.getOldEndDate();
            // When no baseline was cached, oldEndDate is null and propagation still runs, so the
            // neighbours are rewritten from the current end date.
            if(oldEndDate != null && endDate.compareTo(oldEndDate) == 0) {
                //如果修改前后的结束日期一致，则不需要修改环比日期
                return;
            }
            // Collects every neighbouring member that must change so they can all be written in
            // one save call at the end.
            List<DynamicObject> budgetPeriodList = new ArrayList<>(16);
            String number = (String) this.getModel().getValue("number");

            // 环比月期间
            Date startDateOfNextMonth = getStartDateOfNextMonth(endDate);
            CalendarHelper calendarHelper = new CalendarHelper(startDateOfNextMonth);
            int month = calendarHelper.getCurrentlyMonth();
            int day = calendarHelper.getCurrentlyDay();
            String effDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business", month, day);
            // Members are looked up by number within the current model only. A number with no
            // match is simply skipped.
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and("number", "=", getNumberOfNextMonth(number));
            DynamicObject nextMonthObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                                                                     qFilter.toArray());
            DynamicObject nextMonth = null;
            if (nextMonthObj != null) {
                nextMonth = BusinessDataServiceHelper.loadSingle(nextMonthObj.getLong("id"),
                                                                 "epm_bperiodmembertree");
                nextMonth.set("effmonth", month);
                nextMonth.set("effday", day);
                nextMonth.set("effdate", effDate);
                nextMonth.set("startdate", startDateOfNextMonth);
                budgetPeriodList.add(nextMonth);
            }

            // 季度期间
            if (number.endsWith("M03") || number.endsWith("M06") || number.endsWith("M09")) {
                // 本季度
                String currQuarterNumber = getNumberOfCurrQuarter(number);
                QFilter currQuarterFilter = new QFilter("model", "=", this.getModelId());
                currQuarterFilter.and("number", "=", currQuarterNumber);
                DynamicObject currQuarterObj = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id",
                                                                           currQuarterFilter.toArray());
                if (currQuarterObj != null) {
                    // The current quarter takes the month's exact end date, while the next quarter
                    // below takes the next month's start date, so the two quarters stay
                    // contiguous.
                    CalendarHelper calendarHelper2 = new CalendarHelper(endDate);
                    int month2 = calendarHelper2.getCurrentlyMonth();
                    int day2 = calendarHelper2.getCurrentlyDay();
                    String expDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6",
                                                              "epm-eb-business", month2, day2);
                    DynamicObject currQuarter = BusinessDataServiceHelper.loadSingle(
                        currQuarterObj.getLong("id"), "epm_bperiodmembertree");
                    currQuarter.set("expday", day2);
                    currQuarter.set("expdate", expDate);
                    currQuarter.set("enddate", endDate);
                    budgetPeriodList.add(currQuarter);
                }

                // 下季度
                String nextQuarterNumber = getNumberOfNextQuarter(number);
                QFilter nextQuarterFilter = new QFilter("model", "=", this.getModelId());
                nextQuarterFilter.and("number", "=", nextQuarterNumber);
                DynamicObject nextQuarterObj = QueryServiceHelper.queryOne("epm_bperiodmembertree",
                                                                           "id",
                                                                           nextQuarterFilter.toArray());
                DynamicObject nextQuarter = null;
                if (nextQuarterObj != null) {
                    nextQuarter = BusinessDataServiceHelper.loadSingle(nextQuarterObj.getLong("id"),
                                                                       "epm_bperiodmembertree");
                    nextQuarter.set("effmonth", month);
                    nextQuarter.set("effday", day);
                    nextQuarter.set("effdate", effDate);
                    nextQuarter.set("startdate", startDateOfNextMonth);
                    budgetPeriodList.add(nextQuarter);
                }

                // 半年期间
                if (number.endsWith("M06")) {
                    // 上半年
                    String number1 = getNumberOfHF1(number);
                    QFilter filter1 = new QFilter("model", "=", this.getModelId());
                    filter1.and("number", "=", number1);
                    DynamicObject halfYear1Obj = QueryServiceHelper.queryOne("epm_bperiodmembertree",
                                                                              "id", filter1.toArray());
                    if (halfYear1Obj != null) {
                        CalendarHelper calendarHelper2 = new CalendarHelper(endDate);
                        int month2 = calendarHelper2.getCurrentlyMonth();
                        int day2 = calendarHelper2.getCurrentlyDay();
                        String expDate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6",
                                                                  "epm-eb-business", month2, day2);
                        DynamicObject halfYear1 = BusinessDataServiceHelper.loadSingle(
                            halfYear1Obj.getLong("id"), "epm_bperiodmembertree");
                        halfYear1.set("expday", day2);
                        halfYear1.set("expdate", expDate);
                        halfYear1.set("enddate", endDate);
                        budgetPeriodList.add(halfYear1);
                    }

                    // 下半年
                    String number2 = getNumberOfHF2(number);
                    QFilter filter2 = new QFilter("model", "=", this.getModelId());
                    filter2.and("number", "=", number2);
                    DynamicObject halfYear2Obj = QueryServiceHelper.queryOne("epm_bperiodmembertree",
                                                                              "id", filter2.toArray());
                    if (halfYear2Obj != null) {
                        DynamicObject halfYear2 = BusinessDataServiceHelper.loadSingle(
                            halfYear2Obj.getLong("id"), "epm_bperiodmembertree");
                        halfYear2.set("effmonth", month);
                        halfYear2.set("effday", day);
                        halfYear2.set("effdate", effDate);
                        halfYear2.set("startdate", startDateOfNextMonth);
                        budgetPeriodList.add(halfYear2);
                    }
                }
            }
            // One save covers all collected members. An empty list happens when none of the
            // looked-up numbers exist in the model.
            SaveServiceHelper.save(
                budgetPeriodList.toArray(new DynamicObject[budgetPeriodList.size()]));
            // 缓存当前的结束日期
            this.getPageCache().put(END_DATE_CACHE, SerializationUtils.serializeToBase64(endDate));
            // The model's cached data is dropped so later reads see the updated period dates.
            ModelCacheContext.removeModel(this.getModelId());
        }

    }
            
    // 获取上半年期间成员编码
    private String getNumberOfHF1(String number){
        // Keeps the first seven characters of the month number and appends HF1. This assumes the
        // year part occupies exactly those characters.
        String prefix = number.substring(0, 7);
        return prefix+"HF1";
    }
    
    // 获取下半年期间成员编码
    private String getNumberOfHF2(String number){
        String prefix = number.substring(0, 7);
        return prefix+"HF2";
    }
            
	// 获取本季度期间成员编码
    private String getNumberOfCurrQuarter(String number){
        String prefix = number.substring(0, 7);
        String quarter = "";
        if(number.endsWith("M03")){
            quarter = "Q1";
        }else if(number.endsWith("M06")){
            quarter = "Q2";
        }else if(number.endsWith("M09")){
            quarter = "Q3";
        }
        return prefix + quarter;
    }

    // 获取下一个季度的成员编码
    private String getNumberOfNextQuarter(String number) {
        // Same seven-character prefix as the current quarter. M03 maps to Q2, M06 to Q3 and M09 to
        // Q4, and any other ending yields the bare prefix.
        String prefix = number.substring(0, 7);
        String quarter = "";
        if (number.endsWith("M03")) {
            quarter = "Q2";
        } else if (number.endsWith("M06")) {
            quarter = "Q3";
        } else if (number.endsWith("M09")) {
            quarter = "Q4";
        }
        return prefix + quarter;
    }

    /**
     * The month number is read from characters 8–9 behind an eight-character prefix. For a number
     * ending M03, the suffix "03" parses to 3 and the result ends M04. Number 10 or higher is
     * appended without padding, so M09 gives M10.
     */
    private String getNumberOfNextMonth(String number) {
        String prefix = number.substring(0, 8);
        String suffix = number.substring(8, 10);
        int num;
        if(suffix.startsWith("0")){
            num = Integer.parseInt(suffix.substring(1, 2));
        }else {
            num = Integer.parseInt(suffix);
        }
        int nextNum = num + 1;
        if(nextNum < 10){
            return prefix + "0" + nextNum;
        }else {
            return prefix + nextNum;
        }

    }

    private Date getStartDateOfNextMonth(Date endDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // 为日期增加一天
        calendar.add(Calendar.DATE, 1);
        // 将时间部分设置为0
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        return  calendar.getTime();
    }

    /**
     * Returns null when nothing has been cached for this page. Callers treat null as "no baseline
     * to compare against".
     */
    private Date getOldEndDate() {
        Date oldEndDate = null;
        String endDateCache = this.getPageCache().get(END_DATE_CACHE);
        if(StringUtils.isNotEmpty(endDateCache)) {
            oldEndDate = (Date) SerializationUtils.deSerializeFromBase64(endDateCache);
        }
        return oldEndDate;
    }

    /*
     * @Description: 获取结束日期，时分秒设置为23:59:59
     */
    private Date getEndDate(Date endDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        // 将时间部分设置为23:59:59
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                23, 59, 59);
        return calendar.getTime();
    }
}
