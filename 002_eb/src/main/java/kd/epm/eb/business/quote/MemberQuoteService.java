package kd.epm.eb.business.quote;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.impl.ErpDisSchemeQuoteCheckImpl;
import kd.epm.eb.business.quote.impl.ReportQuoteCheckImpl;
import kd.epm.eb.business.quote.impl.WarnningTargetQuoteCheckImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The member-reference service ("epm"/"eb"/"MemberQuoteService"): which resources reference which
 * members, kept in t_eb_memberquote (one row per model, dimension, member and member type) and
 * t_eb_memberquoteentry (one row per referencing resource: its kind and id), and whether a member is
 * referenced, by those rows and by the resource kinds that find their own references.
 */
public class MemberQuoteService {

    /** The resource kinds that find their own references, with the kind of the resource ids each gives. */
    private static final Map<ICustomQuoteCheck, MemberQuoteResourceEnum> CUSTOM_CHECKS = new LinkedHashMap<>(4);

    static {
        // The three instances are shared by every call, and each is called in this order. The kind
        // each maps to labels its ids in the message.
        CUSTOM_CHECKS.put(new ReportQuoteCheckImpl(), MemberQuoteResourceEnum.Template);
        CUSTOM_CHECKS.put(new WarnningTargetQuoteCheckImpl(), MemberQuoteResourceEnum.WARNNINGTARGT);
        CUSTOM_CHECKS.put(new ErpDisSchemeQuoteCheckImpl(), MemberQuoteResourceEnum.DisScheme);
    }

    /**
     * The quotes become the references of their resources: what these resources referenced before is
     * dropped first.
     */
    public void save(List<MemberQuoteDao> quotes) {
        // All earlier references of every resource in the list are deleted first, grouped by
        // resource kind. A resource saved again with fewer members loses the rest, and a quote
        // with no member ids only clears its resource.
        quotes.stream().collect(Collectors.groupingBy(q -> q.getResource().getType(),
                Collectors.mapping(MemberQuoteDao::getResourceId, Collectors.toSet()))).forEach(this::delete);
        // Entries are [quote id, kind, resource id] lists, which compare by content. A resource
        // naming the same member twice, or a repeated quote, gives one entry row.
        Set<List<Object>> entries = new LinkedHashSet<>(16);
        for (MemberQuoteDao quote : quotes) {
            for (Long memberId : quote.getMemberIds()) {
                // One t_eb_memberquote row per model, dimension, member and member type. It is
                // reused when found and inserted only when the select returns no row.
                Object[] key = {quote.getModelId(), quote.getDimensionId(), memberId, quote.getMemberType().getType()};
                Long quoteId = DB.query(BgBaseConstant.epm, "select fid from t_eb_memberquote where fmodelid = ? and fdimensionid = ? and fmemberid = ? and ftype = ?",
                        key, rs -> rs.next() ? rs.getLong(1) : null);
                if (quoteId == null) {
                    quoteId = ID.genLongId();
                    DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, ftype) values (?, ?, ?, ?, ?)",
                            quoteId, key[0], key[1], key[2], key[3]);
                }
                // fsourcetype is stored as a string. delete and checkQuoteResult compare it in the
                // same String.valueOf form.
                entries.add(Arrays.asList(quoteId, String.valueOf(quote.getResource().getType()), quote.getResourceId()));
            }
        }
        // Entry rows are written after every quote row they point to exists, one insert per entry.
        entries.forEach(e -> DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquoteentry (fentryid, fquoteid, fsourcetype, fsourceid) values (?, ?, ?, ?)",
                ID.genLongId(), e.get(0), e.get(1), e.get(2)));
    }

    /**
     * Drops the references of the resources of a kind ({@link MemberQuoteResourceEnum#getType()}), and the
     * members that no resource references any more.
     */
    public void delete(int resourceType, Collection<Long> resourceIds) {
        // With null or empty ids nothing is deleted, and the orphan cleanup below is skipped too.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_eb_memberquoteentry where fsourcetype = ?", String.valueOf(resourceType));
        sql.append(" and ").appendIn("fsourceid", resourceIds);
        DB.execute(BgBaseConstant.epm, sql);
        // Drops every quote row that no entry points to, in all models, not only the rows of these
        // resources.
        DB.execute(BgBaseConstant.epm, "delete from t_eb_memberquote where fid not in (select fquoteid from t_eb_memberquoteentry)");
    }

    /**
     * Whether the member (with its descendants in the view, option "checkChild") is referenced, and the
     * message naming the members and the resources that reference them. Options: "viewId" (the view,
     * else the dimension's own tree), "checkChild", "excludeViewMember" (view members do not count),
     * "checkReport" (report templates, counted unless false).
     */
    public Pair<Boolean, String> checkQuoteResult(Long modelId, Long dimensionId, Long memberId, MemberTypeEnum memberType,
                                                  Map<String, Object> options) {
        // With no "viewId" option, 0 is used, meaning the dimension's own tree.
        Long viewId = options.get("viewId") == null ? 0L : IDUtils.toLong(options.get("viewId"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionId);
        // The member itself is always checked and stays first. Descendants already in the set are
        // not added twice.
        Set<Long> memberIds = new LinkedHashSet<>(Collections.singleton(memberId));
        // Descendants are added only when checkChild is Boolean.TRUE and the dimension is found in
        // the model cache.
        if (Boolean.TRUE.equals(options.get("checkChild")) && dimension != null) {
            modelCache.getMember(dimension.getNumber(), viewId, memberId, RangeEnum.ALL.getIndex()).forEach(m -> memberIds.add(m.getId()));
        }
        // member id -> resource kind -> resource ids
        Map<Long, Map<MemberQuoteResourceEnum, Set<Long>>> quotes = new LinkedHashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select m.fmemberid, n.fsourcetype, n.fsourceid from t_eb_memberquote m, t_eb_memberquoteentry n where m.fid = n.fquoteid"
                + " and m.fmodelid = ? and m.fdimensionid = ? and m.ftype = ?", modelId, dimensionId, memberType.getType());
        sql.append(" and ").appendIn("m.fmemberid", memberIds);
        // Filters only the stored entries. The custom checks below still report their own
        // references.
        if (Boolean.TRUE.equals(options.get("excludeViewMember"))) {
            sql.append(" and n.fsourcetype <> ?", String.valueOf(MemberQuoteResourceEnum.ViewMember.getType()));
        }
        try (DataSet ds = DB.queryDataSet("checkMemberQuote", BgBaseConstant.epm, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // fsourcetype comes back as a string and is parsed to int. A non-numeric value
                // throws NumberFormatException.
                addQuote(quotes, row.getLong("fmemberid"), MemberQuoteResourceEnum.getEnumByIndex(Integer.parseInt(row.getString("fsourcetype"))),
                        Collections.singleton(row.getLong("fsourceid")));
            }
        }
        // Report templates are searched unless the option is exactly Boolean.FALSE; a missing
        // option counts as true.
        CheckQuote checkQuote = new CheckQuote(modelId, dimensionId, viewId, memberIds, memberType, !Boolean.FALSE.equals(options.get("checkReport")));
        // Each custom check gets an empty parameter array. Its ids merge into the stored ones for
        // the same member and kind.
        CUSTOM_CHECKS.forEach((check, resource) -> check.getResourceMap(checkQuote, new Object[0])
                .forEach((id, resourceIds) -> addQuote(quotes, id, resource, resourceIds)));
        // Nothing referenced gives false with an empty message.
        if (quotes.isEmpty()) {
            return Pair.of(false, "");
        }
        StringBuilder where = new StringBuilder();
        for (Map.Entry<Long, Map<MemberQuoteResourceEnum, Set<Long>>> quote : quotes.entrySet()) {
            // Shows the member number when the member is found in the view, else its id. Example:
            // "m1：kindA[r1,r2]、kindB[r3]；m2：kindA[r4]".
            Member member = dimension == null ? null : modelCache.getMember(dimension.getNumber(), viewId, quote.getKey());
            where.append(where.length() > 0 ? "；" : "").append(member == null ? quote.getKey() : member.getNumber()).append("：")
                    .append(quote.getValue().entrySet().stream().map(e -> e.getKey().getName() + "[" + numbers(e.getKey(), e.getValue()) + "]")
                            .collect(Collectors.joining("、")));
        }
        return Pair.of(true, ResManager.loadKDString("成员已被引用：%s", "MemberQuoteService_0", "epm-eb-business", where.toString()));
    }

    private static void addQuote(Map<Long, Map<MemberQuoteResourceEnum, Set<Long>>> quotes, Long memberId,
                                 MemberQuoteResourceEnum resource, Set<Long> resourceIds) {
        // The EnumMap lists kinds in enum order whichever source found them first. The sets keep
        // each resource id once.
        quotes.computeIfAbsent(memberId, k -> new EnumMap<>(MemberQuoteResourceEnum.class))
                .computeIfAbsent(resource, k -> new LinkedHashSet<>()).addAll(resourceIds);
    }

    /** The numbers of the resources, or their ids where a resource has no number. */
    private static String numbers(MemberQuoteResourceEnum resource, Set<Long> ids) {
        // Runs one query per member and kind. An id with no row, or with an empty number, is shown
        // as the id.
        Map<Long, String> numbers = new HashMap<>(ids.size());
        QueryServiceHelper.query(resource.getEntityNumber(), "id,number", new QFilter("id", "in", ids).toArray())
                .forEach(o -> numbers.put(o.getLong("id"), o.getString("number")));
        return ids.stream().map(id -> StringUtils.isEmpty(numbers.get(id)) ? String.valueOf(id) : numbers.get(id))
                .collect(Collectors.joining(","));
    }
}
