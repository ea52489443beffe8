/*
 * Finds which distribution schemes reference given budget members by reading the
 * epbs_mc_scheme_detail entity through queryDataSet. queryQuote filters by model, strategy number
 * and member ids, and builds a map from each member id (bizid) to the ids of the schemes that use
 * it. queryViewQuote only checks whether any member-strategy detail row whose bizid is not 0
 * belongs to the given view. Both methods can narrow rows to a view by checking that config starts
 * with the view id followed by "!". Any failure is rethrown as a RuntimeException.
 */
package kd.epm.eb.business.erp.quote;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ErpDisSchemeQuote {

    public static Map<Long, Set<Long>> queryQuote(Long model, String strategynum, Long viewId, Set<Long> ebMembers) {
        Map<Long, Set<Long>> rst = new HashMap<>(16);
        try {
            // A null model, a blank strategy number or no members returns an empty, mutable map
            // without querying.
            if (IDUtils.isNull(model) || StringUtils.isEmpty(strategynum) || ebMembers == null || ebMembers.isEmpty()) {
                return rst;
            }
            // Member ids are split into chunks of at most 1000 so each "in" condition stays
            // bounded. For example, 2500 members run three queries of 1000, 1000 and 500 ids, all
            // merged into one result map.
            List<List<Long>> partions = Lists.partition(new ArrayList<>(ebMembers), 1000);
            for (List<Long> partition : partions) {
                QFilter qFilter = new QFilter("scheme.model", "=", model);
                qFilter.and("strategynum", "=", strategynum);
                qFilter.and("bizid", "in", partition);
                try (DataSet ds = queryDataSet("queryErpQuote", "epbs_mc_scheme_detail", "scheme.id,bizid,config", qFilter.toArray(), null)) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        // config is prefixed with "<viewId>!"
                        if (IDUtils.isNotNull(viewId) && (row.getString("config") == null || !row.getString("config").startsWith(viewId + "!"))) {
                            continue;
                        }
                        // A member used by several schemes gets one set that holds every scheme
                        // id, and a repeated scheme id is stored once.
                        rst.computeIfAbsent(row.getLong("bizid"), k -> new HashSet<>(1)).add(row.getLong("scheme.id"));
                    }
                }
            }
        } catch (Throwable e) {
            // Throwable also covers errors raised while closing the DataSet. They are wrapped
            // unchecked, so callers do not declare them.
            throw new RuntimeException(e);
        }
        return rst;
    }

    public static DataSet queryDataSet(String algokey, String entityName, String selectProperties, QFilter[] qfilter, String orderby) {
        return QueryServiceHelper.queryDataSet(algokey, entityName, selectProperties, qfilter, orderby);
    }

    public static boolean queryViewQuote(Long model, Long viewId) {
        try {
            QFilter qFilter = new QFilter("scheme.model", "=", model);
            qFilter.and("strategynum", "=", EbStrategyEnum.MEMBER.getNumber());
            // Rows with a bizid of 0 are excluded, so only details bound to a real member count.
            qFilter.and("bizid", "!=", 0L);
            try (DataSet ds = queryDataSet("queryErpQuote", "epbs_mc_scheme_detail", "scheme.id,bizid,config", qFilter.toArray(), null)) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    // With a null viewId every row is skipped. The method then reads the whole
                    // result and returns false.
                    if (!IDUtils.isNotNull(viewId) || row.getString("config") == null || !row.getString("config").startsWith(viewId + "!")) {
                        continue;
                    }
                    // Stops at the first matching row, because the caller only needs to know
                    // whether any reference exists.
                    return true;
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return false;
    }

}
