/*
 * Loads the members of one model dimension from its member entity and builds them into a cached
 * member tree. init takes a lock on the dimension and calls initData. initData picks filters and
 * extra columns by which system dimension this is (matched on its number) and whether the model is
 * EB. It then turns each queried row into a Member through the TransMember subclass chosen by
 * getTrans, builds the tree, marks the dimension initialized and calls afterInit. The columns
 * selected in initData must cover what the chosen TransMember reads from each row. getName returns
 * per-language names, loading the current language into the model on demand.
 */
package kd.epm.eb.common.cache.impl;

import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.dimension.DimensionUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 抽象多维模型的维度树，基类
 */
public abstract class AbstractDimension extends AbstractTree {
    private static final long serialVersionUID = -5680999268783046322L;
    /**
     * Owning model; initData reads its id, number and report type without a null check, so it must
     * be set before init runs.
     */
    private Model model = null;
    public void setModel(Model model) {
        this.model = model;
    }
    public Model getModel() {
        return model;
    }

    private boolean preset = false;
    public void setPreset(boolean preset) {
        this.preset = preset;
    }
    public boolean isPreset() {
        return preset;
    }

    private String shortNumber = null;
    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }
    public String getShortNumber() {
        return shortNumber;
    }

    private String fieldMapped = null;
    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }
    public String getFieldMapped() {
        return fieldMapped;
    }

    private String memberModel = null;

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }
    public String getMemberModel() {
        return memberModel;
    }

    /**
     * Looks the member entity up in SysDimensionEnum and returns that system dimension's tree
     * table; any entity that matches no system dimension falls back to the user-defined structure
     * table.
     */
    public String getMemberTable() {
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByMemberTreemodel(this.getMemberModel());
        if (dimensionEnum != null) {
            return dimensionEnum.getMemberTreetable();
        } else {
            return "t_eb_structofdefined";
        }
    }

    /**
     * Marked transient, so it is left out of the serialized form of the dimension.
     */
    private transient boolean treeModel = true;
    public void setTreeModel(boolean treeModel) {
        this.treeModel = treeModel;
    }
    public boolean isTreeModel() {
        return treeModel;
    }
    /**
     * True only for the BudgetPeriod dimension, the same dimension whose members initData sorts by
     * longnumber.
     */
    public boolean isOrder() {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
    }

    /**
     * Unlocked fast path: once loaded, callers return without taking the lock; initData re-checks
     * isInit under the lock.
     */
    @Override
    protected void init() {
        if (isInit()) {
            return;
        }
        synchronized (this) {
            initData();
        }
    }

    /**
     * Must run while holding the dimension's lock (init provides it) so two threads cannot build
     * the tree at the same time.
     */
    protected void initData() {
        LogStats stats = new LogStats("budget-model-init-log : ");
        stats.addInfo("begin buildMembers.");
        stats.addInfo("model number = " + getModel().getNumber());
        stats.addInfo("dimension number = " + getNumber());
        stats.addInfo("version = " + getVersion());

        // Second check inside the lock: a thread that waited while another thread finished loading
        // returns here instead of querying again.
        if (isInit()) {
            stats.addInfo("initData is end.");
            log.info(stats.toString());
            return;
        }

        List<Member> members = new LinkedList<>();

        ObjectCache objCache = ObjectCache.get();

        //是否是组织维度：
        boolean isOrgUnit = isOrgUnit();

        //是否是科目维度
        boolean isAccount = isAccount();

        //数据类型维度
        boolean isDataType = isDataType();

        //是否是变动维度
        boolean isChangeType = isChangeType();

        //期间维度
        boolean isBudgetPeriod = isBudgetPeriod();

        //是否是汇率组织维度
        boolean isExchangeRateOrg = isExchangeRateOrg();

        //是否是度量维度
        boolean isMetric = isMetric();

        boolean isAuditTrail = isAuditTrail();

        //是否是EB模型
        boolean isEb = ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(getModel().getReportType()));

        // Rows are limited to this model and this dimension; for InternalCompany only rows with
        // enable = "1" are kept.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", getModel().getId()));
        builder.add(new QFilter("dimension", "=", getId()));

        if (isInternalCompany()) {
            builder.add(new QFilter("enable", "=", "1"));
        }

        // Base columns read by TransMember.full for every dimension; the additions below supply
        // the columns each subclass reads.
        StringBuilder selectField = new StringBuilder(
                "id, name, number, shownumber, parent, aggoprt, level, dseq, creator, membersource, disable, enable");

        // The branches are exclusive, so a dimension gets the extras of the first test it matches.
        // Account reads dataset only outside EB, which matches AccountTransMember.
        if (isAccount) {
            selectField.append(", drcrdirect");
            if (isEb) {
                selectField.append(", datatype");
            } else {
                selectField.append(", dataset");
            }
        } else if (isMetric) {
            selectField.append(", datatype, isagg, use, storagenodetail");
        } else if (isDataType && !isEb) {
            selectField.append(", datestart");
        } else if (isChangeType && !isEb) {
            selectField.append(", isPeriodDistribution");
        } else if (isAuditTrail) {
            selectField.append(", use");
        }

        if (DimensionUtils.hasSimpleName(this.getMemberModel())) {
            selectField.append(", simplename"); // entity, account, userdefined
        }

        // TransMember.full reads storagetype only for EB models; non-EB members get the DEFAULT
        // storage type instead.
        if (isEb) {
            // EB模型取storagetype，否则组织维度取offsetsource
            selectField.append(", storagetype");

            // isExchangeRateOrg uses the same Entity test, so in EB models Entity rows are limited
            // to isexchangerate = "0".
            if (isExchangeRateOrg) {
                builder.add(new QFilter("isexchangerate", "=", "0"));
            }
        } else {
            if (isOrgUnit) {
                selectField.append(", offsetsource"); // entity
            }
        }

        // Left null for every other dimension, so their row order is whatever the query returns.
        String orderBy = null;

        if (isBudgetPeriod) {
            orderBy = "longnumber";
        }

        // One translator serves all rows of this load, so state inside it, such as the period type
        // cache, is shared across members.
        TransMember trans = getTrans(isEb);

        // Records the request language before loading, so the tree is tied to the language in use
        // at load time.
        setLang(RequestContext.get().getLang());
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryMember", getMemberModel(), selectField.toString(),
                builder.toArrays(), orderBy)) {
            if (ds != null) {
                for (Row obj : ds) {
                    Member member = createMember();
                    trans.full(member, obj, objCache);
                    members.add(member);
                }
            }
        }

        // Members are added in query order; the tree is built from the whole list after all rows
        // are read.
        this.buildMemberTree(members, stats);

        // Only the Account dimension calls clearScheme, and only after its tree has been rebuilt.
        if (isAccount) {
            this.clearScheme();
        }

        stats.addInfo("member size = " + members.size());
        stats.addInfo("end buildMembers.");

        log.info(stats.toString());
        // The flag is set before afterInit, so any init call made from afterInit returns at once
        // instead of loading again.
        setInit(true);

        afterInit();
    }

    /**
     * Hooks that give the base tree the member entity, model id and dimension id for this
     * dimension.
     */
    @Override
    protected String getEntityNumber() {
        return getMemberModel();
    }

    @Override
    protected long getModelId() {
        return getModel().getId();
    }

    @Override
    protected long getDimensionId() {
        return getId();
    }

    /**
     * Subclasses decide what to clear; initData calls it only for the Account dimension.
     */
    protected abstract void clearScheme();

    /**
     * Null members are also skipped, so the number key only ever maps to a member whose storage
     * type is not SHARE.
     */
    @Override
    protected void addRefNumMember(Member member) {
        // 共享策略的成员不存入以number为key的缓存
        if (member != null && !StorageTypeEnum.SHARE.getOIndex().equals(member.getStorageType())) {
            super.addRefNumMember(member);
        }
    }

    protected boolean isOrgUnit() {
        return SysDimensionEnum.Entity.getNumber().equals(getNumber());
    }

    protected boolean isInternalCompany() {
        return SysDimensionEnum.InternalCompany.getNumber().equals(getNumber());
    }

    private boolean isAccount() {
        return SysDimensionEnum.Account.getNumber().equals(getNumber());
    }

    private boolean isDataType() {
        return SysDimensionEnum.DataType.getNumber().equals(getNumber());
    }

    protected boolean isChangeType() {
        return SysDimensionEnum.ChangeType.getNumber().equals(getNumber());
    }

    private boolean isBudgetPeriod() {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(getNumber());
    }

    /**
     * Uses the same Entity number test as isOrgUnit.
     */
    protected boolean isExchangeRateOrg() {
        return SysDimensionEnum.Entity.getNumber().equals(getNumber());
    }

    private boolean isMetric() {
        return SysDimensionEnum.Metric.getNumber().equals(getNumber());
    }

    private boolean isAuditTrail() {
        return SysDimensionEnum.AuditTrail.getNumber().equals(getNumber());
    }

    /**
     * True for any dimension number that SysDimensionEnum.include does not recognize, which sends
     * getTrans to UserDefinedTransMember.
     */
    protected boolean isUserDefined() {
        return !SysDimensionEnum.include(getNumber(), true);
    }

    /**
     * If there is no model, or the model's loaded language is the request language, the base name
     * is used. Otherwise the language is loaded once and the name comes from the names map. The
     * result is "" when there is no map and null when the map lacks that language.
     */
    @Override
    public String getName() {
        Lang currLang = RequestContext.get().getLang();
        if ((getModel() == null) || (getModel().getLang() == currLang)) {
            return super.getName();
        }
        // 当前语言尚未加载时先初始化
        if (!getModel().getLangs().contains(currLang)) {
            getModel().initLang(currLang);
        }
        return getNames() != null ? getNames().get(currLang) : "";
    }

    /**
     * User-defined dimensions are checked first, then the number is matched against fixed strings.
     * For example "Metric" gives MetricTransMember, while "DataType" falls to the default and gets
     * a plain TransMember.
     */
    public TransMember getTrans(boolean isEb) {
        if (isUserDefined()) {
            TransMember trans = new UserDefinedTransMember(this);
            trans.setEb(isEb);
            return trans;
        }

        TransMember trans;
        switch (getNumber()) {
            case "Entity":
                trans = new EntityTransMember(this);
                break;
            case "Account":
                trans = new AccountTransMember(this);
                break;
            case "BudgetPeriod":
                trans = new BudgetPeriodTransMember(this);
                break;
            case "ChangeType":
                trans = new ChangeTypeTransMember(this);
                break;
            case "AuditTrail":
                trans = new AuditTrailTransMember(this);
                break;
            case "Metric":
                trans = new MetricTransMember(this);
                break;
            default:
                trans = new TransMember(this);
                break;
        }

        trans.setEb(isEb);
        return trans;
    }

    /**
     * Copies the columns common to all dimensions from one query row into a Member; subclasses
     * call super.full first and then read their own extra columns.
     */
    public static class TransMember {
        private final AbstractDimension dimension;

        protected AbstractDimension getDimension() {
            return dimension;
        }
        private boolean isEb = false;
        public void setEb(boolean eb) {
            isEb = eb;
        }
        public boolean isEb() {
            return isEb;
        }

        public TransMember(AbstractDimension dimension) {
            this.dimension = dimension;
        }

        /**
         * Storage type given to every member of a non-EB model, since those queries do not select
         * storagetype.
         */
        private final String storageType = StorageTypeEnum.DEFAULT.getOIndex();
        public String getStorageType() {
            return storageType;
        }

        /**
         * Expects the row to hold all base columns, plus storagetype when isEb is set; most values
         * pass through objCache.valueOf before being stored.
         */
        public void full(Member member, Row obj, ObjectCache objCache) {
            member.setId(obj.getLong("id"));
            member.setName(obj.getString("name"));
            member.setNumber(objCache.valueOf(obj.getString("number")));
            member.setShowNumber(objCache.valueOf(obj.getString("shownumber")));
            member.setParentId(objCache.valueOf(obj.getLong("parent")));
            member.setAggType(objCache.valueOf(obj.getString("aggoprt")));
            if (!isEb()) {
                member.setStorageType(getStorageType());
            } else {
                member.setStorageType(objCache.valueOf(obj.getString("storagetype")));
            }
            member.setLevel(objCache.valueOf(obj.getInteger("level")));
            member.setSeq(objCache.valueOf(obj.getInteger("dseq")));
            member.setCreator(objCache.valueOf(obj.getLong("creator")));
            member.setSource(objCache.valueOf(obj.getString("membersource")));
            member.setDisable(obj.getBoolean("disable"));
            member.setEnable(obj.getBoolean("enable"));
        }
    }

    /**
     * Adds simplename, which initData selects only when DimensionUtils.hasSimpleName accepts the
     * member entity.
     */
    public static class UserDefinedTransMember extends TransMember {

        public UserDefinedTransMember(AbstractDimension dimension) {
            super(dimension);
        }
        @Override
        public void full(Member member, Row obj, ObjectCache objCache) {
            super.full(member, obj, objCache);
            member.setSimpleName(objCache.valueOf(obj.getString("simplename")));
        }
    }

    /**
     * Reads the datatype, isagg, use and storagenodetail columns that initData adds for the Metric
     * dimension.
     */
    public static class MetricTransMember extends TransMember {
        public MetricTransMember(AbstractDimension dimension) {
            super(dimension);
        }
        @Override
        public void full(Member member, Row obj, ObjectCache objCache) {
            super.full(member, obj, objCache);
            member.setDatatype(obj.getString("datatype"));
            member.setHasAgg(obj.getBoolean("isagg"));
            member.setUse(obj.getString("use"));
            member.setNoLeafStorage(obj.getBoolean("storagenodetail"));
        }
    }

    /**
     * Adds the simplename column for Entity members.
     */
    public static class EntityTransMember extends TransMember {
        public EntityTransMember(AbstractDimension dimension) {
            super(dimension);
        }

        @Override
        public void full(Member member, Row obj, ObjectCache objCache) {
            super.full(member, obj, objCache);
            member.setSimpleName(objCache.valueOf(obj.getString("simplename")));
        }
    }

    /**
     * Always reads drcrdirect, and reads dataset only outside EB, because the EB query selects
     * datatype in its place.
     */
    public static class AccountTransMember extends TransMember {
        public AccountTransMember(AbstractDimension dimension) {
            super(dimension);
        }

        @Override
        public void full(Member member, Row obj, ObjectCache objCache) {
            super.full(member, obj, objCache);
            member.setSimpleName(objCache.valueOf(obj.getString("simplename")));
            member.setAccountDirection(objCache.valueOf(obj.getString("drcrdirect")));
            if (!isEb()) {
                member.setDatasetId(objCache.valueOf(obj.getLong("dataset")));
            }
        }
    }

    /**
     * The member's datatype is not read from the row but derived from the member's level.
     */
    public static class BudgetPeriodTransMember extends TransMember {
        public BudgetPeriodTransMember(AbstractDimension dimension) {
            super(dimension);
        }
        @Override
        public void full(Member member, Row obj, ObjectCache objCache) {
            super.full(member, obj, objCache);
            member.setDatatype(getPeriodType(member));
        }

        /**
         * Per-loader cache from level to its string, so members on the same level share one
         * string; for example, the first level-3 member stores "3" and later level-3 members reuse
         * it.
         */
        private final Map<Integer, String> periodTypeMap = Maps.newHashMapWithExpectedSize(32);

        /**
         * Returns null when the member or its number is missing; otherwise returns the cached
         * string form of the level.
         */
        protected String getPeriodType(Member member) {
            if (member == null || member.getNumber() == null) {
                return null;
            }
            return this.periodTypeMap.computeIfAbsent(member.getLevel(), f -> String.valueOf(member.getLevel()));
        }
    }

    /**
     * isPeriodDistribution is selected only for non-EB models, so it is read only then.
     */
    public static class ChangeTypeTransMember extends TransMember {
        public ChangeTypeTransMember(AbstractDimension dimension) {
            super(dimension);
        }
        @Override
        public void full(Member member, Row obj, ObjectCache objCache) {
            super.full(member, obj, objCache);
            if (!isEb()) {
                member.setHasPeriodDistribution(obj.getBoolean("isPeriodDistribution"));
            }
        }
    }

    /**
     * Stores the use column as the audit trail use, whereas the Metric loader stores the same
     * column through setUse.
     */
    public static class AuditTrailTransMember extends TransMember {
        public AuditTrailTransMember(AbstractDimension dimension) {
            super(dimension);
        }
        @Override
        public void full(Member member, Row obj, ObjectCache objCache) {
            super.full(member, obj, objCache);
            member.setAuditTrailUse(obj.getString("use"));
        }
    }
}
