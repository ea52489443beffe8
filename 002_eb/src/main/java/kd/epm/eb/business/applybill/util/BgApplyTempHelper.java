/*
 * Queries for apply schemes and templates: the next sequence number for a scheme within a scheme
 * list, and the ids of apply templates the current user may manage in a model.
 */
package kd.epm.eb.business.applybill.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

public class BgApplyTempHelper {

    private static final BgApplyTempHelper instance = new BgApplyTempHelper();

    public static BgApplyTempHelper getInstance() {
        return instance;
    }

    /**
     * Returns 1 for a null or zero scheme list, or for a list with no schemes. Otherwise it reads
     * only the row with the highest schemeseq and adds one, so a top value of 4 gives 5.
     */
    public int queryApplySchemeMaxSeq(Long schemeListId) {
        int seq = 1;
        if (schemeListId == null || schemeListId == 0) {
            return seq;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("schemelist", "=", schemeListId));

        try (DataSet rst = QueryServiceHelper.queryDataSet("queryApplySchemeMaxSeq", "eb_bgapplyscheme", "id, schemeseq", builder.toArrays(), "schemeseq desc", 1)) {
            if (rst.hasNext()) {
                seq = rst.next().getInteger("schemeseq") + 1;
            }
        }
        return seq;
    }

    public Set<Long> getAdminApplyTemplate(Long model) {
        Long userId = UserUtils.getUserId();
        Set<Long> userGroup = UserUtils.queryAllGroupByUserId(userId);
        // The user's own id joins its group ids, so templates granted directly to the user match
        // the same userid filter as group grants.
        userGroup.add(userId);
        Set<Long> set = new HashSet<>(16);
        // Root permission on the model grants every apply template of the model, skipping the
        // per-user grant table.
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, model)) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_applytemplate","id", new QFBuilder("model","=",model).toArrays());
            if (query!=null){
                for (DynamicObject dynamicObject : query) {
                    set.add(dynamicObject.getLong("id"));
                }
            }
        } else {
            // Without root permission only apply-type grants in eb_templateuser_entity count; ids
            // repeated across groups collapse in the set.
            QFBuilder qfBuilder = new QFBuilder("modelid", "=", model);
            qfBuilder.add("templatetype", "=", TemplateTypeEnum.APPLY.getCode());
            qfBuilder.add("userid", "in", userGroup);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity", "applytemplate", qfBuilder.toArrays());
            if (query != null) {
                for (DynamicObject dynamicObject : query) {
                    set.add(dynamicObject.getLong("applytemplate"));
                }
            }
        }
        return set;
    }

}
