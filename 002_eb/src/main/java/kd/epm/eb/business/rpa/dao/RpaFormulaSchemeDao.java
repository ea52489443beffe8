/*
 * Manages formula schemes of entity eb_rpa_inte_formula_sche per model and RPA integration.
 * createDefault makes the "Default" scheme once per pair, holding a distributed lock while it
 * checks and inserts. The existence helpers check whether a number or name is already used within
 * the pair, optionally ignoring one record. updateIsNotDefault clears the default flag through
 * direct SQL on the backing table.
 */
package kd.epm.eb.business.rpa.dao;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

public class RpaFormulaSchemeDao {

    private static final String ENTITY_NAME = "eb_rpa_inte_formula_sche";

    private static final String DEFAULT_NUMBER = "Default";

    private static class InnerClass {
        private static final RpaFormulaSchemeDao instance = new RpaFormulaSchemeDao();
    }

    public static RpaFormulaSchemeDao getInstance() {
        return RpaFormulaSchemeDao.InnerClass.instance;
    }

    private RpaFormulaSchemeDao() {
    }

    public void createDefault(long modelId, long rpaInteId) {
        // The lock key holds the model and integration ids, so only callers working on the same
        // pair wait on each other. If the lock is not obtained within 5000 ms, the method returns
        // silently and creates nothing.
        DLock dLock = DLock.create("bgmd/rpa/formula/scheme/" + modelId + "/" + rpaInteId);
        dLock.fastMode();
        boolean lockFlag = dLock.tryLock(5000L);
        if (!lockFlag) {
            return;
        }
        try {
            // The check runs under the lock. Passing a null id means that no record is excluded
            // from the number check.
            if (existsNumber(modelId, rpaInteId, null, DEFAULT_NUMBER)) {
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
            dynamicObject.set("model", modelId);
            dynamicObject.set("rpainte", rpaInteId);
            dynamicObject.set("number", DEFAULT_NUMBER);
            dynamicObject.set("name", ResManager.getLocaleString("默认公式方案", "RpaService_1", "epm-eb-business"));
            // isdefault is stored as the string "1", which matches the filter in getDefaultScheme.
            dynamicObject.set("isdefault", "1");
            dynamicObject.set("creater", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        } finally {
            // The finally block also releases the lock after the early return when the default
            // scheme already exists.
            dLock.unlock();
        }
    }

    public DynamicObject getDefaultScheme(long modelId, long rpaInteId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("rpainte", "=", rpaInteId);
        qFilter.and("isdefault", "=", "1");
        // Returns the single scheme of the pair that is flagged as default.
        return BusinessDataServiceHelper.loadSingle(ENTITY_NAME, new QFilter[]{qFilter});
    }

    public boolean existsNumber(long modelId, long rpaInteId, Long id, String number) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("rpainte", "=", rpaInteId);
        qFilter.and("number", "=", number);
        // When the id is set, that record is excluded, so an edit that keeps its own number is not
        // reported as a duplicate; with a null or empty id, the whole pair is checked.
        if (IDUtils.isNotEmptyLong(id)) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    public boolean existsName(long modelId, long rpaInteId, Long id, String name) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("rpainte", "=", rpaInteId);
        qFilter.and("name", "=", name);
        if (IDUtils.isNotEmptyLong(id)) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
    }

    public DynamicObject load(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
    }

    public void updateIsNotDefault(long modelId, long rpaInteId, Long id) {
        // Clears the default flag on every other scheme of the pair but does not set id itself to
        // default. With a null id, the condition fid != NULL is never true in SQL, so no row
        // changes.
        DB.update(BgBaseConstant.epm, "update t_eb_rpa_formula_scheme set fisdefault = '0' where fmodelid = ? and frpainteid = ? and fid != ?",
                new Object[]{modelId, rpaInteId, id});
    }

}
