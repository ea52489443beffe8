// Stand-in for the host platform: the accounts of this environment — the stand-in runs one, the account of
// the current RequestContext.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class AccountUtils {

	public static List<Account> getAllAccountsOfCurrentEnv() {
		List<Account> list = new ArrayList<>();
		RequestContext rc = RequestContext.get();
		list.add(new Account(rc.getTenantId(), rc.getAccountId()));
		return list;
	}
}
