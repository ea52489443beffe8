package kd.epm.eb.business.bailorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;

/**
 * The bail orgs (审批口径) of the organizations of a model (eb_bailorg: model, orgnumber, bailorg,
 * isdefault); the default one is what an approval bill of the organization uses.
 */
public class BailOrgService {

    public static final String BAIL_ORG = "eb_bailorg";

    private static final BailOrgService INSTANCE = new BailOrgService();

    public static BailOrgService getInstance() {
        return INSTANCE;
    }

    private BailOrgService() {
    }

    /**
     * The bail orgs of the organization (by its number); null when it has none. Without a row
     * marked default, the first one is the default.
     */
    public BailOrgRelation getBailOrgRelation(Long modelId, String orgNumber) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("orgnumber", "=", orgNumber);
        // Sorting by id makes the fallback default below the row with the lowest id, and keeps
        // bail ids in a stable order.
        DynamicObjectCollection rows = QueryServiceHelper.query(BAIL_ORG, "bailorg,isdefault", filter.toArray(), "id");
        if (rows.isEmpty()) {
            return null;
        }
        BailOrgRelation relation = new BailOrgRelation();
        relation.setModelId(modelId);
        relation.setOrgNumber(orgNumber);
        for (DynamicObject row : rows) {
            Long bailId = row.getLong("bailorg");
            relation.getBailIds().add(bailId);
            // Only the first row marked default is used. Later default rows are still listed but
            // don't replace it. 0L means no default has been picked yet.
            if (row.getBoolean("isdefault") && relation.getDefaultBailId() == 0L) {
                relation.setDefaultBailId(bailId);
            }
        }
        // rows is non-empty here, so get(0) always exists.
        if (relation.getDefaultBailId() == 0L) {
            relation.setDefaultBailId(relation.getBailIds().get(0));
        }
        return relation;
    }
}
