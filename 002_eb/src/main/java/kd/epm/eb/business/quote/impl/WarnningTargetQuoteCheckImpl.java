/*
 * Finds the warning-target records whose entity entries use the given members of one dimension and
 * returns member ID to the set of warning-target IDs. getDataSet runs the join query in batches
 * and collects the raw rows; getResourceMap then groups those rows by member.
 */
package kd.epm.eb.business.quote.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.ICustomQuoteCheck;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.jetbrains.annotations.NotNull;

public class WarnningTargetQuoteCheckImpl implements ICustomQuoteCheck {
    @Override
    public Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam) {
        List<Map<String, Object>> rows = this.getDataSet(checkQuote.getMemberIds(), checkQuote.getDimensionId());
        // Members with no matching row are absent from the result rather than mapped to an empty
        // set.
        return rows.stream().collect(Collectors.groupingBy(k -> IDUtils.toLong(k.get("fmember")),
                Collectors.mapping(v -> IDUtils.toLong(v.get("fid")), Collectors.toSet())));
    }

    private List<Map<String, Object>> getDataSet(Set<Long> members, Long dimensionId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Without a dimension ID no query runs and the result is empty.
        if (IDUtils.isNull(dimensionId)) {
            return rows;
        }
        // Keeps each statement at no more than 5000 bound parameters: 12000 members run as three
        // queries of 5000, 5000 and 2000.
        List<List<Long>> partiton = Lists.partition(Arrays.asList(members.toArray(new Long[0])), 5000);
        for (List<Long> memberPartion : partiton) {
            // The dimension ID is written into the SQL text, while the member IDs are bound
            // through the generated placeholders.
            String sql = "select distinct fid,fmember from t_eb_warnningtarget a,t_eb_warnningtargetentity b where a.fentryid = b.fentryid and  b.fdimension = " +
                    dimensionId + " and b.fmember in ("
                    + SqlBatchUtils.getBatchParamsSql(memberPartion.size()) + ")";
            // Each DataSet is closed before the next batch runs.
            try (DataSet ds = DB.queryDataSet("WarnningTargetQuoteCheck", BgBaseConstant.epm, sql, memberPartion.toArray())) {
                rows.addAll(CommonServiceHelper.transDataSet(ds));
            }
        }
        return rows;
    }
}
