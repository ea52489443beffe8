/*
 * Bundles the data for one receive-and-insert pass: batch database operations, a set of
 * mapping-relation ids, and mapping relations grouped by business entity type. All three setters
 * return this, so the bundle can be built in a single chained expression. Fields stay null until
 * set.
 */
package kd.epm.eb.business.erp.dto.receive;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.common.pojo.DbBatchCorePojo;

public class ErpReceiveInsertPojo {
    private List<DbBatchCorePojo> dbBatchCorePojoList;
    /**
     * Because this is a Set, a repeated id is held only once.
     */
    private Set<Long> notDeleteMappingRelationIdLongSet;
    /**
     * Mapping relations grouped by the entity kind they belong to, with one list per
     * BizEntityLoadProperty key.
     */
    private Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap;

    public List<DbBatchCorePojo> getDbBatchCorePojoList() {
        return dbBatchCorePojoList;
    }

    public ErpReceiveInsertPojo setDbBatchCorePojoList(List<DbBatchCorePojo> dbBatchCorePojoList) {
        this.dbBatchCorePojoList = dbBatchCorePojoList;
        return this;
    }

    public Set<Long> getNotDeleteMappingRelationIdLongSet() {
        return notDeleteMappingRelationIdLongSet;
    }

    public ErpReceiveInsertPojo setNotDeleteMappingRelationIdLongSet(Set<Long> notDeleteMappingRelationIdLongSet) {
        this.notDeleteMappingRelationIdLongSet = notDeleteMappingRelationIdLongSet;
        return this;
    }

    public Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> getErpMappingRelationInsertPojoListMap() {
        return erpMappingRelationInsertPojoListMap;
    }

    public ErpReceiveInsertPojo setErpMappingRelationInsertPojoListMap(Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap) {
        this.erpMappingRelationInsertPojoListMap = erpMappingRelationInsertPojoListMap;
        return this;
    }
}
