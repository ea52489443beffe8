package kd.epm.epbs.business.erp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;

/**
 * Stand-in for the other application (epbs, which can't be had): the notices of schemes
 * received by target models (entity epbs_mc_schemenotice: scheme, batchid, tarmodel, tarbizmodel,
 * tenantinfo, status, confirmstatus).
 */
public class McSchemeNoticeService {

	private static final McSchemeNoticeService INSTANCE = new McSchemeNoticeService();

	public static McSchemeNoticeService getInstance() {
		return INSTANCE;
	}

	/** Sets where the receiver stands on the notice of this scheme, batch, target and tenant. */
	public void updateSingleStatus(Long schemeId, Long batchId, Long tarModelId, Long tarBizModelId, String tenantinfo,
			McSchemeNoticeStatusEnum status) {
		QFilter filter = new QFilter("scheme.id", "=", schemeId).and("batchid", "=", batchId).and("tarmodel.id", "=", tarModelId)
				.and("tenantinfo", "=", tenantinfo);
		if (tarBizModelId != null) {
			filter.and("tarbizmodel.id", "=", tarBizModelId);
		}
		DynamicObject[] notices = BusinessDataServiceHelper.load("epbs_mc_schemenotice",
				"scheme,batchid,tarmodel,tarbizmodel,tenantinfo,status,confirmstatus", new QFilter[] { filter });
		if (notices.length == 0) {
			throw new IllegalStateException("no scheme notice of scheme " + schemeId + " batch " + batchId + " model " + tarModelId);
		}
		for (DynamicObject notice : notices) {
			notice.set("confirmstatus", status.getValue());
		}
		SaveServiceHelper.save(notices);
	}
}
