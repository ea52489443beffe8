/*
 * Serializable holder that pairs a list of business model ids with a nested request context
 * (tenant, account and user ids plus language), so both travel as one object. Fields are filled
 * through setters and start out null.
 */
package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;
import java.util.List;

import kd.bos.lang.Lang;

/**编制业务规则预先加载
 *
 */
public class RulePreReloadEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	//业务模型id
	private List<Long> bizModelIds;

	private EventRequestContext eventRequestContext;
	
	public List<Long> getBizModelIds() {
		return bizModelIds;
	}

	/**
	 * Keeps the given list reference as is; null is accepted.
	 */
	public void setBizModelIds(List<Long> bizModelIds) {
		this.bizModelIds = bizModelIds;
	}

	public EventRequestContext getEventRequestContext() {
		return eventRequestContext;
	}

	public void setEventRequestContext(EventRequestContext eventRequestContext) {
		this.eventRequestContext = eventRequestContext;
	}


	/**
	 * Static and Serializable itself, so it serializes along with the outer event. The no-arg
	 * constructor leaves every field null for setter-based filling, while the four-argument one
	 * sets all fields at once.
	 */
	public static class EventRequestContext implements Serializable{
		private static final long serialVersionUID = 1L;
		private String tenantId;
		private String accountId;
		private String userId;
		private Lang lang;
		
		public EventRequestContext() {
		}
		
		public EventRequestContext(String tenantId, String accountId, String userId, Lang lang ) {
			this.tenantId = tenantId;
			this.accountId = accountId;
			this.userId = userId;
			this.lang = lang;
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

		public Lang getLang() {
			return lang;
		}

		public void setLang(Lang lang) {
			this.lang = lang;
		}
	}
}
