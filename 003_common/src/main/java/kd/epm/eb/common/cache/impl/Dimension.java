package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.dimension.DimensionUtils;

/**
 * 多维模型的维度：维度成员树与其成员视图
 */
public class Dimension extends AbstractDimension {
    private static final long serialVersionUID = 4271931474561271522L;

    public static final String NONE_SUFFIX = "None";

    public Dimension() {
        super();
    }

    public static boolean hasSimpleName(String memberModel) {
        return DimensionUtils.hasSimpleName(memberModel);
    }

    /** Whether members of the dimension of this number carry a disable attribute. */
    public static boolean hasDisable(String dimNumber) {
        return DimensionUtils.hasDisable(dimNumber);
    }

    /** Whether this is a user-defined dimension (its members kept in the user-defined member tree). */
    public boolean hasUserDefinedDim() {
        return kd.epm.eb.common.utils.BgDimensionServiceHelper.hasUserDefinedDimension(this);
    }

    private String noneNumber = null;
    /**
     * The "none" member of the dimension: set explicitly, else the short number followed by "None".
     */
    public String getNoneNumber() {
        if (noneNumber != null) {
            return noneNumber;
        }
        // For example, a short number "Entity" gives "EntityNone". Setting the number back to null
        // returns to this derived form.
        return getShortNumber() + NONE_SUFFIX;
    }
    public void setNoneNumber(String noneNumber) {
        this.noneNumber = noneNumber;
    }

    /**
     * Insertion order is kept. getViewList, getViewMember and the first-match search in
     * getDefaultViewId follow the order in which views were added.
     */
    private final Map<Long, View> views = new LinkedHashMap<>();

    public void addView(View view) {
        // Views with no id are dropped without notice. A view added again with the same id
        // replaces the earlier entry. The view's model is filled in only when it has none of its
        // own.
        if (view != null && view.getId() != null) {
            view.setDimension(this);
            if (view.getModel() == null) {
                view.setModel(getModel());
            }
            views.put(view.getId(), view);
        }
    }

    public Map<Long, View> getViews() {
        // This is a read-only wrapper over the live map, so views added later show through it.
        return Collections.unmodifiableMap(views);
    }

    public List<Long> getViewList() {
        // This returns a copy that the caller may change.
        return new ArrayList<>(views.keySet());
    }

    public View getView(Long viewId) {
        if (viewId == null) {
            return null;
        }
        return views.get(viewId);
    }

    /**
     * The base view (source "1") of the dimension, or 0 when it has none.
     */
    public Long getDefaultViewId() {
        // The first base view in insertion order wins. 0 rather than null is returned, so the
        // result can go straight to getMember, where 0 means the dimension's own tree.
        for (View view : views.values()) {
            if (view.isBaseView()) {
                return view.getId();
            }
        }
        return 0L;
    }

    /**
     * A null or zero view id reads the dimension's own tree; otherwise the member of that view
     * (null when the view is not on this dimension).
     */
    public Member getMember(Long viewId, String number) {
        // Null and 0 both mean "no view".
        if (viewId == null || viewId == 0L) {
            return getMember(number);
        }
        View view = getView(viewId);
        return view == null ? null : view.getMember(number);
    }

    public Member getMember(Long viewId, Long memberId) {
        if (viewId == null || viewId == 0L) {
            return getMember(memberId);
        }
        View view = getView(viewId);
        return view == null ? null : view.getMember(memberId);
    }

    /**
     * The members of the dimension's tree with the ids, in tree order.
     */
    public List<Member> getStructOfMember(Collection<Long> memberIds) {
        List<Member> list = getMemberByIds(memberIds);
        // Members outside a built tree have a global seq of -1, so they sort ahead of the rest.
        list.sort(java.util.Comparator.comparingInt(Member::getGlobalSeq));
        return list;
    }

    /** The member of the dimension's own tree (no view) with the number, or null. */
    public Member getStructOfMember(String number) {
        return getMember(number);
    }

    public Member getMemberByNoView(String number) {
        return getMember(number);
    }

    /**
     * Whether members of the dimension aggregate with a weight other than plain addition (SKIP or
     * SUBSTRACT).
     */
    public boolean hasWeight() {
        for (Member member : getAllMembers()) {
            String aggType = member.getAggType();
            // A null or empty aggregation type counts as plain addition.
            if (aggType != null && !aggType.isEmpty() && !kd.epm.eb.common.enums.AggOprtEnum.ADD.getSign().equals(aggType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The virtual members of the dimension: members of its views that are not in the dimension's
     * own member tree.
     */
    public List<Member> getViewMember() {
        Map<String, Member> viewMembers = new LinkedHashMap<>();
        for (View view : views.values()) {
            for (Member member : view.getAllMembers()) {
                // A member is recognised by its number against the dimension's own tree. When
                // several views hold the same number, the member of the first view wins.
                if (getMember(member.getNumber()) == null) {
                    viewMembers.putIfAbsent(member.getNumber(), member);
                }
            }
        }
        return new ArrayList<>(viewMembers.values());
    }

    public List<Member> getAllMembers(Long viewId) {
        if (viewId == null || viewId == 0L) {
            return getAllMembers();
        }
        View view = getView(viewId);
        // An unknown view gives an empty list that cannot be changed. getMembers gives a new,
        // changeable list in the same case.
        return view == null ? Collections.emptyList() : view.getAllMembers();
    }

    /**
     * Whether the cube keeps this dimension's member tree, so members are addressed by their long
     * number (the path from the root): true when some member sits below the first level under the
     * root.
     */
    public boolean isKeepTree() {
        for (Member member : getAllMembers()) {
            if (member.getLevel() > 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Members of a view by number; without a view, the dimension's own members.
     */
    public Map<String, Member> getAllMemberMap(Long viewId) {
        if (viewId == null || viewId == 0L) {
            return getAllMemberMap();
        }
        View view = getView(viewId);
        return view == null ? Collections.emptyMap() : view.getAllMemberMap();
    }

    /**
     * Ids of the members with the numbers, read in the view (the dimension's own tree without
     * one); unknown numbers are skipped.
     */
    public List<Long> getMemberId(Long viewId, Collection<String> numbers) {
        // numbers must not be null. Unknown numbers are skipped, so the result can be shorter than
        // the input and its positions need not match.
        List<Long> ids = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            Member member = getMember(viewId, number);
            if (member != null) {
                ids.add(member.getId());
            }
        }
        return ids;
    }

    public List<Member> getMembers(Collection<Long> memberIds, Long viewId) {
        if (viewId == null || viewId == 0L) {
            return getMemberByIds(memberIds);
        }
        View view = getView(viewId);
        return view == null ? new ArrayList<>(0) : view.getMemberByIds(memberIds);
    }

    @Override
    public String getDimNum() {
        return getNumber();
    }

    @Override
    protected Dimension getTreeDimension() {
        return this;
    }

    /**
     * Members of one dataset (account members carry the dataset they belong to), kept per dataset
     * until the members are built again.
     */
    private transient Map<Long, List<Member>> datasetMembers = new ConcurrentHashMap<>();

    /**
     * The cache field is transient, so after deserialization it is null and is created again here.
     */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        if (datasetMembers == null) {
            datasetMembers = new ConcurrentHashMap<>();
        }
        // A null dataset id is looked up as 0. That matches only members whose dataset id is 0,
        // never members with no dataset. Each list is computed once and cannot be changed.
        return datasetMembers.computeIfAbsent(datasetId == null ? 0L : datasetId, id -> {
            List<Member> list = new ArrayList<>();
            for (Member member : getAllMembers()) {
                if (id.equals(member.getDatasetId())) {
                    list.add(member);
                }
            }
            return Collections.unmodifiableList(list);
        });
    }

    @Override
    protected void clearScheme() {
        if (datasetMembers != null) {
            datasetMembers.clear();
        }
    }

    @Override
    public synchronized void reBuilder() {
        // The dataset lists are dropped after the tree is rebuilt, so lists taken from the old
        // tree are not served again. The views are rebuilt after the dimension.
        super.reBuilder();
        clearScheme();
        for (View view : views.values()) {
            view.reBuilder();
        }
    }
}
