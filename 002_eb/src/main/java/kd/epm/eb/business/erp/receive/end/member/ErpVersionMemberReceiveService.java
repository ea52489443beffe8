/*
 * Receives version dimension members into t_eb_structofversion and t_eb_structofversion_l,
 * following the same pattern as the user-defined receiver. The SQL text is set on the shared
 * insertDbPojo batches, then each member appends a positional parameter row. The column order
 * differs from the user-defined table, so parameter arrays cannot be copied across unchanged.
 * Versions add ftype, filled from the JSON key "vtype", and fisactual, and have no fshowchildren
 * column.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.Map;

import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 版本维度成员接收
 */
public class ErpVersionMemberReceiveService extends AbstractErpViewMemberReceiveService {

	@Override
	protected String getBaseMemberTable() {
		return "t_eb_structofversion";
	}

	@Override
	protected void initBaseMemberInsertDbPojo() {
		
		// 25 columns with 25 placeholders. fmodifytime comes early and fcreatetime late, so the
		// two now values in insertNewBaseMember sit at positions 10 and 17.
		insertDbPojo.insertBaseMemberPojo.setSqlString(
				"INSERT INTO t_eb_structofversion (fid, fparentid, fisleaf, flevel, fseq, faggoprt, fstatus, "
				+ "fenable, fcreatorid, fmodifytime, fdimensionid, fmodelid, fnumber, "
				+ "fsimplename, fmembersource, fmodifierid, fcreatetime, ftype, fisactual, "
				+ "fstoragetype, fdisable, flongnumber, fshownumber, fname, fdescription)"
				+ " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"	 
				);
		
		insertDbPojo.insertBaseMemberLangPojo.setSqlString(
				"INSERT INTO t_eb_structofversion_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename)"
	+ " VALUES(?,?,?,?,?,?)"
	 
		);
		
		
		// 15 placeholders: 14 SET columns plus fid. ftype, fisactual, fmembersource and fnumber
		// are not in the SET list and keep the values written at insert.
		insertDbPojo.updateBaseMemberPojo.setSqlString(
				"UPDATE t_eb_structofversion SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, fstatus=?, "
 + "fenable=?, fmodifytime=?, " 
 + "fsimplename=?, fmodifierid=?, "
 + "fstoragetype=?, fdisable=?, "
 + "fname=?, fdescription=?"
				+ " WHERE fid=?"	 
		);
		insertDbPojo.updateBaseMemberLangPojo.setSqlString("UPDATE t_eb_structofversion_l SET fdescription = ?, fname = ?, fsimplename = ?"
				+ " WHERE fid = ? and flocaleid = ?"); 
		insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM t_eb_structofversion_l WHERE fid = ? and flocaleid = ?");
		
		
	}

	@Override
	protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson,
			Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq,
			boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson,
			Map<String, String> simplenameJson) {
		// Values follow the INSERT column order, so currUserId appears twice, as creator at
		// position 9 and modifier at 16. isactual is read with false as the default, and fname and
		// fdescription come last as the GLang entries.
		insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[] {
				newId, // 主键
				newParentId, // 父级
				isLeaf, // isleaf
				level, // level
				dseq, // seq
				memberJson.get("aggoprt"), // aggoprt 聚合运算
				memberJson.get("status"), // status
				Convert.toBool(memberJson.get("enable"), false), // enable
				currUserId, // creatorid
				now, // modifytime
				dimensionId, // dimensionid
				modelid, // modelid
				targetnumber, // number
				getMultiLang(simplenameJson, "GLang"), // simplename
				memberJson.get("membersource"), //membersource
				currUserId, //modifierid
				now, //create time;
				memberJson.get("vtype"), //type
				Convert.toBool(memberJson.get("isactual"), false), // isactual
				memberJson.get("storagetype"), //storagetype
				memberJson.get("disable"), // disable
				longNumber, //longnumber
				showNumber, // shownumber
				 getMultiLang(nameJson, "GLang"), //fname
				 getMultiLang(descJson, "GLang") //fdescription
		});
		// 多语成员
		for(String locale : service.getLocales(nameJson,descJson,simplenameJson)) {
			// One _l row per locale, with the same layout and fresh string key as in the
			// user-defined receiver.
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
		// The order must match the UPDATE: modifytime comes before simplename and modifierid, and
		// newId is last for the WHERE clause.
		insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[] {newParentId, // 父级
				isLeaf, // isleaf
				level, //level
				dseq, // seq,
				memberJson.get("aggoprt"), // aggoprt 聚合运算
				memberJson.get("status"), //status
				Convert.toBool(memberJson.get("enable"), false), // enable
				now, //修订时间modifytime
				getMultiLang(simplenameJson, "GLang"), //simplename
				currUserId, //modifierid
 		       memberJson.get("storagetype"), //fstoragetype
 		      memberJson.get("disable"),  // fdisable,		
				getMultiLang(nameJson, "GLang"),	//fname		
				getMultiLang(descJson, "GLang"),//fdescription	
				newId
			});
	
		// The locale rows are refreshed through updateBaseLang with the maps passed through
		// calNullLangMap, as for user-defined members.
		updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));

	}

}
