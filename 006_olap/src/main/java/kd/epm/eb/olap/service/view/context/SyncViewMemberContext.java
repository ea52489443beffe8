/*
 * Holds the lookups used when members are synchronized between two views. For this view there is a
 * map from member id to its view member, and for each of the two views there is a map from member
 * id to its child view members and another to its child member ids. All five maps start empty and
 * have no logic joining them, so the caller must keep each view's object map and id map
 * consistent. Getters return the live maps, so filling a returned map changes the context itself.
 */
package kd.epm.eb.olap.service.view.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同组视图之间同步成员时的上下文：本视图与另一视图的视图成员（按上级分组）及成员id
 */
public class SyncViewMemberContext {

    /** 成员id -> 本视图的视图成员 */
    private Map<Long, DynamicObject> myMemberIdMap = new HashMap<>(16);

    /** 本视图成员id -> 下级视图成员 */
    private Map<Long, List<DynamicObject>> myViewMemberMap = new HashMap<>(16);

    /** 本视图成员id -> 下级成员id */
    private Map<Long, HashSet<Long>> myViewMemberIdMap = new HashMap<>(16);

    /** 另一视图成员id -> 下级视图成员 */
    private Map<Long, List<DynamicObject>> otherViewMemberMap = new HashMap<>(16);

    /** 另一视图成员id -> 下级成员id */
    private Map<Long, HashSet<Long>> otherViewMemberIdMap = new HashMap<>(16);

    public Map<Long, DynamicObject> getMyMemberIdMap() {
        return myMemberIdMap;
    }

    /**
     * Each setter replaces the whole map reference rather than copying entries; a null passed in
     * is stored and then returned by the matching getter.
     */
    public void setMyMemberIdMap(Map<Long, DynamicObject> myMemberIdMap) {
        this.myMemberIdMap = myMemberIdMap;
    }

    public Map<Long, List<DynamicObject>> getMyViewMemberMap() {
        return myViewMemberMap;
    }

    public void setMyViewMemberMap(Map<Long, List<DynamicObject>> myViewMemberMap) {
        this.myViewMemberMap = myViewMemberMap;
    }

    public Map<Long, HashSet<Long>> getMyViewMemberIdMap() {
        return myViewMemberIdMap;
    }

    public void setMyViewMemberIdMap(Map<Long, HashSet<Long>> myViewMemberIdMap) {
        this.myViewMemberIdMap = myViewMemberIdMap;
    }

    public Map<Long, List<DynamicObject>> getOtherViewMemberMap() {
        return otherViewMemberMap;
    }

    public void setOtherViewMemberMap(Map<Long, List<DynamicObject>> otherViewMemberMap) {
        this.otherViewMemberMap = otherViewMemberMap;
    }

    public Map<Long, HashSet<Long>> getOtherViewMemberIdMap() {
        return otherViewMemberIdMap;
    }

    public void setOtherViewMemberIdMap(Map<Long, HashSet<Long>> otherViewMemberIdMap) {
        this.otherViewMemberIdMap = otherViewMemberIdMap;
    }
}
