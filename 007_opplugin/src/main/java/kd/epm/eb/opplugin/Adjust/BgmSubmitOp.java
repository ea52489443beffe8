/*
 * Runs the submit operation for adjustment bills by handing the whole selected batch to AdjustOp's
 * submit. onPreparePropertys first declares which fields are loaded onto each bill: header
 * dimensions, fifty custom dimensions and amounts on the adjdetailentity rows, and a wide,
 * period-numbered layout on the entryentity rows. The platform then runs the registered validator,
 * and beginOperationTransaction passes the loaded entities to submit. Because submit is protected,
 * a subclass can replace the submit step and still keep the field list and validator.
 */
package kd.epm.eb.opplugin.Adjust;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.epm.eb.business.adjust.AdjustOp;
import kd.epm.eb.business.adjust.validator.AdjustBillOpValidator;

public class BgmSubmitOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are appended to the list the platform supplies, so any key missing here is not
        // loaded onto the entities that AdjustOp receives.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model");
        fieldKeys.add("bizmodel");
        fieldKeys.add("version");
        fieldKeys.add("changetype");
        fieldKeys.add("currency");
        fieldKeys.add("budgetperiods");
        fieldKeys.add("datatype");
        fieldKeys.add("billtype");
        fieldKeys.add("billstatus");

        // The fifty detail custom dimensions are listed one by one here, while the matching
        // entryentity keys at the loop below are built by number.
        fieldKeys.add("adjdetailentity.entity");
        fieldKeys.add("adjdetailentity.account");
        fieldKeys.add("adjdetailentity.metric");
        fieldKeys.add("adjdetailentity.customdim1");
        fieldKeys.add("adjdetailentity.customdim2");
        fieldKeys.add("adjdetailentity.customdim3");
        fieldKeys.add("adjdetailentity.customdim4");
        fieldKeys.add("adjdetailentity.customdim5");
        fieldKeys.add("adjdetailentity.customdim6");
        fieldKeys.add("adjdetailentity.customdim7");
        fieldKeys.add("adjdetailentity.customdim8");
        fieldKeys.add("adjdetailentity.customdim9");
        fieldKeys.add("adjdetailentity.customdim10");
        fieldKeys.add("adjdetailentity.customdim11");
        fieldKeys.add("adjdetailentity.customdim12");
        fieldKeys.add("adjdetailentity.customdim13");
        fieldKeys.add("adjdetailentity.customdim14");
        fieldKeys.add("adjdetailentity.customdim15");
        fieldKeys.add("adjdetailentity.customdim16");
        fieldKeys.add("adjdetailentity.customdim17");
        fieldKeys.add("adjdetailentity.customdim18");
        fieldKeys.add("adjdetailentity.customdim19");
        fieldKeys.add("adjdetailentity.customdim20");
        fieldKeys.add("adjdetailentity.customdim21");
        fieldKeys.add("adjdetailentity.customdim22");
        fieldKeys.add("adjdetailentity.customdim23");
        fieldKeys.add("adjdetailentity.customdim24");
        fieldKeys.add("adjdetailentity.customdim25");
        fieldKeys.add("adjdetailentity.customdim26");
        fieldKeys.add("adjdetailentity.customdim27");
        fieldKeys.add("adjdetailentity.customdim28");
        fieldKeys.add("adjdetailentity.customdim29");
        fieldKeys.add("adjdetailentity.customdim30");
        fieldKeys.add("adjdetailentity.customdim31");
        fieldKeys.add("adjdetailentity.customdim32");
        fieldKeys.add("adjdetailentity.customdim33");
        fieldKeys.add("adjdetailentity.customdim34");
        fieldKeys.add("adjdetailentity.customdim35");
        fieldKeys.add("adjdetailentity.customdim36");
        fieldKeys.add("adjdetailentity.customdim37");
        fieldKeys.add("adjdetailentity.customdim38");
        fieldKeys.add("adjdetailentity.customdim39");
        fieldKeys.add("adjdetailentity.customdim40");
        fieldKeys.add("adjdetailentity.customdim41");
        fieldKeys.add("adjdetailentity.customdim42");
        fieldKeys.add("adjdetailentity.customdim43");
        fieldKeys.add("adjdetailentity.customdim44");
        fieldKeys.add("adjdetailentity.customdim45");
        fieldKeys.add("adjdetailentity.customdim46");
        fieldKeys.add("adjdetailentity.customdim47");
        fieldKeys.add("adjdetailentity.customdim48");
        fieldKeys.add("adjdetailentity.customdim49");
        fieldKeys.add("adjdetailentity.customdim50");
        // Amounts, explanation, period and order sign on each detail row, including submitvalue,
        // which the save plugin fills.
        fieldKeys.add("adjdetailentity.groupnum");
        fieldKeys.add("adjdetailentity.budgetdata");
        fieldKeys.add("adjdetailentity.adjustdata");
        fieldKeys.add("adjdetailentity.finaldata");
        fieldKeys.add("adjdetailentity.adjexplain");
        fieldKeys.add("adjdetailentity.budgetperiod");
        fieldKeys.add("adjdetailentity.ordersign");
		fieldKeys.add("adjdetailentity.submitvalue");

        // Balance and over-limit fields of the detail rows.
        fieldKeys.add("adjdetailentity.budgetbalance");
        fieldKeys.add("adjdetailentity.limitbalance");
        fieldKeys.add("adjdetailentity.limitbalanceshow");
        fieldKeys.add("adjdetailentity.beyond");

        // Fields of the second entry, entryentity, which holds adjusted values per dimension.
        fieldKeys.add("entryentity.adjentity");
        fieldKeys.add("entryentity.adjaccount");
        fieldKeys.add("entryentity.adjmetric");
        fieldKeys.add("entryentity.adjgroupnum");
        fieldKeys.add("billtype");
        fieldKeys.add("adjustreason");
        fieldKeys.add("handler");
        fieldKeys.add("dealdate");
		// i runs from 1 to 50 inclusive, giving adjcustomdim1 through adjcustomdim50.
		for(int i=1; i<=50; i++){
         fieldKeys.add("entryentity.adjcustomdim" + i);
        }
		
        // Each pass adds ten keys for one numbered column, so i = 3 adds adjbudgetperiod3 through
        // adjbeyond3, and the loop adds 190 keys for columns 1 to 19.
        for(int i=1; i<=19; i++){
            fieldKeys.add("entryentity.adjbudgetperiod" + i);
            fieldKeys.add("entryentity.adjperiod" + i);

            fieldKeys.add("entryentity.adjbudgetbalance" + i);
            fieldKeys.add("entryentity.adjbudgetdata" + i);
            fieldKeys.add("entryentity.adjlimitbalanceshow" + i);
            fieldKeys.add("entryentity.adjlimitbalance" + i);
            fieldKeys.add("entryentity.adjadjustdata" + i);
            fieldKeys.add("entryentity.adjadjexplain" + i);
            fieldKeys.add("entryentity.adjfinaldata" + i);
            fieldKeys.add("entryentity.adjbeyond" + i);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The same validator class, with the same false argument, is registered by the save
        // plugin.
        e.addValidator(new AdjustBillOpValidator(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The whole batch is handed over in one call, not bill by bill.
        DynamicObject[] adjusts = e.getDataEntities();
        submit(adjusts);
    }

    /**
     * Protected so that a subclass can change how bills are submitted without repeating the field
     * list or the validator.
     */
    protected void submit(DynamicObject[] adjusts){
        //调整单提交
        AdjustOp.get().submit(adjusts);
    }

    /**
     * Empty, so this plugin adds no step of its own when the operation rolls back.
     */
    public void rollbackOperation(RollbackOperationArgs e) {
    }

}
