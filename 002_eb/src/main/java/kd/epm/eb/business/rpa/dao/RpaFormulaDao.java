/*
 * Loads and saves the check-formula rows of entity eb_rpa_inte_formula, which are scoped by model,
 * RPA integration and formula scheme, and optionally by template. load selects the examine
 * reference together with its formula and main dimension, plus the jq examine fields. save applies
 * inserts, then updates, then deletes by id, all inside one transaction. Unlike a pruning save,
 * rows are removed only when their ids are passed explicitly in the delete set. Any failure marks
 * the transaction for rollback, is logged, and is rethrown as KDBizException.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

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
import kd.epm.eb.business.rpa.entity.RpaFormula;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class RpaFormulaDao {

    private static final Log log = LogFactory.getLog(RpaFormulaDao.class);

    private static final String ENTITY_NAME = "eb_rpa_inte_formula";

    private static class InnerClass {
        private static final RpaFormulaDao instance = new RpaFormulaDao();
    }

    public static RpaFormulaDao getInstance() {
        return RpaFormulaDao.InnerClass.instance;
    }

    private RpaFormulaDao() {
    }

    public DynamicObject[] load(long modelId, long rpaInteId, long templateId, long formulaSchemeId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("rpainte", "=", rpaInteId);
        qFilter.and("formulascheme", "=", formulaSchemeId);
        // When IDUtils reports templateId as empty, the template condition is skipped and formulas
        // of every template in the scheme are returned.
        if (IDUtils.isNotEmptyLong(templateId)) {
            qFilter.and("template", "=", templateId);
        }
        // Fields such as examine.formula are read through the examine reference. The model and
        // rpainte fields are filtered on but are not part of the selection.
        return BusinessDataServiceHelper.load(ENTITY_NAME,
                "id, template, examine, examine.formula, examine.maindimension, jqexamine, jqexamineformula, jqexaminetype",
                new QFilter[]{qFilter}, "id");
    }

    public void save(List<RpaFormula> insertList, List<RpaFormula> updateList, Set<Long> deleteList) {
        try (TXHandle tx = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(insertList)) {
                    // Each insert item receives its generated id in list order before it is
                    // packaged, which mutates the caller's objects.
                    long[] idList = GlobalIdUtil.genGlobalLongIds(insertList.size());
                    for (int i = 0; i < idList.length; i++) {
                        insertList.get(i).setId(idList[i]);
                    }
                    DynamicObject[] insertObjects = insertList.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);
                    // The creator is stamped only on new rows; packageDynamicObject leaves it
                    // unset for updates.
                    long currUserId = RequestContext.get().getCurrUserId();
                    Arrays.stream(insertObjects).forEach(dyObj -> {
                        dyObj.set("creater", currUserId);
                    });
                    SaveServiceHelper.save(insertObjects);
                }

                if (CollectionUtils.isNotEmpty(updateList)) {
                    DynamicObject[] objects = updateList.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new);
                    SaveServiceHelper.update(objects);
                }
                // The delete is filtered by id only, with no model or integration condition, so
                // the caller decides which rows the set covers.
                if (CollectionUtils.isNotEmpty(deleteList)) {
                    DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", deleteList)});
                }
            } catch (Throwable e) {
                // Rollback covers every insert and update already issued in this call.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Maps the entity fields one to one onto a new entity object, carrying over the id set by save
     * or by the caller.
     */
    private DynamicObject packageDynamicObject(RpaFormula model) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        dynamicObject.set("id", model.getId());
        dynamicObject.set("model", model.getModel());
        dynamicObject.set("rpainte", model.getRpaInteId());
        dynamicObject.set("formulascheme", model.getFormulaScheme());
        dynamicObject.set("template", model.getTemplate());
        dynamicObject.set("examine", model.getExamine());
        dynamicObject.set("jqexamine", model.getJqExamine());
        dynamicObject.set("jqexamineformula", model.getJqExamineFormula());
        dynamicObject.set("jqexaminetype", model.getJqExamineType());
        return dynamicObject;
    }
}
