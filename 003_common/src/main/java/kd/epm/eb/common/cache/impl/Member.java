/*
 * One node of a dimension or view member tree, holding the member's attributes together with its
 * parent and child links. Member.of turns saved member rows into unlinked members. It reads only
 * the properties that each row's entity type has, and gives each member a parent stub that carries
 * only an id and a number. AbstractTree.buildMemberTree then resets those links and sets the
 * dimension, tree, children, leaf flag, long number and global sequence. The traversals visit
 * children depth first, each member before its descendants. getName uses the owning tree to load
 * names in the request's language the first time they are needed.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.epm.eb.common.enums.MemberSourceEnum;

/**
 * 维度成员：维度（或视图）成员树上的一个节点
 */
public class Member extends BaseCache {
    private static final long serialVersionUID = -2093571327766317335L;

    /**
     * parentId is what buildMemberTree links by; parent is the linked member, or the stub that
     * Member.of creates.
     */
    private Long parentId = null;
    private Member parent = null;
    /**
     * Stays null until a first child is added; getChildren returns an empty list for null.
     */
    private List<Member> children = null;
    private Dimension dimension = null;
    /**
     * transient, so a deserialized member has no tree and getName returns its base name.
     */
    private transient AbstractTree tree = null;

    private String showNumber = null;
    private String simpleName = null;
    private String longNumber = null;
    private String aggType = null;
    private String storageType = null;
    private int level = 0;
    private Long creator = null;
    private String source = null;
    private boolean disable = false;
    private boolean enable = true;
    /**
     * Stays true unless a row or a tree build says otherwise; buildMemberTree sets it from whether
     * the member has children.
     */
    private boolean leaf = true;
    private String datatype = null;
    private boolean hasAgg = false;
    private String use = null;
    private boolean noLeafStorage = false;
    private String accountDirection = null;
    private Long datasetId = null;
    private boolean hasPeriodDistribution = false;
    private String auditTrailUse = null;
    private Long refViewId = null;
    /**
     * Stays -1 until buildMemberTree places the member.
     */
    private int globalSeq = -1;
    /**
     * Names in languages other than the tree's, filled by the tree's initMemberLang.
     */
    private Map<Lang, String> names = null;

    public Member() {
        super();
    }

    /**
     * Members from saved member rows (the member entity's DynamicObjects), each with its parent
     * linked as a member holding the parent's id and number; isAccount also reads the account
     * fields (direction and dataset).
     */
    public static List<Member> of(List<DynamicObject> objs, boolean isAccount) {
        // A null input gives an empty list.
        List<Member> members = new ArrayList<>(objs == null ? 0 : objs.size());
        if (objs == null) {
            return members;
        }
        for (DynamicObject obj : objs) {
            Member member = new Member();
            member.setId(obj.getLong("id"));
            member.setNumber(obj.getString("number"));
            member.setName(obj.getString("name"));
            // Only properties declared by the row's entity type are read, so a row queried with
            // fewer fields keeps the field defaults. For example, without enable the member stays
            // enabled, and without isleaf it stays a leaf.
            if (has(obj, "shownumber")) {
                member.setShowNumber(obj.getString("shownumber"));
            }
            if (has(obj, "simplename")) {
                member.setSimpleName(obj.getString("simplename"));
            }
            if (has(obj, "longnumber")) {
                member.setLongNumber(obj.getString("longnumber"));
            }
            if (has(obj, "aggoprt")) {
                member.setAggType(obj.getString("aggoprt"));
            }
            if (has(obj, "storagetype")) {
                member.setStorageType(obj.getString("storagetype"));
            }
            if (has(obj, "level")) {
                member.setLevel(obj.getInt("level"));
            }
            // dseq becomes seq, which buildMemberTree uses to sort siblings and roots.
            if (has(obj, "dseq")) {
                member.setSeq(obj.getInt("dseq"));
            }
            if (has(obj, "membersource")) {
                member.setSource(obj.getString("membersource"));
            }
            if (has(obj, "isleaf")) {
                member.setLeaf(obj.getBoolean("isleaf"));
            }
            if (has(obj, "disable")) {
                member.setDisable(obj.getBoolean("disable"));
            }
            if (has(obj, "enable")) {
                member.setEnable(obj.getBoolean("enable"));
            }
            if (has(obj, "storagenodetail")) {
                member.setNoLeafStorage(obj.getBoolean("storagenodetail"));
            }
            if (has(obj, "parent")) {
                DynamicObject parentObj = obj.getDynamicObject("parent");
                if (parentObj != null) {
                    // The parent is a new stub, not the parent's own Member, so only getParentId
                    // and getParentNumber carry meaning until a tree build links the real parent.
                    Member parent = new Member();
                    parent.setId(parentObj.getLong("id"));
                    parent.setNumber(parentObj.getString("number"));
                    member.setParentId(parent.getId());
                    member.setParent(parent);
                }
            }
            if (isAccount) {
                if (has(obj, "drcrdirect")) {
                    member.setAccountDirection(obj.getString("drcrdirect"));
                }
                if (has(obj, "dataset")) {
                    DynamicObject dataset = obj.getDynamicObject("dataset");
                    // A row without a dataset sets datasetId to null.
                    member.setDatasetId(dataset == null ? null : dataset.getLong("id"));
                }
            }
            members.add(member);
        }
        return members;
    }

    private static boolean has(DynamicObject obj, String prop) {
        // Checks the entity type's declared properties, not whether the row holds a value.
        return obj.getDataEntityType().getProperties().containsKey(prop);
    }

    public Long getParentId() {
        return parentId;
    }
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Member getParent() {
        return parent;
    }
    public void setParent(Member parent) {
        this.parent = parent;
    }

    /** The number of the parent member, null for a root. */
    public String getParentNumber() {
        return parent == null ? null : parent.getNumber();
    }

    public List<Member> getChildren() {
        // Returns a read-only view, so children change only through addChild, setChildren,
        // clearChildren or sortChildren.
        return children == null ? Collections.emptyList() : Collections.unmodifiableList(children);
    }
    public void setChildren(List<Member> children) {
        // The list is copied, so later changes to the caller's list do not reach this member.
        this.children = children == null ? null : new ArrayList<>(children);
    }
    public void addChild(Member child) {
        if (child == null) {
            return;
        }
        if (children == null) {
            children = new ArrayList<>(4);
        }
        children.add(child);
    }
    protected void clearChildren() {
        children = null;
    }
    protected void sortChildren(Comparator<Member> comparator) {
        if (children != null && children.size() > 1) {
            children.sort(comparator);
        }
    }

    /** Same as getChildrenNotWithCosmic. */
    public List<Member> getChildren(boolean notWithCosmic) {
        return getChildrenNotWithCosmic(notWithCosmic);
    }

    /**
     * Children, leaving out those of an invisible source (COSMIC_INVISIBLE) when notWithCosmic is true.
     */
    public List<Member> getChildrenNotWithCosmic(boolean notWithCosmic) {
        if (!notWithCosmic) {
            return getChildren();
        }
        List<Member> list = new ArrayList<>(getChildren().size());
        for (Member child : getChildren()) {
            if (!child.isCosmicInvisible()) {
                list.add(child);
            }
        }
        return list;
    }

    public boolean isCosmicInvisible() {
        return MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(source);
    }

    /**
     * Visits this member and then all members below it, depth first.
     */
    public void iterate(Consumer<Member> consumer) {
        // Recursion depth grows with the depth of the tree below this member.
        consumer.accept(this);
        iterateNoRoot(consumer);
    }

    /**
     * Visits all members below this one, depth first, without this one.
     */
    public void iterateNoRoot(Consumer<Member> consumer) {
        for (Member child : getChildren()) {
            child.iterate(consumer);
        }
    }

    /**
     * This member and all members below it, depth first.
     */
    public List<Member> getAllMembers() {
        List<Member> list = new ArrayList<>();
        iterate(list::add);
        return list;
    }

    /**
     * The leaf members of the subtree under this member (this member itself when it is a leaf).
     */
    public List<Member> getLeaf() {
        List<Member> list = new ArrayList<>();
        iterate(m -> {
            if (m.isLeaf()) {
                list.add(m);
            }
        });
        return list;
    }

    public int getAllChildCount() {
        int count = 0;
        for (Member child : getChildren()) {
            // Each child adds itself plus its own count. For example, a member whose one child has
            // two leaf children gives 1 + 2 = 3.
            count += 1 + child.getAllChildCount();
        }
        return count;
    }

    public Dimension getDimension() {
        return dimension;
    }
    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    protected AbstractTree getTree() {
        return tree;
    }
    protected void setTree(AbstractTree tree) {
        this.tree = tree;
    }

    /** The view or dimension whose tree holds this member. */
    public AbstractTree getViewOrDim() {
        return tree;
    }

    /**
     * The name in the language of the current request; another language's names are loaded once
     * from the member entity of the tree the member belongs to.
     */
    @Override
    public String getName() {
        // The tree is read once into a local, so the checks and the load use the same tree.
        AbstractTree t = this.tree;
        // Without a tree, a tree language or a request context there is nothing to compare
        // against, so the base name is used.
        if (t == null || t.getLang() == null || RequestContext.get() == null) {
            return super.getName();
        }
        Lang lang = RequestContext.get().getLang();
        if (lang == null || lang == t.getLang()) {
            return super.getName();
        }
        // Only a missing entry triggers a load, and the tree loads each language once. A member
        // that the rows did not cover therefore stays without an entry and falls back to its base
        // name.
        if (names == null || !names.containsKey(lang)) {
            t.initMemberLang(lang);
        }
        String name = names == null ? null : names.get(lang);
        // A stored empty string, from a null name in the row, is returned as it is and not
        // replaced by the base name.
        return name != null ? name : super.getName();
    }
    public void addName(Lang lang, String name) {
        if (lang == null) {
            return;
        }
        if (names == null) {
            names = new ConcurrentHashMap<>(4);
        }
        // A null name is stored as "" because ConcurrentHashMap rejects null values.
        names.put(lang, name == null ? "" : name);
    }

    public String getShowNumber() {
        return showNumber;
    }
    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getSimpleName() {
        return simpleName;
    }
    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getLongNumber() {
        return longNumber;
    }
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /**
     * Names of the members from the root down to this one, joined with "_".
     */
    public String getLongName() {
        Member p = getParent();
        // Recurses up the parent links; for example, A over B over C gives "A_B_C".
        return p == null ? getName() : p.getLongName() + "_" + getName();
    }

    /**
     * The long name from the given ancestors (root first, as getParentsByOrder gives them) and this
     * member, joined with "_".
     */
    public String getLongName(List<Member> parentsByOrder) {
        StringBuilder sb = new StringBuilder();
        if (parentsByOrder != null) {
            for (Member p : parentsByOrder) {
                // Null entries and this member itself are skipped, so a list that already ends
                // with this member does not repeat its name.
                if (p != null && p != this) {
                    sb.append(p.getName()).append('_');
                }
            }
        }
        return sb.append(getName()).toString();
    }

    public String getAggType() {
        return aggType;
    }
    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    public String getStorageType() {
        return storageType;
    }
    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public int getLevel() {
        return level;
    }
    public void setLevel(Integer level) {
        // A null level becomes 0.
        this.level = level == null ? 0 : level;
    }

    public Long getCreator() {
        return creator;
    }
    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }

    public boolean isDisable() {
        return disable;
    }
    public void setDisable(Boolean disable) {
        // null means not disabled.
        this.disable = disable != null && disable;
    }

    /** 1 for a disabled member, 0 otherwise: sorts enabled members first. */
    public int disableToInt() {
        return disable ? 1 : 0;
    }

    public boolean isEnable() {
        return enable;
    }
    public void setEnable(Boolean enable) {
        // null means enabled, matching the field's default.
        this.enable = enable == null || enable;
    }

    public boolean isLeaf() {
        return leaf;
    }
    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getDatatype() {
        return datatype;
    }
    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean hasAgg() {
        return hasAgg;
    }
    public void setHasAgg(Boolean hasAgg) {
        this.hasAgg = hasAgg != null && hasAgg;
    }

    public String getUse() {
        return use;
    }
    public void setUse(String use) {
        this.use = use;
    }

    public boolean isNoLeafStorage() {
        return noLeafStorage;
    }
    public void setNoLeafStorage(Boolean noLeafStorage) {
        this.noLeafStorage = noLeafStorage != null && noLeafStorage;
    }

    public String getAccountDirection() {
        return accountDirection;
    }
    public void setAccountDirection(String accountDirection) {
        this.accountDirection = accountDirection;
    }

    public Long getDatasetId() {
        return datasetId;
    }
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public boolean hasPeriodDistribution() {
        return hasPeriodDistribution;
    }
    public void setHasPeriodDistribution(Boolean hasPeriodDistribution) {
        this.hasPeriodDistribution = hasPeriodDistribution != null && hasPeriodDistribution;
    }

    public String getAuditTrailUse() {
        return auditTrailUse;
    }
    public void setAuditTrailUse(String auditTrailUse) {
        this.auditTrailUse = auditTrailUse;
    }

    public Long getRefViewId() {
        return refViewId;
    }
    public void setRefViewId(Long refViewId) {
        this.refViewId = refViewId;
    }

    /**
     * A member of a view that points at another view (refview) is an analysis member.
     */
    public boolean isAnalyzeMember() {
        // A refViewId of 0 counts as no view, just as null does.
        return refViewId != null && refViewId != 0L;
    }

    /**
     * Position of the member in its tree, in depth-first order; -1 when not in a built tree.
     */
    public int getGlobalSeq() {
        return globalSeq;
    }
    protected void setGlobalSeq(int globalSeq) {
        this.globalSeq = globalSeq;
    }

    @Override
    public String toString() {
        return getNumber();
    }

    /**
     * This member and the members below it that sit at the given level, in tree order, in a new
     * list the caller may change.
     */
    public List<Member> getLevelMembers(int level) {
        List<Member> members = new java.util.ArrayList<>();
        iterate(m -> {
            // Compares the level field as loaded, which Member.of takes from the row's level and
            // buildMemberTree leaves unchanged, not the member's depth in the tree.
            if (m.getLevel() == level) {
                members.add(m);
            }
        });
        return members;
    }
}
