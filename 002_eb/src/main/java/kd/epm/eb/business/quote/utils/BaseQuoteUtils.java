package kd.epm.eb.business.quote.utils;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * Saves the member references that a resource makes through the member-quote service.
 */
public abstract class BaseQuoteUtils {

    /**
     * An empty list saves nothing.
     */
    protected void saveQuote(List<MemberQuoteDao> quotes) {
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        // Goes through the dispatch service. "epm", "eb", "MemberQuoteService" and "save" must
        // stay the names of MemberQuoteService.save, and the list is its single argument.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
    }
}
