// Stand-in for the host platform: a data center account (tenant and account id).
package kd.bos.dc.api.model;

import java.io.Serializable;

public class Account implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tenantId;
	private String accountId;

	public Account() {
	}

	public Account(String tenantId, String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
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
}
