// Stand-in for the host platform: makes a RequestContext for work done outside a user's request.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContextCreator {

	public static RequestContext createBatch(String tenantId, String accountId, String userId, long orgId, Lang lang, boolean setCurrent) {
		RequestContext rc = RequestContext.copy(RequestContext.get());
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		if (userId != null) {
			rc.setUserId(userId);
		}
		rc.setOrgId(orgId);
		if (lang != null) {
			rc.setLang(lang);
		}
		RequestContext.set(rc);
		return rc;
	}

	public static RequestContext createBatch(String tenantId, String accountId, Long userId) {
		return createBatch(tenantId, accountId, userId == null ? null : String.valueOf(userId), RequestContext.get().getOrgId(), null, true);
	}
}
