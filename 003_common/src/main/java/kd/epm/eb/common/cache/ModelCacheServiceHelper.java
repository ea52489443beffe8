/*
 * initModel queries the model row, its dimensions in dseq order, their views, the business model
 * view entries and the dataset dimension entries, and wires them into one Model; views and
 * datasets need the dimensions added first, and fillViews needs the views. Every query method is
 * static and works on a Model or Member passed in: tree picks the dimension's own tree or a view's
 * tree, the member is found there, then expand, filterCosmic and sorted shape the list. The only
 * shared state is the singleton and a comparator; no query result is kept between calls.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.LogStats;

/**
 * 模型缓存服务：从存储构建模型缓存（维度、视图、数据集、业务模型），并在成员树上做成员查询
 * （按编码/ID、按范围展开、偏移、上下级、同级）。
 * <p>
 * viewId 为 null 或 0 时查维度自身的成员树，否则查该视图的成员树。
 */
public class ModelCacheServiceHelper {
    private static final Log log = LogFactory.getLog(ModelCacheServiceHelper.class);

    /**
     * The only instance; initModel is the one instance method, the rest are static.
     */
    private static final ModelCacheServiceHelper instance = new ModelCacheServiceHelper();

    public static ModelCacheServiceHelper getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ build

    /**
     * Builds the model cache object from epm_model, epm_dimension, eb_dimensionview,
     * eb_businessmodel and eb_dataset. Members are read later, per dimension or view, on first use.
     * Returns null when the model does not exist.
     */
    public Model initModel(Long modelId) {
        // Progress lines are collected and written as one log entry at the end; a missing model
        // returns before anything is logged.
        LogStats stats = new LogStats("budget-model-init-log : ");
        stats.addInfo("begin initModel " + modelId);
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id,number,name,shownumber,reporttype,datasource.id",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (row == null) {
            return null;
        }
        Model model = new Model();
        model.setId(row.getLong("id"));
        String showNumber = row.getString("shownumber");
        // The displayed number prefers shownumber and falls back to number when it is null, while
        // the cube number always keeps number; an empty shownumber is not null and so is still
        // used.
        model.setNumber(showNumber != null ? showNumber : row.getString("number"));
        model.setCubeNumber(row.getString("number"));
        model.setName(row.getString("name"));
        model.setReportType(row.getString("reporttype"));
        model.setDataSourceId(row.getLong("datasource.id"));
        // The cube version comes from ModelCacheContext, read at build time.
        model.setVersion(ModelCacheContext.getCubeVersion(modelId));
        // The language of the current request goes into the model and every view, so the cache is
        // built for the caller's language.
        Lang lang = RequestContext.get().getLang();
        model.setLang(lang);

        QFilter modelFilter = new QFilter("model", "=", modelId);
        // Sorted by dseq, so dimensions are added to the model in that order.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,dseq,membermodel,fieldmapped,issysdimension,version",
                new QFilter[]{modelFilter}, "dseq");
        for (DynamicObject dim : dims) {
            Dimension dimension = new Dimension();
            dimension.setId(dim.getLong("id"));
            dimension.setNumber(dim.getString("number"));
            dimension.setName(dim.getString("name"));
            dimension.setShortNumber(dim.getString("shortnumber"));
            dimension.setSeq(dim.getInt("dseq"));
            dimension.setMemberModel(dim.getString("membermodel"));
            dimension.setFieldMapped(dim.getString("fieldmapped"));
            dimension.setPreset(dim.getBoolean("issysdimension"));
            dimension.setVersion(dim.getLong("version"));
            model.addDimension(dimension);
        }

        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview",
                "id,number,name,source,usage,version,viewgroup.id,dimension.id,baseview",
                new QFilter[]{modelFilter}, null);
        for (DynamicObject viewRow : views) {
            // Views are attached by dimension id; this needs the dimensions above, and a view of a
            // dimension not in the model is skipped.
            Dimension dimension = model.getDimension(viewRow.getLong("dimension.id"));
            if (dimension == null) {
                continue;
            }
            View view = new View();
            view.setId(viewRow.getLong("id"));
            view.setNumber(viewRow.getString("number"));
            view.setName(viewRow.getString("name"));
            view.setSource(viewRow.getString("source"));
            view.setUsage(viewRow.getString("usage"));
            view.setVersion(viewRow.getLong("version"));
            view.setViewGroupId(viewRow.getLong("viewgroup.id"));
            view.setBaseViewId(viewRow.getLong("baseview"));
            view.setViewLang(lang);
            // Each view keeps a link back to the model being built.
            view.setModel(model);
            dimension.addView(view);
        }

        // 业务模型：维度 -> 视图、视图组
        Map<Long, Map<String, Long>> busViews = new LinkedHashMap<>();
        Map<Long, Map<String, Long>> busGroups = new LinkedHashMap<>();
        // One row per view entry of a business model, so a business model appears once per
        // dimension it sets.
        DynamicObjectCollection busRows = QueryServiceHelper.query("eb_businessmodel",
                "id,viewentry.dimension,viewentry.view,viewentry.viewgroup", new QFilter[]{modelFilter}, null);
        for (DynamicObject busRow : busRows) {
            Long busId = busRow.getLong("id");
            // Both maps are made before the dimension check, so every business model gets an
            // entry, and later a BusModel, even when none of its rows name a known dimension.
            Map<String, Long> viewMap = busViews.computeIfAbsent(busId, k -> new LinkedHashMap<>());
            Map<String, Long> groupMap = busGroups.computeIfAbsent(busId, k -> new LinkedHashMap<>());
            Dimension dimension = model.getDimension(busRow.getLong("viewentry.dimension"));
            if (dimension == null) {
                continue;
            }
            long viewId = busRow.getLong("viewentry.view");
            long groupId = busRow.getLong("viewentry.viewgroup");
            // A 0 id means the entry chose no view or group, and then nothing is put for that
            // dimension.
            if (viewId != 0L) {
                viewMap.put(dimension.getNumber(), viewId);
            }
            if (groupId != 0L) {
                groupMap.put(dimension.getNumber(), groupId);
            }
        }

        // 数据集：维度按序号
        Map<Long, Dataset> datasets = new LinkedHashMap<>();
        // One row per dimension entry of a dataset; the first row of a dataset creates it, later
        // rows only add their dimension.
        DynamicObjectCollection dsRows = QueryServiceHelper.query("eb_dataset",
                "id,number,name,businessmodel.id,entryentity.datasetdim.id", new QFilter[]{modelFilter}, null);
        for (DynamicObject dsRow : dsRows) {
            Long dsId = dsRow.getLong("id");
            Dataset dataset = datasets.get(dsId);
            if (dataset == null) {
                dataset = new Dataset(dsId, dsRow.getString("number"));
                dataset.setName(dsRow.getString("name"));
                dataset.setBusModelId(dsRow.getLong("businessmodel.id"));
                datasets.put(dsId, dataset);
            }
            Dimension dimension = model.getDimension(dsRow.getLong("entryentity.datasetdim.id"));
            if (dimension != null) {
                dataset.addDimension(dimension);
            }
        }

        Map<Long, Set<String>> busDims = new HashMap<>();
        for (Dataset dataset : datasets.values()) {
            // The dataset's dimension numbers are stored as its dimension list and, mapped to ids
            // in the same order, as its id list.
            List<String> dimNumbers = dataset.getDimensions();
            dataset.setDimensionList(dimNumbers);
            List<Long> dimIds = new ArrayList<>(dimNumbers.size());
            for (String number : dimNumbers) {
                // The numbers come from dimensions found in the model above, so this lookup finds
                // each of them.
                dimIds.add(model.getDimension(number).getId());
            }
            dataset.setDimensionIdList(dimIds);
            // A dataset whose business model had no entry rows gets empty maps, so fillViews
            // chooses no views for it and falls back to default views only.
            Map<String, Long> busViewMap = busViews.getOrDefault(dataset.getBusModelId(), Collections.emptyMap());
            Map<String, Long> busGroupMap = busGroups.getOrDefault(dataset.getBusModelId(), Collections.emptyMap());
            fillViews(model, dimNumbers, busViewMap, busGroupMap, dataset::setViewMap, dataset::setIncludeBaseViewMap,
                    dataset::setViewGroupMap, dataset::setViewGroupViewsMap);
            // Passes the view map just filled to addViewIds; fillViews must run first or the map
            // is not yet set.
            dataset.addViewIds(dataset.getViewMap());
            Map<Long, List<Long>> groupViewsById = new LinkedHashMap<>();
            // The group views are keyed again by dimension id instead of number, for lookups by
            // id.
            for (Map.Entry<String, List<Long>> entry : dataset.getViewGroupViewsMap().entrySet()) {
                groupViewsById.put(model.getDimension(entry.getKey()).getId(), entry.getValue());
            }
            dataset.setViewGroupViewsMapByDimId(groupViewsById);
            model.addDataset(dataset);
            // Collects, per business model, the dimensions its datasets use; the BusModel loop
            // below uses this to narrow its dimension list.
            busDims.computeIfAbsent(dataset.getBusModelId(), k -> new LinkedHashSet<>()).addAll(dimNumbers);
        }

        for (Map.Entry<Long, Map<String, Long>> entry : busViews.entrySet()) {
            // One BusModel per business model found in the entry rows.
            BusModel busModel = new BusModel(entry.getKey());
            Set<String> used = busDims.get(entry.getKey());
            List<String> dimNumbers = new ArrayList<>();
            for (Dimension dimension : model.getDimension()) {
                // A business model with no dataset keeps every model dimension; one with datasets
                // keeps only the dimensions they use, still in model order: datasets using Entity
                // and Account narrow the list to those two.
                if (used == null || used.contains(dimension.getNumber())) {
                    dimNumbers.add(dimension.getNumber());
                }
            }
            busModel.setDimensionList(dimNumbers);
            // busGroups has an entry for every key of busViews, since both were filled together,
            // so get does not return null here.
            fillViews(model, dimNumbers, entry.getValue(), busGroups.get(entry.getKey()), busModel::setViewMap,
                    busModel::setIncludeBaseViewMap, busModel::setViewGroupMap, busModel::setViewGroupViewsMap);
            model.addBusModel(busModel);
        }
        stats.addInfo("dimension size = " + model.getDimension().size() + ", dataset size = " + datasets.size());
        stats.addInfo("end initModel.");
        log.info(stats.toString());
        return model;
    }

    /**
     * Lets fillViews write into a Dataset or a BusModel through method references without a shared
     * type.
     */
    private interface Setter<T> {
        void set(T value);
    }

    /**
     * View lookups of a business model (or of a dataset through its business model), for the
     * given dimensions: the chosen view, the chosen view or else the base view, the view group and
     * the views of that group.
     */
    private static void fillViews(Model model, List<String> dimNumbers, Map<String, Long> busViewMap,
                                  Map<String, Long> busGroupMap, Setter<Map<String, Long>> viewSetter,
                                  Setter<Map<String, Long>> includeBaseSetter, Setter<Map<String, Long>> groupSetter,
                                  Setter<Map<String, List<Long>>> groupViewsSetter) {
        Map<String, Long> viewMap = new LinkedHashMap<>();
        Map<String, Long> includeBase = new LinkedHashMap<>();
        Map<String, Long> groupMap = new LinkedHashMap<>();
        Map<String, List<Long>> groupViews = new LinkedHashMap<>();
        for (String number : dimNumbers) {
            Dimension dimension = model.getDimension(number);
            // Unknown dimensions and those listed in View.NoViewDimNums get no view entries at
            // all.
            if (dimension == null || View.NoViewDimNums.contains(number)) {
                continue;
            }
            Long viewId = busViewMap == null ? null : busViewMap.get(number);
            // A chosen view goes into both maps; otherwise the dimension's default view, when not
            // 0, goes only into includeBase. For Entity with chosen view 7 both maps get Entity:7;
            // with none and default 3, only includeBase gets Entity:3.
            if (viewId != null) {
                viewMap.put(number, viewId);
                includeBase.put(number, viewId);
            } else if (dimension.getDefaultViewId() != 0L) {
                includeBase.put(number, dimension.getDefaultViewId());
            }
            Long groupId = busGroupMap == null ? null : busGroupMap.get(number);
            if (groupId != null) {
                groupMap.put(number, groupId);
                List<Long> ids = new ArrayList<>();
                // Every view of the dimension whose group id equals the chosen group, in the order
                // of getViews(); a group with no views gives an empty list.
                for (View view : dimension.getViews().values()) {
                    if (groupId.equals(view.getViewGroupId())) {
                        ids.add(view.getId());
                    }
                }
                groupViews.put(number, ids);
            }
        }
        // The setters are called once, after the loop, and always with maps, which may be empty.
        viewSetter.set(viewMap);
        includeBaseSetter.set(includeBase);
        groupSetter.set(groupMap);
        groupViewsSetter.set(groupViews);
    }

    // ------------------------------------------------------------------ trees

    private static boolean noView(Long viewId) {
        return viewId == null || viewId == 0L;
    }

    private static AbstractTree tree(Dimension dimension, Long viewId) {
        if (dimension == null) {
            return null;
        }
        // No view means the dimension's own tree; otherwise whatever getView returns for the id,
        // and callers below treat a null tree as nothing found.
        return noView(viewId) ? dimension : dimension.getView(viewId);
    }

    private static AbstractTree tree(Model model, String dimensionNumber, Long viewId) {
        return model == null ? null : tree(model.getDimension(dimensionNumber), viewId);
    }

    /**
     * Orders members by their global sequence number, the tree order used by every *Sort method
     * and by expand.
     */
    private static final Comparator<Member> BY_TREE_ORDER = Comparator.comparingInt(Member::getGlobalSeq);

    private static List<Member> sorted(List<Member> members) {
        // Sorts in place and returns the same list, so callers pass lists they own.
        members.sort(BY_TREE_ORDER);
        return members;
    }

    private static List<Member> filterCosmic(List<Member> members, boolean includeCosmic) {
        // With includeCosmic the same list is returned; otherwise a new list without the
        // cosmic-invisible members, in the same order.
        if (includeCosmic) {
            return members;
        }
        List<Member> list = new ArrayList<>(members.size());
        for (Member member : members) {
            if (!member.isCosmicInvisible()) {
                list.add(member);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ members by number / id

    public static Map<Dimension, Collection<Member>> getMembers(Model model, Map<String, Collection<String>> dimAndMembers,
                                                               Map<String, Long> viewIds) {
        // Keys are Dimension objects in the order of dimAndMembers; unknown dimension numbers are
        // skipped, and a dimension missing from viewIds uses its own tree.
        Map<Dimension, Collection<Member>> result = new LinkedHashMap<>();
        if (dimAndMembers == null) {
            return result;
        }
        for (Map.Entry<String, Collection<String>> entry : dimAndMembers.entrySet()) {
            Dimension dimension = model.getDimension(entry.getKey());
            if (dimension != null) {
                Long viewId = viewIds == null ? null : viewIds.get(entry.getKey());
                result.put(dimension, getMembers(dimension, viewId, entry.getValue()));
            }
        }
        return result;
    }

    public static List<Member> getMembers(Model model, String dimensionNumber, Collection<String> memberNumbers) {
        return getMembers(model.getDimension(dimensionNumber), null, memberNumbers);
    }

    public static List<Member> getMembers(Model model, String dimensionNumber, Long viewId, Collection<String> memberNumbers) {
        return getMembers(model.getDimension(dimensionNumber), viewId, memberNumbers);
    }

    /**
     * Members found by number, in the order of the numbers; unknown numbers are skipped.
     */
    public static List<Member> getMembers(Dimension dimension, Long viewId, Collection<String> memberNumbers) {
        List<Member> list = new ArrayList<>();
        AbstractTree tree = tree(dimension, viewId);
        // A missing tree or a null number list gives an empty list.
        if (tree == null || memberNumbers == null) {
            return list;
        }
        for (String number : memberNumbers) {
            Member member = tree.getMember(number);
            if (member != null) {
                list.add(member);
            }
        }
        return list;
    }

    public static List<Member> getMembers(Model model, String dimensionNumber, Long viewId, List<Long> memberIds) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        // Lookup by ids is left to the tree; a missing dimension or view gives an empty list.
        return tree == null ? new ArrayList<>(0) : tree.getMemberByIds(memberIds);
    }

    public static List<Member> getMembers(Model model, String dimensionNumber) {
        return getMembers(model, dimensionNumber, (Long) null);
    }

    public static List<Member> getMembers(Model model, String dimensionNumber, Long viewId) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        // A copy, so the caller may change the list without touching the tree.
        return tree == null ? new ArrayList<>(0) : new ArrayList<>(tree.getAllMembers());
    }

    public static List<Member> getMembers(Model model, String dimensionNumber, Long viewId, boolean isFlat) {
        return getMembers(model, dimensionNumber, viewId);
    }

    /**
     * Members of the dimension at the given level.
     */
    public static List<Member> getMembers(Model model, String dimensionNumber, int level) {
        List<Member> list = new ArrayList<>();
        // Only the dimension's own tree is searched, not a view.
        for (Member member : getMembers(model, dimensionNumber)) {
            if (member.getLevel() == level) {
                list.add(member);
            }
        }
        return list;
    }

    public static Map<String, Member> getMemberMap(Model model, String dimensionNumber) {
        return getMemberMap(model, dimensionNumber, null);
    }

    public static Map<String, Member> getMemberMap(Model model, String dimensionNumber, Long viewId) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        // A missing tree gives an empty map; otherwise an ordered copy of the tree's
        // number-to-member map.
        return tree == null ? new HashMap<>(0) : new LinkedHashMap<>(tree.getAllMemberMap());
    }

    public static Member getMember(Model model, String dimensionNumber, String memberNumber) {
        return getMember(model, dimensionNumber, null, memberNumber);
    }

    public static Member getMember(Model model, String dimensionNumber, Long viewId, String memberNumber) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        return tree == null ? null : tree.getMember(memberNumber);
    }

    public static Member getMember(Model model, String dimensionNumber, Long memberId) {
        return getMember(model, dimensionNumber, null, memberId);
    }

    public static Member getMember(Model model, String dimensionNumber, Long viewId, Long memberId) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        return tree == null ? null : tree.getMember(memberId);
    }

    public static Member getMemberByShowNumber(Model model, String dimensionNumber, Long viewId, String showNumber) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        if (tree == null || showNumber == null) {
            return null;
        }
        // A linear scan over all members; the first with the same show number wins.
        for (Member member : tree.getAllMembers()) {
            if (showNumber.equals(member.getShowNumber())) {
                return member;
            }
        }
        return null;
    }

    public static Member getRootMember(Model model, String dimensionNumber, Long viewId) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        List<Member> roots = tree == null ? null : tree.getRootMember();
        // A tree with several roots yields the first one only; a missing tree or no root gives
        // null.
        return roots == null || roots.isEmpty() ? null : roots.get(0);
    }

    /**
     * A member of a view found by its view-member row id (vid).
     */
    public static Member getMemberByVid(Model model, String dimensionNumber, Long viewId, Long vid) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        if (tree == null || vid == null) {
            return null;
        }
        for (Member member : tree.getAllMembers()) {
            // Members that are not ViewMember are passed over; the first whose vid equals the
            // given one wins.
            if (member instanceof ViewMember && vid.equals(((ViewMember) member).getVid())) {
                return member;
            }
        }
        return null;
    }

    /**
     * The views to search for a member of any view: those of the business model's view group
     * first, then the other views of the dimension.
     */
    private static List<Long> anyViews(Model model, Long busModelId, Dimension dimension) {
        // The LinkedHashSet drops repeats and keeps first places: business model view 5, group
        // views [5, 6] and dimension views [4, 5, 6] give [5, 6, 4].
        Set<Long> ids = new LinkedHashSet<>();
        if (busModelId != null && busModelId != 0L) {
            Long viewId = model.getViewByBusModelAndDimNumber(busModelId, dimension.getNumber());
            if (viewId != null) {
                ids.add(viewId);
            }
            List<Long> groupViews = model.getViewsByBusModelAndDimNumber(busModelId, dimension.getNumber());
            if (groupViews != null) {
                ids.addAll(groupViews);
            }
        }
        // Every view of the dimension ends the list, so a member is found even outside the
        // business model's views.
        ids.addAll(dimension.getViewList());
        return new ArrayList<>(ids);
    }

    /**
     * The member of the dimension's own tree, else the first view (see anyViews) holding it.
     */
    public static Member getMemberByAnyView(Model model, Long busModelId, String dimensionNumber, String memberNumber) {
        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension == null) {
            return null;
        }
        // The dimension's own tree is tried before any view.
        Member member = dimension.getMember(memberNumber);
        if (member != null) {
            return member;
        }
        for (Long viewId : anyViews(model, busModelId, dimension)) {
            member = dimension.getMember(viewId, memberNumber);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    public static Member getMemberByAnyView(Model model, Long busModelId, String dimensionNumber, Long memberId) {
        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension == null) {
            return null;
        }
        // Same search as the number form, by member id.
        Member member = dimension.getMember(memberId);
        if (member != null) {
            return member;
        }
        for (Long viewId : anyViews(model, busModelId, dimension)) {
            member = dimension.getMember(viewId, memberId);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    /**
     * The member in the dimension's tree (view id 0) and in every view that holds it.
     */
    public static List<Pair<Member, Long>> getMemberByAnyViewPair(Model model, Long busModelId, String dimensionNumber,
                                                                  String memberNumber, boolean includeCosmic) {
        List<Pair<Member, Long>> pairs = new ArrayList<>();
        Dimension dimension = model.getDimension(dimensionNumber);
        if (dimension == null) {
            return pairs;
        }
        Member member = dimension.getMember(memberNumber);
        // The dimension tree's hit is paired with 0, and each view hit with its view id;
        // cosmic-invisible members are dropped unless includeCosmic. A member held by the tree and
        // views 5 and 6 gives three pairs, (m,0), (m,5) and (m,6), each member being the object
        // from that tree.
        if (member != null && (includeCosmic || !member.isCosmicInvisible())) {
            pairs.add(Pair.onePair(member, 0L));
        }
        for (Long viewId : anyViews(model, busModelId, dimension)) {
            member = dimension.getMember(viewId, memberNumber);
            if (member != null && (includeCosmic || !member.isCosmicInvisible())) {
                pairs.add(Pair.onePair(member, viewId));
            }
        }
        return pairs;
    }

    /**
     * Note the argument order: dimension number before business model id, unlike the other
     * getMemberByAnyView forms.
     */
    public static List<Member> getMemberByAnyView(Model model, String dimensionNumber, Long busModelId, String memberNumber, int range) {
        Member member = getMemberByAnyView(model, busModelId, dimensionNumber, memberNumber);
        if (member == null) {
            return new ArrayList<>(0);
        }
        // Cosmic-invisible members are always dropped here, with no flag to keep them.
        return filterCosmic(expand(member, range, 0), false);
    }

    /**
     * The text value of each member of the dimension that has one (the rate kept in the member's
     * datatype), keyed by member id, for the member and the members below it.
     */
    public static Map<Long, String> getMemberRate(Model model, String dimensionNumber, Long memberId) {
        Map<Long, String> rates = new LinkedHashMap<>();
        Dimension dimension = model.getDimension(dimensionNumber);
        Member member = dimension == null ? null : dimension.getMember(memberId);
        if (member != null) {
            // iterate visits the member itself as well as all members below it.
            member.iterate(m -> {
                if (m.getDatatype() != null) {
                    rates.put(m.getId(), m.getDatatype());
                }
            });
        }
        return rates;
    }

    // ------------------------------------------------------------------ ranges

    /**
     * Expands a member by a range (RangeEnum): the member only, direct children, all
     * descendants, siblings, detail (leaf) or non-detail descendants, descendants down to
     * rangeLevel generations, or ancestors; the *_EXCLUDE forms leave the member itself out.
     * Members come back in tree order.
     */
    public static List<Member> expand(Member member, int range, int rangeLevel) {
        List<Member> list = new ArrayList<>();
        if (member == null) {
            return list;
        }
        // A value that getRangeByVal maps to null is treated as ONLY, giving just the member.
        RangeEnum rangeEnum = RangeEnum.getRangeByVal(range);
        if (rangeEnum == null) {
            rangeEnum = RangeEnum.ONLY;
        }
        switch (rangeEnum) {
            case DIRECTSUB:
                list.add(member);
                list.addAll(member.getChildren());
                break;
            case DIRECTSUB_EXCLUDE:
                list.addAll(member.getChildren());
                break;
            case ALL:
                member.iterate(list::add);
                break;
            case ALL_EXCLUDE:
                member.iterateNoRoot(list::add);
                break;
            case PEERS:
                // View 0 makes getBrother use the member's own tree, so siblings are taken from
                // whichever tree holds the member.
                list.addAll(getBrother(0L, member, true));
                break;
            case PEERS_EXCLUDE:
                list.addAll(getBrother(0L, member, false));
                break;
            case ALL_DETAIL:
                // Leaves at or below the member, so a leaf member comes back alone.
                member.iterate(m -> {
                    if (m.isLeaf()) {
                        list.add(m);
                    }
                });
                break;
            case ALL_DETAIL_INCLUDE:
                // The member always comes first, then the leaves below it; iterateNoRoot skips the
                // member, so a leaf member is not listed twice.
                list.add(member);
                member.iterateNoRoot(m -> {
                    if (m.isLeaf()) {
                        list.add(m);
                    }
                });
                break;
            case ALL_NOTDETAIL:
                member.iterateNoRoot(m -> {
                    if (!m.isLeaf()) {
                        list.add(m);
                    }
                });
                break;
            case LEVEL:
                // With rangeLevel 2 this gives the member, its children and its grandchildren;
                // rangeLevel 0 gives the member alone.
                list.add(member);
                addLevels(member, rangeLevel, list);
                break;
            case LEVEL_EXCLUDE:
                addLevels(member, rangeLevel, list);
                break;
            case ANCESTOR:
                // Ancestors of the member in its own tree; sorting below puts them in tree order,
                // not nearest first.
                list.addAll(getParents(0L, member, true));
                break;
            case ANCESTOR_EXCLUDE:
                list.addAll(getParents(0L, member, false));
                break;
            default:
                list.add(member);
                break;
        }
        // Every case is sorted by global sequence, so the order built above does not survive.
        return sorted(list);
    }

    private static void addLevels(Member member, int levels, List<Member> list) {
        // Depth-first: each child is added and then its own children up to levels-1 more
        // generations; 0 or less adds nothing.
        if (levels <= 0) {
            return;
        }
        for (Member child : member.getChildren()) {
            list.add(child);
            addLevels(child, levels - 1, list);
        }
    }

    public static List<Member> getMember(Model model, String dimensionNumber, String memberNumber, int range) {
        // View 0 selects the dimension's own tree.
        return getMember(model, dimensionNumber, 0L, memberNumber, range, 0, false);
    }

    public static List<Member> getMember(Model model, String dimensionNumber, Long viewId, String memberNumber, int range) {
        return getMember(model, dimensionNumber, viewId, memberNumber, range, 0, false);
    }

    public static List<Member> getMember(Model model, String dimensionNumber, Long viewId, String memberNumber, int range,
                                         int rangeLevel, boolean includeCosmic) {
        Member member = getMember(model, dimensionNumber, viewId, memberNumber);
        // An unknown member number gives null, which expand turns into an empty list.
        return filterCosmic(expand(member, range, rangeLevel), includeCosmic);
    }

    public static List<Member> getMemberSort(Model model, String dimensionNumber, Long viewId, String memberNumber, int range,
                                             int rangeLevel, boolean includeCosmic) {
        // A fresh sorted copy of the expanded list.
        return sorted(new ArrayList<>(getMember(model, dimensionNumber, viewId, memberNumber, range, rangeLevel, includeCosmic)));
    }

    public static List<Member> getMemberById(Model model, Dimension dimension, Long viewId, Long memberId, int range,
                                             int rangeLevel, boolean includeCosmic) {
        AbstractTree tree = tree(dimension, viewId);
        // The member is found by id in the dimension tree or view; a missing tree or member gives
        // an empty list.
        Member member = tree == null ? null : tree.getMember(memberId);
        return filterCosmic(expand(member, range, rangeLevel), includeCosmic);
    }

    public static List<Member> getMemberById(Model model, Dimension dimension, Long viewId, Long memberId, int range,
                                             boolean includeCosmic) {
        // rangeLevel 0, so the LEVEL ranges give the member alone or nothing.
        return getMemberById(model, dimension, viewId, memberId, range, 0, includeCosmic);
    }

    // ------------------------------------------------------------------ tree navigation

    public static List<Member> getChildren(Member member, boolean includeSelf) {
        // Despite the name, all descendants are collected, not just direct children; includeSelf
        // adds the member itself. The list keeps iterate's order.
        List<Member> list = new ArrayList<>();
        if (includeSelf) {
            member.iterate(list::add);
        } else {
            member.iterateNoRoot(list::add);
        }
        return list;
    }

    public static List<Member> getAllChildrenSort(Member member, boolean includeSelf) {
        return sorted(getChildren(member, includeSelf));
    }

    public static List<Member> getDirect(Member member) {
        // Only the direct children, copied so the caller can change the list.
        return new ArrayList<>(member.getChildren());
    }

    public static List<Member> getDirectSort(Member member) {
        return sorted(getDirect(member));
    }

    public static List<Member> getNotDetailChildren(Member member) {
        List<Member> list = new ArrayList<>();
        // Non-leaf members strictly below the member; the member itself is never included.
        member.iterateNoRoot(m -> {
            if (!m.isLeaf()) {
                list.add(m);
            }
        });
        return list;
    }

    public static List<Member> getNotDetailChildrenSort(Member member) {
        return sorted(getNotDetailChildren(member));
    }

    public static List<Member> getDetailChildren(Member member) {
        List<Member> list = new ArrayList<>();
        // Leaves strictly below the member, so a leaf member gives an empty list, unlike getLeaf.
        member.iterateNoRoot(m -> {
            if (m.isLeaf()) {
                list.add(m);
            }
        });
        return list;
    }

    public static List<Member> getDetailChildrenSort(Member member) {
        return sorted(getDetailChildren(member));
    }

    /**
     * The leaf members at or below the member (the member itself when it is a leaf).
     */
    public static List<Member> getLeaf(Member member) {
        List<Member> list = new ArrayList<>();
        // Unlike getDetailChildren this includes the member, so a leaf member gives a one-element
        // list.
        member.iterate(m -> {
            if (m.isLeaf()) {
                list.add(m);
            }
        });
        return list;
    }

    public static List<Member> getLeafSort(Member member) {
        return sorted(getLeaf(member));
    }

    public static List<String> getLeafOfNums(Member member) {
        // Numbers of getLeaf's members in its unsorted order; getLeafOfNumsSort gives them in tree
        // order.
        List<String> numbers = new ArrayList<>();
        for (Member m : getLeaf(member)) {
            numbers.add(m.getNumber());
        }
        return numbers;
    }

    public static List<String> getLeafOfNumsSort(Member member) {
        List<String> numbers = new ArrayList<>();
        for (Member m : getLeafSort(member)) {
            numbers.add(m.getNumber());
        }
        return numbers;
    }

    public static List<Member> getNoLeaf(Member member) {
        List<Member> list = new ArrayList<>();
        // Non-leaf members at or below the member, the member included when it is not a leaf.
        member.iterate(m -> {
            if (!m.isLeaf()) {
                list.add(m);
            }
        });
        return list;
    }

    public static List<Member> getNoLeafSort(Member member) {
        return sorted(getNoLeaf(member));
    }

    /**
     * The member as it stands in the given view (by number); the member itself without a view.
     */
    private static Member inView(Long viewId, Member member) {
        // With no view, or a member without a dimension, the member is used as is; otherwise its
        // counterpart in the view is found by number, and a missing view or number gives null.
        if (member == null || noView(viewId) || member.getDimension() == null) {
            return member;
        }
        View view = member.getDimension().getView(viewId);
        return view == null ? null : view.getMember(member.getNumber());
    }

    public static Member getParent(Long viewId, Member member) {
        Member m = inView(viewId, member);
        // The parent within the view's tree, which can differ from the parent in the dimension's
        // own tree.
        return m == null ? null : m.getParent();
    }

    /**
     * All ancestors from the nearest upwards (the parent and its forebears); with hasSelf the member
     * itself comes first.
     */
    public static List<Member> getParents(Long viewId, Member member, boolean hasSelf) {
        List<Member> list = new ArrayList<>();
        Member m = inView(viewId, member);
        if (m != null && hasSelf) {
            list.add(m);
        }
        Member parent = m == null ? null : m.getParent();
        // For D under C under B under root A, hasSelf false gives [C, B, A] and hasSelf true gives
        // [D, C, B, A].
        while (parent != null) {
            list.add(parent);
            parent = parent.getParent();
        }
        return list;
    }

    /**
     * Like getParents, from the root downwards.
     */
    public static List<Member> getParentsByOrder(Long viewId, Member member, boolean hasSelf) {
        List<Member> list = getParents(viewId, member, hasSelf);
        // Reversed in place, so [C, B, A] becomes [A, B, C].
        Collections.reverse(list);
        return list;
    }

    public static List<Member> getBrother(Long viewId, Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>();
        // The member is first resolved in the view; a view without it gives an empty list.
        Member m = inView(viewId, member);
        if (m == null) {
            return list;
        }
        Member parent = m.getParent();
        // A root has no siblings: the list holds the member only when includeSelf is set, else it
        // is empty.
        if (parent == null) {
            if (includeSelf) {
                list.add(m);
            }
            return list;
        }
        for (Member child : parent.getChildren()) {
            // Siblings are compared by identity with the member found in the view, which is why
            // inView runs first.
            if (includeSelf || child != m) {
                list.add(child);
            }
        }
        return list;
    }

    public static List<Member> getBrotherSort(Long viewId, Member member, boolean includeSelf) {
        return sorted(getBrother(viewId, member, includeSelf));
    }

    // ------------------------------------------------------------------ levels and offsets

    private static List<Member> levelMembers(AbstractTree tree, int level, boolean sortByNumber) {
        List<Member> list = new ArrayList<>();
        // Scans every member of the tree for the level, so cost grows with the tree's size.
        for (Member member : tree.getAllMembers()) {
            if (member.getLevel() == level) {
                list.add(member);
            }
        }
        if (sortByNumber) {
            // Number order is text order, so "10" sorts before "9".
            list.sort(Comparator.comparing(Member::getNumber));
        }
        return list;
    }

    /**
     * The members at the same level as the given member, in tree order (or by number).
     */
    public static List<Member> getLevelMembers(Model model, String dimensionNumber, String memberNumber, Long viewId, boolean sortByNumber) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        // The level is taken from the given member, then all members at that level are listed, the
        // member among them.
        Member member = tree == null ? null : tree.getMember(memberNumber);
        if (member == null) {
            return new ArrayList<>(0);
        }
        return levelMembers(tree, member.getLevel(), sortByNumber);
    }

    public static List<Member> getLevelMembers(Model model, String dimensionNumber, Integer level, Long viewId, boolean sortByNumber) {
        // A missing tree or a null level gives an empty list.
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        if (tree == null || level == null) {
            return new ArrayList<>(0);
        }
        return levelMembers(tree, level, sortByNumber);
    }

    /**
     * Position of the member among the level members, or -1.
     */
    public static int getMemberIndex(Model model, List<Member> levelMembers, String dimensionNumber, String memberNumber,
                                     Long viewId, boolean sortByNumber) {
        // A list passed in is used as is; null computes the member's level list from the tree
        // chosen by viewId.
        List<Member> members = levelMembers != null ? levelMembers
                : getLevelMembers(model, dimensionNumber, memberNumber, viewId, sortByNumber);
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getNumber().equals(memberNumber)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The member offset steps away from the given member among the members of its level; null
     * when the position falls outside.
     */
    public static Member getMemberOffset(Model model, String dimensionNumber, String memberNumber, int offset, boolean sortByNumber) {
        // Always the dimension's own tree, since no view is passed.
        List<Member> members = getLevelMembers(model, dimensionNumber, memberNumber, null, sortByNumber);
        int index = getMemberIndex(model, members, dimensionNumber, memberNumber, null, sortByNumber);
        return offsetOf(members, index, offset);
    }

    /**
     * As above, with the level members and the member's index already known (index -1 looks the
     * position up).
     */
    public static Member getMemberOffset(Model model, String dimensionNumber, String memberNumber, int offset, boolean sortByNumber,
                                         List<Member> levelMembers, int index) {
        if (levelMembers == null) {
            // Without a level list the index is ignored and everything is looked up again.
            return getMemberOffset(model, dimensionNumber, memberNumber, offset, sortByNumber);
        }
        if (index < 0) {
            index = getMemberIndex(model, levelMembers, dimensionNumber, memberNumber, null, sortByNumber);
        }
        return offsetOf(levelMembers, index, offset);
    }

    private static Member offsetOf(List<Member> members, int index, int offset) {
        if (index < 0) {
            return null;
        }
        // With index 3 and offset -2 the target is 1; with 4 members and index 3, offset 1 gives
        // 4, outside, so null.
        int target = index + offset;
        return target >= 0 && target < members.size() ? members.get(target) : null;
    }

    /**
     * The member offset steps away among the members of the given level; a member above that
     * level starts from its first descendant at the level, a member below from its ancestor there.
     */
    public static Member getMemberOffsetByLevel(Model model, String dimensionNumber, Long viewId, String memberNumber, int offset,
                                                boolean sortByNumber, int level) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        Member member = tree == null ? null : tree.getMember(memberNumber);
        if (member == null) {
            return null;
        }
        // Larger levels lie deeper: a member deeper than the wanted level climbs to its ancestor
        // there.
        while (member != null && member.getLevel() > level) {
            member = member.getParent();
        }
        // A member above the level descends through first children; if a branch ends before the
        // level, the result is null.
        while (member != null && member.getLevel() < level) {
            member = member.getChildren().isEmpty() ? null : member.getChildren().get(0);
        }
        if (member == null) {
            return null;
        }
        List<Member> members = levelMembers(tree, level, sortByNumber);
        // indexOf finds the member in the level list; -1 there makes offsetOf return null.
        return offsetOf(members, members.indexOf(member), offset);
    }

    /**
     * The members between the two (both included) among the members of their level; with sort the
     * two may be given in either order.
     */
    public static List<Member> getMemberBetween(Model model, String dimensionNumber, String startNumber, String endNumber, boolean sort) {
        // The list is the start member's level, so an end member on another level is not found and
        // the result is empty.
        List<Member> members = getLevelMembers(model, dimensionNumber, startNumber, null, false);
        int start = getMemberIndex(model, members, dimensionNumber, startNumber, null, false);
        int end = getMemberIndex(model, members, dimensionNumber, endNumber, null, false);
        if (start < 0 || end < 0) {
            return new ArrayList<>(0);
        }
        // Reversed ends: start index 5 and end 2 give members 2 to 5 when sort is set, and an
        // empty list when it is not.
        if (start > end) {
            if (!sort) {
                return new ArrayList<>(0);
            }
            int tmp = start;
            start = end;
            end = tmp;
        }
        // A copy of the sublist, so changes to the result do not reach the level list.
        return new ArrayList<>(members.subList(start, end + 1));
    }

    // ------------------------------------------------------------------ budget period maps

    private static final int YEAR_LEVEL = 2;

    private static Member yearOf(Member member) {
        Member m = member;
        // Climbs from the member to level 2; a member above that level, such as the root, gives
        // null.
        while (m != null && m.getLevel() > YEAR_LEVEL) {
            m = m.getParent();
        }
        return m != null && m.getLevel() == YEAR_LEVEL ? m : null;
    }

    /**
     * Budget period member number to the numbers of the member and all members below it.
     */
    public static Map<String, Set<String>> getBpMemberSetMap(Model model) {
        Map<String, Set<String>> map = new HashMap<>();
        // Only the BudgetPeriod dimension's own tree; each member maps to itself and every member
        // below it, so a year whose only children are Q1 and Q2 maps to {year, Q1, Q2} and a leaf
        // maps to just itself.
        for (Member member : getMembers(model, "BudgetPeriod")) {
            Set<String> numbers = new LinkedHashSet<>();
            member.iterate(m -> numbers.add(m.getNumber()));
            map.put(member.getNumber(), numbers);
        }
        return map;
    }

    /**
     * Budget period member number to the number of its year (the member under the root).
     */
    public static Map<String, String> getBpMemberYearMap(Model model) {
        Map<String, String> map = new HashMap<>();
        for (Member member : getMembers(model, "BudgetPeriod")) {
            // Members above year level have no year and are left out of the map.
            Member year = yearOf(member);
            if (year != null) {
                map.put(member.getNumber(), year.getNumber());
            }
        }
        return map;
    }

    /**
     * From the year of the member, the year offset steps away; then within that year the period
     * whose number ends as definePeriod does (the year itself when definePeriod is empty).
     */
    public static Member getMemberOffsetByYearOffset(Model model, String dimensionNumber, Long viewId, String memberNumber,
                                                     int offset, String definePeriod) {
        AbstractTree tree = tree(model, dimensionNumber, viewId);
        Member year = yearOf(tree == null ? null : tree.getMember(memberNumber));
        if (year == null) {
            return null;
        }
        List<Member> years = levelMembers(tree, YEAR_LEVEL, false);
        // The offset steps among all level-2 members: year Y2 with offset -1 gives Y1, and a step
        // past the first or last year gives null.
        Member target = offsetOf(years, years.indexOf(year), offset);
        if (target == null || definePeriod == null || definePeriod.isEmpty()) {
            return target;
        }
        // A one-element array holds the result, since the lambda cannot assign a local variable;
        // the null check keeps the first match in iterate order.
        Member[] found = new Member[1];
        target.iterate(m -> {
            // The year itself is skipped; a member matches by exact number or by a number ending
            // in a dot and definePeriod, so "Q1" finds "Y2.Q1".
            if (found[0] == null && m != target && (m.getNumber().equals(definePeriod) || m.getNumber().endsWith("." + definePeriod))) {
                found[0] = m;
            }
        });
        // null when nothing under the target year matches.
        return found[0];
    }
}
