/*
 * Save-operation plugin that, at the start of the transaction, sets each saved entity's longnumber
 * from its parent.
 */
package kd.epm.eb.cube.dimension.saveop;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BudgetPeriodMemberSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each entity in the operation is updated.
        for (DynamicObject dyTree : e.getDataEntities()) {
            // Joins the parent's long number and the entity's own number with "!". For example,
            // parent "A!B" and number "C" give "A!B!C".
            dyTree.set("longnumber",dyTree.get("parent.longnumber")+"!"+dyTree.get("number"));
        }
    }

}
