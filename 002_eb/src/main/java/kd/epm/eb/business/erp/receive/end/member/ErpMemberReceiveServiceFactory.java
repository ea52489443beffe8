/*
 * Maps each member load property to the receive service for that dimension type, with eleven types
 * registered in the constructor.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;

/**
 * 服务封装工厂
 *
 */
public class ErpMemberReceiveServiceFactory {

    /**
     * Keyed by load property; a property that is not registered here has no service.
     */
    private Map<BizEntityLoadProperty, AbstractErpMemberReceiveService> serviceMap = new HashMap<>();
    
    /**
     * The constructor is private, so instances come only from getInstance, and each one builds its
     * own set of service objects.
     */
    private ErpMemberReceiveServiceFactory() {
        serviceMap.put(BizEntityLoadProperty.MEMBER_ENTITY, new ErpEntityMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_BUDGERPERIOD, new ErpBudgetPeriodMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_ACCOUNT, new ErpAccountMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_VERSION, new ErpVersionMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_CURRENCY, new ErpCurrencyMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_AUDITTRAIL, new ErpAudittrailMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_CHANGETYPE, new ErpChangeTypeMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_INTERNALCOMPANY, new ErpICMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_DATATYPE, new ErpDataTypeMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_METRIC, new ErpMetricMemberReceiveService());
        serviceMap.put(BizEntityLoadProperty.MEMBER_USERDEFINED, new ErpUserDefinedMemberReceiveService());
    }

    /**
     * Builds a new factory, and with it new service instances, on every call. The service objects
     * keep mutable state such as queued parameter rows, and this way two calls never share them.
     */
    public static ErpMemberReceiveServiceFactory getInstance() {
        return new ErpMemberReceiveServiceFactory();
    }
    
    /**
     * Returns null for a load property that has no registered service.
     */
    public AbstractErpMemberReceiveService getService(BizEntityLoadProperty loadProperty) {
        return serviceMap.get(loadProperty);
    }
}
