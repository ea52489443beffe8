// Stand-in for the host platform's RequestContext: who runs the request (tenant, account, user, org, language,
// trace id). RequestContext.set gives the current thread its context; a thread without its own sees the
// process default, which the runner sets with setDefault.
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private static volatile RequestContext global = new RequestContext();
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String tenantId = "tenant";
	private String accountId = "account";
	private String userId = "1";
	private String userName = "user";
	private long orgId = 1L;
	private Lang lang = Lang.zh_CN;
	private String traceId = "";
	private String loginIP = "127.0.0.1";
	private String client = "web";
	private String clientFullContextPath = "http://127.0.0.1/";

	public static RequestContext get() {
		RequestContext rc = CURRENT.get();
		return rc == null ? global : rc;
	}

	public static RequestContext getOrCreate() {
		return get();
	}

	/** Makes ctx the context of this thread. */
	public static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	/** Makes ctx the context of every thread that has none of its own. */
	public static void setDefault(RequestContext ctx) {
		global = ctx;
	}

	public static RequestContext copy(RequestContext ctx) {
		try {
			return (RequestContext) ctx.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCurrUserId() {
		try {
			return Long.parseLong(userId);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getClientFullContextPath() {
		return clientFullContextPath;
	}

	public void setClientFullContextPath(String clientFullContextPath) {
		this.clientFullContextPath = clientFullContextPath;
	}
}
