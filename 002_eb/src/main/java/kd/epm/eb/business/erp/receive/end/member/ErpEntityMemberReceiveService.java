/*
 * Turns one received entity-dimension member into parameter rows for batched SQL against
 * t_eb_structofent and its _l language table. initBaseMemberInsertDbPojo puts the SQL text on the
 * shared insertDbPojo statements. saveBaseMember then adds one row per member to those statements.
 * Rows are only added to lists here; nothing in this class runs them. saveBaseMember first
 * resolves the target parent. It builds the long number and level from the parent's entry in
 * baseLongNumberMemberMap. It then queues an insert or an update, depending on newMemberMap. Last,
 * it replaces the member's property values and records a source-to-target id mapping.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Supplies the entity dimension's table and SQL, and overrides the whole saveBaseMember step
 * rather than the insertNewBaseMember and updateBaseMember hooks.
 */
public class ErpEntityMemberReceiveService extends AbstractErpViewMemberReceiveService{

    @Override
    protected String getBaseMemberTable() {
        // Base table name; every SQL string below appends "_l" to it for the language table, so
        // changing it moves both.
        return "t_eb_structofent";
    }


    @Override
    protected void initBaseMemberInsertDbPojo(){
    	// The 32 placeholders are positional. The Object[] built in the insert branch of
    	// saveBaseMember must list values in exactly this column order, so a column added here
    	// needs a value at the same index there.
    	insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO "+getBaseMemberTable()+" (fid, "
                + "fisleaf, flevel, faggoprt, fcurrencyid, fisinnerorg, fdescription, "
                + "fcreatorid, fcreatetime, fmodifierid, fmodifytime, fstatus, fenable, fdimensionid, "
                + "fmodelid, fname, fnumber, fshownumber, fmembersource, fseq, "
                + "fisexchangerate, forgcode, fparentid, fmergernode, fisouterorg, fisoffsetentry, foffsetsource, fstoragetype, "
                + "fdisable, flongnumber, fshowchildren, fsimplename) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    	// One language row per locale, keyed by a generated string fpkid plus the member fid and
    	// flocaleid.
    	insertDbPojo.insertBaseMemberLangPojo.setSqlString(
    			"INSERT INTO "+getBaseMemberTable()+"_l (fpkid, fid, flocaleid, "
                        + "fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)");
    	
    	// fnumber, fcreatorid, fcreatetime, fdimensionid and fmodelid are not in the SET list, so
    	// an existing member keeps its number, creator and model. The 25 SET values are followed
    	// by fid as the 26th parameter.
    	insertDbPojo.updateBaseMemberPojo.setSqlString(
    			"UPDATE "+getBaseMemberTable()+" SET fisleaf = ?, flevel = ?, faggoprt = ?, "
    			+ "fcurrencyid = ?, fisinnerorg = ?, fdescription = ?, fmodifierid = ?, fmodifytime = ?,"
    			+ " fstatus = ?, fenable = ?, fname = ?, fshownumber = ?, fseq = ?, "
            	+ "fisexchangerate = ?, forgcode = ?, fparentid = ?, fmergernode = ?, fisouterorg = ?, "
            	+ "fisoffsetentry = ?, foffsetsource = ?, fstoragetype = ?, fdisable = ?, flongnumber = ?, "
            	+ "fshowchildren = ?, fsimplename = ? "
            	+ "WHERE fid=?");
    	
    	// Both language statements address one member's row for one locale through the fid and
    	// flocaleid pair.
    	insertDbPojo.updateBaseMemberLangPojo.setSqlString(
    			"UPDATE "+getBaseMemberTable()+"_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? AND flocaleid = ?");
    	insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM "+getBaseMemberTable()+"_l WHERE fid = ? and flocaleid = ?");
    	
    }
    
    /**
     * 保存主模型成员、list、视图 前提都是排序 按照层级 从上到下保存
     */
    @Override
    protected void saveBaseMember(Long newId, Long oldParentId, String targetnumber, String showNumber, Map<String, Object> memberJson_o, 
    		boolean isDimNew, List<Long> propertyValueIds){
    	// A missing member record queues no rows and records no mapping.
    	if(memberJson_o == null){
    		return;
    	}
    	// Wraps the raw map together with the entity number and the context's property type
    	// information before any field is read.
    	EntityJsonMap memberJson = new EntityJsonMap(loadProperty.getEntityNumber(), context.getEntityPropertyType(), memberJson_o);
    	// The parent is always taken from the record's own "parent.id" path, whatever value was
    	// passed in as oldParentId.
    	oldParentId = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "parent.id"));
    	Long newParentId = null;
    	// For a new dimension the source parent id is used as is; otherwise it is mapped through
    	// the member mappings, falling back to the root when no mapping exists.
    	if(isDimNew) {
    		newParentId = oldParentId;
    	}else {
    		newParentId = service.getMapping(context, loadProperty.getEntityNumber(), oldParentId, false);
	        if(IDUtils.isNull(newParentId)){
	            newParentId = getRootMemberId();
	        }
    	}
    	
    	
    	// Every inserted row is stamped with the target model id of the current scheme notice.
    	Long modelid = context.getMcSchemeNoticeBean().getTarModelId();
    	//附默认用户id
    	Long currUserId = RequestContext.get().getCurrUserId();
    	// One timestamp per member, so on insert the create and modify time columns get the same
    	// value.
    	Date now = new Date(System.currentTimeMillis());
    	
    	// Members must be saved top-down so the parent's long number is already in this map; a
    	// member without a parent is a root and its long number is its number.
    	String parentLongNumber = baseLongNumberMemberMap.get(newParentId);
    	// Example: parent long number "A!B" and number "C" give "A!B!C"; a member with no parent
    	// gets just "C".
    	String longNumber = IDUtils.isNull(newParentId) ? targetnumber : parentLongNumber+"!"+targetnumber;
    	// Stored under the new id so that this member's children, saved later, can prefix their
    	// own numbers with it.
    	baseLongNumberMemberMap.put(newId, longNumber);
    	// Level is the number of segments: "A!B!C" is level 3, and a root such as "A" is level 1.
    	int level = longNumber.split("!").length;
    	// The source display sequence becomes fseq, narrowed from long to int.
    	int dseq = IDUtils.toLong(memberJson.get("dseq")).intValue();
    	boolean isLeaf = Convert.toBool(memberJson.get("isleaf"));
    	
    	//根据币种映射
    	Long currencyId = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "currency.id"));
    	// The source currency id is replaced by its mapped target id before it is written to
    	// fcurrencyid.
    	currencyId = service.getMapping(context, BizEntityLoadProperty.MEMBER_CURRENCY.getEntityNumber(), currencyId, false);
    	
    	// A text field missing from the record falls back to an empty map, so getMultiLang is
    	// handed a map rather than null in that case.
    	Map<String, String> descJson = (Map<String, String>) memberJson.getOrDefault("description", new HashMap<>(1));
    	Map<String, String> nameJson = (Map<String, String>) memberJson.getOrDefault("name", new HashMap<>(1));
    	Map<String, String> simplenameJson = (Map<String, String>) memberJson.getOrDefault("simplename", new HashMap<>(1));
    	// newMemberMap picks the branch: an id present in it gets a full insert with language
    	// rows, and any other id gets an update of the existing row.
    	if(newMemberMap.containsKey(newId)) {
        	// The "GLang" entry of each text map fills the main-table text columns; the per-locale
        	// values go to the _l rows below.
        	insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[]{newId,/*fid*/
        			isLeaf,//fisleaf
        			level,//flevel
                memberJson.get("aggoprt"),
                currencyId,
                memberJson.get("isinnerorg"),
                getMultiLang(descJson, "GLang"),//fdescription
                currUserId,//fcreatorid
                now,//fcreatetime
                currUserId,//fmodifierid
                now,//fmodifytime
                memberJson.get("status"),
                memberJson.get("enable"),
                dimensionId,
                modelid,
                getMultiLang(nameJson, "GLang"),//fname
                targetnumber,//fnumber
                showNumber,//fshownumber
                memberJson.get("membersource"),
                dseq,
                memberJson.get("isexchangerate"),
                memberJson.get("orgcode"),
                newParentId,//fparentid
                memberJson.get("mergernode"),
                memberJson.get("isouterorg"),
                memberJson.get("isoffsetentry"),
                memberJson.get("offsetsource"),
                memberJson.get("storagetype"),
                memberJson.get("disable"),
                longNumber,//flongnumber
                memberJson.get("showchildren"),
                getMultiLang(simplenameJson, "GLang")
                });
        	
        	// One language row for each locale that service.getLocales returns for the three text
        	// maps, each with a freshly generated string key.
        	for(String locale : service.getLocales(nameJson, descJson, simplenameJson)) {
        		insertDbPojo.insertBaseMemberLangPojo.getParamArrayList().add(new Object[] {
        				service.generateStringId(context), newId, locale, getMultiLang(descJson, locale), getMultiLang(nameJson, locale), getMultiLang(simplenameJson, locale),
        		});
        	}
        	
    	}else {
    		// Values follow the SET order of the update SQL, with newId last for the WHERE clause.
    		insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[] {
    				isLeaf,
    				level,
                memberJson.get("aggoprt"),
                currencyId,
                memberJson.get("isinnerorg"),
                getMultiLang(descJson, "GLang"),
                currUserId,
                now,
                memberJson.get("status"),
                memberJson.get("enable"),
                getMultiLang(nameJson, "GLang"),
                showNumber,
                dseq,
                memberJson.get("isexchangerate"),
                memberJson.get("orgcode"),
                newParentId,
                memberJson.get("mergernode"),
                memberJson.get("isouterorg"),
                memberJson.get("isoffsetentry"),
                memberJson.get("offsetsource"),
                memberJson.get("storagetype"),
                memberJson.get("disable"),
                longNumber,
                memberJson.get("showchildren"),
                getMultiLang(simplenameJson, "GLang"),
    			newId});
        	
        	// Unlike the insert branch, the text maps pass through calNullLangMap before
        	// updateBaseLang handles the language rows.
        	updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    	}

    	// The member's property values are deleted in both branches and then re-added, so the
    	// received list replaces whatever was stored rather than merging with it.
    	insertDbPojo.deletePropValuePojo.getParamArrayList().add(new Object[] {newId});//属性删除
    	if(propertyValueIds != null && !propertyValueIds.isEmpty()) {
    		for(int i=0; i<propertyValueIds.size(); i++) {
    			Long propertyValueId = propertyValueIds.get(i);
    			// Each source property value id is mapped to its target id; a value with no
    			// mapping gets no row.
    			Long newPropertyValueId = service.getMapping(context, BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber(), propertyValueId, false);
    			if(IDUtils.isNotNull(newPropertyValueId)) {
    				// The sequence is the source position, not a count of kept rows. For ids [a,
    				// b, c] with b unmapped, the rows get seq 1 and 3.
    				insertDbPojo.insertPropValuePojo.getParamArrayList().add(new Object[] {newId, service.generateId(context), i+1, newPropertyValueId});
        		}
    		}
    	}
    	
    	//保存id映射
    	String dimNumber = "";
    	// With no loaded dimension object, the dimension number is read from the new dimension
    	// objects held in the context under dimensionId.
    	if(dimension == null) {
    		dimNumber = ((DynamicObject)((Map)context.getNewDynamicObjects().get(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber())).get(dimensionId)).getString("number");
    	}else {
    		dimNumber = dimension.getNumber();
    	}
    	// Records the source id and number against the new id and target number, grouped under the
    	// key "<entity number>_<dimension number>".
    	insertDbPojo.addErpMapping(loadProperty, IDUtils.toLong(memberJson.get("id")), (String)memberJson.get("number"), newId, targetnumber, loadProperty.getEntityNumber()+"_"+dimNumber);
    }
}
