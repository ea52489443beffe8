package kd.epm.eb.common.utils.period;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Moves a budget period member by a number of periods of its own level, as MDX Lead does: years
 * (FY2024), half years (FY2024.HF1), quarters (FY2024.Q1) and months (FY2024.M01). A positive lead
 * moves forward, a negative one back, crossing years: FY2024.M01 with lead -1 is FY2023.M12.
 */
public final class PeriodLeadUtils {

    private static final Pattern PERIOD = Pattern.compile("FY(\\d+)(?:\\.(M|Q|HF)(\\d+))?");

    private PeriodLeadUtils() {
    }

    /**
     * The lead of a data row: an integer such as "-1", "0" or "+2"; blank means 0.
     */
    public static int parse(String lead) {
        // Null, empty and all-space leads all mean no move.
        if (lead == null || lead.trim().isEmpty()) {
            return 0;
        }
        String text = lead.trim();
        if (text.startsWith("+")) {
            text = text.substring(1);
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // The message shows the lead as passed in, untrimmed.
            throw new KDBizException(ResManager.loadResFormat("期间偏移量%1不是整数。", "PeriodLeadUtils_0", "epm-eb-common", new Object[] {lead}));
        }
    }

    /**
     * The period number lead periods from the given one at the same level; the number itself when the
     * lead is 0 or the number is not a budget period of the forms above.
     */
    public static String get(String period, int lead) {
        // A lead of 0 gives back the same text unchanged, even for a period that is not of the
        // forms above.
        if (period == null || lead == 0) {
            return period;
        }
        Matcher matcher = PERIOD.matcher(period);
        if (!matcher.matches()) {
            return period;
        }
        int year = Integer.parseInt(matcher.group(1));
        String type = matcher.group(2);
        if (type == null) {
            return "FY" + (year + lead);
        }
        String digits = matcher.group(3);
        int count = "M".equals(type) ? 12 : ("Q".equals(type) ? 4 : 2);
        // The period becomes one running index over all years. FY2024.M01 with lead -1 gives 2024
        // * 12 + 1 - 1 - 1 = 24287, so year 2023 and month 11 + 1 = 12.
        int index = year * count + Integer.parseInt(digits) - 1 + lead;
        // floorDiv and floorMod, unlike / and %, keep seq within 1..count even when the index
        // falls below zero.
        int newYear = Math.floorDiv(index, count);
        int seq = Math.floorMod(index, count) + 1;
        StringBuilder seqText = new StringBuilder(String.valueOf(seq));
        // The result is zero-padded to the width of the input sequence, so FY2024.M09 + 1 gives
        // FY2024.M10 and FY2024.M01 - 1 keeps two digits.
        while (seqText.length() < digits.length()) {
            seqText.insert(0, '0');
        }
        return "FY" + newYear + "." + type + seqText;
    }
}
