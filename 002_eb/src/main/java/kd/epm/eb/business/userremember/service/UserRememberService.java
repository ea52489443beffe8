package kd.epm.eb.business.userremember.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;

/**
 * Keeps the current user's page choices (entity eb_userremember: user, type, keygroup, value),
 * one per type and key group.
 */
public class UserRememberService {

    private static final String ENTITY = "eb_userremember";

    /**
     * The service holds no state, so one shared instance serves every user.
     */
    private static final UserRememberService INSTANCE = new UserRememberService();

    public static UserRememberService getInstance() {
        return INSTANCE;
    }

    private UserRememberService() {
    }

    /**
     * The current user's choice of the type in the key group; null when none was kept.
     */
    public UserRememberEntity getUserRemember(String type, String keyGroup) {
        // The current request's user is part of the filter, so a user only reads their own choice.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,user,type,keygroup,value", filter(userId, type, keyGroup));
        if (row == null) {
            return null;
        }
        return new UserRememberEntity(row.getString("value"));
    }

    /**
     * Keeps the value (as text) as the current user's choice of the type in the key group,
     * replacing the one kept before.
     */
    public void saveRemember(String type, Object value, String keyGroup) {
        long userId = RequestContext.get().getCurrUserId();
        // The existing row is loaded first, so a second save updates it instead of adding another
        // row for the same user, type and key group.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,user,type,keygroup,value", filter(userId, type, keyGroup));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", userId);
            row.set("type", type);
            row.set("keygroup", keyGroup);
        }
        // A null value is kept as null; anything else as its text, for example 12L as "12".
        row.set("value", value == null ? null : String.valueOf(value));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static QFilter[] filter(long userId, String type, String keyGroup) {
        // All three conditions must match.
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("type", "=", type);
        filter.and("keygroup", "=", keyGroup);
        return filter.toArray();
    }
}
