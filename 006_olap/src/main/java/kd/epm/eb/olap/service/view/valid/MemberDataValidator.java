/*
 * Blocks members from being placed under parents that cannot take new children. valid always
 * succeeds, so all checking happens in batchValid. batchValid gathers parent ids only from members
 * that are new or changing parent, using the view fields when the context has a view. It passes
 * them to MemberCheckUtils.getIsLeaf, which is resolved by reflection. Every member whose parent
 * id is in the returned set is flagged. Any failure is logged and turned into a ValidResult built
 * from the exception message.
 */
package kd.epm.eb.olap.service.view.valid;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;

public class MemberDataValidator extends AbstractValidator {

	public static IMemberValidator get(IMemberContext context) {
		return new MemberDataValidator(context);
	}

	public MemberDataValidator(IMemberContext context) {
		super(context);
	}
	

	@Override
	public ValidResult<String> valid(IMemberVO member) {
		return ValidResult.SUCCEED;
	}

	@Override
	public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
		
		ValidResult<String> valid = new ValidResult<>();
		
		Long modelId = getContext().getModel().getId();
		Long dimensionId = getContext().getDimensionId();
		Long viewId = getContext().getViewId();
		
		Set<Long> parentIds;
		
		// With a view, the view flags and getParentMemberId are used; otherwise getParentId is
		// used. The loop below makes the same choice.
		if(getContext().hasView()) {
			parentIds = members.values().stream()
					.filter(m->((MemberExcelVO) m).isAddNewView()||((MemberExcelVO) m).isUpdateParentView())
					.map(IMemberVO::getParentMemberId).collect(Collectors.toSet());
		}else {
			parentIds = members.values().stream()
					.filter(m->((MemberExcelVO) m).isAddNew()||((MemberExcelVO) m).isUpdateParent())
					.map(IMemberVO::getParentId).collect(Collectors.toSet());
		}
		
		// Members without a parent id contribute null, which is removed here. If no ids remain,
		// the result is returned empty and the reflective call is skipped.
		parentIds.remove(null);
		
		if (parentIds.isEmpty()) {
			return valid;
		}
		try {
			// The class is found by name at run time. If it is missing, the ClassNotFoundException
			// reaches the catch below.
			Class<?> clazz = Class.forName("kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils");
			Method getMethod = clazz.getMethod("get");
			// get is called as a static method; the clazz argument is only a target that a static
			// call ignores.
			Object check = getMethod.invoke(clazz);
			if(check != null) {
				// 调用依赖的方法
				Method checkMethod = check.getClass().getMethod("getIsLeaf", Long.class, Long.class,
						Long.class, Set.class);
				Object[] params = new Object[] {
						modelId, dimensionId, viewId, parentIds
				};
				// The returned set is treated as the parent ids that may not gain children. A null
				// or empty set adds no errors.
				Set<Long> checkIds = (Set<Long>) checkMethod.invoke(check, params);
				if(checkIds != null && !checkIds.isEmpty()) {
					// Every member is checked here, not only those filtered above. So a member
					// that is unchanged but sits under a listed parent is flagged too.
					for (IMemberVO member : members.values()) {
						MemberExcelVO excelVO = (MemberExcelVO) member;
						
						if(getContext().hasView()) {
							if(checkIds.contains(excelVO.getParentMemberId())) {
								valid.addValidResult(excelVO.getRowIndex(),
										ResManager.loadKDString("成员的父成员已存在数据或者控制记录、控制映射、调整记录、申报数据，或者状态被禁用，不可新增下级成员。", "OrganizationViewEditPlugin_67", "epm-eb-formplugin", new Object[0]));
							}
							
						}else {
							if(checkIds.contains(excelVO.getParentId())) {
								valid.addValidResult(excelVO.getRowIndex(),
										ResManager.loadKDString("成员的父成员已存在数据或者控制记录、控制映射、调整记录、申报数据，或者状态被禁用，不可新增下级成员。", "OrganizationViewEditPlugin_67", "epm-eb-formplugin", new Object[0]));
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			log.error("MemberDataValidator-batchValid-error", CommonServiceHelper.getStackTraceStr(ex));
			if(ex.getMessage() != null) {
				log.error("MemberDataValidator-batchValid-error", ex.getMessage());
			}
			// This replaces any row errors already added with a single result built from the
			// message, and that message may be null.
			valid = new ValidResult(ex.getMessage());
		}
		return valid;
	}
	
	

}
