/*
 * Loads a dimension-member view's header from eb_dimensionview and, on first use, fills its member
 * tree from eb_viewmember rows. The id-taking constructor reads the header and stamps the request
 * language. Model and dimension must then be set through their setters, because initData rejects a
 * null view id, model or dimension. initData maps each row's own id to its member id and rewrites
 * parent ids from row ids to member ids. It can also copy the period-distribution flag from the
 * dimension's member entity, then passes the list to buildMemberTree and marks the view
 * initialized. getName serves other languages by querying the view name once per language.
 */
package kd.epm.eb.common.cache.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

/**
 *　维度成员视图树形对象
 */
public abstract class AbstractView extends AbstractTree{
    private final static   Log   log              = LogFactory.getLog(AbstractView.class);
	private static final long serialVersionUID = -4868680972336782501L;
    
	/**
	 * Must be set before init; initData throws when it or its id is null.
	 */
	private Model model = null;
	public void setModel(Model model) {
		this.model = model;
	}
	public Model getModel() {
		return model;
	}
	
	/**
	 * Required by initData and by getDimNum, getModelId and getDimensionId, which all dereference
	 * it.
	 */
	private Dimension dimension = null;
	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}
	public Dimension getDimension() {
		return dimension;
	}
	
	private String source = null;
	public void setSource(String source) {
		this.source = source;
	}
	public String getSource() {
		return source;
	}
	
	private String usage = null;
	public void setUsage(String usage) {
		this.usage = usage;
	}
	public String getUsage() {
		return usage;
	}
	
	private Long viewGroupId = null;
	public void setViewGroupId(Long viewGroupId) {
		this.viewGroupId = viewGroupId;
	}
	public Long getViewGroupId() {
		return viewGroupId;
	}
	
	/**
	 * Language that the base name was loaded in; getName returns super.getName() only while the
	 * request language equals this.
	 */
	private Lang viewLang = null;
	public Lang getViewLang() {
		return viewLang;
	}
	public void setViewLang(Lang viewLang) {
		this.viewLang = viewLang;
	}

	/**
	 * Leaves id, model and dimension null, so the caller must set all three before init.
	 */
	public AbstractView() {
		super();
	}
	
	/**
	 * Header fields read by the id constructor; viewgroup.id reads the id of the referenced view
	 * group.
	 */
	public static final String VIEW_FIELDS = "id,number,name,source,usage,version,viewgroup.id";
	
	/**
	 * 构建维度成员视图
	 * @param viewId　维度成员视图ID
	 */
	public AbstractView(Long viewId) {
		super();
		DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview", VIEW_FIELDS);
        // A missing view becomes a business exception carrying the id instead of a half-built
        // object.
        if (view == null) {
        	throw new KDBizException(ResManager.loadResFormat("视图不存在，视图id为：%1。", "AbstractView_0", "epm-eb-common", viewId));
        }
        super.setId(view.getLong("id"));
        super.setName(view.getString("name"));
        super.setNumber(view.getString("number"));
        
        // The name loaded above is treated as being in the request language, which getName later
        // compares against.
        this.setViewLang(RequestContext.get().getLang());//默认当前语言
        
        this.source = view.getString("source");
        this.usage = view.getString("usage");
        this.viewGroupId = view.getLong("viewgroup.id");
        this.setVersion(view.getLong("version"));
	}

    /**
     * Cheap unsynchronized check first, then initData under the object lock; initData checks
     * isInit again, so threads that race past this check load only once.
     */
    @Override
    protected void init() {
    	if (this.isInit()) { 
			return;
		}
    	synchronized (this) {
    		this.initData();
		}
    }
    
    /**
     * Validates the prerequisites, reads the view's rows, rewires parents, optionally enriches
     * members, builds the tree and only then sets the init flag.
     */
    protected void initData(){
    	if (this.getId() == null) {
    		throw new KDBizException("view init error. viewId is null.");
		}
    	
        if (this.getModel() == null || this.getModel().getId() == null) {
            throw new KDBizException("view init error. model is null.");
        }

        Dimension dimension = this.getDimension();
        if (dimension == null || dimension.getId() == null) {
        	throw new KDBizException("view init error. dimension is null.");
		}
        
        LogStats stats = new LogStats("budget-data-log : ");
        stats.addInfo("begin buildMembers.");
        stats.addInfo("model number = " + this.getModel().getNumber());
        stats.addInfo("dimension number = " + dimension.getNumber());
        stats.addInfo("view id = " + this.getId());
        // Second check inside the lock: a thread that waited while another finished loading
        // returns here without querying.
        if (this.isInit()) {  //如果已经数据加载过，则直接返回
        	stats.addInfo("initData is end.");
            log.info(stats.toString()); 
			return;
		}
        
        // simplename is only added to the field list and read from rows when this is true.
        boolean hasSimpleName = Dimension.hasSimpleName(dimension.getMemberModel());
        List<Member> members = Lists.newLinkedList();
        ObjectCache objCache = ObjectCache.get();
        // Keyed by member id; if two rows carry the same member id, the later one replaces the
        // earlier here while both stay in members.
        Map<Long, Member> viewMemberMap = Maps.newLinkedHashMap();
        // View-member row id to member id, used below to translate parent references.
        Map<Long, Long> viewIdMap = Maps.newLinkedHashMap();
        this.setLang(RequestContext.get().getLang());
        
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getModel().getId());
        builder.add("dimension", "=", dimension.getId());
        builder.add("view", "=", this.getId());
        
        //内部公司维度只取启用的成员
        if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
            builder.add("enable", "=", "1");
        }

        String fields = "id,memberid,refview,number,name,shownumber,level,parent.id,aggoprt,dseq,disable,membersource";
        if (hasSimpleName) {
            fields += ",simplename";
        }
        // try-with-resources closes the DataSet even if building a member throws.
        try (DataSet ds =QueryServiceHelper.queryDataSet("queryViewMember",  "eb_viewmember", fields, builder.toArray(), null)) {
            if(ds != null) {
            	for (Row obj : ds) {
                    Long id = objCache.valueOf(obj.getLong("id"));
                    Long memberId = obj.getLong("memberid");
                    Long parentId = objCache.valueOf(obj.getLong("parent.id"));
                    viewIdMap.put(id, memberId);
                    Member member = this.createMember();
                    member.setId(memberId);
                    member.setName(obj.getString("name"));
                    member.setNumber(objCache.valueOf(obj.getString("number")));
                    member.setShowNumber(objCache.valueOf(obj.getString("shownumber")));
                    member.setLevel(objCache.valueOf(obj.getInteger("level")));
                    // At this point the parent id is still the parent's eb_viewmember row id, not
                    // a member id.
                    member.setParentId(objCache.valueOf(parentId));
                    member.setAggType(objCache.valueOf(obj.getString("aggoprt")));
                    member.setSeq(objCache.valueOf(obj.getInteger("dseq")));
                    member.setDisable(obj.getBoolean("disable"));
                    member.setSource(objCache.valueOf(obj.getString("membersource")));
                    
                    if (hasSimpleName) {
                        member.setSimpleName(objCache.valueOf(obj.getString("simplename")));
                    }
                    Long refViewId = obj.getLong("refview");
                    if (IDUtils.isNotEmptyLong(refViewId)) {
                        member.setRefViewId(objCache.valueOf(refViewId));
                    }
                    // Only a ViewMember keeps the row id, so the link back to its eb_viewmember
                    // row survives.
                    if (member instanceof ViewMember) {
                        ((ViewMember) member).setVId(id);
                    }
                    members.add(member);
                    viewMemberMap.put(member.getId(), member);
                }
            }
        }
        
        if (CollectionUtils.isNotEmpty(members)) {
            for (Member _member : members) {
            	// Done after all rows are read, because a child row can come before its parent. A
            	// parent row id with no loaded row becomes 0; for example, a parent row id 7 that
            	// maps to member 42 becomes 42, and an unknown id becomes 0.
            	_member.setParentId(viewIdMap.getOrDefault(_member.getParentId(), (long) 0));
            }
        }
        
        // The extra member query runs only for change-type dimensions that loaded at least one
        // member.
        if (dimension.isChangeType() && !viewMemberMap.isEmpty()) {
            this.handleMemberSpecialField(viewMemberMap);
        }

        this.buildMemberTree(members, stats);
        stats.addInfo("member size = " + this.getRefMember().size());
        stats.addInfo("end buildMembers.");
        log.info(stats.toString());
        
        // The flag is set only after the tree is built; if anything above throws, isInit stays
        // false and the next init call tries again.
        this.setInit(true);
        this.afterInit();
    }
    
    /**
     * Queries the dimension's member entity for the collected member ids and copies
     * isPeriodDistribution onto the matching members; rows whose id is not in the map are skipped.
     */
    private void handleMemberSpecialField(Map<Long,Member> viewMemberMap) {
        Dimension dimension = this.getDimension();
        boolean isChangeType = dimension.isChangeType();
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model","=",this.getModel().getId()));
        builder.add(new QFilter("dimension","=",dimension.getId()));
        builder.add(
                new QFilter("id", "in", viewMemberMap.values().stream().map(BaseCache::getId).distinct().toArray()));
        StringBuilder selectField = new StringBuilder("id");
        if (isChangeType){
            selectField.append(", isPeriodDistribution");
        }
    	try (DataSet ds = QueryServiceHelper.queryDataSet("loadMember",
                this.dimension.getMemberModel(), selectField.toString(),builder.toArrays(),null)) {
            if(ds != null) {
                Long id;
                Member member;
                for (Row obj : ds) {
                    id = obj.getLong("id");
                    if (!viewMemberMap.containsKey(id)){
                        continue;
                    }
                    member = viewMemberMap.get(id);
                    if (isChangeType){
                        member.setHasPeriodDistribution(obj.getBoolean("isPeriodDistribution"));
                    }
                }
            }
        }
    }
    
    @Override
    public String getDimNum () {
        return this.getDimension().getDimNum();
    }

    
    /**
     * This override and the two after it feed the inherited query: rows come from eb_viewmember
     * with memberid aliased as id, filtered to this view on top of the base filter.
     */
    @Override
	protected String getEntityNumber() {
		return "eb_viewmember";
	}
    
    @Override
	protected String getFields() {
		return "memberid as id,name";
	}
    
    @Override
    protected QFBuilder getBuilder() {
    	QFBuilder builder = super.getBuilder();
		builder.add("view", "=", this.getId());
		return builder;
    }
    
	/**
	 * Takes the model id through the dimension, not the model field, and unboxes it, so the
	 * dimension's model and its id must be present.
	 */
	@Override
	protected long getModelId() {
		return this.getDimension().getModel().getId();
	}
	
	@Override
	protected long getDimensionId() {
		return this.getDimension().getId();
	}
	
	/**
	 * Languages already requested through initViewLang. A language is added before its query runs,
	 * so a failed query is not repeated for that language.
	 */
	private Set<Lang> viewLangs = Sets.newHashSetWithExpectedSize(16);
    protected Set<Lang> getViewLangs() {
		return viewLangs;
	}
    public void setViewLangs(Set<Lang> viewLangs) {
		this.viewLangs = viewLangs;
	}
    
    /**
     * Same request language as at load: returns the base name. Otherwise loads the name for that
     * language once and reads it from the per-language names map, giving "" only when that map is
     * null.
     */
    @Override
    public String getName() {
    	Lang currLang =RequestContext.get().getLang();
    	
    	if(this.getViewLang() == currLang) {// 初始化的语言跟当前语言一致，则直接返回
    		return super.getName();
    	}
    	if(!this.getViewLangs().contains(currLang))
		    this.initViewLang(currLang);
    	return getNames() != null ? getNames().get(currLang) : "";
    }
    /**
     * Synchronized together with the contains and add checks, so concurrent callers issue at most
     * one query per language.
     */
    protected synchronized void initViewLang(Lang lang) {
    	if(lang ==null) return;
    	if(this.getViewLangs().contains(lang)) return;//保证每种语言只取一次
    	if(! this.getViewLangs().add(lang)) return;
    	LogStats stats = new LogStats("member-log:");
    	stats.addInfo("begin-init-view:"+this.getNumber()+",lang:"+lang);
    	
		try {
			QFilter qFilter = new QFilter("id", "=", this.getId());
			// Reads only the name column of this view's record.
			DynamicObject viewDyn = QueryServiceHelper.queryOne("eb_dimensionview", "name", qFilter.toArray());
						
			if(viewDyn != null)
				this.addName(lang, viewDyn.getString("name"));
			
		}catch(Throwable ex) {
			log.error(CommonServiceHelper.getStackTraceStr(ex));
		}finally {
			stats.add("end-init-lang.");
			log.info(stats.toString());
		}
	}

}
