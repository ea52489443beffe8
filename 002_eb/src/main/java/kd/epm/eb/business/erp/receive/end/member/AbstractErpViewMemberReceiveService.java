/*
 * Receives the view members of one dimension into a target model. It turns each incoming record
 * into parameter rows for batched SQL on t_eb_viewmember and its language table t_eb_viewmember_l,
 * and registers the new ids in the context mappings. For each view, initViewData runs first: it
 * loads or creates the view's root and preset members. saveViewMember then queues an insert or an
 * update per incoming member, and clearViewData queues long-number and non-leaf fixes and resets
 * the per-view maps. A member that references another view is first recorded by
 * refChildViewMember; its subtree from that view is copied when clearDimensionData runs at the end
 * of the dimension. saveOtherViewMember places a base member into the preset views that have no
 * mapped source view.
 */
package kd.epm.eb.business.erp.receive.end.member;

import com.google.common.collect.Lists;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public abstract  class  AbstractErpViewMemberReceiveService extends AbstractErpMemberReceiveService{

	private static final Log log = LogFactory.getLog(AbstractErpViewMemberReceiveService.class);


	/**
	 * Sets the statement text for the view-member and language batches. Parameter arrays added
	 * later must follow these placeholder orders exactly: 28 values for the main insert and 21 for
	 * the update, ending with fid. insertViewMemberParam, updateViewMemberParam and initViewData
	 * build their arrays in these orders.
	 */
	@Override
	protected void initViewMemberInsertDbPojo() {
		insertDbPojo.insertViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		insertDbPojo.insertViewMemberPojo.setSqlString("INSERT INTO t_eb_viewmember (fid, fnumber, fname, fmodelid, fmemberid, flongnumber, flevel, fdseq, fisleaf, fmembersource, fparentid, fdimensionid, fviewid, faggoprt, fstatus, fenable, fmodifier, fmodifydate, fmergernode, fisinnerorg, fisouterorg, fisoffsetentry, fsimplename, fdisable, fshownumber, frefview, fshowchildren, fshowself) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		insertDbPojo.insertViewMemberLangPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		insertDbPojo.insertViewMemberLangPojo.setSqlString("INSERT INTO t_eb_viewmember_l (fpkid, fid, flocaleid, fname, fsimplename) VALUES(?, ?, ?, ?, ?)");

		insertDbPojo.updateViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		insertDbPojo.updateViewMemberPojo.setSqlString("UPDATE t_eb_viewmember SET fname = ?, fsimplename = ?, flongnumber = ?, flevel = ?, fdseq = ?, fisleaf = ?, fparentid = ?, faggoprt = ?, fstatus = ?, "
				+ "fenable = ?, fmergernode = ?, fisinnerorg = ?, fisouterorg = ?, fisoffsetentry = ?, fdisable = ?, fshownumber = ?, fmodifier = ?, fshowchildren = ?, fshowself = ?, fmodifydate = ? WHERE fid = ?");
		insertDbPojo.updateViewMemberLangPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		insertDbPojo.updateViewMemberLangPojo.setSqlString("UPDATE t_eb_viewmember_l SET fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");
		insertDbPojo.deleteViewMemberLangPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		insertDbPojo.deleteViewMemberLangPojo.setSqlString("DELETE FROM t_eb_viewmember_l WHERE fid = ? and flocaleid = ?");
	}


	/**
	 * Tree-repair statements queued after members are saved. The first only clears fisleaf, and
	 * clearViewData uses it for noLeafViewMemberIds. The second resets leaf flag and long number,
	 * and updateOtherChildViewMember fills it. The third rewrites long number and level, and
	 * clearViewData hands it to processLongNumber.
	 */
	@Override
	protected void initViewMemberTreeDbPojo() {
		insertDbPojo.updateNoLeafViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		insertDbPojo.updateNoLeafViewMemberPojo.setSqlString("UPDATE t_eb_viewmember SET fisleaf = 0 where fid = ?");
		insertDbPojo.updateOtherViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		insertDbPojo.updateOtherViewMemberPojo.setSqlString("UPDATE t_eb_viewmember SET fisleaf = ?,flongnumber = ? where fid = ?");
		insertDbPojo.updateLongNumberViewMemberPojo.setEntityNumberString(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber());
		insertDbPojo.updateLongNumberViewMemberPojo.setSqlString("UPDATE t_eb_viewmember SET flongnumber = ?,flevel =? where fid = ?");
	}


	/**
	 * Holds the ids of view members that became parents only because presetViewParentId moved a
	 * child under them. clearViewData turns each one into an fisleaf = 0 update and then empties
	 * the set.
	 */
	protected  Set<Long> noLeafViewMemberIds = new HashSet<>(16);

	/**
	 * Queues one view member of the current view, either as an insert or as an update. Parents
	 * must be saved before their children. The parent is resolved through the mapping added here
	 * and through viewMemberIdMap and viewLongNumberMemberMap, which are filled at the end of this
	 * method.
	 */
	@Override
	protected void saveViewMember(Long newMemberId, Long newViewId, Long orginParentId,
								  String targetnumber, String targetShowNumber,Map<String,Object > viewMemberJson_o,Long refViewId) {
		// Dimensions listed in View.NoViewDimNums keep no view members, so nothing is queued for
		// them.
		if(dimension!=null && View.NoViewDimNums.contains(dimension.getNumber()))
			return;
		EntityJsonMap viewMemberJson = new EntityJsonMap(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),context.getEntityPropertyType(), viewMemberJson_o);
		Map<String,String> nameJson = (Map<String, String>) viewMemberJson.get("name");
		Map<String,String> simplenameJson = (Map<String, String>) viewMemberJson.get("simplename");


		// The referenced view is chosen in a fixed order. An explicit refViewId wins. Otherwise
		// the member's base view, recorded by insertViewMemberParam, is used. If there is none,
		// the source refview.id is translated through the dimension-view mappings.
		Long newRefViewId = getBaseViewMap().get(newMemberId);
		if(IDUtils.isNotNull(refViewId)){
			newRefViewId = refViewId;
		}else if(IDUtils.isNull(newRefViewId)){
			newRefViewId = service.getMapping(context,BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), IDUtils.toLong(ErpCommonHelper.getObject(viewMemberJson,"refview.id")),false);
		}

		Long oldMemberId =IDUtils.toLong(viewMemberJson.get("memberid"));
		Long oldId =IDUtils.toLong(viewMemberJson.get("id"));
		// Maps the source member id to the new one under a key specific to this view. A child of
		// this member later finds its parent through the same key in the else branch below.
		context.addMapping(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber()+"_"+newViewId,oldMemberId,newMemberId);

		Long viewmemberid = viewMemberIdMap.get(newMemberId);
		Long newParentId  = null;

		// With no source parent, the member goes under the view's root view member. The
		// presetViewParentId hook may pick another parent; that parent is then recorded for a
		// non-leaf update, and its member's base view can become the reference.
		if(IDUtils.isNull(orginParentId)){
			newParentId = getRootViewMemberId(newViewId);
			Long _newParentId = presetViewParentId(newParentId,newViewId,viewMemberJson);
			if(!IDUtils.equals(newParentId,_newParentId)){
				noLeafViewMemberIds.add(_newParentId);
				newParentId = _newParentId;
				// Goes from the new parent view member to its member id, then to the view where
				// that member was first inserted without a reference.
				Long baseViewId = getBaseViewMap().get(allviewMember_MemberIdMap.getOrDefault(newViewId,new HashMap<>(1)).get(newParentId));
				if(IDUtils.isNotNull(baseViewId) &&  IDUtils.isNull(newRefViewId)){
					newRefViewId = baseViewId;
				}
			}
		}else {
			// With a source parent, the parent's member id is translated through this view's
			// member mapping, then turned into its view member id. If the parent member has a base
			// view and no reference was found yet, that base view is inherited.
			Long oldParentMemberId = IDUtils.toLong(ErpCommonHelper.getObject(viewMemberJson,"parent.memberid"));
			Long newParentMemberId = service.getMapping(context, BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber()+"_"+newViewId,oldParentMemberId,false);
			newParentId = viewMemberIdMap.get(newParentMemberId);

			Long baseViewId = getBaseViewMap().get(newParentMemberId);
			if(IDUtils.isNotNull(baseViewId) &&  IDUtils.isNull(newRefViewId)){
				newRefViewId = baseViewId;
			}
		}

		// A view is not allowed to reference itself, so the reference is reset to 0.
		if(IDUtils.equals(newViewId,newRefViewId)){
			newRefViewId = 0L;
		}

		Long currUserId = RequestContext.get().getCurrUserId();
		Date now = new Date(System.currentTimeMillis());
		// The long number is the parent's long number joined with "!". For example, parent
		// "Org!O01" and number "O0101" give "Org!O01!O0101", and the level is the segment count,
		// 3.
		String longNumber = viewLongNumberMemberMap.get(newParentId)+"!"+targetnumber;
		int level = longNumber.split("!").length;
		int dseq = IDUtils.toLong(viewMemberJson.get("dseq")).intValue();
		boolean isLeaf = Convert.toBool(viewMemberJson.get("isleaf"));
		// A member id with no view member id in this view means a new row. Its leaf flag may be
		// turned off when the referenced view supplies children to copy.
		if(IDUtils.isNull(viewmemberid)){

			viewmemberid = service.generateId(context);
			isLeaf = refChildViewMember(newMemberId,newViewId,newRefViewId,viewmemberid,currUserId,now,longNumber,isLeaf);

			insertViewMemberParam(newMemberId,newViewId,targetnumber,targetShowNumber,viewMemberJson, nameJson,
					simplenameJson, newRefViewId,viewmemberid,newParentId,currUserId,now,longNumber,level,dseq,isLeaf);

			insertDbPojo.addErpMapping(BizEntityLoadProperty.MEMBER_VIEWMEMBER, oldMemberId, (String) viewMemberJson.get("number"),
					newMemberId, targetnumber, BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber()+"_"+newViewId);
		}else {
			// An existing row is updated in place. Both branches register the same ERP mapping,
			// keyed per view.
			updateViewMemberParam(newViewId,targetShowNumber,viewMemberJson, nameJson,
					simplenameJson,viewmemberid,newParentId,currUserId,now,longNumber,level,dseq,isLeaf);

			insertDbPojo.addErpMapping(BizEntityLoadProperty.MEMBER_VIEWMEMBER, oldMemberId, (String) viewMemberJson.get("number"),
					newMemberId, targetnumber, BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber()+"_"+newViewId);

		}

		// Recording the id and long number here lets later children of this member resolve their
		// parent and build their own long numbers.
		viewMemberIdMap.put(newMemberId, viewmemberid);
		viewLongNumberMemberMap.put(viewmemberid,longNumber);
	}

	/**
	 * Pending subtree copies, nested as referenced view id, then member id, then referencing view
	 * id. The innermost value is a tuple of the new view member id, its long number and the child
	 * member ids found in the referenced view. refChildViewMember fills it, and clearDimensionData
	 * consumes and clears it.
	 */
	protected Map<Long,Map<Long,Map<Long, Tuple<Long,String,Set<Long>>>>> refChildViewMembers = new HashMap<>(16);

	/**
	 * Decides whether a new leaf member must instead become the parent of a copied subtree. This
	 * applies only when it references a different view that already exists. The member's children
	 * in that view are collected from the receive cache, leaving out members that are received
	 * directly. If any remain, the case is recorded in refChildViewMembers and false is returned,
	 * so the row is inserted as non-leaf; otherwise the given flag is returned unchanged.
	 */
	public  boolean refChildViewMember(Long newMemberId,Long newViewId,Long newRefViewId,Long viewmemberid,
									   Long currUserId,Date now,String longNumber,boolean isLeaf){
		if(IDUtils.isNull(newRefViewId)
				|| IDUtils.isNull(viewmemberid)
				|| IDUtils.equals(newRefViewId,newViewId)
				|| longNumber == null
				|| !isLeaf)
			return isLeaf;

		if(context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),new HashMap<>(1)).containsKey(newRefViewId)){
			//refview 也要新增，等待后面处理吧
			return isLeaf;
		}
		IModelCacheHelper cacheHelper = service.getReceivehelper();
		// The dimension is looked up by dimensionId from the receive cache. Without it, or without
		// children, nothing is recorded.
		Dimension dimension = cacheHelper.getDimension(dimensionId);
		if(dimension==null)
			return isLeaf;
		Member member = cacheHelper.getMember(dimension.getNumber(),newRefViewId,newMemberId);
		Set<Long> childIds = new HashSet<>(10);
		addChildViewMember(member,childIds,mappingMemberIds);
		if(childIds.isEmpty()){
			return isLeaf;
		}

		refChildViewMembers.computeIfAbsent(newRefViewId,f->new HashMap<>(16)).computeIfAbsent(newMemberId,f->new HashMap<>(16)).put(newViewId,Tuple.create(viewmemberid,longNumber, childIds));
		return false;
	}


	/**
	 * The inherited clear runs first, then the recorded reference subtrees are expanded into
	 * insert rows, and only then is the pending map emptied.
	 */
	@Override
	public void clearDimensionData() {
		super.clearDimensionData();
		saveRefChildViewMembers();
		clear(refChildViewMembers);
	}

	/**
	 * Expands the pending reference copies, one referenced view at a time. It first reads the
	 * referenced view's rows for the referencing members, to get their view member ids and long
	 * numbers. It then loads all recorded child members of that view and indexes them by parent
	 * view member id. Finally it copies each member's subtree once per referencing view.
	 */
	private  void saveRefChildViewMembers(){
		if(refChildViewMembers.isEmpty())
			return;
		for(Map.Entry<Long,Map<Long,Map<Long, Tuple<Long,String,Set<Long>>>>> refViewEntry : refChildViewMembers.entrySet()){
			Long newRefViewId = refViewEntry.getKey();

			//查询引用视图模板的成员对应的基础成员，之前有可能不存在
			QFBuilder qfBuilder = QFBuilder.newQFilter();
			qfBuilder.and("model.id", "=",context.getMcSchemeNoticeBean().getTarModelId());
			qfBuilder.and("dimension.id", "=", dimensionId);
			qfBuilder.and("view.id", "=", newRefViewId);
			qfBuilder.and("memberid","in",refViewEntry.getValue().keySet());
			DynamicObjectCollection memberCol = QueryServiceHelper.query(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), "id,memberid,longnumber", qfBuilder.toArray());
			// An empty result skips only this referenced view; later referenced views in
			// refChildViewMembers are still processed.
			if(memberCol==null || memberCol.isEmpty())
				continue;
			// Maps member id to the member's own row in the referenced view; its id and long
			// number are the root of the copy.
			Map<Long,DynamicObject> baseLongNumberMap = new HashMap<>(memberCol.size());
			memberCol.forEach(memberObj->baseLongNumberMap.put(memberObj.getLong("memberid"),memberObj));


			// Child ids from every member and every referencing view are merged, so each child row
			// is loaded only once per referenced view.
			Set<Long> allChildIds = new HashSet<>(10);
			for(Map<Long,Tuple<Long,String,Set<Long>>> memberEntry : refViewEntry.getValue().values()){
				for(Tuple<Long,String, Set<Long>> tuple : memberEntry.values()){
					allChildIds.addAll(tuple.p3);
				}
			}


			Map<Long,Map<String,Object>> allChildMap = new HashMap<>(allChildIds.size());
			Map<Long,Set<Long>> parent_childIds = new HashMap<>(allChildIds.size());
			// Loads in chunks of 1000 ids to bound the IN list. For example, 2500 children take
			// three loads of 1000, 1000 and 500.
			List<List<Long>> partions = Lists.partition(new ArrayList<>(allChildIds),1000);
			for(List<Long> partion : partions){
				qfBuilder = QFBuilder.newQFilter();
				qfBuilder.and("model.id", "=",context.getMcSchemeNoticeBean().getTarModelId());
				qfBuilder.and("dimension.id", "=", dimensionId);
				qfBuilder.and("view.id", "=", newRefViewId);
				qfBuilder.and("memberid","in",partion);
				DynamicObject[]  dynamicObjects = BusinessDataServiceHelper.load(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(), BizEntityLoadProperty.MEMBER_VIEWMEMBER.getLoadProperties(), qfBuilder.toArray());
				if(dynamicObjects==null || dynamicObjects.length==0)
					continue;
				for (DynamicObject dynamicObject : dynamicObjects) {
					// Indexes the loaded rows by parent view member id and keeps each one as a
					// map, so the recursive copy can walk the tree without more queries.
					parent_childIds.computeIfAbsent(dynamicObject.getLong("parent.id"),f->new HashSet<>(10)).add(dynamicObject.getLong("id"));
					allChildMap.put(dynamicObject.getLong("id"), JSONUtils.parse(SerializationUtils.toJsonString(dynamicObject), HashMap.class));
				}
			}

			for(Map.Entry<Long,Map<Long, Tuple<Long,String, Set<Long>>>> memberEntry : refViewEntry.getValue().entrySet()) {
				Long memberId = memberEntry.getKey();
				DynamicObject baseMemberObj = baseLongNumberMap.get(memberId);
				// A member with no row in the referenced view has no subtree to copy; it is logged
				// and skipped.
				if(baseMemberObj==null){
					log.info("baseMemberObj-null:"+memberId);
					continue;
				}
				Long baseviewmemberid = baseMemberObj.getLong("id");

				for (Map.Entry<Long, Tuple<Long,String, Set<Long>>> tupleEntry : memberEntry.getValue().entrySet()) {
					Long newViewId = tupleEntry.getKey();
					Long viewmemberid = tupleEntry.getValue().p1;
					String newlongnumber = tupleEntry.getValue().p2;
					saveRefChildViewMembers(viewmemberid, baseviewmemberid, newViewId, newRefViewId, newlongnumber,
							baseMemberObj.getString("longnumber"), parent_childIds, allChildMap,mappingMemberIds);
				}
			}
		}
	}

	/**
	 * Recursively inserts copies of the referenced view's children of baseviewmemberid under
	 * viewmemberid in the referencing view. Each copy keeps the member id, number, names and
	 * attributes of its source row. It gets a new id and a reference to newRefViewId. The
	 * recursion stops when a base row has no indexed children.
	 */
	private  void saveRefChildViewMembers(Long viewmemberid,Long baseviewmemberid,Long newViewId,Long newRefViewId,
										  String newlongnumber,String baselongnumber,Map<Long,Set<Long>> parentChildIds,
										  Map<Long,Map<String,Object>> allChildMap,Set<Long> mappingids){
		Long currUserId = RequestContext.get().getCurrUserId();
		Date now = new Date(System.currentTimeMillis());
		if(IDUtils.isNull(viewmemberid)
				|| IDUtils.isNull(baseviewmemberid)
				|| IDUtils.isNull(newViewId)
				|| IDUtils.isNull(newRefViewId)
				|| StringUtils.isEmpty(newlongnumber)
				|| StringUtils.isEmpty(baselongnumber)
				|| parentChildIds==null
				|| allChildMap ==null
				|| parentChildIds.get(baseviewmemberid) == null) {
			return;
		}
		for(Long childId : parentChildIds.get(baseviewmemberid)){
			Map<String,Object> viewmemberjson = allChildMap.get(childId);
			if(viewmemberjson==null){
				log.info("viewmemberjson-null:"+childId);
				continue;
			}
			// Members received directly are left out here, because they get their own rows through
			// saveViewMember.
			if(mappingids!=null && mappingids.contains(IDUtils.toLong(ErpCommonHelper.getObject(viewmemberjson,"memberid")))){
				continue;
			}

			// A copy is a leaf unless its source has at least one loaded child that is not
			// received directly. If every grandchild is left out, the copy stays a leaf.
			boolean isLeaf = true;
			if(parentChildIds.get(childId)!=null){
				for(Long childChildId : parentChildIds.get(childId)){
					Map<String,Object> childChildViewmemberjson = allChildMap.get(childChildId);
					if(childChildViewmemberjson ==null){
						continue;
					}
					if(mappingids!=null && mappingids.contains(IDUtils.toLong(ErpCommonHelper.getObject(childChildViewmemberjson,"memberid"))))
						continue;
					isLeaf = false;
					break;
				}
			}

			Map<String,String> namejson = (Map<String,String>)ErpCommonHelper.getObject(viewmemberjson,"name");
			Map<String,String> simplenamejson =  (Map<String,String>)ErpCommonHelper.getObject(viewmemberjson,"simplename");
			EntityJsonMap entityJsonMap = new EntityJsonMap(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),context.getEntityPropertyType(), viewmemberjson);
			Long childviewmemberid = service.generateId(context);
			// Rebases the long number by swapping the base prefix for the new one. For example,
			// base "Org!O01", child "Org!O01!O0101" and new "V!X!O01" give "V!X!O01!O0101". This
			// relies on each descendant's long number starting with the base member's long number.
			String childlongnumber = (String)ErpCommonHelper.getObject(viewmemberjson,"longnumber");
			childlongnumber = newlongnumber + childlongnumber.substring(baselongnumber.length());
			insertViewMemberParam(IDUtils.toLong(ErpCommonHelper.getObject(viewmemberjson,"memberid")),newViewId,
					(String)ErpCommonHelper.getObject(viewmemberjson,"number"),
					(String)ErpCommonHelper.getObject(viewmemberjson,"shownumber"),
					entityJsonMap,namejson,simplenamejson,newRefViewId,childviewmemberid,viewmemberid,currUserId,now,
					childlongnumber,childlongnumber.split("!").length, IDUtils.toLong(viewmemberjson.get("dseq")).intValue(),
					isLeaf);

			// Recurses with the copy as the new parent and the source child as the new base. The
			// prefix pair stays the same because deeper long numbers share the same base prefix.
			saveRefChildViewMembers(childviewmemberid,childId,newViewId,newRefViewId,newlongnumber,baselongnumber, parentChildIds, allChildMap,mappingids);
		}
	}

	/**
	 * Collects descendant ids depth-first. A member found in mappingids is skipped together with
	 * its whole subtree, because the recursion is not entered for it.
	 */
	private  void addChildViewMember(Member member , Set<Long> childIds , Set<Long> mappingids){
		if(member== null || childIds==null
				|| member.getChildren()==null || member.getChildren().isEmpty())
			return;
		for(Member member1 : member.getChildren()){
			if(mappingids!=null && mappingids.contains(member1.getId()))
				continue;
			childIds.add(member1.getId());
			addChildViewMember(member1,childIds,mappingids);
		}
	}

	/**
	 * Queues the main update row in the 21-value statement order, with fenable forced to true. It
	 * then reconciles the language rows against the locales already stored for this view member.
	 * For example, stored zh_CN and en_US against incoming zh_CN and zh_TW give an update for
	 * zh_CN, an insert for zh_TW and a delete for en_US.
	 */
	private void updateViewMemberParam(Long newViewId, String targetShowNumber, EntityJsonMap viewMemberJson, Map<String, String> nameJson,
									   Map<String, String> simplenameJson, Long viewmemberid, Long newParentId, Long currUserId, Date now,
									   String longNumber, int level, int dseq, boolean isLeaf) {
		insertDbPojo.updateViewMemberPojo.getParamArrayList().add(new Object[]{
				getMultiLang(nameJson, "GLang"),getMultiLang(simplenameJson, "GLang"),longNumber,level,dseq,isLeaf,newParentId,
				viewMemberJson.get("aggoprt"),viewMemberJson.get("status"),true,viewMemberJson.get("mergernode"),
				viewMemberJson.get("isinnerorg"),viewMemberJson.get("isouterorg"),viewMemberJson.get("isoffsetentry"),viewMemberJson.get("disable"),
				targetShowNumber,currUserId,viewMemberJson.get("showchildren"),viewMemberJson.get("showself"),now,viewmemberid});

		Set<String> langMap = getViewLangMap(newViewId).get(viewmemberid);
		List<String> locales = service.getLocales(nameJson, simplenameJson);
		for (String locale : locales) {
			if (langMap!=null && langMap.contains(locale)) {
				insertDbPojo.updateViewMemberLangPojo.getParamArrayList().add(new Object[]{
						getMultiLang(nameJson, locale),getMultiLang(simplenameJson, locale),viewmemberid,locale});
			} else {
				insertDbPojo.insertViewMemberLangPojo.getParamArrayList().add(new Object[]{service.generateId(context),viewmemberid,locale,
						getMultiLang(nameJson, locale),getMultiLang(simplenameJson, locale)});
			}
		}
		// Only locales already stored but absent from the incoming names are deleted. With no
		// stored locales there is nothing to delete.
		if(langMap!=null){
			Set<String> langSet = new HashSet<>(langMap);
			langSet.removeAll(locales);
			for (String locale : langSet) {
				insertDbPojo.deleteViewMemberLangPojo.getParamArrayList().add(new Object[]{viewmemberid,locale});
			}
		}
	}

	/**
	 * Queues the main insert row in the 28-value statement order, plus one language row per
	 * locale. The first view where a member is inserted without a reference becomes that member's
	 * base view, and later references are taken from it.
	 */
	private void insertViewMemberParam(Long newMemberId, Long newViewId, String targetnumber, String targetShowNumber, EntityJsonMap viewMemberJson, Map<String, String> nameJson,
									   Map<String, String> simplenameJson, Long newRefViewId, Long viewmemberid, Long newParentId, Long currUserId,
									   Date now, String longNumber, int level, int dseq, boolean isLeaf) {

		if(IDUtils.isNull(newRefViewId) && !getBaseViewMap().containsKey(newMemberId)){
			getBaseViewMap().put(newMemberId,newViewId);
		}

		String membersource = (String)viewMemberJson.get("membersource");
		// The member source is derived from the reference alone. No reference gives ADD, a
		// reference to one of getGroupViewIds gives INNER_REF, and any other reference gives
		// OUTER_REF.
		if(IDUtils.isNull(newRefViewId)){
			membersource = ViewMemberSourceEnum.ADD.getIndex();
		}else if(getGroupViewIds().contains(newRefViewId)){
			membersource = ViewMemberSourceEnum.INNER_REF.getIndex();
		}else {
			membersource = ViewMemberSourceEnum.OUTER_REF.getIndex();
		}
		insertDbPojo.insertViewMemberPojo.getParamArrayList().add(new Object[]{
				viewmemberid,targetnumber,getMultiLang(nameJson, "GLang"),context.getMcSchemeNoticeBean().getTarModelId(),newMemberId,longNumber,level,dseq,
				isLeaf, membersource,newParentId,dimensionId,newViewId,viewMemberJson.get("aggoprt"),viewMemberJson.get("status"),true,
				currUserId,now,viewMemberJson.get("mergernode"),viewMemberJson.get("isinnerorg"),viewMemberJson.get("isouterorg"),viewMemberJson.get("isoffsetentry"),
				getMultiLang(simplenameJson, "GLang"),viewMemberJson.get("disable"),targetShowNumber,newRefViewId,viewMemberJson.get("showchildren"),viewMemberJson.get("showself")
		});
		for(String locale : service.getLocales(nameJson, simplenameJson)){
			insertDbPojo.insertViewMemberLangPojo.getParamArrayList().add(new Object[]{service.generateStringId(context),viewmemberid,locale,
					getMultiLang(nameJson, locale),getMultiLang(simplenameJson, locale)});
		}
	}

	/**
	 * Places a base member into each preset view that is not the target of a mapped source view,
	 * since mapped views get their rows through saveViewMember. The parent member is found through
	 * the member mapping, then by parent number. The dimension root is used when neither is found
	 * or the member has no source parent.
	 */
	@Override
	protected void saveOtherViewMember(Long newMemberId, Long orginParentId, String targetnumber,
									   String showNumber, Map<String, Object> viewMemberJson_o, Long refViewId) {
		if(dimension!=null && View.NoViewDimNums.contains(dimension.getNumber()))
			return;

		// Collects the target ids of all mapped views; these views are excluded in the loop below.
		Set<Long> disviewIds = new HashSet<>(context.getMappings().get(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber()).values());

		EntityJsonMap viewMemberJson = new EntityJsonMap(BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber(),context.getEntityPropertyType(), viewMemberJson_o);
		Map<String,String> nameJson = (Map<String, String>) viewMemberJson.get("name");
		Map<String,String> simplenameJson = (Map<String, String>) viewMemberJson.get("simplename");

		String parentNumber = (String) ErpCommonHelper.getObject(viewMemberJson, "parent.number");
		Long parentmemberid = context.getMapping(loadProperty.getEntityNumber(),IDUtils.toLong(ErpCommonHelper.getObject(viewMemberJson,"parent.memberid")));
		if(IDUtils.isNull(parentmemberid) && IDUtils.isNotNull(orginParentId)){
			parentmemberid = memberMap.get(parentNumber);
		}
		if(IDUtils.isNull(parentmemberid) || IDUtils.isNull(orginParentId)){
			parentmemberid = getRootMemberId();
		}
		Long currUserId = RequestContext.get().getCurrUserId();
		Date now = new Date(System.currentTimeMillis());


		// The reference passed in is replaced by the base view of the parent member.
		refViewId =getBaseViewMap().get(parentmemberid);

		for(Map.Entry<Long,Map<Long,String>> entry : presetViewLongNumberMemberMap.entrySet()){

			if(disviewIds.contains(entry.getKey()))
				continue;

			// Views whose view member ids were never initialized are skipped.
			if(allViewMemberIdMap.get(entry.getKey())==null){
				//报错了，初始化没有数据
				continue;
			}
			Long parentviewmemberid = allViewMemberIdMap.get(entry.getKey()).get(parentmemberid);
			// A top-level member hangs under the view's root. Otherwise a parent that is absent
			// from the view means the member is skipped there.
			if(IDUtils.isNull(orginParentId)){
				parentviewmemberid = rootViewMemberIds.get(entry.getKey());
			}
			if(IDUtils.isNull(parentviewmemberid)){
				//父没有同步不处理
				continue;
			}


			String parentLongNumber = entry.getValue().get(parentviewmemberid);
			String longNumber = parentLongNumber+"!"+targetnumber;
			int level = longNumber.split("!").length;
			int dseq = IDUtils.toLong(viewMemberJson.get("dseq")).intValue();
			boolean isLeaf = Convert.toBool(viewMemberJson.get("isleaf"));
			Long newViewMemberId = allViewMemberIdMap.get(entry.getKey()).get(newMemberId);

			// A new top-level member is not added to preset views. Other new members get a
			// generated id that is registered in all three per-view maps before the insert, so
			// their own children can find them.
			if(IDUtils.isNull(newViewMemberId)){
				if(IDUtils.isNull(orginParentId)){
					continue;
				}
				newViewMemberId = service.generateId(context);
				entry.getValue().put(newViewMemberId,longNumber);
				allViewMemberIdMap.get(entry.getKey()).put(newMemberId,newViewMemberId);
				allviewMember_MemberIdMap.get(entry.getKey()).put(newViewMemberId,newMemberId);

				// In the view that is itself the parent's base view, the member is inserted with
				// reference 0. Elsewhere it references that base view.
				insertViewMemberParam(newMemberId,entry.getKey(),targetnumber,showNumber,viewMemberJson, nameJson, simplenameJson,entry.getKey().equals(refViewId)?Long.valueOf(0L):refViewId,newViewMemberId,
						parentviewmemberid,currUserId,now,longNumber,level,dseq,isLeaf);

			}else {
				entry.getValue().put(newViewMemberId,longNumber);
				// If the cached member has children, the leaf flag is recomputed from them. Each
				// child that is not received directly makes the member non-leaf and has its
				// subtree's long numbers rebuilt under the new long number.
				if (dimension != null) {
					Member member = service.getReceivehelper().getMember(dimension.getNumber(), entry.getKey(), newMemberId);
					if (member != null && !member.isLeaf() && member.getChildren() != null) {
						//修改之前是叶子，修改之后不是叶子，要把子节点改了
						isLeaf = true;
						for (Member member1 : member.getChildren()) {
							if (mappingMemberIds != null && !mappingMemberIds.contains(member1.getId())) {
								isLeaf = false;
								updateOtherChildViewMember(longNumber, member1, allViewMemberIdMap.get(entry.getKey()));
							}
						}
					}
				}

				updateViewMemberParam(entry.getKey(),showNumber,viewMemberJson, nameJson,
						simplenameJson,newViewMemberId,parentviewmemberid,currUserId,now,longNumber,level,dseq,isLeaf);

			}
		}

	}

	/**
	 * Rebuilds the long number and leaf flag of a member and its descendants in one view, queuing
	 * one updateOtherViewMemberPojo row each. A member with no view member id in that view is
	 * skipped together with its subtree. Children that are received directly neither get rows nor
	 * count toward the leaf flag.
	 */
	private void updateOtherChildViewMember(String parentlongNumber, Member member, Map<Long, Long> member_viewmemberid ){
		if(member== null ||  member_viewmemberid==null || member_viewmemberid.get(member.getId())==null|| parentlongNumber==null)
			return;
		boolean isLeaf = true;
		String longnumber = parentlongNumber + "!" +member.getNumber();
		if(member.getChildren()!=null){
			for (Member member1:member.getChildren()) {
				if(mappingMemberIds!=null && mappingMemberIds.contains(member1.getId()))
					continue;
				updateOtherChildViewMember(longnumber,member1,member_viewmemberid);
				isLeaf = false;
			}
		}
		insertDbPojo.updateOtherViewMemberPojo.getParamArrayList().add(new Object[]{isLeaf, longnumber , member_viewmemberid.get(member.getId())});
	}

	/**
	 * 内置节点刷新是，某些维度预设层级变更
	 * @param newParentId
	 * @param newViewId
	 * @param viewMemberJson
	 */
	protected Long presetViewParentId(Long newParentId,Long newViewId, EntityJsonMap viewMemberJson ){
		// By default the root parent is kept, so saveViewMember neither moves the member nor adds
		// to noLeafViewMemberIds.
		return newParentId;
	}


	/**
	 * Lazily filled cache from view member id to the locales already stored in t_eb_viewmember_l.
	 * The query covers all views of the target model's dimension, so one load serves each view
	 * until clearViewData sets it back to null.
	 */
	private Map<Long,Set<String>> viewLangMap  = null;
	public  Map<Long,Set<String>> getViewLangMap(Long viewId){
		if(viewLangMap == null){
			viewLangMap = new HashMap<>(16);
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid,flocaleid from t_eb_viewmember_l where fid in (select fid from t_eb_viewmember where fmodelid = ? and fdimensionid = ?)", new Object[]{
					context.getMcSchemeNoticeBean().getTarModelId(),dimensionId});
			try(DataSet ds = DB.queryDataSet("queryExistsViewLangs", BgBaseConstant.epm, sql)){
				while(ds!=null && ds.hasNext()){
					Row row = ds.next();
					viewLangMap.computeIfAbsent(row.getLong("fid"),k->new HashSet<>(16)).add(row.getString("flocaleid"));
				}
			}
		}
		return viewLangMap;
	}



	/**
	 * Prepares per-view state before the view's members are saved. viewMemberIdMap is bound to the
	 * view's entry in allViewMemberIdMap, so puts made during saving land there directly. The
	 * starting long numbers are copied to existsviewLongNumberMemberMap, so clearViewData can
	 * compare them with the final ones.
	 */
	@Override
	public void initViewData(Long newViewId) {
		viewLongNumberMemberMap.clear();
		if(presetViewLongNumberMemberMap.containsKey(newViewId))
			viewLongNumberMemberMap.putAll(presetViewLongNumberMemberMap.get(newViewId));

		viewMemberIdMap = allViewMemberIdMap.computeIfAbsent(newViewId, k -> new HashMap<>(16));
		existsviewLongNumberMemberMap.putAll(viewLongNumberMemberMap);



		// An empty map means the view has no members yet. For a view created in this run, a root
		// view member is built; a new dimension also gets a "None" member. Existing dimensions
		// also get the preset members from ViewMemberHelper.
		if(viewLongNumberMemberMap.isEmpty()){


			if(presetViewLongNumberMemberMap.containsKey(newViewId)) {
				viewLongNumberMemberMap.putAll(presetViewLongNumberMemberMap.get(newViewId));
			}else {

				DynamicObject newView = context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(), new HashMap<>(1)).get(newViewId);
				if(newView==null){
					log.info("view-not-in-getNewDynamicObjects："+newViewId);
					return;
				}
				DimensionViewMember dimensionViewMember  = null;
				DimensionViewMember noneViewMember = null;
				// For a dimension already in the cache, the root view member is built from the
				// dimension's level-1 member. It then gets a newly generated base member, which is
				// saved and mapped from the source preset with the same number.
				if(dimension!=null){
					QFilter qFilter = new QFilter("model", "=", context.getMcSchemeNoticeBean().getTarModelId());
					qFilter.and("level", "=", 1);
					qFilter.and("dimension", "=", dimensionId);
					qFilter.and("number", "=", dimension.getNumber());

					String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(memberTreemodelByNumber, qFilter.toArray());

					dimensionViewMember = ViewMemberManager.getInstance().buildViewMemberByOldMember(dynamicObject,newViewId,0L,true,newView.getString("number"));
					dimensionViewMember.setMemberId(service.generateId(context));
					SaveMemberContext saveMemberContext = new SaveMemberContext(service.getReceivehelper(),dimension.getNumber(),dimension.getMemberModel(),dimension.getMemberTable(), newViewId);
					DynamicObject rootBaseMember = ViewMemberManager.getInstance().buiDimMember(dimensionViewMember,saveMemberContext);
					memberMap.put(rootBaseMember.getString("number" ), rootBaseMember.getLong( "id"));
					baseLongNumberMemberMap.put(rootBaseMember.getLong("id"),rootBaseMember.getString("number"));
					newMemberMap.put(rootBaseMember.getLong("id"),rootBaseMember.getString("number"));
					rootBaseMember.set("enable",true);
					saveBaseMember(rootBaseMember.getLong("id"),0L,rootBaseMember.getString("number"),rootBaseMember.getString("shownumber"), JSONUtils.parse(SerializationUtils.toJsonString(rootBaseMember), HashMap.class),true,null);
					context.addMapping(loadProperty.getEntityNumber(),context.getDisPresets().get(dimensionId).get(rootBaseMember.getString("number")),rootBaseMember.getLong("id"));

					dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
					viewLongNumberMemberMap.put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getLongNumber());
					presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1)).put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getLongNumber());
					// The root id falls back to the member's own id when no view member id was
					// set.
					rootViewMemberIds.put(newViewId,dimensionViewMember.getViewMemberId()==null?dimensionViewMember.getId():dimensionViewMember.getViewMemberId());
				}else {

					// For a dimension created in this run, the root is assembled by hand. Its
					// number is the dimension number joined with the view number, and a root base
					// member is created and saved to match.
					DynamicObject dimObj = context.getNewDynamicObjects().getOrDefault(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber(), new HashMap<>(1)).get(dimensionId);
					if(dimObj==null){
						log.info("dimension-not-in-getNewDynamicObjects："+dimensionId);
						return;
					}

					dimensionViewMember = new DimensionViewMember();
					dimensionViewMember.setViewMemberId(service.generateId(context));
					rootViewMemberIds.put(newViewId,dimensionViewMember.getViewMemberId());
					dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
					dimensionViewMember.setNumber(dimObj.getString("number")+"_"+newView.getString("number"));
					dimensionViewMember.setLevel(1);
					dimensionViewMember.setParentId(0L);
					dimensionViewMember.setView(newViewId);
					dimensionViewMember.setDseq(1);
					dimensionViewMember.setDimension(dimensionId);
					dimensionViewMember.setMemberId(service.generateId(context));
					dimensionViewMember.setAggoprt("1");
					dimensionViewMember.setLongNumber(dimensionViewMember.getNumber());
					dimensionViewMember.setShowNumber(dimObj.getString("number"));
					dimensionViewMember.setName(dimObj.getLocaleString("name"));
					dimensionViewMember.setIsLeaf(false);
					dimensionViewMember.setModel(context.getMcSchemeNoticeBean().getTarModelId());
					dimensionViewMember.setStatus("C");
					dimensionViewMember.setEnable("1");
					dimensionViewMember.setShowChildren(true);
					dimensionViewMember.setView(newViewId);
					dimensionViewMember.setDisable("0");


					//补一条RootMember
					DynamicObject rootBaseMember = createRootMember(dimensionViewMember.getMemberId(), dimObj, dimensionViewMember.getNumber(), dimensionViewMember.getShowNumber());
					rootBaseMember.set("enable",true);
					memberMap.put(rootBaseMember.getString("number" ), rootBaseMember.getLong( "id"));
					baseLongNumberMemberMap.put(rootBaseMember.getLong("id"),rootBaseMember.getString("number"));
					newMemberMap.put(rootBaseMember.getLong("id"),rootBaseMember.getString("number"));
					saveBaseMember(rootBaseMember.getLong("id"),0L,rootBaseMember.getString("number"),rootBaseMember.getString("shownumber"), JSONUtils.parse(SerializationUtils.toJsonString(rootBaseMember), HashMap.class),true,null);
					context.addMapping(loadProperty.getEntityNumber(),context.getDisPresets().get(dimensionId).get(rootBaseMember.getString("number")),rootBaseMember.getLong("id"));

					viewLongNumberMemberMap.put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getLongNumber());
					presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1)).put(dimensionViewMember.getViewMemberId(), dimensionViewMember.getLongNumber());

					//预设不区分成员
					noneViewMember = new DimensionViewMember();
					noneViewMember.setViewMemberId(service.generateId(context));
					noneViewMember.setView(newViewId);
					noneViewMember.setViewMembersource(ViewMemberSourceEnum.PRESET.getIndex());
					// The "None" member's number is the dimension's short number followed by
					// "None". Its member id is looked up in memberMap, so the base member with
					// that number must already be there.
					noneViewMember.setNumber(dimObj.getString("shortnumber")+"None");
					noneViewMember.setLevel(2);
					noneViewMember.setParentId(rootViewMemberIds.get(newViewId));
					noneViewMember.setView(newViewId);
					noneViewMember.setDseq(1);
					noneViewMember.setDimension(dimensionId);
					noneViewMember.setMemberId(memberMap.get(noneViewMember.getNumber()));
					noneViewMember.setAggoprt("1");
					noneViewMember.setLongNumber(dimensionViewMember.getNumber()+"!"+noneViewMember.getNumber());
					noneViewMember.setShowNumber(noneViewMember.getNumber());
					Map<String,String> noname = new HashMap<>(3);
					LocaleString defaultName = ResManager.getLocaleString("不区分%s","AddDimensionOp_9","epm-eb-cube");
					// The localized name fills the dimension name into the resource template for
					// each locale that both provide. Locales missing from either one get no name.
					for(Map.Entry<String,String> entry : dimObj.getLocaleString("name").entrySet()){
						if(defaultName!=null && defaultName.get(entry.getKey())!=null){
							noname.put(entry.getKey(),defaultName.get(entry.getKey()).replaceAll("%s",entry.getValue()));
						}
					}

					noneViewMember.setDseq(0);
					noneViewMember.setName(LocaleString.fromMap(noname));
					noneViewMember.setIsLeaf(true);
					noneViewMember.setModel(context.getMcSchemeNoticeBean().getTarModelId());
					noneViewMember.setStatus("C");
					noneViewMember.setEnable("1");
					noneViewMember.setShowChildren(true);
					noneViewMember.setDisable("0");
					viewLongNumberMemberMap.put(noneViewMember.getViewMemberId(), noneViewMember.getLongNumber());
					presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1)).put(noneViewMember.getViewMemberId(), noneViewMember.getLongNumber());

				}

				List<DimensionViewMember> dimensionViewMembers = Lists.newArrayList(dimensionViewMember);
				if(noneViewMember!=null) {
					dimensionViewMembers.add(noneViewMember);
				}
				if(dimension!=null){
					dimensionViewMembers.addAll(ViewMemberHelper.getPersetMembers(dimension,newViewId, context.getMcSchemeNoticeBean().getTarModelId(),dimensionViewMember.getNumber(),dimensionViewMember.getViewMemberId(),dimensionViewMember.getMemberId(),newView));
				}

				// The root, the optional "None" member and any preset members are registered in
				// both long-number maps and queued in the 28-value insert order. A missing simple
				// name is written as a single space.
				for(DimensionViewMember member : dimensionViewMembers){

					presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1)).put(member.getViewMemberId(), member.getLongNumber());
					viewLongNumberMemberMap.put(member.getViewMemberId(), member.getLongNumber());

					insertDbPojo.insertViewMemberPojo.getParamArrayList().add(new Object[]{member.getViewMemberId(),member.getNumber(),getMultiLang(member.getName(), "GLang"),
							context.getMcSchemeNoticeBean().getTarModelId(),member.getMemberId(),member.getLongNumber(),member.getLevel(),member.getDseq(),member.isLeaf(),
							member.getViewMembersource(),IDUtils.toLong(member.getParentId()),dimensionId,newViewId, member.getAggoprt(),member.getStatus(),true,
							UserUtils.getUserId(), TimeServiceHelper.now(),Convert.toBool(member.getMergernode(),false) ,false,false,
							Convert.toBool(member.getIsoffsetentry(),false) ,member.getSimpleName()==null?" ":getMultiLang(member.getSimpleName(), "GLang"),Convert.toBool(member.getDisable(),false),
							member.getShowNumber(),IDUtils.toLong(member.getRefview()),member.isShowChildren(),member.isShowSelf()
					});
					for(String locale : service.getLocales(member.getName(),member.getSimpleName())){
						insertDbPojo.insertViewMemberLangPojo.getParamArrayList().add(new Object[]{
								service.generateStringId(context),member.getViewMemberId(),locale,getMultiLang(member.getName(), locale),
								member.getSimpleName()==null?" ":getMultiLang(member.getSimpleName(), locale)});
					}
				}
			}

		}else {
			// A view that already had members stores a copy of them as its preset long numbers.
			presetViewLongNumberMemberMap.put(newViewId,new HashMap<>(viewLongNumberMemberMap));
		}

		// Maps the last long-number segment of each preset view member to its id. For example,
		// "Org!OrgNone" is keyed by "OrgNone", and a later entry with the same last segment
		// replaces an earlier one.
		prestViewMemberMap = new HashMap<>(16);
		Map<Long,String> map = presetViewLongNumberMemberMap.get(newViewId);
		if(map==null){
			log.info("presetViewLongNumberMemberMap-not-in-getPrestViewMemberMap："+newViewId);
			return;
		}
		for(Map.Entry<Long,String> entry : map.entrySet()){
			String [] lns = entry.getValue().split("!");
			prestViewMemberMap.put(lns[lns.length-1],entry.getKey());
		}
		if(allViewMemberIdMap.containsKey(newViewId))
			viewMemberIdMap.putAll(allViewMemberIdMap.get(newViewId));
	}

	/**
	 * Rebuilt by initViewData for the current view and reset to null by clearViewData, so it is
	 * only filled between those two calls.
	 */
	private Map<String,Long > prestViewMemberMap = null;

	public  Map<String,Long >  getPrestViewMemberMap(){
		return prestViewMemberMap;
	}

	/**
	 * Finishes a view. The snapshot and final long numbers go to processLongNumber before the maps
	 * are cleared. The view member ids and long numbers are stored for later views and for
	 * saveOtherViewMember. Per-view caches are reset, and each recorded new parent is queued as
	 * non-leaf.
	 */
	@Override
	public void clearViewData(Long newViewId) {
		processLongNumber(insertDbPojo.updateLongNumberViewMemberPojo, existsviewLongNumberMemberMap, viewLongNumberMemberMap);
		allViewMemberIdMap.put(newViewId,viewMemberIdMap);
		presetViewLongNumberMemberMap.computeIfAbsent(newViewId, k -> new HashMap<>(1)).putAll(viewLongNumberMemberMap);
		clear(existsviewLongNumberMemberMap);
		viewLangMap = null;
		viewMemberIdMap = null;
		clear(viewLongNumberMemberMap);
		prestViewMemberMap = null;

		for(Long pid : noLeafViewMemberIds){
			insertDbPojo.updateNoLeafViewMemberPojo.getParamArrayList().add(new Object[]{pid});
		}
		clear(noLeafViewMemberIds);
	}
}
