/*
 * Gathers all access to the eb_receive_data table behind one shared instance. Read methods filter
 * by batch id and tenant, usually also by entity number, and sometimes by origin ids. Each of them
 * cuts the tenant text at its first colon before building the QFilter. Most methods first run the
 * check methods, which pass bad arguments to BusinessTipUtils. Rows come back either raw or loaded
 * as EbReceiveData. Writes go through batch SQL or the delete helper, and both clear the entity
 * cache afterwards.
 */
package kd.epm.eb.business.erp.receive;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 所有对eb_receive_data表的访问，都应该经过该类
 */
public class EbReceiveDataService {
    /**
     * The instance is created eagerly in the static block, and the private constructor stops other
     * instances, so every caller shares one stateless object.
     */
    private static final EbReceiveDataService INSTANCE;

    public static EbReceiveDataService getInstance() {
        return INSTANCE;
    }

    private EbReceiveDataService() {
    }

    static {
        INSTANCE = new EbReceiveDataService();
    }

    /**
     * Keeps only the text before the first colon. For example, "t1:abc" becomes "t1" and ":abc"
     * becomes "". Blank text, null or text with no colon is returned unchanged.
     */
    public String getTenantString(String tenantinfoString) {
        if (StringUtils.isNotBlank(tenantinfoString) && tenantinfoString.contains(":")) {
            tenantinfoString = tenantinfoString.substring(0, tenantinfoString.indexOf(":"));
        }
        return tenantinfoString;
    }

    /**
     * 判断是否已经存在该批次的数据
     **/
    public boolean exists(Long batchIdLong, String tenantString) {
        // Blank is checked on the raw tenant text. A value such as ":x" passes this check even
        // though it is trimmed to "" for the filter.
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);

        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)));
        return QueryServiceHelper.exists("eb_receive_data", qFilter.toArray());
    }

    /**
     * 判断是否已经存在该批次的数据
     **/
    public boolean exists(McSchemeNoticeBean mcSchemeNoticeBean) {
        // The tenant is trimmed before the delegated method checks it. So ":x" turns into "" here
        // and hits the blank-tenant tip.
        return exists(mcSchemeNoticeBean.getBatchId(), getTenantString(mcSchemeNoticeBean.getTenantinfo()));
    }

    /**
     * 根据批次Id、租户、实体Number、原始PkId，查询所有的信息
     **/
    public DynamicObject queryDynamicObject(Long batchIdLong, String tenantString, String entitynumberString, Long originBizIdLong, String selectFieldString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        checkEntitynumberStringBlank(entitynumberString);
        checkSelectFieldStringBlank(selectFieldString);
        checkOriginBizIdLongNullOrZero(originBizIdLong);

        // All four conditions are ANDed, which names one origin record within a batch, tenant and
        // entity.
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)))
            .and(new QFilter("entitynumber", "=", entitynumberString))
            .and(new QFilter("originbizid", "=", originBizIdLong));
        return QueryServiceHelper.queryOne("eb_receive_data", selectFieldString, qFilter.toArray());
    }

    /**
     * 根据批次Id、租户、实体Number、原始维度Id、原始方案Id、原始rpt的PkId，查询所有的信息
     **/
    public DynamicObjectCollection queryDynamicObjectCollection(Long batchIdLong, String tenantString, String entitynumberString,
                                                                Long origindimensionnidLong, Long originviewidLong, Long originpropidLong, String selectFieldString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        checkEntitynumberStringBlank(entitynumberString);
        checkSelectFieldStringBlank(selectFieldString);

        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)))
            .and(new QFilter("entitynumber", "=", entitynumberString));

        // Only null origin ids are left out of the filter. A value of 0 is still added as an
        // equality condition, whereas the EbReceiveData list variant drops 0 as well.
        if (origindimensionnidLong != null) {
            qFilter = qFilter.and(new QFilter("origindimensionnid", "=", origindimensionnidLong));
        }
        if (originviewidLong != null) {
            qFilter = qFilter.and(new QFilter("originviewid", "=", originviewidLong));
        }
        if (originpropidLong != null) {
            qFilter = qFilter.and(new QFilter("originpropid", "=", originpropidLong));
        }
        return QueryServiceHelper.query("eb_receive_data", selectFieldString, qFilter.toArray());
    }

    /**
     * Runs no argument checks, unlike the other readers. Returns null only when the query itself
     * returns null, and otherwise an array, which may be empty.
     */
    public DynamicObject[] queryAllDynamicObjectCollection(Long batchIdLong, String tenantString, String entitynumberString,String selectFieldString) {
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
                .and(new QFilter("tenant", "=", getTenantString(tenantString)))
                .and(new QFilter("entitynumber", "=", entitynumberString));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_receive_data", selectFieldString, qFilter.toArray());
        return query==null?null: query.toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryDynamicObjectCollection(Long batchIdLong, String tenantString, String entitynumberString, String selectFieldString) {
        // Passing null for all three origin ids leaves only the batch, tenant and entity number
        // filter.
        return queryDynamicObjectCollection(batchIdLong, tenantString, entitynumberString, null, null, null, selectFieldString);
    }


    /**
     * 根据批次Id、租户、实体Number、原始pkId，查询出第一个结果
     **/
    public EbReceiveData queryEbReceiveData(Long batchIdLong, String tenantString, String entitynumberString,
                                            Long originBizIdLong, String selectFieldString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        checkEntitynumberStringBlank(entitynumberString);
        checkSelectFieldStringBlank(selectFieldString);
        checkOriginBizIdLongNullOrZero(originBizIdLong);
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
                .and(new QFilter("tenant", "=", getTenantString(tenantString)))
                .and(new QFilter("entitynumber", "=", entitynumberString))
                .and(new QFilter("originbizid", "=", originBizIdLong));

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_receive_data", selectFieldString, qFilter.toArray());
        // Returns null when no row matches, and otherwise loads the row into an EbReceiveData.
        return dynamicObject == null ? null : EbReceiveData.load(dynamicObject);
    }

    @SuppressWarnings("unchecked")
    public List<EbReceiveData> queryEbReceiveDataList(Long batchIdLong, String tenantString, String entitynumberString,
                                                      String selectFieldString, QFilter qFilter) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);
        checkEntitynumberStringBlank(entitynumberString);
        checkSelectFieldStringBlank(selectFieldString);
        // The three base conditions are always applied. A non-null caller filter is ANDed on top
        // of them, so it can only narrow the result.
        QFilter resultFilter = new QFilter("batchid", "=", batchIdLong)
                .and(new QFilter("tenant", "=", getTenantString(tenantString)))
                .and(new QFilter("entitynumber", "=", entitynumberString));
        if (qFilter != null) {
            resultFilter = resultFilter.and(qFilter);
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_receive_data", selectFieldString, resultFilter.toArray());
        // A null or empty query result gives an immutable empty list, never null.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyList();
        }
        return dynamicObjectCollection.stream().map(item -> EbReceiveData.load(item)).collect(Collectors.toList());
    }


    /**
     * 根据批次Id、租户、实体Number、原始维度Id、原始方案Id、原始rpt的PkId，查询出所有结果
     **/
    public List<EbReceiveData> queryEbReceiveDataList(Long batchIdLong, String tenantString, String entitynumberString,
                                                      Long origindimensionnidLong, Long originviewidLong, Long originpropidLong,
                                                      String selectFieldString) {
        // Origin ids that are null or 0 are skipped. When all three are skipped, qFilter stays
        // null and no extra condition reaches the base query. For example, ids (5, 0, null) add
        // only origindimensionnid = 5.
        QFilter qFilter = null;
        if (ObjUtils.notNullOrZero(origindimensionnidLong)) {
            qFilter = new QFilter("origindimensionnid", "=", origindimensionnidLong);
        }
        if (ObjUtils.notNullOrZero(originviewidLong)) {
            QFilter itemFilter = new QFilter("originviewid", "=", originviewidLong);
            if (qFilter == null) {
                qFilter = itemFilter;
            } else {
                qFilter = qFilter.and(itemFilter);
            }
        }
        if (ObjUtils.notNullOrZero(originpropidLong)) {
            QFilter itemFilter = new QFilter("originpropid", "=", originpropidLong);
            if (qFilter == null) {
                qFilter = itemFilter;
            } else {
                qFilter = qFilter.and(itemFilter);
            }
        }
        return queryEbReceiveDataList(batchIdLong, tenantString, entitynumberString,
                selectFieldString, qFilter);
    }


    /**
     * 根据receiveDataId 返回EbReceiveData
     **/
    public EbReceiveData queryEbReceiveData(Long receiveDataIdLong,
                                            String selectFieldString) {
        checkReceiveDataIdLongNullOrZero(receiveDataIdLong);
        checkSelectFieldStringBlank(selectFieldString);

        // Matches on the primary id alone, with no batch or tenant condition.
        QFilter qFilter = new QFilter("id", "=", receiveDataIdLong);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_receive_data", selectFieldString, qFilter.toArray());
        if (dynamicObject == null) {
            return null;
        }

        return EbReceiveData.load(dynamicObject);
    }

    /**
     * 根据批次Id、租户、实体Number，查询出所有结果
     **/
    public List<EbReceiveData> queryEbReceiveDataList(Long batchIdLong, String tenantString, String entitynumberString,
                                                      String selectFieldString) {
        // The three null origin ids fail the not-null-or-zero tests, so only the base filter
        // applies.
        return queryEbReceiveDataList(batchIdLong, tenantString, entitynumberString,
                null, null, null, selectFieldString);
    }

    /**
     * 对批次Id 不能null 或0 的校验
     **/
    public void checkBatchIdLongNullOrZero(Long batchIdLong) {
        // Null and 0 are both rejected as batch ids. The same rule applies to origin and
        // receive-data ids below.
        if (ObjUtils.nullOrZero(batchIdLong)) {
            BusinessTipUtils.checkBatchIdLongNullOrZeroTip();
        }
    }

    /**
     * 对SelectField 不能为空的校验
     **/
    public void checkSelectFieldStringBlank(String selectFieldString) {
        if (StringUtils.isBlank(selectFieldString)) {
            BusinessTipUtils.checkSelectFieldStringBlankTip();
        }
    }

    /**
     * 对实体Number 不能为空的校验
     **/
    public void checkEntitynumberStringBlank(String entitynumberString) {
        if (StringUtils.isBlank(entitynumberString)) {
            BusinessTipUtils.checkEntitynumberStringBlankTip();
        }
    }

    /**
     * 当前远程体系中的数据Id 不能空的检验
     **/
    public void checkOriginBizIdLongNullOrZero(Long originBizIdLong) {
        if (ObjUtils.nullOrZero(originBizIdLong)) {
            BusinessTipUtils.checkOriginBizIdLongNullOrZeroTip();
        }
    }

    /**
     * 租户信息 不能为空的检验
     */
    public void checkTenantStringBlank(String tenantString) {
        if (StringUtils.isBlank(tenantString)) {
            BusinessTipUtils.checkTenantStringBlankTip();
        }
    }

    /**
     * ReceiveDataId 不能为空的检验
     **/
    public void checkReceiveDataIdLongNullOrZero(Long receiveDataIdLong) {
        if (ObjUtils.nullOrZero(receiveDataIdLong)) {
            BusinessTipUtils.checkReceiveDataIdLongNullOrZeroTip();
        }
    }

    /**
     * 保存收到的数据
     **/
    public void saveReceiveData(List<Object[]> sqlParamObjectArrayList, String sqlString) {
        // A null or empty parameter list returns before any database call and leaves the cache
        // untouched.
        if (CollectionUtils.isEmpty(sqlParamObjectArrayList)) {
            return;
        }

        // Runs the caller's SQL once per parameter array on the epm route. Each array must match
        // that statement's placeholders in order.
        DB.executeBatch(BgBaseConstant.epm, sqlString, sqlParamObjectArrayList);
        // The cache is cleared after the write, so later entity reads do not serve rows cached
        // before the insert.
        CacheServiceHelper.clearEntityCache("eb_receive_data");
    }

    /**
     * 删除指定批次，指定租户的收到数据数据
     **/
    public void deleteReceiveData(Long batchIdLong, String tenantString) {
        checkBatchIdLongNullOrZero(batchIdLong);
        checkTenantStringBlank(tenantString);

        // Removes every row of the batch for the trimmed tenant, whatever its entity number.
        QFilter qFilter = new QFilter("batchid", "=", batchIdLong)
            .and(new QFilter("tenant", "=", getTenantString(tenantString)));
        DeleteServiceHelper.delete("eb_receive_data", qFilter.toArray());
        // Cleared after the delete for the same reason as after a save.
        CacheServiceHelper.clearEntityCache("eb_receive_data");
    }


}
