/*
 * Holds the batched SQL statements of one member receive run: each DbBatchCorePojo pairs statement
 * text with a list of parameter rows that receive services fill. Subclasses such as the version
 * and user-defined receivers set the SQL and append rows. getDbPojoList hands the holders back in
 * a fixed order. Separately, addErpMapping collects source-to-target mapping records grouped by
 * load property.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.pojo.DbBatchCorePojo;

public class MemberInsertDbPojo {
	
	/**
	 * Field initializers run before this body, so the base and property holders already exist
	 * here. These assignments create the view and long-number holders, leaving every holder
	 * non-null with an empty row list.
	 */
	public MemberInsertDbPojo() {
		insertViewMemberPojo = newPojo();
		insertViewMemberLangPojo = newPojo();
		updateViewMemberPojo = newPojo();
		updateViewMemberLangPojo = newPojo();
		deleteViewMemberLangPojo = newPojo();
		updateNoLeafViewMemberPojo = newPojo();
		updateNoLeafBaseMemberPojo = newPojo();
		updateOtherViewMemberPojo = newPojo();
		
		updateLongNumberViewMemberPojo = newPojo();
		updateLongNumberBaseMemberPojo = newPojo();
	}

	/**
	 * Gives each holder an empty row list of capacity 16 so rows can be appended straight away;
	 * being final, subclasses cannot override it.
	 */
	protected final DbBatchCorePojo newPojo() {
		DbBatchCorePojo pojo = new DbBatchCorePojo();
		pojo.setParamArrayList(new ArrayList<>(16));
		return pojo;
	}

	/**
	 * Mapping records keyed by load property; as a HashMap it has no fixed order of iteration over
	 * properties.
	 */
	private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingMap = new HashMap<>(16);
	
	public DbBatchCorePojo insertBaseMemberPojo = newPojo();
	
	// 多语成员
	public DbBatchCorePojo insertBaseMemberLangPojo = newPojo();
	

	public DbBatchCorePojo updateBaseMemberPojo = newPojo();
	// 多语成员
	public DbBatchCorePojo updateBaseMemberLangPojo = newPojo();
    public DbBatchCorePojo deleteBaseMemberLangPojo = newPojo();

	public DbBatchCorePojo insertViewMemberPojo;

	public DbBatchCorePojo insertViewMemberLangPojo;

	public DbBatchCorePojo updateViewMemberPojo;
	// 多语成员
	public DbBatchCorePojo updateViewMemberLangPojo;

	public DbBatchCorePojo deleteViewMemberLangPojo;
	
	public DbBatchCorePojo updateOtherViewMemberPojo;
	
	/**
	 * 父节点不为叶节点
	 */
	public DbBatchCorePojo updateNoLeafViewMemberPojo;
	
	public DbBatchCorePojo updateNoLeafBaseMemberPojo;
	
	/**
	 * longnumber
	 */
	public DbBatchCorePojo updateLongNumberViewMemberPojo;
	
	public DbBatchCorePojo updateLongNumberBaseMemberPojo;
	
	
	
	public DbBatchCorePojo deletePropValuePojo = newPojo();
	
	public DbBatchCorePojo insertPropValuePojo = newPojo();
	
	
	
	public Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingMap() {
		return erpMappingMap;
	}
	
	/**
	 * Builds a new list on each call: base statements, then locale statements, then property
	 * delete before property insert, then view statements, and last the non-leaf and other view
	 * updates.
	 */
	public List<DbBatchCorePojo> getDbPojoList() {
		List<DbBatchCorePojo> list = new ArrayList<>(16);
		
		list.add(insertBaseMemberPojo);
		list.add(insertBaseMemberLangPojo);
		list.add(updateBaseMemberPojo);
		list.add(updateBaseMemberLangPojo);
		list.add(deleteBaseMemberLangPojo);
		list.add(deletePropValuePojo);
		list.add(insertPropValuePojo);
		
		list.add(insertViewMemberPojo);
		list.add(insertViewMemberLangPojo);
		list.add(updateViewMemberPojo);
		list.add(updateViewMemberLangPojo);
		list.add(deleteViewMemberLangPojo);
		
		list.add(updateNoLeafBaseMemberPojo);
		list.add(updateNoLeafViewMemberPojo);
		list.add(updateOtherViewMemberPojo);
		return list;
	}

	/**
	 * Wraps the two ids, two numbers and entityNumber in one record and appends it under its load
	 * property. The list is created on first use, and repeated calls with the same values add
	 * duplicate records.
	 */
	public void addErpMapping(BizEntityLoadProperty bizEntityLoadProperty, Long originbizidLong, String originbiznumberString, Long targetbizidLong, String targetbiznumberString, String entityNumber) {
		
		ErpMappingRelationInsertPojo erpMappingRelationInsertPojo = new ErpMappingRelationInsertPojo(originbizidLong, originbiznumberString, targetbizidLong, targetbiznumberString);
		erpMappingRelationInsertPojo.setEntityNumber(entityNumber); 
		
		erpMappingMap.computeIfAbsent(bizEntityLoadProperty, key -> new ArrayList<>(16))
			.add(erpMappingRelationInsertPojo);
		
	}
	

}
