package kd.epm.eb.common.dimension.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of dimension views: its id, number, name, default view and the ids of the views in it.
 */
public class DimViewGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final Long defaultViewId;
    /**
     * Filled after construction through getViewIds, so a new group has no views. The default view
     * id is kept apart and is not added here.
     */
    private final List<Long> viewIds = new ArrayList<>(16);

    public DimViewGroup(Long id, String number, String name, Long defaultViewId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.defaultViewId = defaultViewId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getDefaultViewId() {
        return defaultViewId;
    }

    /** The views of the group; the list itself, so callers add to it. */
    public List<Long> getViewIds() {
        return viewIds;
    }
}
