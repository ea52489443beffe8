package kd.epm.eb.common.utils.ApproveBill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Where a user works, for filling the creator fields of an approval bill: company, department and
 * position of one of the user's jobs (the "entryentity" rows of bos_user: dpt, position, ispartjob,
 * company).
 */
public class BasicInfoHelper {

    /**
     * Keys "company", "department" (ids) and "position" (text). With mainJob the first job that is
     * not part-time is used, otherwise (or when every job is part-time) the first job. A user with
     * no job gives an empty map.
     */
    public static Map<String, Object> getUserInfoData(DynamicObject user, boolean mainJob) {
        Map<String, Object> info = new HashMap<>(4);
        // A user loaded without the job rows gives an empty map rather than an error.
        if (user == null || !user.getDataEntityType().getProperties().containsKey("entryentity")) {
            return info;
        }
        DynamicObjectCollection jobs = user.getDynamicObjectCollection("entryentity");
        if (jobs == null || jobs.isEmpty()) {
            return info;
        }
        // Defaults to the first job. The loop replaces it only when mainJob finds a full-time job.
        DynamicObject job = jobs.get(0);
        if (mainJob) {
            for (DynamicObject one : jobs) {
                if (!one.getBoolean("ispartjob")) {
                    job = one;
                    break;
                }
            }
        }
        Long department = idOf(job.get("dpt"));
        info.put("department", department);
        // When the company field is absent or empty, the department id stands in for it.
        Long company = job.getDataEntityType().getProperties().containsKey("company") ? idOf(job.get("company")) : null;
        info.put("company", company == null ? department : company);
        // Stored as loaded, without conversion.
        info.put("position", job.get("position"));
        return info;
    }

    /**
     * Accepts a loaded object or a raw id number; anything else, including null, gives null.
     */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return null;
    }
}
