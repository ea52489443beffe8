/*
 * Receives members pushed from an ERP source into one dimension of a target model, turning source
 * ids into target ids and queuing batched SQL parameters instead of writing rows directly. A
 * caller configures the service through the chained setters, calls initInsertDbPojo to prepare the
 * statements, then initDimensionData to load the dimension's existing members, long numbers and
 * view members, or to create a root and a "None" member when the dimension itself is new. Each
 * to-do item then goes through receiveData, which picks a handler by its tips value; the handlers
 * converge on saveBaseMember and the view-member hooks. clearDimensionData queues leaf-flag and
 * long-number corrections and resets the per-dimension caches, and addToInsertPojo hands the
 * non-empty batches and ERP mappings to the caller. Subclasses supply the table name, the
 * statement setup and the insert, update and view-member steps.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.MemberSnapshotDto;
import kd.epm.eb.business.erp.dto.ReceiveMemberTreeNode;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.receive.end.ErpMemberReceiveServiceImpl;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

/**
 * Shared receive logic for one member entity; concrete subclasses fill in the table-specific SQL
 * and the row-building hooks, while this class keeps the id, number and long-number bookkeeping
 * across all items of one dimension.
 */
public abstract class AbstractErpMemberReceiveService {

    /**
     * Owning service used for id generation, old-to-new id lookups via getMapping, locale lists
     * and the view-group helper; every handler calls into it.
     */
    protected ErpMemberReceiveServiceImpl service;
    /**
     * Selects the target entity; its entity number tags the batches, the ERP mappings, the context
     * mappings and the queries below.
     */
    protected BizEntityLoadProperty loadProperty;
    /**
     * Carries the target model id, the objects created in this run, the preset members per
     * dimension and the mapping tables shared with other receivers.
     */
    protected ReceiveSchemeContext context;
    protected Long dimensionId;
    /**
     * Null means the dimension is being created in this run; initDimensionData and every
     * dimension-number lookup branch on this, taking the number from the context's new dimension
     * objects instead.
     */
    protected Dimension dimension;
    public AbstractErpMemberReceiveService setService(ErpMemberReceiveServiceImpl service) {
        this.service = service;
        return this;
    }
    public AbstractErpMemberReceiveService setLoadProperty(BizEntityLoadProperty loadProperty) {
        this.loadProperty = loadProperty;
        return this;
    }
    public AbstractErpMemberReceiveService setContext(ReceiveSchemeContext context) {
        this.context = context;
        return this;
    }
    public AbstractErpMemberReceiveService setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
        return this;
    }
    public AbstractErpMemberReceiveService setDimension(Dimension dimension) {
        this.dimension = dimension;
        return this;
    }

    /**
     * When true, receiveData handles only REFERENCE items; when false it handles everything else,
     * so a full receive takes one pass in each mode.
     */
    protected boolean isReceiveRefence = false;

    public AbstractErpMemberReceiveService setReceiveRefence(boolean receiveRefence) {
        isReceiveRefence = receiveRefence;
        return this;
    }

    public boolean isReceiveRefence() {
        return isReceiveRefence;
    }

    /**
     * Defaults to true; subclasses override it to opt out.
     */
    public boolean isNeedReceiveReference() {
        return true;
    }

    public boolean isNeedReceiveChild() {
        return true;
    }

    /**
     * Collects the parameter arrays of every queued statement and the ERP mapping rows until
     * addToInsertPojo passes them on.
     */
    protected MemberInsertDbPojo insertDbPojo = new MemberInsertDbPojo();

    /**
     * Target numbers of members created in this run, keyed by new id; saveBaseMember uses
     * membership here to choose insert over update, and receiveNewData and referenceData reuse the
     * number already assigned.
     */
    protected Map<Long, String> newMemberMap = new HashMap<>(1);

    /**
     *  成员编码与id的映射
     */
    protected Map<String, Long> memberMap;
    /**
     * 所有被映射的视图 新id,旧id
     */
    protected Map<Long, Long> viewMemberIdMap;
    /**
     * Per view id, base member id to view member id, loaded in initDimensionData from existing
     * visible view members.
     */
    protected Map<Long, Map<Long, Long>> allViewMemberIdMap = new HashMap<>(1);

    /**
     * Inverse of allViewMemberIdMap: per view id, view member id to base member id.
     */
    protected Map<Long, Map<Long, Long>> allviewMember_MemberIdMap = new HashMap<>(1);


    /**
     * 新的成员id以及 newShowNumber
     */
    protected Map<Long, String> showmemberMap;

    /*
    基础成员长编码的映射
     */
    protected Map<Long, String> baseLongNumberMemberMap = new HashMap<>(1);

    /*
    已存在操作基础成员的长长编码的映射
     */
    protected Map<Long, String> existsLongNumberMemberMap = new HashMap<>(1);


    /**
     * 已存在操作基础成员对应的视图成员的长编码的映射,被映射的成员有可能是存在的也有可能是新增的，在初始化时仅存在的，导过程中新增的
     */
    protected Map<Long, String> viewLongNumberMemberMap = new HashMap<>(1);


    /*
    基础成员对应的视图成员的长编码的映射，仅可能是存在的
     */
    protected Map<Long, String> existsviewLongNumberMemberMap = new HashMap<>(1);


    /*
    视图对应的视图成员长编码的映射,仅已存在的
     */
    protected Map<Long, Map<Long, String>> presetViewLongNumberMemberMap = new HashMap<>(1);

    /*
    基础成员映射成员所属的视图id
     */
    protected Map<Long, Long> memberBaseViewMap = new HashMap<>(16);
    /**
     * 根视图成员id
     */
    protected Map<Long, Long> rootViewMemberIds = new HashMap<>(16);

    /**
     * Root view members are recorded in initDimensionData as rows whose long number has no "!"; a
     * view not loaded yields null.
     */
    public Long getRootViewMemberId(Long viewId) {
        return rootViewMemberIds.get(viewId);
    }

    /**
     * Lazy cache filled by getBaseViewMap and set back to null in clearDimensionData so the next
     * dimension reloads it.
     */
    protected Map<Long, Long> baseViewMap = null;

    /**
     * Loads, once per dimension, which view each base member's non-referencing view member belongs
     * to; receiveNewData adds entries for new members so children received later can inherit the
     * parent's view.
     */
    public Map<Long, Long> getBaseViewMap() {
        if (baseViewMap == null) {
            baseViewMap = new HashMap<>(16);

            QFBuilder builder = new QFBuilder("model", "=", context.getMcSchemeNoticeBean().getTarModelId());
            builder.add("dimension", "=", dimensionId);
            // A refview id of 0 keeps only view members that do not point at another view.
            builder.add("refview.id", "=", 0L);
            DataSet ds = QueryServiceHelper.queryDataSet("queryMemberBaseView", BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), "memberid,view.id",
                    builder.toArrays(), null);

            try (DataSet _ds = ds) {
                while (_ds != null && _ds.hasNext()) {
                    Row row = _ds.next();
                    baseViewMap.put(row.getLong("memberid"), row.getLong("view.id"));
                }
            }
        }

        return baseViewMap;
    }

    /**
     * 初始化数据库执行对象
     */
    public AbstractErpMemberReceiveService initInsertDbPojo() {

        // Each subclass hook sets its own SQL; this method has to run before any item is received
        // so the batches carry their statements and entity numbers, and it returns this for
        // chaining.
        initViewMemberInsertDbPojo();

        initBaseMemberInsertDbPojo();

        initViewMemberTreeDbPojo();
        initBaseMemberTreeDbPojo();

        // The same entity number tags the four base-member insert and update batches, whose SQL
        // comes from initBaseMemberInsertDbPojo.
        insertDbPojo.insertBaseMemberPojo.setEntityNumberString(loadProperty.getEntityNumber());
        insertDbPojo.insertBaseMemberLangPojo.setEntityNumberString(loadProperty.getEntityNumber());
        insertDbPojo.updateBaseMemberPojo.setEntityNumberString(loadProperty.getEntityNumber());
        insertDbPojo.updateBaseMemberLangPojo.setEntityNumberString(loadProperty.getEntityNumber());

        // This language delete targets a fixed table name rather than getBaseMemberTable;
        // parameters are fid and locale.
        insertDbPojo.deleteBaseMemberLangPojo.setSqlString(
                "DELETE FROM t_eb_structofent_l WHERE fid = ? and flocaleid = ?");

        return this;
    }

    /**
     * Base table name used to build the tree statements here and, with the "_l" suffix, the
     * language lookup in getBaseLangMap.
     */
    protected abstract String getBaseMemberTable();

    /**
     * Parameter arrays for these statements are built elsewhere and must follow the placeholder
     * order: clearDimensionData passes {id}, processLongNumber passes {longNumber, level, id}, and
     * saveBaseMember passes {id} for the delete and {fid, entryId, seq, valueId} for the insert.
     */
    protected void initBaseMemberTreeDbPojo() {
        insertDbPojo.updateNoLeafBaseMemberPojo.setEntityNumberString(loadProperty.getEntityNumber());
        insertDbPojo.updateNoLeafBaseMemberPojo.setSqlString("update " + getBaseMemberTable() + " set fisleaf = 0 where fid = ?");

        insertDbPojo.updateLongNumberBaseMemberPojo.setEntityNumberString(loadProperty.getEntityNumber());
        insertDbPojo.updateLongNumberBaseMemberPojo.setSqlString("update " + getBaseMemberTable() + " set flongnumber = ?, flevel=? where fid = ?");

        insertDbPojo.deletePropValuePojo.setEntityNumberString(loadProperty.getEntityNumber());
        // saveBaseMember queues this delete for every saved member before any inserts, so a
        // member's property values are replaced, not merged.
        insertDbPojo.deletePropValuePojo.setSqlString("delete from t_eb_memberpropertyvalue where fid = ?");

        insertDbPojo.insertPropValuePojo.setEntityNumberString(loadProperty.getEntityNumber());
        insertDbPojo.insertPropValuePojo.setSqlString("INSERT INTO t_eb_memberpropertyvalue (fid, fentryid, fseq, fpropertyvalueid) VALUES(?, ?, ?, ?)");

    }

    protected abstract void initViewMemberTreeDbPojo();

    protected abstract void initBaseMemberInsertDbPojo();

    protected abstract void initViewMemberInsertDbPojo();
    /**
     * 本次参与映射的成员id
     */
    protected Set<Long> mappingMemberIds = new HashSet<>(16);

    /**
     * Stores the given set itself, so clearDimensionData later empties the caller's set as well.
     */
    public void setMappingMemberIds(Set<Long> mappingMemberIds) {
        this.mappingMemberIds = mappingMemberIds;
    }

    /**
     * Rebuilds the number-to-id, show-number and long-number maps for the current dimension; the
     * two branches handle a dimension created in this run and an existing one.
     */
    public void initDimensionData() {
        memberMap = new HashMap<>(16);
        showmemberMap = new HashMap<>(16);
        baseLongNumberMemberMap.clear();
        // New dimension: the root id is generated first, and if the new dimension object cannot be
        // found the method returns with empty maps and only rootMemberId set.
        if (dimension == null) {
            rootMemberId = service.generateId(context);
            DynamicObject newDim = context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                            new HashMap<>(16))
                    .get(dimensionId);
            if (newDim == null) {
                return;
            }
            String shortNumber = newDim.getString("shortnumber");

            String dimNumber = newDim.getString("number");
            // Root number, show number and long number all equal the dimension number, so a
            // dimension numbered "Dept" gets the long number "Dept" and level 1.
            memberMap.put(dimNumber, rootMemberId);

            showmemberMap.put(rootMemberId, dimNumber);
            baseLongNumberMemberMap.put(rootMemberId, dimNumber);

            DynamicObject rootMember = createRootMember(rootMemberId, newDim, dimNumber, dimNumber);

            rootMember.set("enable", true);


            // Maps the preset root, looked up by the dimension number among this dimension's
            // presets, to the generated root id.
            context.addMapping(loadProperty.getEntityNumber(),
                    context.getDisPresets().get(dimensionId).get(dimNumber), rootMemberId);

            // With isDimNew true, saveBaseMember takes the parent from the serialized object
            // without mapping it and always inserts instead of updating.
            saveBaseMember(rootMemberId, 0L, dimNumber,
                    dimNumber, (Map<String, Object>) JSONUtils.parse(SerializationUtils.toJsonString(rootMember), HashMap.class), true, null);

            //创建不区分
            DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(loadProperty.getEntityNumber());
            // Second preset member, placed directly under the root.
            Long noneId = service.generateId(context);
            noneTree.set("model", context.getMcSchemeNoticeBean().getTarModelId());
            noneTree.set("dimension", dimensionId);
            noneTree.set("level", 2);

            noneTree.set("parent", rootMember);
            noneTree.set("datatype", "0");
            //聚合
            noneTree.set("aggoprt", "1");
            noneTree.set("isleaf", Boolean.TRUE);
            noneTree.set("status", "C");
            noneTree.set("enable", Boolean.TRUE);
            //长编码
            String longNumber = dimNumber + "!" + shortNumber + "None";
            noneTree.set("longnumber", longNumber);
            String noneNumber = shortNumber + "None";
            noneTree.set("number", noneNumber);
            noneTree.set("shownumber", noneNumber);
            Map<String, String> noname = new HashMap<>(3);
            // The localized template's %s is filled with the dimension name of the same locale;
            // locales the template lacks are left out of the name.
            LocaleString defaultName = ResManager.getLocaleString("不区分%s", "AddDimensionOp_9", "epm-eb-cube");
            ILocaleString localeString = newDim.getLocaleString("name");
            for (Map.Entry<String, String> entry : localeString.entrySet()) {
                if (defaultName != null && defaultName.get(entry.getKey()) != null) {
                    noname.put(entry.getKey(), defaultName.get(entry.getKey()).replaceAll("%s", entry.getValue()));
                }
            }
            noneTree.set("name", LocaleString.fromMap(noname));

            noneTree.set("membersource", MemberSourceEnum.PRESET.getIndex());
            // default
            noneTree.set("dseq", 1);
            // 设置主键
            noneTree.set("id", noneId);
            // Maps the preset member with the same number to the generated id, as done for the
            // root above.
            context.addMapping(loadProperty.getEntityNumber(), context.getDisPresets().get(dimensionId).get(noneNumber), noneId);

            memberMap.put(noneNumber, noneId);

            showmemberMap.put(noneId, noneNumber);
            baseLongNumberMemberMap.put(noneId, longNumber);

            noneTree.set("enable", true);
            // saveBaseMember rebuilds the long number from the serialized parent, the root, whose
            // long number was stored above, so the root has to be saved first.
            saveBaseMember(noneId, rootMemberId, noneNumber, noneNumber,
                    (Map<String, Object>) JSONUtils.parse(SerializationUtils.toJsonString(noneTree), HashMap.class), true, null);


            // Finds the new view of this dimension whose number is the short number plus "001" and
            // runs the subclass view hooks for it; only the first match is processed.
            for (Map.Entry<Long, DynamicObject> entry : context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                    new HashMap<>(1)).entrySet()) {
                if (dimensionId.equals(entry.getValue().getLong("dimension.id"))
                        && entry.getValue().getString("number").equals(shortNumber + "001")) {
                    initViewData(entry.getKey());
                    clearViewData(entry.getKey());
                    break;
                }
            }
            return;
        }
        // Probes the entity type so the query below selects shownumber and longnumber only when
        // the entity defines them.
        boolean hasShowNumber = BusinessDataServiceHelper.newDynamicObject(loadProperty.getEntityNumber())
                .getDynamicObjectType().getProperties().containsKey("shownumber");
        boolean hasLongNumber = BusinessDataServiceHelper.newDynamicObject(loadProperty.getEntityNumber())
                .getDynamicObjectType().getProperties().containsKey("longnumber");

        QFBuilder builder = new QFBuilder("model", "=", context.getMcSchemeNoticeBean().getTarModelId());
        // With the default of false every member of the target model is loaded, whatever its
        // dimension.
        if (isDimensionFilter()) {
            builder.and("dimension", "=", dimensionId);
        }
        DataSet ds = QueryServiceHelper.queryDataSet("queryExistsMembers", loadProperty.getEntityNumber(),
                "id,number" + (hasShowNumber ? ",shownumber" : "") + (hasLongNumber ? ",longnumber" : ""),
                builder.toArray(), null);
        try (DataSet _ds = ds) {
            if (_ds != null) {
                _ds.forEach(f -> {
                    memberMap.put(f.getString("number"), f.getLong("id"));
                    if (hasShowNumber) {
                        showmemberMap.put(f.getLong("id"), f.getString("shownumber"));
                    }
                    if (hasLongNumber) {
                        baseLongNumberMemberMap.put(f.getLong("id"), f.getString("longnumber"));
                        // A long number without "!" marks the root; if several rows match, the
                        // last one read wins.
                        if (f.getString("longnumber")
                                .indexOf("!") < 0) {
                            rootMemberId = f.getLong("id");
                        }
                    }
                });
            }
        }
        // For an existing dimension, presets whose number already exists are mapped to the
        // existing member ids.
        Map<String, Long> presetMap = context.getDisPresets().get(dimensionId);
        if (presetMap != null) {
            for (Map.Entry<String, Long> entry : memberMap.entrySet()) {
                if (presetMap.containsKey(entry.getKey())) {
                    context.addMapping(loadProperty.getEntityNumber(), presetMap.get(entry.getKey()),
                            entry.getValue());
                }
            }
        }
        // Snapshot of long numbers before any item is received; processLongNumber compares against
        // it so only changed rows get an update.
        existsLongNumberMemberMap.putAll(baseLongNumberMemberMap);
        // View data is loaded only for dimensions that have views.
        if (dimension != null && !View.NoViewDimNums.contains(dimension.getNumber())) {

            builder = new QFBuilder("model", "=", context.getMcSchemeNoticeBean().getTarModelId());
            builder.add("dimension.id", "=", dimensionId);
            // Limited to the views returned by getGroupViewIds; an empty set there means no view
            // rows are matched.
            builder.add("view.id", "in", getGroupViewIds());
            DataSet ds1 = QueryServiceHelper.queryDataSet("initViewData", BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), "id,longnumber,memberid,view.id,membersource",
                    builder.toArray(), null);


            try (DataSet _ds = ds1) {
                while (_ds != null && _ds.hasNext()) {
                    Row row = _ds.next();

                    String membersource = row.getString("membersource");
                    // Invisible view members are skipped and appear in none of the maps below.
                    if (ViewMemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(membersource)) {
                        continue;
                    }
                    presetViewLongNumberMemberMap.computeIfAbsent(row.getLong("view.id"), o -> new HashMap<>(16))
                            .put(row.getLong("id"), row.getString("longnumber"));
                    allViewMemberIdMap.computeIfAbsent(row.getLong("view.id"), o -> new HashMap<>(16))
                            .put(row.getLong("memberid"), row.getLong("id"));
                    allviewMember_MemberIdMap.computeIfAbsent(row.getLong("view.id"), o -> new HashMap<>(16))
                            .put(row.getLong("id"), row.getLong("memberid"));
                    if (row.getString("longnumber")
                            .indexOf("!") < 0) {
                        // The view member with a single-segment long number is taken as that
                        // view's root.
                        rootViewMemberIds.put(row.getLong("view.id"), row.getLong("id"));
                    }
                    // Internal reference rows are left out, so memberBaseViewMap records only
                    // views where the member is not an internal reference.
                    if(!row.getString("membersource").equals(ViewMemberSourceEnum.INNER_REF.getIndex())){
                        memberBaseViewMap.put(row.getLong("memberid"), row.getLong("view.id"));
                    }
                }
            }


        }

    }

    /**
     * Cached per dimension and set back to null in clearDimensionData.
     */
    private Set<Long> groupViewIds;

    /**
     * Returns the views of the dimension's view group for the target business model plus those of
     * its direct child groups only; deeper groups are not searched, and an empty set is cached
     * when there is no dimension, the dimension has no views, or no group exists.
     */
    public Set<Long> getGroupViewIds() {
        if (groupViewIds == null) {
            groupViewIds = new HashSet<>(16);
            if (dimension == null || View.NoViewDimNums.contains(dimension.getNumber())) {
                return groupViewIds;
            }
            Long groupId = service.getReceivehelper().getViewGroupByBusModelAndDimNumber(context.getMcSchemeNoticeBean().getTarBizModelId(),
                    dimension.getNumber());
            if (IDUtils.isNull(groupId)) {
                return groupViewIds;
            }

            if (IDUtils.isNotNull(groupId)) {
                Set<Long> groupIds = new HashSet<>(16);
                groupIds.add(groupId);
                // One level of child groups is read by parent id.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryChildGroups", BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(),
                        "id", new QFilter("parent.id", "=", groupId).toArray(),
                        null)) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        groupIds.add(row.getLong("id"));
                    }
                }
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryViewGroupView",
                        BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), "id", new QFilter("viewgroup.id", "in", groupIds).toArray(), null)) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        groupViewIds.add(row.getLong("id"));
                    }
                }
            }
        }
        return groupViewIds;
    }

    /**
     * Builds the root row: preset source, level 1, not a leaf, and a long number equal to its
     * number.
     */
    protected DynamicObject createRootMember(Long rootMemberId, DynamicObject newDim, String number, String showNumber) {
        DynamicObject rootMember = BusinessDataServiceHelper.newDynamicObject(loadProperty.getEntityNumber());
        rootMember.set("membersource", MemberSourceEnum.PRESET.getIndex());
        rootMember.set("dseq", 1);

        rootMember.set("id", rootMemberId);
        rootMember.set("model", context.getMcSchemeNoticeBean().getTarModelId());
        rootMember.set("dimension", dimensionId);
        rootMember.set("level", 1);

        rootMember.set("isleaf", Boolean.FALSE);

        rootMember.set("longnumber", number);
        rootMember.set("number", number);
        rootMember.set("shownumber", showNumber);
        rootMember.set("name", newDim.get("name"));
        rootMember.set("status", "C");
        rootMember.set("enable", true);
        return rootMember;
    }

    /**
     * Parents that gain children in this run; clearDimensionData queues an isleaf = 0 update for
     * each.
     */
    protected Set<Long> noLeafBaseMemberIds = new HashSet<>(16);

    /**
     * Stays 0 until initDimensionData sets it; saveBaseMember and receiveNewData fall back to it
     * when a parent cannot be mapped.
     */
    private Long rootMemberId = 0L;

    protected Long getRootMemberId() {
        return rootMemberId;
    }

    /**
     * Hook that narrows the member and language queries to the current dimension; the default
     * loads the whole model.
     */
    protected boolean isDimensionFilter() {
        return false;
    }

    /**
     * Runs after the last item of a dimension and before addToInsertPojo: it queues the leaf and
     * long-number corrections first, then clears the caches so the next dimension starts from
     * initDimensionData.
     */
    public void clearDimensionData() {
        if (!noLeafBaseMemberIds.isEmpty()) {
            for (Long id : noLeafBaseMemberIds) {
                insertDbPojo.updateNoLeafBaseMemberPojo.getParamArrayList().add(new Object[]{id});
            }
        }

        // Must run before the maps it reads are cleared below.
        processLongNumber(insertDbPojo.updateLongNumberBaseMemberPojo, existsLongNumberMemberMap, baseLongNumberMemberMap);

        clear(memberBaseViewMap);
        clear(existsLongNumberMemberMap);
        clear(presetViewLongNumberMemberMap);
        clear(allViewMemberIdMap);
        clear(allviewMember_MemberIdMap);
        clear(noLeafBaseMemberIds);
        clear(memberMap);
        clear(newMemberMap);
        clear(baseLongNumberMemberMap);
        clear(mappingMemberIds);
        // Nulling the lazy caches makes their getters query again for the next dimension.
        baseViewMap=null;
        baseLangMap=null;
        groupViewIds=null;
    }

    protected void clear(Map map) {
        if (map != null) {
            map.clear();
        }
    }

    protected void clear(Collection collection) {
        if (collection != null) {
            collection.clear();
        }
    }

    /**
     * Recomputes every long number from its parent chain and queues an update for members that
     * existed before receiving and whose long number changed. Example: A is now "D!B!A" and
     * existing C still holds "D!A!C"; C's parent number is A, so C becomes "D!B!A!C" and
     * {"D!B!A!C", 4, idC} is queued.
     */
    protected void processLongNumber(DbBatchCorePojo updateLongNumbeMemberPojo, Map<Long, String> existsLongNumberMemberMap, Map<Long, String> longNumberMemberMap) {
        // Nothing is queued when any input is null or empty.
        if (updateLongNumbeMemberPojo == null || existsLongNumberMemberMap == null || existsLongNumberMemberMap.isEmpty()
                || longNumberMemberMap == null || longNumberMemberMap.isEmpty()) {
            return;
        }
        // Index from last segment to id; if two members end in the same segment, the later one in
        // iteration order wins.
        Map<String, Long> memberMap = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : longNumberMemberMap.entrySet()) {
            String[] lns = entry.getValue().split("!");
            memberMap.put(lns[lns.length - 1], entry.getKey());
        }

        Map<Long, String> processedLongNumberMemberMap = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : longNumberMemberMap.entrySet()) {
            // Parents already resolved by the recursive call are skipped.
            if (processedLongNumberMemberMap.containsKey(entry.getKey())) {
                continue;
            }
            String[] lns = entry.getValue().split("!");
            // A single segment is a root and is kept as is.
            if (lns.length == 1) {
                processedLongNumberMemberMap.put(entry.getKey(), lns[0]);
            } else {
                processedLongNumberMemberMap.put(entry.getKey(),
                        processLongNumber(entry.getValue(), entry.getKey(), lns[lns.length - 1], lns[lns.length - 2], memberMap,
                                processedLongNumberMemberMap, longNumberMemberMap));
            }
        }

        for (Map.Entry<Long, String> entry : existsLongNumberMemberMap.entrySet()) {
            String newLongNumber = processedLongNumberMemberMap.get(entry.getKey());
            // Only members present before receiving are compared; members inserted in this run
            // already carry their computed long number.
            if (!entry.getValue().equals(newLongNumber)) {
                // Level is the segment count, so "D!B!A!C" gives 4.
                updateLongNumbeMemberPojo.getParamArrayList().add(new Object[]{newLongNumber, newLongNumber.split("!").length, entry.getKey()});
            }
        }
    }

    /**
     * Resolves the parent by the second-to-last segment, reuses its computed long number or
     * computes it recursively and stores it, then appends this member's number. When the parent
     * number is unknown or the parent has no long number, the old long number is returned
     * unchanged; recursion depth equals tree depth.
     */
    protected String processLongNumber(String oldLongNumber, Long thisId, String thisNumber, String parentNumber,
                                       Map<String, Long> memberMap, Map<Long, String> processedLongNumberMemberMap,
                                       Map<Long, String> longNumberMemberMap) {
        if (!memberMap.containsKey(parentNumber)) {
            log.info("parentNumber-is-not-exist:" + parentNumber);
            return oldLongNumber;
        }
        Long parentId = memberMap.get(parentNumber);
        String parentLongNumber = processedLongNumberMemberMap.get(parentId);
        if (parentLongNumber == null) {
            parentLongNumber = longNumberMemberMap.get(parentId);
            if (parentLongNumber == null) {
                log.info("parentLongNumber-is-null:" + parentLongNumber);
                return oldLongNumber;
            }
            String[] lns = parentLongNumber.split("!");
            if (lns.length == 1) {
                processedLongNumberMemberMap.put(parentId, parentLongNumber);
            } else {
                parentLongNumber =
                        processLongNumber(parentLongNumber, parentId, lns[lns.length - 1], lns[lns.length - 2], memberMap,
                                processedLongNumberMemberMap, longNumberMemberMap);
                processedLongNumberMemberMap.put(parentId, parentLongNumber);
            }
        }

        if (parentLongNumber == null) {
            log.info("parentLongNumber-is-null:" + parentId);
            return oldLongNumber;
        }
        // Stored so siblings and descendants reuse it without recomputing.
        String thisLongNumber = parentLongNumber + "!" + thisNumber;
        processedLongNumberMemberMap.put(thisId, thisLongNumber);
        return thisLongNumber;
    }

    /**
     * Replaces the collector with a fresh object, so every batch and mapping queued so far is
     * dropped.
     */
    public void resetInsertDbPojo() {
        insertDbPojo = new MemberInsertDbPojo();
    }

    private static final Log log = LogFactory.getLog(AbstractErpMemberReceiveService.class);

    /**
     * Parses the snapshot, turns its view-member and member JSON into maps, and dispatches by the
     * item's tips value; nothing happens when the context, the item or the receive data is null.
     */
    public void receiveData(McToDoListBean toDoListBean, Map<String, Object> receiveData) {
        if (context == null || toDoListBean == null || receiveData == null) {
            return;
        }
        MemberSnapshotDto dto = JSONUtils.parse(toDoListBean.getData(), MemberSnapshotDto.class);

        String tips = (String) receiveData.get("tips");
        Map<String, Object> viewMemberJson = null;
        Map<String, Object> memberJson = null;
        if (StringUtils.isNotEmpty(dto.getViewMember())) {
            viewMemberJson = JSONUtils.parse(dto.getViewMember(), HashMap.class);
        }
        if (StringUtils.isNotEmpty(dto.getMember())) {
            memberJson = JSONUtils.parse(dto.getMember(), HashMap.class);
        }

        // Budget periods skip the tips checks and are saved as a base member with id 0 and parent
        // 0 from the member JSON alone.
        if(loadProperty == BizEntityLoadProperty.MEMBER_BUDGERPERIOD){//预算期间单独处理
            if(memberJson != null){
                saveBaseMember(0L, 0L, (String)memberJson.get("number"), (String)memberJson.get("number"),
                        memberJson, false,null);
            }
            return;
        }

        // These two checks let a REFERENCE item through only in reference mode and every other
        // item only outside it.
        if (ReceiveTypeEnum.REFERENCE.getValue()
                .equals(tips) && !isReceiveRefence()) {
            return;
        }
        if (!ReceiveTypeEnum.REFERENCE.getValue()
                .equals(tips) && isReceiveRefence()) {
            return;
        }

        // Tips values matching none of the branches below are ignored.
        if (ReceiveTypeEnum.MARKEDNEW.getValue()
                .equals(tips) || ReceiveTypeEnum.NEEDNEW.getValue()
                .equals(tips)) {
            receiveNewData(dto, receiveData, viewMemberJson, memberJson);
        } else if (ReceiveTypeEnum.REFERENCE.getValue()
                .equals(tips)) {
            referenceData(dto, receiveData, viewMemberJson);
        } else if (ReceiveTypeEnum.RECEIVED.getValue()
                .equals(tips)) {
            receivedData(dto, receiveData, viewMemberJson, memberJson);
        } else if (ReceiveTypeEnum.SETEDMAPPING.getValue()
                .equals(tips) || ReceiveTypeEnum.CHECK.getValue()
                .equals(tips)) {
            setMappingData(dto, receiveData, viewMemberJson, memberJson);
        }
    }

    /**
     * Handles a member the user mapped to an existing target: records the old-to-new mapping,
     * takes the target number from the target's stored long number, and saves the base member, its
     * view member against the base view, and the other views.
     */
    protected void setMappingData(MemberSnapshotDto dto, Map<String, Object> receiveData,
                                  Map<String, Object> viewMemberJson, Map<String, Object> memberJson) {
        if (dto == null || receiveData == null || memberJson == null) {
            return;
        }
        String originnumber = (String) memberJson.get("number");
        Long oldmemberId = IDUtils.toLong(memberJson.get("id"));
        Long newmemberid = IDUtils.toLong(receiveData.get("mappingrelation"));
        context.addMapping(loadProperty.getEntityNumber(), oldmemberId, newmemberid);

        Long oldParentId = IDUtils.toLong(receiveData.get("originparentid"));

        // Falls back to the source number when the target's long number is not loaded.
        String targetnumber = getTargetnumberFromLongnumber(newmemberid, originnumber);
        String showNumber = showmemberMap.get(newmemberid);
        // The target's own show number is preferred; the source's is used only when none was
        // loaded.
        if (showNumber == null) {
            showNumber = (String)memberJson.get("shownumber");
        }

        // For a dimension created in this run, its number comes from the new dimension object.
        String dimNumber = dimension != null ? dimension.getNumber() : context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                        new HashMap<>(1))
                .get(dimensionId)
                .getString("number");

        // A rename is recorded per entity and dimension so later receivers can translate the
        // source number.
        if (!StringUtils.equals(targetnumber, originnumber)) {
            context.getNumberMappings().computeIfAbsent(loadProperty.getEntityNumber() + "_" + dimNumber, o -> new HashMap<>(16))
                    .put(originnumber, targetnumber);
        }
        Long oldViewId = IDUtils.toLong(dto.getViewId());
        // Views of the Account dimension are looked up as dataset entities, all others as
        // dimension views.
        String viewentity = dimension != null && SysDimensionEnum.Account.getNumber()
                .equals(dimension.getNumber()) ? BizEntityLoadProperty.EB_DATASET.getEntityNumber() : BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber();
        // A null source view id is kept as is instead of being mapped.
        Long newViewId = IDUtils.isNull(oldViewId) ? oldViewId : service.getMapping(context, viewentity, oldViewId, false);

        saveBaseMember(newmemberid, oldParentId, targetnumber,
                showNumber, memberJson, false, dto.getPropertyValueIds());
        saveViewMember(newmemberid, newViewId, oldParentId, targetnumber,
                showNumber, viewMemberJson, getBaseViewMap().get(newmemberid));

        //看是否已复用到其他视图，如果未复用木有问题，如果已复用到其他视图，那么被复用的视图数据就有问题
        saveOtherViewMember(newmemberid, oldParentId, targetnumber,
                showNumber, viewMemberJson, newViewId);
    }

    /**
     * Re-receives a member already received earlier: its new id comes from the context's old
     * mappings, the view member is saved first when present, then the base member.
     */
    protected void receivedData(MemberSnapshotDto dto, Map<String, Object> receiveData,
                                Map<String, Object> viewMemberJson, Map<String, Object> memberJson) {
        if (dto == null || receiveData == null) {
            return;
        }
        Long oldParentId = IDUtils.toLong(receiveData.get("originparentid"));
        if (viewMemberJson != null && !viewMemberJson.isEmpty()) {
            Long oldMemberId = IDUtils.toLong(viewMemberJson.get("memberid"));
            Long newMemberId = context.getOldMappings()
                    .get(loadProperty.getEntityNumber())
                    .get(oldMemberId);
            String targetnumber = getTargetnumberFromLongnumber(newMemberId, (String) viewMemberJson.get("number"));
            String shownumber = showmemberMap.get(newMemberId);
            // The existing show number is kept only when the source's number and show number are
            // equal; a custom source show number replaces it.
            if (shownumber == null || !StringUtils.equals((String) viewMemberJson.get("number"),
                    (String) viewMemberJson.get("shownumber"))) {
                shownumber = (String) viewMemberJson.get("shownumber");
            }
            Long oldViewId = IDUtils.toLong(dto.getViewId());
            String viewentity = dimension != null && SysDimensionEnum.Account.getNumber()
                    .equals(dimension.getNumber()) ? BizEntityLoadProperty.EB_DATASET.getEntityNumber() : BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber();
            Long newViewId = IDUtils.isNull(oldViewId) ? oldViewId : service.getMapping(context, viewentity, oldViewId, false);
            saveViewMember(newMemberId, newViewId, oldParentId, targetnumber,
                    shownumber, viewMemberJson, null);
            // Other views are updated only when the item also carries base-member data.
            if (memberJson != null && !memberJson.isEmpty()) {
                saveOtherViewMember(newMemberId, oldParentId, targetnumber,
                        shownumber, viewMemberJson, null);
            }
        }

        if (memberJson != null && !memberJson.isEmpty()) {
            Long oldMemberId = IDUtils.toLong(memberJson.get("id"));
            Long newMemberId = context.getOldMappings()
                    .get(loadProperty.getEntityNumber())
                    .get(oldMemberId);
            String shownumber = showmemberMap.get(newMemberId);
            if (shownumber == null || !StringUtils.equals((String) memberJson.get("number"),
                    (String) memberJson.get("shownumber"))) {
                shownumber = (String) memberJson.get("shownumber");
            }
            // Registers the earlier pairing so later lookups via the context's mappings resolve
            // this member.
            context.addMapping(loadProperty.getEntityNumber(), oldMemberId, newMemberId);

            String orginnumber = (String) memberJson.get("number");
            String targetnumber = getTargetnumberFromLongnumber(newMemberId, orginnumber);
            String dimNumber = dimension != null ? dimension.getNumber()
                    : context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                            new HashMap<>(1))
                    .get(dimensionId)
                    .getString("number");
            if (!StringUtils.equals(targetnumber, orginnumber)) {
                context.addNumberMapping(loadProperty.getEntityNumber(), dimNumber, orginnumber, targetnumber);
            }

            // The number is derived again the same way as targetnumber above.
            saveBaseMember(newMemberId, oldParentId,
                    getTargetnumberFromLongnumber(newMemberId, (String) memberJson.get("number")), shownumber,
                    memberJson, false, dto.getPropertyValueIds());
        }

    }


    /**
     * Saves only a view member for a base member received in an earlier pass; when the base id is
     * not mapped, the item is logged and skipped.
     */
    protected void referenceData(MemberSnapshotDto dto, Map<String, Object> receiveData,
                                 Map<String, Object> viewMemberJson) {
        if (dto == null || receiveData == null || viewMemberJson == null) {
            return;
        }
        String originnumber = (String) viewMemberJson.get("number");
        Long oldMemberId = IDUtils.toLong(viewMemberJson.get("memberid"));
        Long newMemberId = service.getMapping(context, loadProperty.getEntityNumber(), oldMemberId, false);
        if (IDUtils.isNull(newMemberId)) {
            log.info("referenceData-base-null:" + oldMemberId);
            return;
        }
        Long oldParentId = IDUtils.toLong(receiveData.get("originparentid"));
        String targetnumber = originnumber;
        if (targetnumber == null) {
            targetnumber = originnumber;
        }
        // A number assigned to a new member in this run is reused; otherwise it is taken from the
        // stored long number and registered in memberMap.
        if (newMemberMap.containsKey(newMemberId)) {
            targetnumber = newMemberMap.get(newMemberId);
        } else {
            targetnumber = getTargetnumberFromLongnumber(newMemberId, targetnumber);
            memberMap.put(targetnumber, newMemberId);
        }

        String showNumber = showmemberMap.get(newMemberId) == null ? (String) viewMemberJson.get("shownumber")
                : showmemberMap.get(newMemberId);

        Long oldViewId = IDUtils.toLong(dto.getViewId());
        String viewentity = dimension != null && SysDimensionEnum.Account.getNumber()
                .equals(dimension.getNumber()) ? BizEntityLoadProperty.EB_DATASET.getEntityNumber() : BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber();
        Long newViewId = IDUtils.isNull(oldViewId) ? oldViewId : service.getMapping(context, viewentity, oldViewId, false);
        saveViewMember(newMemberId, newViewId, oldParentId, targetnumber,
                showNumber, viewMemberJson, null);
    }

    /**
     * Returns the last segment of the member's stored long number, such as "A" for "D!B!A"; with
     * no stored long number the given number is returned unchanged.
     */
    private String getTargetnumberFromLongnumber(Long newMemberId, String targetnumber) {
        String longnumber = baseLongNumberMemberMap.get(newMemberId);
        if (longnumber == null) {
            log.info("referenceData-longnumber-null:" + newMemberId);
        } else {
            String[] lns = longnumber.split("!");
            targetnumber = lns[lns.length - 1];
        }
        return targetnumber;
    }

    /**
     * Creates a new member: resolves its new id, settles a target number, records a rename, picks
     * the base view, then saves the base member, its view member and the other views.
     */
    protected void receiveNewData(MemberSnapshotDto dto, Map<String, Object> receiveData,
                                  Map<String, Object> viewMemberJson, Map<String, Object> memberJson) {
        if (dto == null || receiveData == null || memberJson == null) {
            return;
        }
        String originnumber = (String) memberJson.get("number");
        Long oldId = IDUtils.toLong(memberJson.get("id"));

        // The only getMapping call here that passes true; the other lookups pass false.
        Long newId = service.getMapping(context, loadProperty.getEntityNumber(), oldId, true);

        Long oldParentId = IDUtils.toLong(receiveData.get("originparentid"));
        String targetnumber = (String) receiveData.get("targetbiznumber");
        if (targetnumber == null) {
            targetnumber = originnumber;
        }
        // A new id seen again keeps the number assigned the first time.
        if (newMemberMap.containsKey(newId)) {
            targetnumber = newMemberMap.get(newId);
        } else {
            // buildNumber gets a copy of the numbers already taken; the result is put into
            // memberMap at once so later members in this run see it as taken.
            targetnumber = ErpCommonHelper.buildNumber(targetnumber, new HashSet<>(memberMap.keySet()), 50);
            memberMap.put(targetnumber, newId);
            newMemberMap.put(newId, targetnumber);
        }
        String showNumber = (String) memberJson.get("shownumber");

        // A show number equal to the source number follows the rename; a different show number is
        // kept.
        if (showNumber != null) {
            if (showNumber.equals(originnumber)) {
                showNumber = targetnumber;
            }
            showmemberMap.put(newId, showNumber);
        }
        String dimNumber = dimension != null ? dimension.getNumber()
                : context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(),
                            new HashMap<>(1))
                .get(dimensionId)
                .getString("number");
        if (!StringUtils.equals(targetnumber, originnumber)) {
            context.getNumberMappings().computeIfAbsent(loadProperty.getEntityNumber() + "_" + dimNumber, o -> new HashMap<>(16))
                    .put(originnumber, targetnumber);
        }

        Long oldViewId = IDUtils.toLong(dto.getViewId());
        String viewentity = dimension != null && SysDimensionEnum.Account.getNumber()
                .equals(dimension.getNumber()) ? BizEntityLoadProperty.EB_DATASET.getEntityNumber() : BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber();
        Long newViewId = IDUtils.isNull(oldViewId) ? oldViewId : service.getMapping(context, viewentity, oldViewId, false);
        // Members without a base view get one here: with a mapped parent, the parent is marked
        // non-leaf and its view is inherited; without one, the member takes the root's view when
        // the preset hook picks a different parent, otherwise the received view.
        if (!getBaseViewMap().containsKey(newId)) {
            Long baseParentId = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "parent.id"));
            Long newParentId = service.getMapping(context, loadProperty.getEntityNumber(), baseParentId, false);
            if (IDUtils.isNull(newParentId)) {
                newParentId = getRootMemberId();
                EntityJsonMap jsonMap = new EntityJsonMap(loadProperty.getEntityNumber(), context.getEntityPropertyType(), memberJson);
                Long _newParentId = presetParentId(newParentId, jsonMap);
                if (!IDUtils.equals(_newParentId,newParentId)) {
                    noLeafBaseMemberIds.add(newParentId);
                    getBaseViewMap().put(newId,getBaseViewMap().get(newParentId));
                } else {
                    getBaseViewMap().put(newId,newViewId);
                }
            } else {
                noLeafBaseMemberIds.add(newParentId);
                getBaseViewMap().put(newId,getBaseViewMap().get(newParentId));
            }
        }

        saveBaseMember(newId, oldParentId, targetnumber,
                showNumber, memberJson, false, dto.getPropertyValueIds());
        saveViewMember(newId, newViewId, oldParentId, targetnumber,
                showNumber, viewMemberJson, null);

        //看是否已复用到其他视图，如果未复用木有问题，如果已复用到其他视图，那么被复用的视图数据就有问题
        saveOtherViewMember(newId, oldParentId, targetnumber,
                showNumber, viewMemberJson, newViewId);

    }


    /**
     * Hook for writing the view member; the last argument is the base view in setMappingData and
     * null elsewhere.
     */
    protected void saveViewMember(Long newMemberId, Long newViewId, Long orginParentId, String targetnumber,
                                  String showNumber, Map<String, Object> viewMemberJson, Long refViewId) {
    }

    /**
     * Hook for propagating the member to other views that reuse it; the last argument is the
     * received view or null.
     */
    protected void saveOtherViewMember(Long newMemberId, Long orginParentId, String targetnumber,
                                       String showNumber, Map<String, Object> viewMemberJson, Long refViewId) {
    }

    /**
     * Resolves the parent, computes long number and level, then updates or inserts through the
     * subclass hooks, replaces property values and queues the ERP mapping. Returns without queuing
     * anything when the member JSON is null.
     */
    protected void saveBaseMember(Long newId, Long oldParentId, String targetnumber,
                                  String showNumber, Map<String, Object> memberJsonMap, boolean isDimNew, List<Long> propertyValueIds) {
        if (memberJsonMap == null) {
            return;
        }
        EntityJsonMap memberJson = new EntityJsonMap(loadProperty.getEntityNumber(), context.getEntityPropertyType(), memberJsonMap);

        // 上级以成员数据中的parent.id为准
        oldParentId = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "parent.id"));

        Long newParentId = null;
        // For a new dimension the serialized parent id is used unmapped; otherwise it is mapped,
        // and an unmapped parent falls back to the root or to the subclass's preset parent, which
        // is then marked non-leaf.
        if (isDimNew) {
            newParentId = oldParentId;
        } else {
            newParentId = service.getMapping(context, loadProperty.getEntityNumber(), oldParentId, false);

            if (IDUtils.isNull(newParentId)) {
                newParentId = getRootMemberId();
                // 预置的上级成员由子类决定
                Long _newParentId = presetParentId(newParentId, memberJson);
                if (!IDUtils.equals(_newParentId, newParentId)) {
                    noLeafBaseMemberIds.add(_newParentId);
                    newParentId = _newParentId;
                }
            }
        }

        // 转换模型
        Long modelid = context.getMcSchemeNoticeBean().getTarModelId();
        // RequestContext
        Long currUserId = RequestContext.get().getCurrUserId();
        // createtime&modifytime
        Date now = new Date(System.currentTimeMillis());

        // caclulate longnumber from entityJson and baseId
        String longNumber = IDUtils.isNull(newParentId) ? targetnumber : baseLongNumberMemberMap.get(newParentId) + "!" + targetnumber;
        // Stored so children saved later in this run can extend it: parent "D!A" and number "C"
        // give "D!A!C" and level 3; with no parent the long number is just the number, level 1.
        baseLongNumberMemberMap.put(newId, longNumber);

        // caclulate level by longnumber
        int level = longNumber.split("!").length;

        // 排序
        int dseq = IDUtils.toLong(memberJson.get("dseq"))
                .intValue();

        // 是否明细
        boolean isLeaf = Convert.toBool(memberJson.get("isleaf"));

        // 获取新币种
        Long currencyId = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "currency.id"));

        // The source currency id is replaced by its mapped target currency.
        currencyId = service.getMapping(context, BizEntityLoadProperty.MEMBER_CURRENCY.getEntityNumber(), currencyId, false);

        // Missing language maps default to empty maps.
        Map<String, String> descJson = (Map<String, String>) memberJson.getOrDefault("description", new HashMap<>(1));
        Map<String, String> nameJson = (Map<String, String>) memberJson.getOrDefault("name", new HashMap<>(1));
        Map<String, String> simplenameJson = (Map<String, String>) memberJson.getOrDefault("simplename", new HashMap<>(1));


        // Existing members are updated; members of a new dimension and members created in this run
        // are inserted, and their number is recorded again in newMemberMap.
        if (!isDimNew && !newMemberMap.containsKey(newId)) {
            updateBaseMember(newId, targetnumber, showNumber, memberJson, newParentId, modelid, currUserId, now, longNumber, level, dseq,
                    isLeaf, currencyId, descJson, nameJson, simplenameJson);
        } else {

            newMemberMap.put(newId, targetnumber);
            insertNewBaseMember(newId, targetnumber, showNumber, memberJson, newParentId, modelid, currUserId, now, longNumber, level, dseq,
                    isLeaf, currencyId, descJson, nameJson, simplenameJson);
        }

        // 2.属性值

        // 删除旧的属性值

        insertDbPojo.deletePropValuePojo.getParamArrayList().add(new Object[]{newId});
        // 数据准备新的
        if (propertyValueIds != null && !propertyValueIds.isEmpty()) {
            // The sequence is the 1-based list position, and unmapped values are skipped without
            // renumbering: if the second of three is unmapped, the others get sequences 1 and 3.
            for (int i = 0; i < propertyValueIds.size(); i++) {
                Long propertyValueId = propertyValueIds.get(i);
                Long newPropertyValueId = service.getMapping(context, BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(),
                        propertyValueId, false);
                if (IDUtils.isNotNull(newPropertyValueId)) {
                    insertDbPojo.insertPropValuePojo.getParamArrayList().add(new Object[]{newId, service.generateId(context), i + 1, newPropertyValueId});
                }
            }
        }

        // erp映射
        String dimNumber = dimension == null ? context.getNewDynamicObjects().get(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber())
                .get(dimensionId)
                .getString("number") : dimension.getNumber();
        // Links the source id and number to the new id and target number under the key entity
        // number plus "_" plus dimension number.
        insertDbPojo.addErpMapping(loadProperty, IDUtils.toLong(memberJson.get("id")), (String) memberJson.get("number"), newId, targetnumber,
                loadProperty.getEntityNumber() + "_" + dimNumber);

    }

    /**
     * One shared map handed out for null input by calNullLangMap, so callers must not add to it.
     */
    private static Map<String, String> emptyMap = new HashMap<>(1);

    protected Map<String, String> calNullLangMap(Map<String, String> langMap) {
        if (langMap == null) {
            return emptyMap;
        }
        return langMap;
    }

    /**
     * Queues a language update for each locale already stored for the member and an insert with a
     * fresh id for new locales; stored locales absent from the new name and simple name are queued
     * for deletion.
     */
    protected void updateBaseLang(Long newId, Map<String, String> descJson,
                                  Map<String, String> nameJson,
                                  Map<String, String> simplenameJson) {

        Set<String> langMap = getBaseLangMap().get(newId);

        List<String> locales = service.getLocales(nameJson, simplenameJson);
        for (String locale : locales) {
            if (langMap != null && langMap.contains(locale)) {
                insertDbPojo.updateBaseMemberLangPojo.getParamArrayList()
                        .add(new Object[]{getMultiLang(descJson, locale), getMultiLang(nameJson, locale),
                                getMultiLang(simplenameJson, locale), newId, locale});
            } else {
                insertDbPojo.insertBaseMemberLangPojo.getParamArrayList()
                        .add(new Object[]{service.generateId(context), newId, locale,
                                getMultiLang(descJson, locale),
                                getMultiLang(nameJson, locale), getMultiLang(simplenameJson, locale)});
            }
        }

        if (langMap != null) {
            Set<String> langSet = new HashSet<>(langMap);
            langSet.removeAll(locales);
            for (String locale : langSet) {
                insertDbPojo.deleteViewMemberLangPojo.getParamArrayList()
                        .add(new Object[]{newId, locale});
            }
        }
    }

    /**
     * Reset to null in clearDimensionData so each dimension reloads it.
     */
    private Map<Long, Set<String>> baseLangMap = null;

    /**
     * Loads, once per dimension, which locales each base member of the target model already has in
     * the language table, narrowed to the dimension when isDimensionFilter is true.
     */
    public Map<Long, Set<String>> getBaseLangMap() {
        if (baseLangMap == null) {
            baseLangMap = new HashMap<>(16);
            SqlBuilder sql = new SqlBuilder();
            if (isDimensionFilter()) {
                sql.append("select fid,flocaleid from " + getBaseMemberTable() + "_l where fid in (select fid from "
                                + getBaseMemberTable() + " where fmodelid = ? and fdimensionid = ?)",
                        new Object[]{context.getMcSchemeNoticeBean().getTarModelId(), dimensionId});
            } else {
                sql.append("select fid,flocaleid from " + getBaseMemberTable() + "_l where fid in (select fid from "
                                + getBaseMemberTable() + " where fmodelid = ?)",
                        new Object[]{context.getMcSchemeNoticeBean().getTarModelId()});
            }

            DataSet ds = DB.queryDataSet("queryExistsViewLangs", BgBaseConstant.epm, sql);
            try (DataSet _ds = ds) {
                while (_ds != null && _ds.hasNext()) {
                    Row row = _ds.next();
                    baseLangMap.computeIfAbsent(row.getLong("fid"), o -> new HashSet<>(16))
                            .add(row.getString("flocaleid"));

                }
            }
        }
        return baseLangMap;
    }


    /**
     * Hook that builds the update rows for an existing base member from the values saveBaseMember
     * computed.
     */
    protected void updateBaseMember(Long newId, String targetnumber,
                                    String showNumber, EntityJsonMap memberJson,
                                    Long newParentId, Long modelid, Long currUserId,
                                    Date now, String longNumber, int level, int dseq,
                                    boolean isLeaf, Long currencyId,
                                    Map<String, String> descJson,
                                    Map<String, String> nameJson,
                                    Map<String, String> simplenameJson) {
    }

    /**
     * 预置上级成员的扩展点，默认返回原上级
     */
    protected Long presetParentId(Long newParentId, EntityJsonMap memberJson) {
        return newParentId;
    }


    /**
     * Hook that builds the insert rows for a new base member from the same values.
     */
    protected void insertNewBaseMember(Long newId, String targetnumber,
                                       String showNumber, EntityJsonMap memberJson,
                                       Long newParentId, Long modelid, Long currUserId,
                                       Date now, String longNumber, int level, int dseq,
                                       boolean isLeaf, Long currencyId,
                                       Map<String, String> descJson,
                                       Map<String, String> nameJson,
                                       Map<String, String> simplenameJson) {
    }

    /**
     * Hooks that initDimensionData calls for a new dimension's default view, initViewData first.
     */
    public void clearViewData(Long newViewId) {
    }

    public void initViewData(Long newViewId) {
    }

    /**
     * Passes on only batches that have parameters and appends this receiver's ERP mappings per
     * load property; calling it after clearDimensionData includes the leaf and long-number
     * corrections.
     */
    public void addToInsertPojo(ErpReceiveInsertPojo insertPojo) {
        List<DbBatchCorePojo> dbBatchCorePojoList = insertDbPojo.getDbPojoList();
        if (dbBatchCorePojoList != null) {
            dbBatchCorePojoList.forEach(f -> {
                if (!f.getParamArrayList().isEmpty()) {
                    insertPojo.getDbBatchCorePojoList().add(f);
                }
            });
        }
        for (Map.Entry<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> entry : insertDbPojo.getErpMappingMap().entrySet()) {
            insertPojo.getErpMappingRelationInsertPojoListMap()
                    .computeIfAbsent(entry.getKey(), o -> new ArrayList<>(16))
                    .addAll(entry.getValue());
        }
    }

    /**
     * Returns a single space when the map is null or the locale's value is missing or empty, so a
     * name map without "en_US" yields " " for that locale.
     */
    protected String getMultiLang(Map<String, String> jsonMap, String locale) {
        if (jsonMap == null) {
            return " ";
        }
        String value = jsonMap.get(locale);
        if (value == null || value.length() == 0) {
            return " ";
        }
        return value;
    }

    /**
     * Builds preview tree nodes without queuing writes: each node is keyed by source id and
     * attached to its parent only if the parent's node was added earlier, so parents have to come
     * first.
     */
    public void previewData(McToDoListBean toDoListBean, Map<String, Object> receiveData,
                            Map<Long, ReceiveMemberTreeNode> resultDatas) {
        if (context == null || toDoListBean == null || receiveData == null) {
            return;
        }
        ReceiveMemberTreeNode node = new ReceiveMemberTreeNode();
        node.setOriginNumber(String.valueOf(receiveData.get("origindatanumber")));
        node.setOriginName(String.valueOf(receiveData.get("origindataname")));
        node.setTargetName(node.getOriginName());
        node.setId(IDUtils.toLong(receiveData.get("originbizid")));
        resultDatas.put(node.getId(), node);
        node.setPid(IDUtils.toLong(receiveData.get("originparentid")));
        if (resultDatas.get(node.getPid()) != null) {
            resultDatas.get(node.getPid())
                    .addChild(node);
        }

        // For a top-level node the parent number is read from the snapshot, preferring the view
        // member over the base member.
        if (IDUtils.isNull(node.getPid())) {
            MemberSnapshotDto dto = JSONUtils.parse(toDoListBean.getData(), MemberSnapshotDto.class);
            String memberString = dto.getViewMember();
            if (StringUtils.isEmpty(memberString)) {
                memberString = dto.getMember();
            }
            if (StringUtils.isNotEmpty(memberString)) {
                Map<String, Object> member = JSONUtils.parse(memberString, HashMap.class);
                node.setParentNumber(String.valueOf(ErpCommonHelper.getObject(member, "parent.number")));
                memberMap.put(node.getTargetNumber(), node.getId());
            }
        }

        String tips = (String) receiveData.get("tips");
        node.setTargetbizid(IDUtils.toLong(receiveData.get("mappingrelation")));
        node.setReceive(ReceiveTypeEnum.RECEIVED.getValue()
                .equals(tips));
        // An unmapped node gets a number built against memberMap and registered there; a mapped
        // node shows the last segment of the target's stored long number.
        if (IDUtils.isNull(node.getTargetbizid())) {
            String targetNumber = (String) receiveData.get("targetbiznumber");
            if (StringUtils.isEmpty(targetNumber)) {
                targetNumber = node.getOriginNumber();
            }
            node.setTargetNumber(ErpCommonHelper.buildNumber(targetNumber, new HashSet<>(memberMap.keySet()), 50));

            memberMap.put(node.getTargetNumber(), node.getId());
        } else {
            String longnumber = baseLongNumberMemberMap.get(node.getTargetbizid());
            String[] lns = longnumber.split("!");
            node.setTargetNumber(lns[lns.length - 1]);
        }

    }

}
