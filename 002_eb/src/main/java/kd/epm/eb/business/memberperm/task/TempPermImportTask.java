/*
 * Imports template permission records from one spreadsheet sheet into the template permission
 * table of the model chosen on screen. Sheet rows 0 to 2 are headers: the model check, ignored
 * field names, and title validation. Every later row becomes an array laid out by table column
 * index, with user numbers collected, template numbers mapped through lookups loaded once in
 * initContext, and organization members resolved per view group; rows with errors become null.
 * afterSelData then turns user and user group numbers into ids, rejects duplicates by a sign key,
 * collects stored records sharing a key, and fills ids and audit fields. saveData deletes those
 * stored records before the inherited save, and afterSaveData clears the sets collected for that
 * save.
 */
package kd.epm.eb.business.memberperm.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Column;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.billimpexp.XSBGSheet;
import kd.epm.eb.business.bizrule.UserTypeEnum;
import kd.epm.eb.business.memberperm.args.PermImportArgs;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dimension.view.DimViewGroup;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.MemberType;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class TempPermImportTask extends PermImportTask{
	/**
	 * User numbers gathered by selUserInfo while rows are read, so replaceUser can load all their
	 * UserInfo in one call; emptied by afterSaveData.
	 */
	private Set<String> userNumbers = new HashSet<>(16);

	/**
	 * Numbers from rows whose type text is anything other than the user description; resolved by
	 * replaceUser through the user group lookup.
	 */
	private Set<String> userGroupNumbers = new HashSet<>(16);
	/**
	 * Budget template number to id, name and number, read from eb_templateentity for the model.
	 */
	private Map<String,SimpleObject> ebTemplateInfo = new HashMap<>(16);
	/**
	 * Apply template number to id, name and number, read from eb_applytemplate for the model.
	 */
	private Map<String,SimpleObject> applyTemplateInfo = new HashMap<>(16);
	/**
	 * View group number to its DimViewGroup, whose view id list holds every view of that group in
	 * the model.
	 */
	private Map<String,DimViewGroup> viewGroupInfo = new HashMap<>(16);
	/**
	 * Ids of stored records whose sign key equals a key being imported; filled by
	 * checkReplaceRecord and deleted in saveData.
	 */
	private List<Object> repIds = new ArrayList<>(16);

	@Override
	protected void initContext(RequestContext rc, Map<String, Object> context) {
		super.initContext(rc, context);
		importContext.setTableInfo(PermImpExpUtil.getTempPermTable(false));
		// The view group and template lookups are loaded once here and reused for every row read;
		// true fills the budget map, false the apply map.
		loadViewGroupInfo();
		loadTempInfo(true);
		loadTempInfo(false);
	}

	@Override
	protected void readFile(PermImportArgs impArgs) {
		List<Object[]> saveList = impArgs.getSaveList();
		XSBGSheet sheet = impArgs.getSheet();
		// One entry is appended per sheet row, including null for the three header rows, so when
		// saveList starts empty a list position equals the sheet row index that later passes use
		// to report errors.
		for(int i=0;i< sheet.getRowCount();i++){
			String[] rowValue = sheet.getRowVal(i);
			Object[] rowData = dealRowData(rowValue,i);
			// Any error recorded for this row during dealRowData makes the stored entry null, so
			// later passes skip it and fillBaseInfo drops it.
			if(errorMap.containsKey(i)){
				rowData = null;
			}
			saveList.add(rowData);
		}
	}

	@Override
	protected Object[] dealRowData(String[] rowValue, int rowIndex) {
		Object[] rowData = null;
		// Header rows return null; only rows from index 3 on produce data.
		if(rowIndex == 0){
			checkModelInfo(rowValue,rowIndex);
		}else if(rowIndex == 1){
			//忽略第二行字段名称
		}else if(rowIndex == 2){
			validTitle(rowValue,rowIndex);
		}else{
			Table tableInfo = importContext.getTableInfo();
			// Each value is written at its column's database index through setValue, which ignores
			// a column whose index lies past the array end.
			rowData = new Object[tableInfo.getDbColumnCount()];
			//查询人员信息
			selUserInfo(rowValue,tableInfo,rowData,rowIndex);
			//替换模板信息
			replaceTemplate(rowValue,tableInfo,rowData,rowIndex);
			//替换组织成员
			replaceMember(rowValue,tableInfo,rowData,rowIndex);
		}
		return rowData;
	}

	private void checkModelInfo(String[] rowValue, int rowIndex){
		String modelNumber = null;
		Long modelId = null;
		// The model number is in the second cell of the first row; a shorter row leaves it null
		// and produces the not-found message.
		if(rowValue.length > 1){
			modelNumber = rowValue[1];
			DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "reporttype", new QFilter[]{new QFilter("shownumber","=", modelNumber)});
			if(model != null){
				modelId = model.getLong("id");
			}
		}
		String errMessage = null;
		// The checks run in order, existence, then match with the model selected on screen, then
		// root permission of the current user, so only the first failure is reported.
		if(modelId == null){
			//体系数据为空
			errMessage = ResManager.loadKDString("编码为%s的体系不存在", "TempPermImportTask_3", "epm-eb-business", modelNumber);
		}else if(!modelId.equals(importContext.getModelId())){
			errMessage = ResManager.loadKDString("文件中的体系与界面选择的体系不一致", "TempPermImportTask_2", "epm-eb-business", modelNumber);
		}else if(!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(),modelId)){
			errMessage = ResManager.loadKDString("不是体系%s的管理员，不可进行导入操作", "TempPermImportTask_1", "epm-eb-business", modelNumber);
		}
		if(errMessage != null){
			addError(rowIndex,errMessage,true,true);
		}
	}

	private void selUserInfo(String[] rowValue, Table tableInfo, Object[] rowData, int rowIndex) {
		Column userCol = tableInfo.getColumn("fuserid");
		Column userTypeCol = tableInfo.getColumn("fusertype");
		String userNumber = getValueOnRow(rowValue,userCol,"",rowIndex);
		// An empty type cell counts as a user; the type is stored as its code, while the number
		// stays text until replaceUser swaps in the id.
		String userType = getValueOnRow(rowValue,userTypeCol,UserTypeEnum.USER.getDesc(),rowIndex);
		if(StringUtils.isNotEmpty(userNumber)){
			if(UserTypeEnum.USER.getDesc().equals(userType)){
				userNumbers.add(userNumber);
				setValue(rowData,userTypeCol,UserTypeEnum.USER.getCode());
			}else{
				userGroupNumbers.add(userNumber);
				setValue(rowData,userTypeCol,UserTypeEnum.USERGROUP.getCode());
			}
			setValue(rowData,userCol,userNumber);
		}
	}

	private void replaceTemplate(String[] rowValue, Table tableInfo, Object[] rowData, int rowIndex) {
		Column tempCol = tableInfo.getColumn("ftemplateid");
		Column tempTypeCol = tableInfo.getColumn("ftemplatetype");
		Column applyTempTypeCol = tableInfo.getColumn("fapplytemplateid");
		String templateNumber = getValueOnRow(rowValue,tempCol,"",rowIndex);
		// An empty type cell means budget, and any other text is treated as apply, so an unknown
		// type is looked up in the apply map.
		String templateType = getValueOnRow(rowValue,tempTypeCol, TemplateTypeEnum.BUDGET.getDesc(),rowIndex);
		if(StringUtils.isNotEmpty(templateNumber)){
			SimpleObject tempObj = null;
			String tempType = null;
			if(TemplateTypeEnum.BUDGET.getDesc().equals(templateType)){
				tempType = TemplateTypeEnum.BUDGET.getCode();
				tempObj = ebTemplateInfo.get(templateNumber);
			}else{
				tempObj = applyTemplateInfo.get(templateNumber);
				tempType = TemplateTypeEnum.APPLY.getCode();
			}
			if(tempObj != null){
				setValue(rowData,tempCol,tempObj.getId());
				setValue(rowData,tempTypeCol,tempType);
				// fapplytemplateid repeats the template id for apply templates and is 0 for budget
				// ones, e.g. budget template 101 gives ftemplateid 101 and fapplytemplateid 0.
				if(tempType.equals(TemplateTypeEnum.APPLY.getCode())){
					setValue(rowData,applyTempTypeCol,tempObj.getId());
				}else{
					setValue(rowData,applyTempTypeCol,0L);
				}
			}else{
				addError(rowIndex,ResManager.loadKDString("编码为%s的模板不存在", "TempPermImportTask_4", "epm-eb-business", templateNumber),false);
			}
		}
	}

	private void replaceMember(String[] rowValue, Table tableInfo, Object[] rowData, int rowIndex) {
		Column viewCol  = tableInfo.getColumn("fviewid");
		Column viewGroup  = tableInfo.getColumn("fviewgroupid");
		Column entityCol = tableInfo.getColumn("fentityid");
		Column entityTypeCol = tableInfo.getColumn("fentitytype");
		Column entityRangeCol = tableInfo.getColumn("fentity_range");
		Column isExcludeCol = tableInfo.getColumn("fisexclude");
		String entityNumber = getValueOnRow(rowValue,entityCol,"",rowIndex,true);
		if(StringUtils.isNotEmpty(entityNumber)){
			String viewGroupNumber = getValueOnRow(rowValue,viewGroup,"",rowIndex);
			String entityType = getValueOnRow(rowValue,entityTypeCol, MemberType.MEMBER.getName(),rowIndex);
			// When an entity number is given but the view group cell is empty, this method writes
			// no entity, view or view group values for the row.
			if(StringUtils.isNotEmpty(viewGroupNumber)){
				DimViewGroup viewGroupObj = viewGroupInfo.get(viewGroupNumber);
				if(viewGroupObj == null){
					addError(rowIndex,ResManager.loadKDString("编码为%s的视图组不存在", "TempPermImportTask_8", "epm-eb-business", viewGroupNumber),false);
				}else{
					setValue(rowData,viewGroup,viewGroupObj.getId());
					//成员
					if(MemberType.MEMBER.getName().equals(entityType)){
						// The member is searched view by view within the group; the row takes the
						// member's id and the id from its getViewOrDim.
						Member member = getMemberOnViewGroup(viewGroupObj,importContext.getModelCacheHelper(),entityNumber);
						if(member == null){
							addError(rowIndex,ResManager.loadKDString("编码为%s的组织成员不存在", "TempPermImportTask_7", "epm-eb-business", entityNumber),false);
						}else{
							setValue(rowData,entityCol,member.getId());
							setValue(rowData,viewCol,member.getViewOrDim().getId());
						}
						setValue(rowData,entityTypeCol,MemberType.MEMBER.getFormId());
					}else{
						//属性
						String[] str = entityNumber.split("!");
						if(str.length != 2){
							addError(rowIndex,ResManager.loadKDString("属性编码格式不正确", "TempPermImportTask_6", "epm-eb-business"),false);
						}else{
							String propNumber = str[0];
							String propValNumber = str[1];
							//属性数据
							MemberPropCache memberPropCache = importContext.getMemberPropCache();
							CustomPropertyValue property = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(),propNumber,propValNumber);
							if(property == null){
								addError(rowIndex,ResManager.loadKDString("编码为%s的属性值不存在", "TempPermImportTask_5", "epm-eb-business", propValNumber),false);
							}else{
								setValue(rowData,entityCol,property.getId());
								// A property value has no view of its own, so the group's default
								// view is stored.
								setValue(rowData,viewCol,viewGroupObj.getDefaultViewId());
							}
						}
						setValue(rowData,entityTypeCol,MemberType.PROPERTY.getFormId());
					}
				}
			}
		}else{
			// An empty entity cell stores zero entity, view and view group ids with the member
			// type.
			setValue(rowData,entityCol,0L);
			setValue(rowData,viewGroup,0L);
			setValue(rowData,viewCol,0L);
			setValue(rowData,entityTypeCol,MemberType.MEMBER.getFormId());
		}
		//组织范围
		String entityRange = getValueOnRow(rowValue,entityRangeCol, RangeEnum.ONLY.getName(),rowIndex,true);
		RangeEnum rangeByName = RangeEnum.getRangeByName(entityRange);
		if(rangeByName == null){
			addError(rowIndex,ResManager.loadKDString("组织范围不正确", "TempPermImportTask_9", "epm-eb-business"),false);
		}else{
			setValue(rowData,entityRangeCol,rangeByName.getIndex());
		}
		//成员　排除
		String entityExclude = "Y".equals(getValueOnRow(rowValue,isExcludeCol,"N",rowIndex))?"1":"0";
		setValue(rowData,isExcludeCol,entityExclude);
	}

	@Override
	protected void saveData(PermImportArgs impArgs) {
		// Stored records replaced by this import are deleted before the inherited save inserts the
		// new rows; the statement is built for 10000 parameters, and the same size is handed to
		// SqlBatchUtils for repIds.
		if(!repIds.isEmpty()){
			int maxSize = 10000;
			String sql = "delete from " + importContext.getTableInfo().getTableName() + " where fid in (" + SqlBatchUtils.getBatchParamsSql(maxSize)  + ")";
			SqlBatchUtils.executeBatch(sql, repIds, maxSize);
		}
		super.saveData(impArgs);
	}

	@Override
	protected void afterSaveData(PermImportArgs impArgs) {
		super.afterSaveData(impArgs);
		// Row-level sets are cleared so numbers and ids from this save do not carry into the next
		// one; the template and view group lookups stay loaded.
		userNumbers.clear();
		userGroupNumbers.clear();
		repIds.clear();
	}

	@Override
	protected void afterSelData(PermImportArgs impArgs){
		// replaceUser and checkReplaceRecord report errors by list position, so they must run
		// before fillBaseInfo removes null rows and shifts the positions.
		super.afterSelData(impArgs);
		List<Object[]> allRowData = impArgs.getSaveList();
		//找人
		replaceUser(allRowData);
		//判重
		checkReplaceRecord(allRowData);
		//填充基础字段信息
		fillBaseInfo(allRowData);
		// The count is taken after nulls were removed, so it covers only rows that will be saved.
		impArgs.setAllRowCount(allRowData.size());
	}

	private void fillBaseInfo(List<Object[]> allRowData){
		allRowData.removeIf(Objects::isNull);
		if(allRowData.isEmpty()){
			return;
		}
		Table tableInfo = importContext.getTableInfo();
		Column version = tableInfo.getColumn("fversion");
		Column model = tableInfo.getColumn("fmodelid");
		Column creator = tableInfo.getColumn("fcreator");
		Column createTime = tableInfo.getColumn("fcreatetime");
		Column modifier = tableInfo.getColumn("fmodifier");
		Column modifyDate = tableInfo.getColumn("fmodifydate");
		Long modelId = importContext.getModelId();
		Date now = TimeServiceHelper.now();
		Long userId = UserUtils.getUserId();
		// One global id is generated per remaining row, and ids[i] goes to row i.
		long[] ids = GlobalIdUtil.genGlobalLongIds(allRowData.size());
		Column idColumn = importContext.getTableInfo().getColumn("fid");
		for(int i=0;i< allRowData.size();i++){
			Object[] rowData = allRowData.get(i);
			rowData[idColumn.getDbColIndex()] = ids[i];
			setValue(rowData,version,"V2");
			setValue(rowData,model,modelId);
			setValue(rowData,creator,userId);
			setValue(rowData,modifier,userId);
			setValue(rowData,createTime,now);
			setValue(rowData,modifyDate,now);
		}
	}

	/**
	 * Builds the key template!user!entity!viewGroup from the ids, with 0 for a missing value; e.g.
	 * template 101, user 7 and an empty entity give "101!7!0!0".
	 */
	private void checkReplaceRecord(List<Object[]> allRowData){
		Table tableInfo = importContext.getTableInfo();
		Column userCol = tableInfo.getColumn("fuserid");
		Column templatCol = tableInfo.getColumn("ftemplateid");
		Column entityCol = tableInfo.getColumn("fentityid");
		Column viewGroupCol = tableInfo.getColumn("fviewgroupid");
		Column signKey = tableInfo.getColumn("fsign_key");
		Set<String> signKeySet = new HashSet<>(16);
		int rowIndex = 0;
		for(Object[] rowData:allRowData){
			if(rowData!=null){
				Long userId = getValueOnRow(rowData,userCol,0L);
				Long templatId = getValueOnRow(rowData,templatCol,0L);
				Long entityId = getValueOnRow(rowData,entityCol,0L);
				Long viewGroupId = getValueOnRow(rowData,viewGroupCol,0L);
				String key =  templatId + "!" + userId + "!" + entityId + "!" + viewGroupId;
				// The first row with a key is kept and stores the key in fsign_key; each later row
				// with the same key gets an error and is nulled.
				if(!signKeySet.add(key)){
					addError(rowIndex, ResManager.loadKDString("已存在相同的数据", "TempPermImportTask_10", "epm-eb-business"),false);
					allRowData.set(rowIndex,null);
				}else{
					setValue(rowData,signKey,key);
				}
			}
			rowIndex++;
		}
		if(!signKeySet.isEmpty()){
			//已存在相同标识的记录在保存前删除
			String sql = "select fid,fsign_key from " + tableInfo.getTableName() + " where fmodelid = " +importContext.getModelId();
			try(DataSet dataSet = DB.queryDataSet("getSignKey", BgFormConstant.DBROUTE, sql)){
				for(Row row:dataSet){
					Long fid = row.getLong("fid");
					String signKeyVal = row.getString("fsign_key");
					if(signKeySet.contains(signKeyVal)){
						repIds.add(fid);
					}
				}
			}
		}
	}

	private void replaceUser(List<Object[]> allRowData){
		// The inherited loadUserInfo fills userInfoMap for users (false) and userGroupInfoMap for
		// groups (true), keyed by number as the lookups below use them.
		loadUserInfo(userNumbers,false);
		loadUserInfo(userGroupNumbers,true);
		Table tableInfo = importContext.getTableInfo();
		Column userCol = tableInfo.getColumn("fuserid");
		Column userTypeCol = tableInfo.getColumn("fusertype");
		int rowIndex = 0;
		for(Object[] rowData:allRowData){
			if(rowData!=null){
				// The user column still holds the number text set in selUserInfo; it is
				// overwritten in place with the resolved id, and an unknown number nulls the row.
				String userNumber = (String) rowData[userCol.getDbColIndex()];
				String usertype = (String) rowData[userTypeCol.getDbColIndex()];
				if(UserTypeEnum.USER.getCode().equals(usertype)){
					UserInfo userInfo = userInfoMap.get(userNumber);
					if(userInfo == null){
						addError(rowIndex,ResManager.loadKDString("编码为%s的用户不存在", "TempPermImportTask_12", "epm-eb-business", userNumber),false);
						allRowData.set(rowIndex,null);
					}else{
						rowData[userCol.getDbColIndex()] = userInfo.getId();
					}
				}else{
					UserInfo userInfo = userGroupInfoMap.get(userNumber);
					if(userInfo == null){
						addError(rowIndex,ResManager.loadKDString("编码为%s的用户组不存在", "TempPermImportTask_11", "epm-eb-business", userNumber),false);
						allRowData.set(rowIndex,null);
					}else{
						rowData[userCol.getDbColIndex()] = userInfo.getId();
					}
				}
			}
			rowIndex++;
		}
	}

	/**
	 * Reads a value by database column index, returns the default for an out-of-range index or a
	 * null value, and casts without checking, so T is not verified against the stored type.
	 */
	private <T> T getValueOnRow(Object[] rowData, Column col, T defaltValue){
		Object value = null;
		if(col.getDbColIndex() < rowData.length){
			value = rowData[col.getDbColIndex()];
		}
		if(value == null && defaltValue != null){
			value = defaltValue;
		}
		return (T)value;
	}

	/**
	 * Views are tried in the group's list order and the first view holding the number wins; null
	 * means no view in the group has it, or the group has no view list.
	 */
	private Member getMemberOnViewGroup(DimViewGroup viewGroupObj, IModelCacheHelper modelCacheHelper, String entityNumber){
		Member member = null;
		List<Long> viewIds = viewGroupObj.getViewIds();
		if(viewIds != null){
			for(Long viewId : viewIds){
				member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),viewId,entityNumber);
				if(member != null){
					break;
				}
			}
		}
		return member;
	}

	private void setValue(Object[] rowValues, Column col, Object value){
		if(col.getDbColIndex() < rowValues.length){
			rowValues[col.getDbColIndex()] = value;
		}
	}

	/**
	 * Groups views by view group number: the first view met for a group creates its DimViewGroup,
	 * and every view, that one included, is appended to the group's view id list; views without a
	 * group number are skipped.
	 */
	private void loadViewGroupInfo(){
		DynamicObjectCollection viewObjs = QueryServiceHelper.query("eb_dimensionview","id,viewgroup.id,viewgroup.number,viewgroup.name,viewgroup.defaultview",new QFilter[]{new QFilter("model","=",importContext.getModelId())});
		for (DynamicObject viewObj : viewObjs) {
			Long viewId = viewObj.getLong("id");
			String viewGroupNumber = viewObj.getString("viewgroup.number");
			if(StringUtils.isNotEmpty(viewGroupNumber)){
				DimViewGroup dimViewGroup = viewGroupInfo.get(viewGroupNumber);
				if(dimViewGroup == null){
					String viewGroupName = viewObj.getString("viewgroup.name");
					Long viewGroupId = viewObj.getLong("viewgroup.id");
					Long defaultViewId = viewObj.getLong("viewgroup.defaultview");
					dimViewGroup = new DimViewGroup(viewGroupId,viewGroupNumber,viewGroupName,defaultViewId);
					viewGroupInfo.put(viewGroupNumber,dimViewGroup);
				}
				dimViewGroup.getViewIds().add(viewId);
			}
		}
	}

	/**
	 * Maps template number to its id, name and number for the model; if two templates share a
	 * number, the last one read wins.
	 */
	private void loadTempInfo(boolean isEbTemplate){
		String formNumber = isEbTemplate?"eb_templateentity":"eb_applytemplate";
		DynamicObjectCollection templateObjs = QueryServiceHelper.query(formNumber,"id,number,name",new QFilter[]{new QFilter("model","=",importContext.getModelId())});
		Map<String, SimpleObject> targetMap = (isEbTemplate?ebTemplateInfo:applyTemplateInfo);
		for (DynamicObject templateObj : templateObjs) {
			targetMap.put(templateObj.getString("number"),new SimpleObject(templateObj.getLong("id"),templateObj.getString("name"),templateObj.getString("number")));
		}
	}
}
