/*
 * Builds distribution snapshots for a scheme. The four-argument createSnapshot loads the scheme
 * context and clears earlier match-suggestion details. It then runs every EbStrategyEnum value
 * through createEbSnapshot, which creates that strategy's snapshot service by reflection from the
 * context, the shared builder and the detail entries. All of this runs in a new transaction. Any
 * exception marks the transaction for rollback and comes back as a failed result that carries the
 * message and the stack text. When onlyCheck is false, the shared builder is saved after each
 * strategy.
 */
package kd.epm.eb.business.spi;

import java.lang.reflect.Constructor;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.DisSchemeServiceHelper;
import kd.epm.eb.business.erp.service.ErpSchemeCheckService;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.service.AbstractErpMcSnapshotService;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * EB方案分发
 *
 */
@SdkSpiApi(name = "ErpMcSnapshotService")
public class EbErpMcSnapshotService extends AbstractErpMcSnapshotService {

    private static final Log log = LogFactory.getLog(EbErpMcSnapshotService.class);

    @Override
    public EpbsOperationResult createSnapshot(List<McDisSchemeDetailBean> mcDisSchemeDetailBeans,
                                              McSnapshotDynamicBuilder mcSnapshotDynamicBuilder) {
        // Uses the builder's own scheme id and passes onlyCheck false, so the snapshots are saved
        // as well as matched.
        return createSnapshot(mcDisSchemeDetailBeans, mcSnapshotDynamicBuilder, mcSnapshotDynamicBuilder.getSchemeId(), false);
    }

    /**
     * 生成快照
     *
     * @param mcDisSchemeDetailBeans 分录
     * @param mcSnapshotDynamicBuilder    快照builder
     * @param schemeId               方案id
     * @param onlyCheck              只匹配数据
     */
    public EpbsOperationResult createSnapshot(List<McDisSchemeDetailBean> mcDisSchemeDetailBeans,
                                              McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, Long schemeId, boolean onlyCheck) {
        // The context is loaded outside the try blocks, so a failure here propagates to the caller
        // instead of becoming a failed result.
        DisSchemeContext disSchemeContext = DisSchemeServiceHelper.getDisSchemeContext(schemeId);
        EpbsOperationResult operationResult = new EpbsOperationResult();
        // Everything below shares one new transaction handle, so the deletion, the snapshots and
        // the replace details commit or roll back together.
        try (TXHandle th = TX.requiresNew()) {
            try {
                // 未选择模板时直接返回失败
                if (CollectionUtils.isEmpty(disSchemeContext.getSelectedTemplateIds())) {
                    operationResult.setSuccess(false);
                    operationResult.setMsg(ResManager.loadKDString("未选择分发的模板", "EbErpMcSnapshotService_3", "epm-eb-business", new Object[0]));
                    // Returning here closes the handle without a rollback mark; nothing has been
                    // written yet at this point.
                    return operationResult;
                }
                // 清空匹配建议明细
                ErpSchemeCheckService.getInstance().deleteErpDisMemberReplaceDtoList(schemeId);

                // Strategies run in enum declaration order and all write into the same builder.
                // Saving after each strategy persists what that strategy added before the next one
                // runs.
                for (EbStrategyEnum strategyEnum : EbStrategyEnum.values()) {
                    createEbSnapshot(mcDisSchemeDetailBeans, mcSnapshotDynamicBuilder, disSchemeContext, strategyEnum, onlyCheck);
                    if (!onlyCheck) {
                        mcSnapshotDynamicBuilder.save();
                    }
                }
                // 是否存在分发出错
                boolean existError = ErpSchemeCheckService.getInstance().existErpDisMemberReplaceErrorInfo(schemeId);
                if (existError) {
                    operationResult.setSuccess(false);
                    operationResult.setMsg(ResManager.loadKDString("部分数据检查失败，详情请查看检查报告",
                            "EbErpMcSnapshotService_2", "epm-eb-business", new Object[0]));
                }
            } catch (Exception e) {
                log.error(e);
                // Undoes the deletion of the old suggestion details and any snapshots already
                // saved in this transaction.
                th.markRollback();
                operationResult.setSuccess(false);
                operationResult.setMsg(e.getMessage());
                operationResult.setData(ThrowableHelper.toString(e));
                return operationResult;
            }
        }
        return operationResult;
    }

    /**
     * 生成预算快照 EB
     *
     * @param mcDisSchemeDetailBeans  分录
     * @param mcSnapshotDynamicBuilder     快照builder
     * @param disSchemeContext        上下文
     */
    public void createEbSnapshot(List<McDisSchemeDetailBean> mcDisSchemeDetailBeans,
                                 McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, DisSchemeContext disSchemeContext,
                                 EbStrategyEnum strategyEnum, boolean onlyCheck) {
        // Strategies that declare no snapshot service class are skipped.
        Class<?> createSnapShotServiceClass = strategyEnum.getCreateSnapshotService();
        if (createSnapShotServiceClass == null) {
            return;
        }
        AbstractSchemeDisCreateSnapService createSnapshotService;
        try {
            // getConstructor finds only a public constructor taking (DisSchemeContext,
            // McSnapshotDynamicBuilder, List). A missing one becomes a RuntimeException, which
            // createSnapshot catches and turns into a rolled-back failure.
            Constructor<?> constructor =
                    createSnapShotServiceClass.getConstructor(DisSchemeContext.class, McSnapshotDynamicBuilder.class, List.class);
            createSnapshotService = (AbstractSchemeDisCreateSnapService) constructor.newInstance(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // onlyCheck must be set before createBizSnapshot runs. The replace details are saved last
        // so that createSnapshot can inspect them for errors.
        createSnapshotService.setOnlyCheck(onlyCheck);
        createSnapshotService.createBizSnapshot();
        createSnapshotService.saveDisMemberReplaceDtoList();
    }

}
