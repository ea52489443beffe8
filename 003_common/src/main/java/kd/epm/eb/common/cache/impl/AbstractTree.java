/*
 * Keeps the members of one dimension or view tree in memory and indexes them by id, by number, by
 * root and in depth-first order. A subclass's init loads the member list and hands it to
 * buildMemberTree, which links parents and children and fills every index through walk. The member
 * lookups other than getRefMember call init before reading, so init runs on every such call. Names
 * in other languages are read lazily, one language at a time, by initMemberLang, which
 * Member.getName calls. reBuilder drops all indexes and clears the init flag so the next lookup
 * loads again.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 成员树基类：维度与视图共用的成员索引（按ID、按编码）、根成员、长编码和多语言名称
 */
public abstract class AbstractTree extends BaseCache {
    private static final long serialVersionUID = 4563086322107342567L;
    protected static final Log log = LogFactory.getLog(AbstractTree.class);

    /**
     * Separator between the numbers in a long number; for example, root A with child B gives
     * "A!B".
     */
    public static final String LONGNUMBER_SPLIT = "!";

    private Long version = 0L;
    public void setVersion(Long version) {
        this.version = version;
    }
    public Long getVersion() {
        return version;
    }

    private final Date createTime = new Date();
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * volatile, so a thread reading isInit sees a flag set by the thread that built the tree.
     */
    private volatile boolean init = false;
    protected void setInit(boolean init) {
        this.init = init;
    }
    public boolean isInit() {
        return init;
    }

    /** 成员名称所用的语言 */
    private Lang lang = null;
    protected void setLang(Lang lang) {
        this.lang = lang;
    }
    public Lang getLang() {
        return lang;
    }

    /** 本树（维度/视图）各语言的名称 */
    private Map<Lang, String> names = null;
    public Map<Lang, String> getNames() {
        return names;
    }
    public void addName(Lang lang, String name) {
        // A null language is ignored, since ConcurrentHashMap also rejects null keys.
        if (lang == null) {
            return;
        }
        if (names == null) {
            names = new ConcurrentHashMap<>(4);
        }
        // A null name is stored as "" because ConcurrentHashMap rejects null values.
        names.put(lang, name == null ? "" : name);
    }

    /** 已加载成员名称的语言 */
    private final Set<Lang> memberLangs = new HashSet<>(4);

    /**
     * Roots sorted by seq; buildMemberTree replaces this list and reBuilder resets it to empty.
     */
    private List<Member> root = Collections.emptyList();
    /**
     * These are volatile because reBuilder swaps in new instances while other threads may read
     * them; buildMemberTree instead clears and refills the existing instances.
     */
    private volatile Map<Long, Member> refMember = new LinkedHashMap<>();
    private volatile Map<String, Member> refNumMember = new LinkedHashMap<>();
    private volatile List<Member> members = new ArrayList<>();

    protected abstract void init();

    protected void afterInit() {
    }

    protected Member createMember() {
        return new Member();
    }

    protected abstract String getEntityNumber();

    protected abstract long getModelId();

    protected abstract long getDimensionId();

    /**
     * The dimension that the members of this tree belong to.
     */
    protected abstract Dimension getTreeDimension();

    public abstract String getDimNum();

    /**
     * Columns that initMemberLang reads; a subclass may override this, but each row must still
     * carry id and name.
     */
    protected String getFields() {
        return "id,name";
    }

    /**
     * Filter for initMemberLang: only the rows of this tree's model and dimension.
     */
    protected QFBuilder getBuilder() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.add("dimension", "=", getDimensionId());
        return builder;
    }

    /**
     * The first member added for a number keeps it. In buildMemberTree that is the first in
     * depth-first order, so a member with a duplicate number is reachable only by id.
     */
    protected void addRefNumMember(Member member) {
        if (member != null && member.getNumber() != null) {
            refNumMember.putIfAbsent(member.getNumber(), member);
        }
    }

    /**
     * Links the members by parentId (0 or an unknown parent makes a root), orders children by seq,
     * then walks the tree from the roots: long numbers ("root!child!grandchild"), leaf flags and the
     * global sequence (depth-first order, used as a bit index by permission caches).
     */
    protected void buildMemberTree(List<Member> list, LogStats stats) {
        // The indexes are cleared in place, so unmodifiable views handed out earlier see the
        // rebuild as it happens.
        refMember.clear();
        refNumMember.clear();
        members.clear();
        root = Collections.emptyList();
        Dimension dimension = getTreeDimension();
        Map<Long, Member> byId = new LinkedHashMap<>(list.size() * 2);
        for (Member member : list) {
            // Each member is reset before linking, so stale links from an earlier build, or the
            // parent stubs from Member.of, are dropped.
            member.setDimension(dimension);
            member.setTree(this);
            member.clearChildren();
            member.setParent(null);
            // With duplicate ids, the later member in the list replaces the earlier one as the
            // parent that children link to.
            byId.put(member.getId(), member);
        }
        List<Member> roots = new ArrayList<>(2);
        for (Member member : list) {
            Long parentId = member.getParentId();
            Member parent = parentId == null ? null : byId.get(parentId);
            // A member that names itself as parent becomes a root rather than its own child. For
            // example, parentId 0 is never a key in byId, so that member becomes a root.
            if (parent == null || parent == member) {
                roots.add(member);
            } else {
                member.setParent(parent);
                parent.addChild(member);
            }
        }
        // Children are sorted only after every link exists, so their order does not depend on the
        // list order; List.sort is stable, so equal seq keeps list order.
        Comparator<Member> bySeq = Comparator.comparingInt(Member::getSeq);
        for (Member member : list) {
            member.sortChildren(bySeq);
        }
        roots.sort(bySeq);
        // The order in which roots are walked fixes the global sequence. For example, root A (seq
        // 1) with child C, and root B (seq 2), give A=0, C=1, B=2.
        for (Member r : roots) {
            walk(r, null);
        }
        root = roots;
        if (stats != null) {
            stats.addInfo("root size = " + roots.size());
        }
    }

    private void walk(Member member, Member parent) {
        // A parent is walked before its children, so its long number is already set when a child
        // reads it here.
        member.setLongNumber(parent == null ? member.getNumber() : parent.getLongNumber() + LONGNUMBER_SPLIT + member.getNumber());
        member.setLeaf(member.getChildren().isEmpty());
        // The next free index in members, so globalSeq equals the member's position in
        // getAllMembers.
        member.setGlobalSeq(members.size());
        members.add(member);
        // A duplicate id keeps the first member reached.
        refMember.putIfAbsent(member.getId(), member);
        addRefNumMember(member);
        for (Member child : member.getChildren()) {
            walk(child, member);
        }
    }

    /**
     * Loads the member names of another language from the member entity (getFields/getBuilder),
     * once per language.
     */
    public void initMemberLang(Lang lang) {
        // There is nothing to load for no language, or for the language whose names are already
        // the base names.
        if (lang == null || lang == this.lang) {
            return;
        }
        synchronized (memberLangs) {
            // The language is marked before the query runs. A concurrent caller therefore returns
            // at once, possibly before the names arrive, and a failed query is not retried until
            // reBuilder clears the set.
            if (!memberLangs.add(lang)) {
                return;
            }
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberLang", getEntityNumber(), getFields(),
                getBuilder().toArrays(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    // Rows whose id is not in the tree are ignored.
                    Member member = refMember.get(row.getLong("id"));
                    if (member != null) {
                        member.addName(lang, row.getString("name"));
                    }
                }
            }
        } catch (Throwable ex) {
            // The failure is only logged; members without a name in that language then fall back
            // to their base name in getName.
            log.error("init member lang error.", ex);
        }
    }

    /**
     * Members keyed by id, as built so far (no loading, so it can be read while building).
     */
    public Map<Long, Member> getRefMember() {
        // Read-only view of the live map, so it also shows the contents of later builds.
        return Collections.unmodifiableMap(refMember);
    }

    public List<Member> getRootMember() {
        init();
        return Collections.unmodifiableList(root);
    }

    public Member getMember(String number) {
        if (number == null) {
            return null;
        }
        init();
        return refNumMember.get(number);
    }

    public Member getMember(Long id) {
        if (id == null) {
            return null;
        }
        init();
        return refMember.get(id);
    }

    /** the members of the numbers, in the numbers' order; null for a number that has no member */
    public List<Member> getMember(Collection<String> numbers) {
        // Each number goes through getMember, so a null number or an unknown number both yield a
        // null entry.
        List<Member> members = new ArrayList<>(numbers == null ? 0 : numbers.size());
        if (numbers != null) {
            for (String number : numbers) {
                members.add(getMember(number));
            }
        }
        return members;
    }

    public List<Member> getMemberByIds(Collection<Long> ids) {
        List<Member> list = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            // init runs only when ids are given; unknown ids are skipped here, unlike
            // getMember(Collection), which keeps nulls.
            init();
            for (Long id : ids) {
                Member member = refMember.get(id);
                if (member != null) {
                    list.add(member);
                }
            }
        }
        return list;
    }

    /**
     * All members in tree order (parents before their children, siblings by seq).
     */
    public List<Member> getAllMembers() {
        init();
        return Collections.unmodifiableList(members);
    }

    /**
     * Members keyed by number.
     */
    public Map<String, Member> getAllMemberMap() {
        init();
        return Collections.unmodifiableMap(refNumMember);
    }

    public List<Member> getLeafMembers() {
        init();
        List<Member> leafs = new ArrayList<>();
        for (Member member : members) {
            if (member.isLeaf()) {
                leafs.add(member);
            }
        }
        return leafs;
    }

    /**
     * The numbers of the leaf members at or below the given members (a leaf given stays itself),
     * each once, in tree order; numbers not in the tree are skipped.
     */
    public List<String> getLeaf(Collection<String> numbers) {
        init();
        // The set drops duplicates and keeps the order in which leaves are first seen: the order
        // of the given numbers, then depth-first below each. For example, with A over leaves B and
        // C, numbers [C, A] give [C, B].
        java.util.Set<String> leafs = new java.util.LinkedHashSet<>();
        if (numbers != null) {
            for (String number : numbers) {
                Member member = refNumMember.get(number);
                if (member != null) {
                    // A given leaf visits only itself, so it is kept as it is.
                    member.iterate(m -> {
                        if (m.isLeaf()) {
                            leafs.add(m.getNumber());
                        }
                    });
                }
            }
        }
        return new ArrayList<>(leafs);
    }

    public int getMemberSize() {
        init();
        return members.size();
    }

    /**
     * Drops the loaded members so the next access reads them again.
     */
    public synchronized void reBuilder() {
        // New containers are swapped in rather than cleared, so views handed out earlier keep
        // showing the old members.
        setInit(false);
        synchronized (memberLangs) {
            memberLangs.clear();
        }
        refMember = new LinkedHashMap<>();
        refNumMember = new LinkedHashMap<>();
        members = new ArrayList<>();
        root = Collections.emptyList();
    }
}
