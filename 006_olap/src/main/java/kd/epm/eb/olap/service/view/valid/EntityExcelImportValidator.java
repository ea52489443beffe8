/*
 * After the shared checks pass for an EntityMemberExcelVO, the owner and executor numbers, when
 * present, are turned into user ids by querying bos_user, and the ids are written back into the
 * row. Results are cached per validator in userIds, misses included, so each distinct number is
 * queried at most once per instance. An unknown number throws KDBizException with the message
 * built for that field, ending the row.
 */
package kd.epm.eb.olap.service.view.valid;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.bean.vo.EntityMemberExcelVO;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;

/**
 * Entity rows: the owner and executor are given by user number and must exist; their ids are
 * filled into the row for saving.
 */
public class EntityExcelImportValidator extends MemberExtExcelImportValidator {

    public static EntityExcelImportValidator get(IMemberContext context) {
        return new EntityExcelImportValidator(context);
    }

    public EntityExcelImportValidator(IMemberContext context) {
        super(context);
    }

    /** user number -> user id, 0 when the number is unknown */
    private final Map<String, Long> userIds = new HashMap<>(16);

    @Override
    protected ValidResult<String> $valid(IMemberVO member) {
        ValidResult<String> valid = super.$valid(member);
        if (!valid.isOk() || !(member instanceof EntityMemberExcelVO)) {
            return valid;
        }
        EntityMemberExcelVO entity = (EntityMemberExcelVO) member;
        // With an empty owner number, setOwnerId is not called and the row keeps whatever owner id
        // it had.
        if (StringUtils.isNotEmpty(entity.getOwnerNumber())) {
            entity.setOwnerId(getUserId(entity.getOwnerNumber(),
                    ResManager.loadResFormat("负责人“%1”不存在。", "EntityExcelImportValidator_0", "epm-eb-olap", entity.getOwnerNumber())));
        }
        if (StringUtils.isNotEmpty(entity.getExecutorNumber())) {
            entity.setExecutorId(getUserId(entity.getExecutorNumber(),
                    ResManager.loadResFormat("执行人“%1”不存在。", "EntityExcelImportValidator_1", "epm-eb-olap", entity.getExecutorNumber())));
        }
        return valid;
    }

    private Long getUserId(String number, String notFoundMsg) {
        // A miss is stored as 0. For example, if "u01" is absent, both the owner and the executor
        // lookup for "u01" throw, but bos_user is queried only once.
        Long userId = userIds.computeIfAbsent(number, k -> {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter("number", "=", k).toArray());
            return user == null ? 0L : user.getLong("id");
        });
        // Zero is the not-found marker stored just above; it is turned into the caller's message.
        if (userId == 0L) {
            throw new KDBizException(notFoundMsg);
        }
        return userId;
    }
}
