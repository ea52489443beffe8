/*
 * Chooses and creates the handler that runs a scheme directly. The choice depends on the direction
 * first, then on the source type, and the scheme is attached to the handler before it is returned.
 * Each call builds a new handler, so no handler state is shared between schemes.
 */
package kd.epm.eb.business.dataintegration.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.service.handler.CusDataOutIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.EbDataInIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.SysDataInIntegrationHandler;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * 按方案取执行它的 handler：输出方案由 CusDataOutIntegrationHandler 写外部表或 EAS；输入方案按来源：
 * 总账、合并报表由 SysDataInIntegrationHandler 读来源系统的数据，预算体系由 EbDataInIntegrationHandler 读来源体系的多维数据
 */
public class IntegrationHandlerFactory {

    public static DataIntegrationHandler getHandler(IntegrationContext context, AbstractDataIntegration integration) {
        DataIntegrationHandler handler;
        // Direction is checked first, so output schemes never reach the source-type checks.
        if (integration.getIntegrationType() == DataIntegrationType.OUTPUT) {
            handler = new CusDataOutIntegrationHandler();
        } else if (integration.getScheme() == IntegrationSchemeType.GL || integration.getScheme() == IntegrationSchemeType.BCM) {
            handler = new SysDataInIntegrationHandler(integration.getScheme());
        } else if (integration.getScheme() == IntegrationSchemeType.EB) {
            handler = new EbDataInIntegrationHandler();
        } else {
            // Any input source type other than GL, BCM or EB is rejected here.
            throw new KDBizException(String.format(ResManager.loadKDString("集成方案%s的类型不支持直连执行。", "IntegrationHandlerFactory_0", "epm-eb-business"), integration.getNumber()));
        }
        // Only the scheme is attached. The model cache, log id and context must be set by the
        // caller, or through init, before running.
        handler.setDataIntegration(integration);
        return handler;
    }
}
