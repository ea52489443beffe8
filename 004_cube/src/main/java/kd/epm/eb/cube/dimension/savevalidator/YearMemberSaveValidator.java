/*
 * Tightens the inherited number check for fiscal-year members. The extra rules run only for new
 * members, and only when the parent check passes. A number under the parent "Year" may not start
 * with fy in any letter case. A level-3 number must be FY followed by four digits, naming a year
 * no more than 50 years from the current one.
 */
package kd.epm.eb.cube.dimension.savevalidator;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * 财年保存校验器.
 */
public class YearMemberSaveValidator extends DimensionMemberSaveValidator{

    @Override
    public void validate() {
        super.validate();

    }

    @Override
    protected boolean numberCheck(List<QFilter> qFilters, DynamicObject member) {
        if (!super.numberCheck(qFilters,member)){
            return false;
        }
        // Edits skip both extra rules, so existing members are not re-checked against them.
        if (isedit) {
            return true;
        }
        String pnumber = member.getString("parent.number");
        String number = member.getString("number");
        // Lower-casing makes FY2030, Fy2030 and fy2030 all match. Because this rule runs first, an
        // FY-prefixed member directly under Year is rejected here and never reaches the level-3
        // rule.
        if ("Year".equals(pnumber) && number.toLowerCase(Locale.getDefault()).startsWith("fy")) {
            addErrorMessage(dataEntities, ResManager.loadKDString("一般财年不能以fy或FY开头。", "YearMemberSaveValidator_0", "epm-eb-cube", new Object[0]));
            return false;
        }
        return checkNumberLegal(member);
    }

    private boolean checkNumberLegal(DynamicObject member){
        String number = member.getString("number");
        if (member.getInt("level") == 3) {
            // With current year C, FY(C+50) and FY(C-50) pass, while FY(C+51), FY123 or ABCD all
            // fall through to the error below.
            if(number.matches("FY[\\d]{4}")){
                Calendar calendar = Calendar.getInstance();
                int cuYear = calendar.get(Calendar.YEAR);
                int rangeSize = 50;
                int year = Integer.parseInt(number.substring(2));
                if (year <= (cuYear + rangeSize) && year >= (cuYear - rangeSize)) {
                    return true;
                }
            }
            // Both a bad format and an out-of-range year end here with the same message.
            addErrorMessage(dataEntities, ResManager.loadKDString("标准财年编码必须以FY开始，以数字结束。", "YearMemberSaveValidator_1", "epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }
}
