/*
 * Receives user-defined dimension members into t_eb_structofdefined and its _l locale table by
 * giving SQL text and parameter rows to the shared insertDbPojo batches.
 * initBaseMemberInsertDbPojo sets the statement text. insertNewBaseMember and updateBaseMember
 * then each append one positional row per member, plus rows per locale, so every array must follow
 * its statement's placeholder order. Main-table text columns take the "GLang" entry of each
 * language map, while the _l table gets one row per locale.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.Map;

import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpUserDefinedMemberReceiveService extends AbstractErpViewMemberReceiveService {

	@Override
	protected String getBaseMemberTable() {
		return "t_eb_structofdefined";
	}

	@Override
	protected void initBaseMemberInsertDbPojo() {
		
		// 24 columns with 24 placeholders. The array built in insertNewBaseMember lists its values
		// in exactly this column order, so adding or moving a column means editing both.
		insertDbPojo.insertBaseMemberPojo.setSqlString(
				"INSERT INTO t_eb_structofdefined (fid, fparentid, fisleaf, flevel, fseq, faggoprt, fdescription,"
 + "fstatus, fenable, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, fname, fnumber,"
 + " fsimplename, fmembersource, fstoragetype, fdisable, flongnumber, fshownumber, fshowchildren)"
 + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"	 
				);
		
		insertDbPojo.insertBaseMemberLangPojo.setSqlString(
				"INSERT INTO t_eb_structofdefined_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename)"
 + " VALUES(?,?,?,?,?,?)"
	 
		);
		
		
		// The SET list leaves out fnumber, fcreatorid, fcreatetime, fdimensionid and fmodelid, so
		// those keep the values written at insert. The 19th placeholder is the WHERE fid, matched
		// by newId as the last array element.
		insertDbPojo.updateBaseMemberPojo.setSqlString(
				"UPDATE t_eb_structofdefined SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, fdescription=?,"
 + "fstatus=?, fenable=?, fmodifierid=?, fmodifytime=?,"
 + "fname=?, fsimplename=?,fmembersource=?,"
 + "fstoragetype=?, fdisable=?, flongnumber=?,"
 + "fshownumber=?,"
 + "fshowchildren=?"
 + " WHERE fid=?"	 
		);
		// Parameter order is description, name, simple name, then fid and locale.
		insertDbPojo.updateBaseMemberLangPojo.setSqlString("UPDATE t_eb_structofdefined_l SET fdescription = ?, fname = ?, fsimplename = ?"
				+ " WHERE fid = ? and flocaleid = ?"); 
		insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM t_eb_structofdefined_l WHERE fid = ? and flocaleid = ?");
		
		
	}

	@Override
	protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson,
			Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq,
			boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson,
			Map<String, String> simplenameJson) {
		// One row per member with 24 values in the INSERT column order. currUserId fills both
		// creator and modifier, and now fills both timestamps. enable is read with false as the
		// default and showchildren with true.
		insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[]{
				newId, // 主键
				newParentId, // 父级
				isLeaf, // isleaf
				level, // level
				dseq, // seq
				memberJson.get("aggoprt"), // aggoprt 聚合运算
				getMultiLang(descJson, "GLang"), // description
				memberJson.get("status"), // status
				Convert.toBool(memberJson.get("enable"), false), // enable
				currUserId, // creatorid
				now, // createtime
				currUserId, // modifierid
				now, // modifytime
				dimensionId, // dimensionid
				modelid, // modelid
				getMultiLang(nameJson, "GLang"), // name
				targetnumber, // number
				getMultiLang(simplenameJson, "GLang"), // simplename
				memberJson.get("membersource"), //membersource
				memberJson.get("storagetype"), //storagetype
				memberJson.get("disable"), //disable
				longNumber, //longnumber
				showNumber, // shownumber
				Convert.toBool(memberJson.get("showchildren"), true) // showchildren
		});
		
		// 多语成员
		for(String locale : service.getLocales(nameJson,descJson,simplenameJson)) {
			// Each locale returned for the three language maps gets its own _l row with a freshly
			// generated string key, newId as fid, and that locale's description, name and simple
			// name.
			insertDbPojo.insertBaseMemberLangPojo.getParamArrayList().add(new Object[] {
					service.generateStringId(context), // pkid
					newId, // 值主键
					locale, // flocalId
					getMultiLang(descJson, locale),
					getMultiLang(nameJson, locale),
					getMultiLang(simplenameJson, locale)
			});
		}
	}

	@Override
	protected void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson,
			Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq,
			boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson,
			Map<String, String> simplenameJson) {
		// 19 values: the 18 SET columns in their order, then newId for the WHERE clause.
		insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[]{newParentId, 
			isLeaf, 
			level, 
			dseq,
			memberJson.get("aggoprt"), 
			getMultiLang(descJson, "GLang"), 
			memberJson.get("status"),
			Convert.toBool(memberJson.get("enable"), false),
			currUserId,
			now,
			getMultiLang(nameJson, "GLang"), 
			getMultiLang(simplenameJson, "GLang"), 
			memberJson.get("membersource"), 
			memberJson.get("storagetype"),
			memberJson.get("disable"),
			longNumber,
			showNumber, // shownumber
			Convert.toBool(memberJson.get("showchildren"), true), // showchildren
			newId // pkid
			});
	
		// After the main row is queued, the locale rows go through updateBaseLang, with each
		// language map first passed through calNullLangMap.
		updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));

	}

	@Override
	protected boolean isDimensionFilter() {
		// Always true here; ErpVersionMemberReceiveService does not override this method.
		return true;
	}

}
