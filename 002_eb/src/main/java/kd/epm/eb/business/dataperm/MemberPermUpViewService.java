/*
 * Moves a model's dimension member permission records onto member views for one model. The update
 * method picks that model's view lists, dimensions, base views and view members. It then builds
 * three lookup maps: each business view's pair of base-view root and own root, the new members of
 * non-base views, and each view's member ids. These maps must be filled before the manager
 * permissions and then the data permissions are rewritten. Both rewrites read records through
 * MembPermRecordUtil and write changes back in batches after all records are processed.
 */
package kd.epm.eb.business.dataperm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewUpMember;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;

/**
 * description: 处理成员视图
 */
public class MemberPermUpViewService {

    /**
     * A model missing from any input map falls back to an empty map, which leaves nothing to
     * rewrite. The order matters: selDimMemberInfo fills the three local maps that
     * updateManagerPerm and updateDataPerm then only read.
     */
    public static void update(Map<Long, Map<Long, List<Map<String, Object>>>> dimPresetBaseViewsByModelMap, Map<Long, Map<Long, Dimension>> dimensionMapByModel,
                              Map<Long, List<Member>> alreadyViewMemberHasChildMapByView, Map<Long, Map<Long, Long>> bizModelRefDimView,
                              Map<Long, Map<Long, Long>> dimPresetViewByModelMap, Long currentModelId) {
        // 基础数据
        Map<Long, List<Map<String, Object>>> dimPresetBaseViews = dimPresetBaseViewsByModelMap.getOrDefault(currentModelId, new HashMap<>(1));
        Map<Long, Dimension> dimensionMap = dimensionMapByModel.getOrDefault(currentModelId, new HashMap<>(1));
        Map<Long, Long> dimBaseViewMap = dimPresetViewByModelMap.getOrDefault(currentModelId, new HashMap<>(1));

        Map<String, Long> dimShortNumIdMap = new HashMap<>(dimensionMap.size());
        // Keys are the short-number strings from getDimShortNumsStr. Manager records are looked up
        // by their whole dimension string and data records by each single short number.
        dimensionMap.values().forEach(dim -> dimShortNumIdMap.put(DimMembPermUtil.getDimShortNumsStr(dim.getShortNumber()), dim.getId()));

        //因为同一个维度的不同视图，其根节点不同(编码相同)，为了更新数据权限时，其基与视图的根节点能找到匹配的根节点
        Map<Long, Pair<Long, Long>> rootMemberIdMap = new HashMap<>(16);

        //视图下的VR成员
        Map<Long, Long> vrMemberViewMap = new HashMap<>(16);

        //成员视图下正常的成员
        Map<Long, Set<Long>> viewMemberIdMap = new HashMap<>(16);

        selDimMemberInfo(dimPresetBaseViews, rootMemberIdMap, vrMemberViewMap,
                viewMemberIdMap, alreadyViewMemberHasChildMapByView, dimBaseViewMap);

        updateManagerPerm(rootMemberIdMap, dimPresetBaseViews, dimShortNumIdMap, viewMemberIdMap, currentModelId);

        updateDataPerm(rootMemberIdMap, vrMemberViewMap, dimShortNumIdMap, bizModelRefDimView, dimBaseViewMap, currentModelId);
    }

    /**
     * Output only: it fills rootMemberIdMap, vrMemberViewMap and viewMemberIdMap from the views'
     * member lists and the preset view lists.
     */
    private static void selDimMemberInfo(Map<Long, List<Map<String, Object>>> dimPresetBaseViews,
                                         Map<Long, Pair<Long, Long>> rootMemberIdMap,
                                         Map<Long, Long> vrMemberViewMap,
                                         Map<Long, Set<Long>> viewMemberIdMap,
                                         Map<Long, List<Member>> alreadyViewMemberHasChildMapByView,
                                         Map<Long, Long> dimBaseViewMap) {
        // 视图 -> 根节点成员ID
        Map<Long, Long> rootMemberViewMap = new HashMap<>(16);
        // The base views are the preset views of each dimension, taken from dimBaseViewMap's
        // values.
        Set<Long> baseViewSet = new HashSet<>(dimBaseViewMap.values());
        // 获取视图、成员信息 成员，VR成员与视图关系
        alreadyViewMemberHasChildMapByView.forEach((viewId, members) -> {
            Set<Long> memberIdSet = new HashSet<>(members.size());
            boolean isNotBaseView = !baseViewSet.contains(viewId);
            for (Member member : members) {
                ViewUpMember _member = (ViewUpMember) (Object) member;
                // A member with an empty parent id is the view's root. If a view lists more than
                // one, the last one seen wins.
                if (IDUtils.isEmptyLong(_member.getParentId())) {
                    rootMemberViewMap.put(viewId, _member.getMemberId());
                }
                memberIdSet.add(_member.getMemberId());
                // New members are recorded only for business views and map member id to view id.
                // If a member id appears in several such views, the last view processed wins.
                if (_member.isNewMember() && isNotBaseView) {
                    vrMemberViewMap.put(_member.getMemberId(), viewId);
                }
            }
            viewMemberIdMap.put(viewId, memberIdSet); //成员视图下正常的成员
        });

        // Each list holds the views of one dimension, with fsource "1" marking the base view. For
        // example, base root 100 and business view 7 with root 200 give rootMemberIdMap {7: (100,
        // 200)}.
        dimPresetBaseViews.values().forEach(viewList -> {
            Long baseView = null;
            List<Long> bizViews = new ArrayList<>(viewList.size());
            for (Map<String, Object> viewInfo : viewList) {
                Long viewId = (Long) viewInfo.get("fid");
                if ("1".equals(viewInfo.get("fsource"))) {
                    baseView = viewId;
                } else {
                    bizViews.add(viewId);
                }
            }
            // A pair is made only when the dimension has both a base view and business views, and
            // both roots are known.
            if (baseView != null && bizViews.size() > 0) {
                Long oldRoot = rootMemberViewMap.get(baseView);
                if (oldRoot != null) {
                    for (Long _viewId : bizViews) {
                        Long newRoot = rootMemberViewMap.get(_viewId);
                        if (newRoot != null) {
                            rootMemberIdMap.put(_viewId, new Pair<>(oldRoot, newRoot));
                        }
                    }
                }
            }
        });
    }

    /**
     * For each manager record of a single dimension, rows in the base view only get their view id
     * updated in the database. For each business view, every row whose member belongs to that
     * view, or is the base root, is cloned into a new row stamped with that view. The record's
     * rows are then replaced by those clones and saved.
     */
    private static void updateManagerPerm(Map<Long, Pair<Long, Long>> rootMemberIdMap,
                                          Map<Long, List<Map<String, Object>>> dimPresetBaseViews,
                                          Map<String, Long> dimShortNumIdMap,
                                          Map<Long, Set<Long>> viewMemberIdMap,
                                          Long currentModelId) {
        Map<Long, DimMembPermRecord> permRecordMap = MembPermRecordUtil.readMainRecordByModel(currentModelId, PermGroupEnum.MANAGER);
        if (permRecordMap.isEmpty()) {
            return;
        }
        List<DimMembPermRecord> toSaveMainRecord = new ArrayList<>(16);
        List<Object[]> toUpRecords = new ArrayList<>(16);
        permRecordMap.values().forEach(mainRecord -> {
            // key 行号， 当行只有一个维度
            Map<Integer, DimMembPermDetailRecord[]> toSaveDetailRecord = new HashMap<>(16);

            String dimNumsStr = mainRecord.getDimNumsStr();
            // A record whose dimension string matches no single dimension gets a null id, and the
            // lookup below then finds no views, so the record is skipped.
            Long dimId = dimShortNumIdMap.get(dimNumsStr);
            List<Map<String, Object>> baseViews = dimPresetBaseViews.get(dimId);
            if (baseViews == null) {
                return; // continue
            }
            if (mainRecord.getAllDetailRecords().size() > 0) {
                Counter rowCounter = new Counter();
                // The counter is seeded with the highest existing row key and bumped before each
                // new row. For rows 1..3, the first clone is stored under key 4.
                rowCounter.setSize(mainRecord.getAllDetailRecords().keySet().stream().max(Integer::compareTo).get());
                for (Map<String, Object> view : baseViews) {
                    Long viewId = (Long) view.get("fid");
                    boolean isBaseView = "1".equals(view.get("fsource"));
                    if (isBaseView) {
                        mainRecord.getAllDetailRecords().values().forEach(memberRecords -> {
                            // Manager rows hold one dimension, so only element 0 of each row array
                            // is used.
                            if (memberRecords[0].isMember()) {
                                toUpRecords.add(new Object[]{viewId, memberRecords[0].getEntryId()});
                            }
                        });
                    } else {
                        Set<Long> memberIds = viewMemberIdMap.get(viewId);
                        if (memberIds != null) {
                            Pair<Long, Long> rootMemberInfo = rootMemberIdMap.get(viewId);
                            mainRecord.getAllDetailRecords().values().forEach(memberRecords -> {
                                DimMembPermDetailRecord memberRecord = memberRecords[0];
                                boolean contains = memberIds.contains(memberRecord.getMemberId());
                                // A row whose member is the base-view root matches too, and its
                                // clone gets the business view's own root (p2) in place of p1.
                                if (contains || (rootMemberInfo != null && IDUtils.equals(memberRecord.getMemberId(), rootMemberInfo.p1))) {
                                    //每个匹配的视图成员创建新的行
                                    DimMembPermDetailRecord _detailRecord = memberRecord.cloneObj();
                                    _detailRecord.setViewId(viewId);
                                    if (!contains) {
                                        _detailRecord.setMemberId(rootMemberInfo.p2);
                                    }
                                    rowCounter.addOne();
                                    toSaveDetailRecord.put(rowCounter.getSize(), new DimMembPermDetailRecord[]{_detailRecord});
                                }
                            });

                        }
                    }
                }

                // The original rows are dropped from the in-memory record and only the clones are
                // kept. Base-view rows survive only through the view-id updates queued in
                // toUpRecords.
                if (!toSaveDetailRecord.isEmpty()) {
                    mainRecord.getAllDetailRecords().clear();
                    mainRecord.getAllDetailRecords().putAll(toSaveDetailRecord);
                    toSaveMainRecord.add(mainRecord);
                }
            }

        });
        // Both batches run once, after every record has been processed.
        MembPermRecordUtil.updateDetailRecord4View(toUpRecords);
        MembPermRecordUtil.saveDetailRecord(toSaveMainRecord, true);
    }

    /**
     * Data records are grouped by user, dimension string and business model. Each row position
     * maps to one dimension of the string, and every member cell is updated in place with the view
     * its business model uses for that dimension. Single-dimension records whose base view serves
     * several business models are also copied to the models that have no rows.
     */
    private static void updateDataPerm(Map<Long, Pair<Long, Long>> rootMemberIdMap,
                                       Map<Long, Long> vrMemberViewMap,
                                       Map<String, Long> dimShortNumIdMap,
                                       Map<Long, Map<Long, Long>> bizModelDimViewMap,
                                       Map<Long, Long> dimBaseViewMap,
                                       Long currentModelId) {
        Map<Long, DimMembPermRecord> permRecordMap = MembPermRecordUtil.readMainRecordByModel(currentModelId, PermGroupEnum.DATA);
        if (permRecordMap.isEmpty()) {
            return;
        }

        // Maps each base view to the business models that use it for its dimension. For example,
        // models A and B both using base view 5 give {5: {A, B}}.
        Map<Long, Set<Long>> baseViewBizModelsMap = new HashMap<>(16); //基础数据视图对应多个业务模型
        bizModelDimViewMap.forEach((bizModelId, dimViewMap) ->
                dimViewMap.forEach((dimId, viewId) -> {
                    if (viewId.equals(dimBaseViewMap.get(dimId))) {
                        baseViewBizModelsMap.computeIfAbsent(viewId, key -> new HashSet<>(16)).add(bizModelId);
                    }
                }));

        List<DimMembPermRecord> toSaveMainRecord = new ArrayList<>(16);    //需要重新复制主记录
        List<Object[]> toUpRecords1 = new ArrayList<>(16);   //成员不变，更新明细记录viewId
        List<Object[]> toUpRecords2 = new ArrayList<>(16);   //成员更新明细记录viewId+memberId
        // Holds "uid!viewId" keys so a user's copy for one base view is made once, even though
        // several of that user's business model records reach this point.
        Set<String> copyRecord = new HashSet<>(16);
        Set<Long> delPermRecordIds = new HashSet<>(16);
        // user,dimNumStr,bizModelId
        Map<Long, Map<String, Map<Long, DimMembPermRecord>>> mainRecordMap = new HashMap<>(16);
        permRecordMap.values().forEach(mainRecord ->
                mainRecordMap
                        .computeIfAbsent(mainRecord.getUid(), uId -> new HashMap<>(16))
                        .computeIfAbsent(mainRecord.getDimNumsStr(), dimStr -> new HashMap<>(16))
                        .put(mainRecord.getBizCtrlRangeId(), mainRecord));

        mainRecordMap.forEach((uid, allDimPermRecord) ->
                allDimPermRecord.forEach((dimNumStr, allBizModelRecord) -> {
                    // The position in this list is the position in each detail row array.
                    List<String> shortNums = DimMembPermUtil.getDimShortNumsByStr(dimNumStr, true);
                    allBizModelRecord.forEach((bizModelId, mainRecord) -> {
                        // Records with an empty business control range id are left unchanged.
                        if (IDUtils.isNotEmptyLong(bizModelId)) {
                            Map<Long, Long> dimViewMap = bizModelDimViewMap.get(bizModelId);
                            if (dimViewMap != null) {
                                int index = 0;
                                for (String dimShortNum : shortNums) {
                                    Long dimId = dimShortNumIdMap.get(dimShortNum);
                                    if (dimId != null) {
                                        Long viewId = dimViewMap.get(dimId);
                                        if (viewId != null) {
                                            Pair<Long, Long> rootMemberInfo = rootMemberIdMap.get(viewId);
                                            for (DimMembPermDetailRecord[] memberRecord : mainRecord.getAllDetailRecords().values()) {
                                                boolean upMember = false;
                                                if (memberRecord[index].isMember()) {
                                                    // A member found in vrMemberViewMap keeps its member
                                                    // id and moves to the view that introduced it.
                                                    // Otherwise a base root is swapped for the view's
                                                    // root, and the cell takes the business model's view
                                                    // for this dimension.
                                                    Long vrViewId = vrMemberViewMap.get(memberRecord[index].getMemberId());
                                                    if (vrViewId != null) {
                                                        memberRecord[index].setViewId(vrViewId);
                                                    } else {
                                                        if (rootMemberInfo != null && IDUtils.equals(rootMemberInfo.p1, memberRecord[index].getMemberId())) {
                                                            memberRecord[index].setMemberId(rootMemberInfo.p2);
                                                            upMember = true;
                                                        }
                                                        memberRecord[index].setViewId(viewId);
                                                    }
                                                    // Rows whose member changed go to the batch that
                                                    // writes both view and member. All other member rows
                                                    // update the view only.
                                                    if (upMember) {
                                                        toUpRecords2.add(new Object[]{memberRecord[index].getViewId(), memberRecord[index].getMemberId(), memberRecord[index].getEntryId()});
                                                    } else {
                                                        toUpRecords1.add(new Object[]{memberRecord[index].getViewId(), memberRecord[index].getEntryId()});
                                                    }
                                                }
                                            }

                                            //只有一个维度的权限记录
                                            if (shortNums.size() == 1) {
                                                Set<Long> refBizModelIds = baseViewBizModelsMap.get(viewId);
                                                // Copying applies only when the base view is shared
                                                // by more than one business model.
                                                if (refBizModelIds != null && refBizModelIds.size() > 1) {
                                                    //基础数据视图对应多个业务模型
                                                    // 复制数据
                                                    if (CollectionUtils.isNotEmpty(mainRecord.getAllDetailRecords())) {
                                                        String sign = mainRecord.getUid() + "!" + viewId;
                                                        // Set.add returns false for a key already present,
                                                        // which skips a second copy.
                                                        if (copyRecord.add(sign)) { // Set 更新存在结果判断
                                                            for (Long _bizModelId : refBizModelIds) {
                                                                DimMembPermRecord _mainRecord = allBizModelRecord.get(_bizModelId);
                                                                // Target models that already have rows are left
                                                                // alone, and this includes the source model itself.
                                                                // A target record with no rows is queued for
                                                                // deletion and replaced by a clone.
                                                                if (_mainRecord == null || CollectionUtils.isEmpty(_mainRecord.getAllDetailRecords())) {
                                                                    if (_mainRecord != null) {
                                                                        //删除已存在的数据
                                                                        delPermRecordIds.add(_mainRecord.getId());
                                                                    }

                                                                    // The clone is taken after this record's rows were
                                                                    // updated above, so it carries the new view and
                                                                    // member ids.
                                                                    DimMembPermRecord newPermRecord = mainRecord.cloneObj();
                                                                    newPermRecord.setBizModelId(_bizModelId);
                                                                    toSaveMainRecord.add(newPermRecord);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The index advances for every short number, even unresolved
                                    // ones, so it stays aligned with the row array positions.
                                    index++;
                                }

                            }
                        }

                    });
                })
        );

        // Deletions are issued before the new records are saved, so an emptied record and its
        // replacement are not both kept.
        MembPermRecordUtil.delPermRecord(null, delPermRecordIds);
        MembPermRecordUtil.updateDetailRecord4View(toUpRecords1);
        MembPermRecordUtil.upDetailRecord4ViewAndMember(toUpRecords2);
        MembPermRecordUtil.savePermRecord(toSaveMainRecord);
    }


}
