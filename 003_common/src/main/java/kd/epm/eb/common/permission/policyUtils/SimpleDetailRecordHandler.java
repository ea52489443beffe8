/*
 * Turns permission detail rows for one dimension into lists of detail records per user. For each
 * Row whose main id maps to a user, dealRow resolves the member or custom property value number
 * through the model cache or the property cache and looks up the view number. It then drops
 * entries the optional checker rejects, counts the rest against a cap, and appends a manager
 * record or a data record decoded from the permission byte. The view id to number map is loaded
 * from the model on first use.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.MemberDataPermDetailRecord;
import kd.epm.eb.common.permission.pojo.MemberManagerPermDetailRecord;
import kd.epm.eb.common.permission.pojo.MemberPermDetailRecord;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;

import org.jetbrains.annotations.NotNull;

public class SimpleDetailRecordHandler extends AbstractDetailRecordHandler {
	
	
	/**
	 * Maps user number to records in arrival order, and a user with no accepted row has no key.
	 */
	private Map<String, List<MemberPermDetailRecord>> userDetailRecordMap;
	
	private Map<Long, String> mainIduserNumberMap;
	
	private IModelCacheHelper modelCacheHelper;
	
	private MemberPropCache memberPropCache;
	
	private String dimensionNumber;
	
	private DimMemberPermChecker permChecker;
	
	private Map<Long, String> viewIdNumberMap;
	
	/**
	 * Counts only records that pass the number lookup and the checker, summed across all users.
	 */
	private int allRecordCount = 0;
	
	private static final int maxRecordCount = 200000;
	
	private boolean isManager;
	
	public SimpleDetailRecordHandler(@NotNull Map<Long, String> mainIduserNumberMap,
			@NotNull IModelCacheHelper modelCacheHelper, 
			@NotNull MemberPropCache memberPropCache,
			@NotNull String dimensionNumber,
			DimMemberPermChecker permChecker,
			boolean isManager) {
		userDetailRecordMap = new HashMap<>();
		
		this.mainIduserNumberMap = mainIduserNumberMap;
		this.modelCacheHelper = modelCacheHelper;
		this.memberPropCache = memberPropCache;
		this.dimensionNumber = dimensionNumber;
		this.permChecker = permChecker;
		this.isManager = isManager;
	}

	@Override
	public void dealRow(Row row) {
		Long mainRowId = getMainRowId(row);
		String userNumber = mainIduserNumberMap.get(mainRowId);
		
		// A Row whose main id maps to no user is skipped without being counted.
		if (userNumber != null) {
			Long memberId = getMemberId(row);
			
			boolean isMember = isMember(row);
			
			byte permVal = getPermVal(row);
			
			String number = null;
			
			Long viewId = getViewId(row);
			
			if (isMember) {
				// A null lookup result, whether for a member or a property value, leaves number
				// null and drops the Row below.
				Member member = modelCacheHelper.getMember(dimensionNumber, viewId, memberId);
				if (member != null) {
					number = member.getNumber();
				}
			} else {
				CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimensionNumber, memberId);
				if (propertyValue != null) {
					number = propertyValue.getNumber();
				}
			}
			
			// Looked up before the number check, so the view map is loaded on the first user Row
			// even if that Row is then dropped, and a view id absent from the map gives a null
			// view number.
			String viewNumber = getMainIduserNumberMap().get(viewId);
			
			if (number != null) {
				
				// A null checker, or one reporting all permissions, lets every Row through;
				// otherwise a one-entry group holding this dimension's member or property value is
				// checked.
				if (permChecker != null && !permChecker.hasAllPerm()) {
					Map<String, MemberItem> memberGroup = new HashMap<>(1);
					memberGroup.put(dimensionNumber, new MemberItem(isMember, memberId));
					
					if (!permChecker.check(memberGroup)) {
						return;
					}
				}
				
				// Example: with the cap at 200000, the 200000th accepted record is kept and the
				// next one throws, leaving the map partly filled.
				allRecordCount++;
				if (allRecordCount > maxRecordCount) {
					throw new KDBizException(ResManager.loadKDString("权限记录查询结果超出最大限制，请缩减查询的用户数量。", "SimpleDetailRecordHandler_0", "epm-eb-common", new Object[0]));
				}
				
				MemberPermDetailRecord memberPermDetailRecord;

				// Manager records keep only the MANAGER bit, while data records read the READ,
				// WRITE, DATAPERMEXTENDS and GIVE bits from the same byte.
				if (isManager) {
					memberPermDetailRecord = new MemberManagerPermDetailRecord(number, isMember, viewNumber, DimMembPermType.MANAGER.hasPerm(permVal));
				} else {
					memberPermDetailRecord = new MemberDataPermDetailRecord(number, isMember, viewNumber, 
							DimMembPermType.READ.hasPerm(permVal), 
							DimMembPermType.WRITE.hasPerm(permVal), 
							DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal), 
							DimMembPermType.GIVE.hasPerm(permVal));
				}
				List<MemberPermDetailRecord> memberPermDetailRecords = userDetailRecordMap.computeIfAbsent(userNumber, key -> new ArrayList<>(16));
				memberPermDetailRecords.add(memberPermDetailRecord);
			}
		}
	}
	
	// 懒加载视图ID到视图编码的映射
	private Map<Long, String> getMainIduserNumberMap() {
		// The null check makes the load happen at most once per handler, keyed by the model id
		// taken from the cache helper.
		if (viewIdNumberMap == null) {
			viewIdNumberMap = DimensionViewServiceHelper.getViewIdNumberByModelId(modelCacheHelper.getModelobj().getId());
		}
		
		return viewIdNumberMap;
	}
	

	@Override
	public void addSelFields(IPermRecordSqlBuilder sqlBuilder) {
		super.addSelFields(sqlBuilder);
		// Adds the columns dealRow reads to the base columns.
		sqlBuilder.addSelFields("fmemberid", 
				"fmembtype",
				"fviewid",
				"fpermval");
	}
	

	@Override
	public <T> T getResult() {
		// Returns the user number map, not the base class's Long set, which stays empty in this
		// handler.
		return (T) userDetailRecordMap;
	}

}
