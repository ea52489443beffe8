/*
 * Maps received internal-company members onto t_eb_structoficentity and its _l language table. It
 * sets positional SQL on the shared insertDbPojo. Its insertNewBaseMember and updateBaseMember
 * hooks then add parameter rows in the matching column order. The values come already worked out
 * by the caller, such as parent id, long number, level and sequence. Two parent hooks handle a
 * member whose source parent number is in DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET:
 * it goes to the preset member with that number, for base members and view members alike.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.Map;

import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpICMemberReceiveService extends AbstractErpViewMemberReceiveService{

    @Override
    protected String getBaseMemberTable() {
        return "t_eb_structoficentity";
    }


    @Override
    protected void initBaseMemberInsertDbPojo() {
    	// 24 positional columns. The Object[] in insertNewBaseMember lists values in this same
    	// order, with fparentid second and fshowchildren last.
    	insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO "+getBaseMemberTable()+" (fid, "
                + "fparentid, fisleaf, flevel, fseq, faggoprt, fdescription, "
                + "fstatus, fenable, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, "
                + "fmodelid, fname, fnumber, fsimplename, fmembersource, "
                + "fstoragetype, fdisable, flongnumber, fshownumber, fshowchildren) VALUES"
                + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    	
    	insertDbPojo.insertBaseMemberLangPojo.setSqlString(
    			"INSERT INTO "+getBaseMemberTable()+"_l (fpkid, fid, flocaleid, "
                        + "fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)");//6
    	
    	// 18 SET columns plus fid. fnumber, fcreatorid, fcreatetime, fdimensionid and fmodelid are
    	// not updated, so an existing member keeps its number and creator.
    	insertDbPojo.updateBaseMemberPojo.setSqlString(
    			"UPDATE "+getBaseMemberTable()+" SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, "
    			+ "fdescription=?,fstatus=?, fenable=?, fmodifierid=?, "
    			+ "fmodifytime=?,fname=?, fsimplename=?,fmembersource=?,"
    			+ "fstoragetype=?, fdisable=?, flongnumber=?,fshownumber=?,fshowchildren=? "
    			+ "WHERE fid=?");
    	
    	insertDbPojo.updateBaseMemberLangPojo.setSqlString(
    			"UPDATE "+getBaseMemberTable()+"_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");
    	insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM "+getBaseMemberTable()+"_l WHERE fid = ? and flocaleid = ?");
    }
    
    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, 
    		Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, 
    		Long currencyId, 
    		Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
    	// enable defaults to false and showchildren to true when the record lacks them; currencyId
    	// is not written, as this table has no currency column.
    	insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[] {newId,/*fid*/
    			newParentId,//fparentid
    			isLeaf,//fisleaf
    			level,//flevel
    			dseq,
            memberJson.get("aggoprt"),
            getMultiLang(descJson, "GLang"),//fdescription
            memberJson.get("status"),
            Convert.toBool(memberJson.get("enable"),false),
            currUserId,//fcreatorid
            now,//fcreatetime
            currUserId,//fmodifierid
            now,//fmodifytime
            dimensionId,
            modelid,
            getMultiLang(nameJson, "GLang"),//fname
            targetnumber,//fnumber
            getMultiLang(simplenameJson, "GLang"),
            memberJson.get("membersource"),
            memberJson.get("storagetype"),
            memberJson.get("disable"),
            longNumber,//flongnumber
            showNumber,
            Convert.toBool(memberJson.get("showchildren"),true)
            });
    	// One language row for each locale found in the three text maps, each with a new string
    	// key from service.generateStringId.
    	for(String locale : service.getLocales(nameJson, descJson, simplenameJson)) {
    		insertDbPojo.insertBaseMemberLangPojo.getParamArrayList().add(new Object[] {
    				service.generateStringId(context), newId, locale, getMultiLang(descJson, locale), getMultiLang(nameJson, locale), getMultiLang(simplenameJson, locale),
    		});
    	}
    	
    }
    
    @Override
    protected void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, 
    		Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, 
    		Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
    	// Values follow the SET order with newId last. Unlike the insert, showchildren is passed
    	// as received with no true default, while enable still falls back to false.
    	insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[] {
    			newParentId,//fparentid
            	isLeaf,
            	level,
            	dseq,
            memberJson.get("aggoprt"),
            getMultiLang(descJson, "GLang"),
            memberJson.get("status"),
            Convert.toBool(memberJson.get("enable"),false),
            currUserId,
            now,
            getMultiLang(nameJson, "GLang"),
            getMultiLang(simplenameJson, "GLang"),
            memberJson.get("membersource"),
            memberJson.get("storagetype"),
            memberJson.get("disable"),
            longNumber,//flongnumber
            showNumber,
            memberJson.get("showchildren"),
			newId});
    	
    	// The text maps pass through calNullLangMap before updateBaseLang processes the member's
    	// language rows.
    	updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }
    
    @Override
    protected Long presetParentId(Long newParentId, EntityJsonMap memberJson) {
    	// The parent is chosen by the source parent's number rather than its id, so preset parents
    	// are matched by number.
    	String parentNumber = (String) ErpCommonHelper.getObject(memberJson, "parent.number");
    	if(DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET.contains(parentNumber)) {
    		// memberMap is looked up by that number. Any other parent goes through the inherited
    		// resolution in the base class.
    		return memberMap.get(parentNumber);
    	}
    	return super.presetParentId(newParentId, memberJson);
    }
    
    @Override
    protected Long presetViewParentId(Long newParentId, Long newViewId, EntityJsonMap viewmemberJson) {
    	// The same rule for view members, using the preset view member map in place of memberMap.
    	String parentNumber = (String) ErpCommonHelper.getObject(viewmemberJson, "parent.number");
    	if(DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET.contains(parentNumber)) {
    		return getPrestViewMemberMap().get(parentNumber);
    	}
    	return super.presetViewParentId(newParentId, newViewId, viewmemberJson);
    }
    
}
