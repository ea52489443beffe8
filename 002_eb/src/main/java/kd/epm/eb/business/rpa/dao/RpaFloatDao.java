/*
 * Reads and writes the float-range rows of entity eb_rpa_inte_float for one model and RPA
 * integration through one lazily created shared instance. load returns the stored rows of a model
 * and integration pair, ordered by id. save works in a single transaction: it first prunes and
 * overwrites the rows in the update list, then inserts new rows with freshly generated global ids
 * and the current user as creator. Both write paths build their entities through
 * packageDynamicObject. Any failure rolls the whole transaction back, is logged, and is rethrown
 * as KDBizException.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.entity.RpaFloat;
import kd.epm.eb.common.utils.GlobalIdUtil;

import org.apache.commons.collections4.CollectionUtils;

public class RpaFloatDao {

    private static final Log log = LogFactory.getLog(RpaFloatDao.class);

    private static final String ENTITY_NAME = "eb_rpa_inte_float";

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, without
     * explicit locking.
     */
    private static class InnerClass {
        private static final RpaFloatDao instance = new RpaFloatDao();
    }

    public static RpaFloatDao getInstance() {
        return RpaFloatDao.InnerClass.instance;
    }

    private RpaFloatDao() {
    }

    public DynamicObject[] load(long modelId, long rpaInteId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("rpainte", "=", rpaInteId);
        String selectFields = "id, model, rpainte, template, range, jqnumber, jqrange, jqdbfname, jqdbffile, creater, createdate, modifier, modifydate";
        return BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, new QFilter[]{qFilter}, "id");
    }

    public void save(List<RpaFloat> insertList, List<RpaFloat> updateList) {
        try (TXHandle tx = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(updateList)) {
                    // The delete is scoped by the first update item's model and integration alone,
                    // so rows are pruned only within that one pair.
                    RpaFloat rpaFloat = updateList.get(0);
                    QFilter qFilter = new QFilter("model", "=", rpaFloat.getModel());
                    qFilter.and("rpainte", "=", rpaFloat.getRpaInteId());
                    // The update list is treated as the full surviving set for the pair. For
                    // example, stored ids 1, 2 and 3 with updates for 1 and 3 deletes row 2. When
                    // the update list is empty, nothing is pruned, even if inserts follow.
                    qFilter.and("id", "not in", updateList.stream().map(RpaFloat::getId).collect(Collectors.toList()));
                    DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] {qFilter});
                    DynamicObject[] objects = updateList.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);
                    SaveServiceHelper.update(objects);
                }
                if (CollectionUtils.isNotEmpty(insertList)) {
                    // Ids are generated in one batch and written back into the caller's RpaFloat
                    // objects, so the caller can read them after save.
                    long[] idList = GlobalIdUtil.genGlobalLongIds(insertList.size());
                    for (int i = 0; i < idList.length; i++) {
                        insertList.get(i).setId(idList[i]);
                    }
                    DynamicObject[] insertObjects = insertList.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);
                    // Only inserted rows get a creator, because packageDynamicObject does not set
                    // one.
                    long currUserId = RequestContext.get().getCurrUserId();
                    Arrays.stream(insertObjects).forEach(dyObj -> {
                        dyObj.set("creater", currUserId);
                    });
                    SaveServiceHelper.save(insertObjects);
                }
            } catch (Throwable e) {
                // Marking rollback here also undoes the delete and updates done earlier in the
                // same try block.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Copies the id and the business fields only; the audit fields are left to the callers of this
     * method.
     */
    private DynamicObject packageDynamicObject(RpaFloat model) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set("id", model.getId());
        dynamicObject.set("model", model.getModel());
        dynamicObject.set("rpainte", model.getRpaInteId());
        dynamicObject.set("template", model.getTemplate());
        dynamicObject.set("range", model.getRange());
        dynamicObject.set("jqnumber", model.getJqNumber());
        dynamicObject.set("jqrange", model.getJqRange());
        dynamicObject.set("jqdbfname", model.getJqDbfName());
        dynamicObject.set("jqdbffile", model.getJqDbfFile());
        return dynamicObject;
    }
}
