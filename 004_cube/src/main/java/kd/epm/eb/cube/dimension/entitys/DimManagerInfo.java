/*
 * Holds the model, dimension, view, member and dataset being managed, each as an info object built
 * from an id. Constructors and setters turn ids into ModelInfo, DimensionInfo, ViewInfo and
 * MemberInfo instances. The base view (id 0) is built in memory, while any other view id is loaded
 * from storage. Where the member is read from depends on the view: under view 0 it comes from the
 * dimension's member model, otherwise from eb_viewmember, so dimension and view should be set
 * before setMember. Setters rebuild an object only when its id changes.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewGroup;

public class  DimManagerInfo implements Serializable {
    private static final long serialVersionUID = 3597236289118883475L;

    private ModelInfo model = null;

    private DimensionInfo dimension = null;

    private ViewInfo view = null;

    private MemberInfo member = null;

    private DatasetInfo dataset = null;

    private DimensionViewGroup dimensionViewGroup = null;

    public ModelInfo getModel() {
        return model;
    }

    public DimensionInfo getDimension() {
        return dimension;
    }

    public ViewInfo getView() {
        return view;
    }

    public MemberInfo getMember() {
        return member;
    }

    public DatasetInfo getDataset() {
        return dataset;
    }

    public DimManagerInfo() {
    }

    /**
     * Always uses the base view, so the member is read from the dimension's member model. The
     * dimension is built first because MemberInfo needs its getMembermodel().
     */
    public DimManagerInfo(long modelId, long dimensionId, long memberId) {
        model = new ModelInfo(modelId);
        dimension = new DimensionInfo(dimensionId);
        // The base view is built from fixed values and a localized name instead of being queried,
        // so view 0 needs no database lookup.
        view = new ViewInfo(0L, "baseview", ResManager.loadKDString("基准视图", "DimManagerInfo_0", "epm-eb-cube", new Object[0]), "baseview", 0, "-1", "1");
        member = new MemberInfo(memberId, dimension.getMembermodel());
    }

    /**
     * Behaves like the three-argument form when viewId is 0. Any other viewId is loaded through
     * ViewInfo(Long), which throws KDBizException if that view no longer exists, and the member is
     * then looked up in eb_viewmember.
     */
    public DimManagerInfo(long modelId, long dimensionId, long memberId, long viewId) {
        model = new ModelInfo(modelId);
        dimension = new DimensionInfo(dimensionId);
        if (viewId == 0L) {
            view = new ViewInfo(0L, "baseview", ResManager.loadKDString("基准视图", "DimManagerInfo_0", "epm-eb-cube", new Object[0]), "baseview"
                    , 0, "-1", "1");
            member = new MemberInfo(memberId, dimension.getMembermodel());
        } else {
            view = new ViewInfo(viewId);
            member = new MemberInfo(memberId, "eb_viewmember");
        }
    }

    /**
     * Comparing ids keeps the existing ModelInfo, and avoids another load, when the same model is
     * set again.
     */
    public void setModel(long modelid) {
        if (model == null || modelid != model.getId()) {
            model = new ModelInfo(modelid);
        }
    }

    public void setDimension(long dimensionId) {
        if (dimension == null || dimensionId != dimension.getId()) {
            dimension = new DimensionInfo(dimensionId);
        }
    }

    public void setDataset(long datasetId) {
        if (dataset == null || datasetId != dataset.getId()) {
            dataset = new DatasetInfo(datasetId);
        }
    }

    /**
     * A null id leaves the current view untouched. Changing the view does not rebuild the member,
     * so a member loaded under the old view keeps its old source entity until setMember gets
     * another id or setMemberNull clears it.
     */
    public void setView(Long viewId) {
        if(viewId == null){
            return ;
        }
        if (view == null || viewId.compareTo(view.getId()) != 0) {
            if (viewId == 0) {
                view = new ViewInfo(viewId, "baseview", ResManager.loadKDString("基准视图", "DimManagerInfo_0", "epm-eb-cube", new Object[0]), "baseview"
                        , 0, "-1", "1");
            } else {
                view = new ViewInfo(viewId);
            }
        }
    }

    /**
     * The entity is chosen from the current view, and a missing view counts as view 0. For
     * example, with view 0 and a dimension whose member model is X, the member is read from X;
     * with view 5 it is read from eb_viewmember. Without a dimension the call returns and the old
     * member stays.
     */
    public void setMember(long memId) {
        if (member == null || memId != member.getId()) {
            Long viewId = view != null ? view.getId() : 0;
            if (dimension == null) {
                return;
            }
            String entityNumber = dimension.getMembermodel();
            if (!(0L == viewId)) {
                entityNumber = "eb_viewmember";
            }
            member = new MemberInfo(memId, entityNumber);
        }
    }

    /**
     * Clearing the member makes the next setMember reload it even when the id is unchanged.
     */
    public void setMemberNull() {
        member = null;
    }

    public long getModelId() {
        return getModel().getId();
    }

    /**
     * Reports 0 when no dimension is set, as getViewId does for a missing view; 0 is also the id
     * the base view uses.
     */
    public long getDimensionId() {
        if (getDimension() == null) {
            return 0L;
        }
        return getDimension().getId();
    }


    public Long getViewId() {
        return getView() != null ? getView().getId() : 0L;
    }

    /**
     * Unlike getDimensionId there is no null guard, so a member must have been set first.
     */
    public long getMemberId() {
        return getMember().getId();
    }
}
