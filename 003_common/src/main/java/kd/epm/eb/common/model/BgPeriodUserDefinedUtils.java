package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 自定义期间：预算期间成员带有起止日期（startdate、enddate）时，业务日期按日期落到期间成员上。
 * 期间层级：年 2、半年 3、季 4、月 5；控制期间类型（月 0、季 1、半年 2、年 3）对应层级 5 - 类型。
 */
public class BgPeriodUserDefinedUtils {

    private final Long modelId;
    /**
     * Loaded on first use and then reused for the life of this instance.
     */
    private List<DynamicObject> periods = null;

    public BgPeriodUserDefinedUtils(Long modelId) {
        this.modelId = modelId;
    }

    private List<DynamicObject> getPeriods() {
        if (periods == null) {
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(),
                    "number,level,startdate,enddate", new QFilter[]{new QFilter("model", "=", modelId)}, "longnumber")) {
                // Rows missing either date take part in no lookup and do not count for
                // isPeriodUserDefine.
                if (row.get("startdate") != null && row.get("enddate") != null) {
                    list.add(row);
                }
            }
            periods = list;
        }
        return periods;
    }

    /**
     * Whether the model's budget periods carry their own dates.
     */
    public boolean isPeriodUserDefine() {
        return !getPeriods().isEmpty();
    }

    /**
     * The period of the given control period type whose dates hold the business date; null when
     * none does.
     */
    public String getPeriodNumber(int periodType, Date bizTime) {
        if (bizTime == null) {
            return null;
        }
        // For example, type 1 (quarter) gives level 4, and type 0 (month) gives level 5.
        int level = 5 - periodType;
        for (DynamicObject row : getPeriods()) {
            // Both bounds are inclusive: a date equal to startdate or enddate matches. The time of
            // day takes part in the comparison.
            if (row.getInt("level") == level && !bizTime.before(row.getDate("startdate")) && !bizTime.after(row.getDate("enddate"))) {
                return row.getString("number");
            }
        }
        return null;
    }

    /**
     * The first day of the period with the number; null when it has no dates.
     */
    public Date parseBizTime(String periodNumber) {
        for (DynamicObject row : getPeriods()) {
            // A null periodNumber matches no row and gives null.
            if (row.getString("number").equals(periodNumber)) {
                return row.getDate("startdate");
            }
        }
        return null;
    }
}
