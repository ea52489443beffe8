/*
 * A member view of a dimension. It tells whether it is a base view (source "1") or an analysis
 * view (usage "1"), records the base view it was built on, and creates ViewMember nodes tagged
 * with its own id.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度成员视图：成员从 eb_viewmember 读取
 */
public class View extends AbstractView {
    private static final long serialVersionUID = -3206474522617640051L;

    /**
     * Numbers of the system dimensions that have no member views.
     */
    public static final Set<String> NoViewDimNums;
    static {
        // Built once at class load from the enum; the TreeSet keeps the numbers sorted, and the
        // set is read-only afterwards.
        Set<String> nums = new TreeSet<>();
        for (SysDimensionEnum e : SysDimensionEnum.values()) {
            if (!e.isHasView()) {
                nums.add(e.getNumber());
            }
        }
        NoViewDimNums = Collections.unmodifiableSet(nums);
    }

    /** 基准视图（source = "1"） */
    public static final String SOURCE_BASE = "1";
    /** 分析视图（usage = "1"） */
    public static final String USAGE_ANALYZE = "1";

    /**
     * 0 means no base view; setBaseViewId maps null to 0, so getBaseViewId never returns null.
     */
    private Long baseViewId = 0L;

    public View() {
        super();
    }

    public View(Long viewId) {
        super(viewId);
    }

    public Long getBaseViewId() {
        return baseViewId;
    }
    public void setBaseViewId(Long baseViewId) {
        this.baseViewId = baseViewId == null ? 0L : baseViewId;
    }

    public boolean isBaseView() {
        return SOURCE_BASE.equals(getSource());
    }

    public boolean isAnalyzeView() {
        return USAGE_ANALYZE.equals(getUsage());
    }

    @Override
    protected Member createMember() {
        ViewMember member = new ViewMember();
        // Each created member carries this view's id, so it can be traced back to its view.
        member.setViewId(getId());
        return member;
    }

    @Override
    protected Dimension getTreeDimension() {
        // The tree structure comes from the dimension this view belongs to.
        return getDimension();
    }
}
