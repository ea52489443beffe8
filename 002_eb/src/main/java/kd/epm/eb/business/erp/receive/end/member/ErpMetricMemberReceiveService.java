/*
 * Maps received metric members onto t_eb_structofmetric and its _l language table. It sets
 * positional SQL on the shared insertDbPojo. insertNewBaseMember and updateBaseMember then add
 * parameter rows from values their caller has computed, such as parent, level, long number and
 * sequence. The rows also carry metric-only fields such as version type, data type, aggregation
 * flag, use flag, compare metric and decimal count. New members also get one language row per
 * locale, while updates hand the text maps to updateBaseLang.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.Map;

import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Only the table, the SQL and the two row-building hooks are specific to metrics; the rest of the
 * member save flow is inherited.
 */
public class ErpMetricMemberReceiveService extends AbstractErpViewMemberReceiveService{

    @Override
    protected String getBaseMemberTable() {
        // Base table; each language statement uses this name plus "_l".
        return "t_eb_structofmetric";
    }


    @Override
    protected void initBaseMemberInsertDbPojo() {
    	// The column order differs from the other member tables: fmodifytime comes before
    	// fmodifierid and fcreatetime after it. The insert array follows that order, so the two
    	// must change together.
    	insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO "+getBaseMemberTable()+" (fid, "
                + "fparentid, fisleaf, flevel, fseq, faggoprt, fdescription, fstatus, fenable, "
                + "fcreatorid, fmodifytime, fmodifierid, fcreatetime, fdimensionid, fmodelid, "
                + "fname, fnumber, fsimplename, fmembersource, fstoragetype, fdisable, fversiontype, fdatatype, "
                + "fisagg, fuse, fcomparemetric, flongnumber, fdecimalnum, fstoragenodetail, fshownumber) "
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");//30
    	
    	insertDbPojo.insertBaseMemberLangPojo.setSqlString(
    			"INSERT INTO "+getBaseMemberTable()+"_l (fpkid, fid, flocaleid, "
                        + "fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)");//6
    	
    	// 24 SET columns followed by fid. fnumber, fcreatorid, fcreatetime, fdimensionid and
    	// fmodelid are left unchanged on update.
    	insertDbPojo.updateBaseMemberPojo.setSqlString(
    			"UPDATE "+getBaseMemberTable()+" SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, "
    			+ "fdescription=?, fstatus=?, fenable=?, fmodifierid=?, fmodifytime=?, "
    			+ "fname=?, fsimplename=?, fmembersource=?,fstoragetype=?, fdisable=?, "
    			+ "fversiontype=?, fdatatype=?, fisagg=?, fuse=?, fcomparemetric=?, flongnumber=?, "
    			+ "fdecimalnum=?, fstoragenodetail=?, fshownumber=?  WHERE fid=?");
    	
    	insertDbPojo.updateBaseMemberLangPojo.setSqlString(
    			"UPDATE "+getBaseMemberTable()+"_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");
    	insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM "+getBaseMemberTable()+"_l WHERE fid = ? and flocaleid = ?");
    }
    
    /**
     * 保存主模型成员、list、视图 前提都是排序 按照层级 从上到下保存
     */
    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, 
    		Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, 
    		Long currencyId, 
    		Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
    	// Both user slots take currUserId and both time slots take now, so the reordered time
    	// columns still get the same value. enable, isagg, use and storagenodetail are stored as
    	// false when the record lacks them.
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
            now,//fmodifytime
            currUserId,//fmodifierid
            now,//fcreatetime
            dimensionId,
            modelid,
            getMultiLang(nameJson, "GLang"),//fname
            targetnumber,//fnumber
            getMultiLang(simplenameJson, "GLang"),
            memberJson.get("membersource"),
            memberJson.get("storagetype"),
            memberJson.get("disable"),
            memberJson.get("versiontype"),
            memberJson.get("datatype"),
            Convert.toBool(memberJson.get("isagg"),false),
            Convert.toBool(memberJson.get("use"),false),
            memberJson.get("comparemetric"),
            longNumber,//flongnumber
            memberJson.get("decimalnum"),
            Convert.toBool(memberJson.get("storagenodetail"),false),
            showNumber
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
    	// The same metric fields and false defaults as the insert, in SET order with newId last
    	// for the WHERE clause; targetnumber and currencyId are not written.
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
            memberJson.get("versiontype"),
            memberJson.get("datatype"),
            Convert.toBool(memberJson.get("isagg"),false),
            Convert.toBool(memberJson.get("use"),false),
            memberJson.get("comparemetric"),
            longNumber,//flongnumber
            memberJson.get("decimalnum"),
            Convert.toBool(memberJson.get("storagenodetail"),false),
    		showNumber,
			newId});
    	
    	// The text maps go through calNullLangMap before updateBaseLang handles the per-locale
    	// rows.
    	updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }
    
}
