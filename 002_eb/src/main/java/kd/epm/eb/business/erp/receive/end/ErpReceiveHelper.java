/*
 * Runs a fixed, ordered list of receive services over one shared context, first to validate a
 * batch and then to collect and persist their writes. createReceiveData merges each service's
 * mapping relations and statement batches. Inside one transaction it then saves the mappings, runs
 * the batches, preserves the budget period start, clears the leaf flag of view members that have
 * children, and marks the notice FINISH_CONFIRM. Any failure marks the transaction for rollback
 * and is rethrown as KDBizException. Since the services share the context, an earlier service must
 * publish the id mappings that a later one reads.
 */
package kd.epm.eb.business.erp.receive.end;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.dto.receive.ErpMappingRelationInsertPojo;
import kd.epm.eb.business.erp.dto.receive.ErpReceiveInsertPojo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.model.BudgetPeriodService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 接收契约帮助类
 */
public class ErpReceiveHelper {
    private static final Log log = LogFactory.getLog(ErpReceiveHelper.class);

    /**
     * Registration order is the run order. The dimension service must come before the property
     * service, which maps dimension ids through the context. Apart from the member service, these
     * instances are static and reused on every call.
     */
    private static final List<IErpReceiveService> receiveServices = new ArrayList<>(16);

    static {
        // 维度
        receiveServices.add(new ErpDimensionReceiveServerImpl());
        // 变量
        receiveServices.add(new ErpVariableReceiveServiceImpl());
        // 自定义属性，及属性值
        receiveServices.add(new ErpPropReceiveServiceImpl());
        // 成员
        receiveServices.add(new ErpMemberReceiveServiceImpl());
        // 关系组及关系
        receiveServices.add(new ErpRelationReceiveServiceImpl());
        // 模板
        receiveServices.add(new ErpTemplateReceiveServiceImpl());
        // 审批
        receiveServices.add(new ErpExamineReceiveServiceImpl());
        // 规则
        receiveServices.add(new ErpRuleReceiveServiceImpl());
    }


    /**
     * 接收契约校验
     */
    public static List<String> validateReceiveData(ReceiveSchemeContext context) {
        List<String> msgList = new ArrayList<>(16);
        for (IErpReceiveService receiveService : receiveServices) {
            // The member service is swapped for a new instance on every call, while the other
            // services keep their shared static instance.
            if(receiveService.getClass().equals(ErpMemberReceiveServiceImpl.class)){
                // 成员接收每次使用新实例
                receiveService = new ErpMemberReceiveServiceImpl();
            }
            String msg = receiveService.validateData(context);
            // Null or empty messages are dropped, so the list holds only real validation failures.
            if (StringUtils.isNotEmpty(msg)) {
                msgList.add(msg);
            }
        }
        return msgList;
    }

    /**
     * 创建接收数据
     */
    public static void createReceiveData(ReceiveSchemeContext context) {
        // 下游数据映射关系
        Map<BizEntityLoadProperty, List<ErpMappingRelationInsertPojo>> erpMappingRelationInsertPojoListMap = new HashMap<>(16);
        //dbBatch写入下游对象
        List<DbBatchCorePojo> dbBatchCorePojoList = new LinkedList<>();
        for (IErpReceiveService receiveService : receiveServices) {
            if(receiveService.getClass().equals(ErpMemberReceiveServiceImpl.class)){
                // 成员接收每次使用新实例
                receiveService = new ErpMemberReceiveServiceImpl();
            }
            ErpReceiveInsertPojo erpReceiveInsertPojo = receiveService.saveReceiveData(context);
            // A null result means the service has nothing to write for this batch.
            if (erpReceiveInsertPojo == null) {
                continue;
            }
            if (MapUtils.isNotEmpty(erpReceiveInsertPojo.getErpMappingRelationInsertPojoListMap())) {
                // With putAll, a later service's list replaces an earlier one under the same
                // entity key.
                erpMappingRelationInsertPojoListMap.putAll(erpReceiveInsertPojo.getErpMappingRelationInsertPojoListMap());
            }
            if (CollectionUtils.isNotEmpty(erpReceiveInsertPojo.getDbBatchCorePojoList())) {
                // Statement batches are appended in service order.
                dbBatchCorePojoList.addAll(erpReceiveInsertPojo.getDbBatchCorePojoList());
            }
        }

        McSchemeNoticeBean mcSchemeNoticeBean = context.getMcSchemeNoticeBean();
        // Historically controlled ids are read before the transaction opens and are passed to the
        // mapping save.
        Set<Long> historyControlledIds = ErpMappingRelationService.getInstance().getHistoryControlledIds(mcSchemeNoticeBean.getTarModelId(), mcSchemeNoticeBean.getTarBizModelId());

        try (TXHandle tx = TX.required("createReceiveData")) {
            try {
                // 下游数据映射关系
                ErpMappingRelationService.getInstance().saveErpMappingRelationInsertPojo(mcSchemeNoticeBean.getTarModelId(), mcSchemeNoticeBean.getTarBizModelId(), erpMappingRelationInsertPojoListMap,
                        context.getDate(), historyControlledIds);

                // dbBatchCorePojoList 全部写入
                DbUtils.executeBatch(DbUtils.EPM_DBROUTE, dbBatchCorePojoList);

                //预算期间起始期间处理
                BudgetPeriodService periodService = BudgetPeriodService.getInstance();
                DynamicObject firstPeriod = null;
                // The first period is captured before the view member updates and is restored
                // through modifyStartDate afterwards, and only when hasModifyDefault is true.
                boolean hasModifyDefault = periodService.hasModifyDefault(mcSchemeNoticeBean.getTarModelId());
                if (hasModifyDefault) {
                    firstPeriod = BudgetPeriodService.getInstance().getFirstPeriod(mcSchemeNoticeBean.getTarModelId());
                }

                //更新视图成员叶子标识
                checkViewMemberLeaf(context);
                log.info("[budgetperiod]BudgetPeriodMembAdd.btn_save:modelid=" + mcSchemeNoticeBean.getTarModelId());
                if (hasModifyDefault) {
                    BudgetPeriodService.getInstance().modifyStartDate(mcSchemeNoticeBean.getTarModelId(), firstPeriod);
                }

                // 修改数据状态
                McSchemeNoticeService.getInstance().updateSingleStatus(mcSchemeNoticeBean.getSchemeId(), mcSchemeNoticeBean.getBatchId(),
                        mcSchemeNoticeBean.getTarModelId(), mcSchemeNoticeBean.getTarBizModelId(), mcSchemeNoticeBean.getTenantinfo(), McSchemeNoticeStatusEnum.FINISH_CONFIRM);
            } catch (Throwable e) {
                // Catching Throwable means errors are rolled back too, but the rethrown exception
                // keeps only the message.
                tx.markRollback();
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
    }


    private static  void checkViewMemberLeaf(ReceiveSchemeContext schemeContext){
        // Returns early when the context lists no view members to check.
        if(schemeContext.getCheckIsLeafViewmemberIds() == null || schemeContext.getCheckIsLeafViewmemberIds().isEmpty()){
            return;
        }

        Set<Long> hasChildIds = new HashSet<>(16);
        // Splits the ids into chunks of 100 to bound the IN list; for example, 250 ids become
        // queries of 100, 100 and 50.
        List<List<Long>> partions = Lists.partition(new ArrayList<>(schemeContext.getCheckIsLeafViewmemberIds()),100);
        for(List<Long> partion : partions){
            queryHasChild(partion, hasChildIds);
        }

        // Only members found to be a parent get fisleaf set to 0; members without children are not
        // changed.
        if(!hasChildIds.isEmpty()){
            List<Object[]> paramList = new ArrayList<>(hasChildIds.size());
            hasChildIds.forEach(f-> paramList.add(new Object[]{f}));
            DB.executeBatch(BgBaseConstant.epm,"update t_eb_viewmember set fisleaf = 0 where fid = ?",paramList);
        }
    }

    /**
     * 查询有下级的视图成员id
     */
    private static void queryHasChild(List<Long> partion, Set<Long> hasChildIds) {
        // Returns without querying when the chunk is null or empty, or when there is no set to
        // collect into.
        if(partion ==null || partion.isEmpty() || hasChildIds == null){
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fparentid from t_eb_viewmember where ");
        sql.appendIn("fparentid",partion.toArray());

        try (DataSet ds = DB.queryDataSet("queryHasChild",BgBaseConstant.epm,sql)){
            // Each distinct parent id found is added to the shared set, which gathers results
            // across every chunk.
            if(ds != null){
                ds.forEach(row-> hasChildIds.add(row.getLong("fparentid")));
            }
        }

    }


}
