package kd.epm.eb.business.approveBill.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filter of an approval bill list view: which of the bills the current user may see in it.
 */
public interface ApproveBillFilterService {

    /**
     * @param modelId the model, on which the user's permission is already checked
     * @param billIds the candidate bills
     */
    QFilter getQFilter(Long modelId, List<String> billIds);
}
