/*
 * Saves one variable of group type "2" on dimension 79111 of model 7901. It then asks
 * VarTreeBuilder.hasVar for that dimension and for 79112, where no variable exists.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The variable tree of a member F7 has variables only for a dimension that has a variable of the
 * asked group type in the model.
 */
public class VarTreeBuilderTest {

	/**
	 * variableType 2 matches the saved grouptype "2". System variables are off, so only the saved
	 * variable can count. The dimension number is Account in both calls, so only the id tells them
	 * apart.
	 */
	private static MemberF7Parameter param(long modelId, long dimId) {
		MemberF7Parameter param = new MemberF7Parameter();
		param.setModelId(modelId);
		param.setDimensionId(dimId);
		param.setDimensionNumber("Account");
		param.setShowVariable(true);
		param.setShowSysVar(false);
		param.setVariableType(2);
		return param;
	}

	@Test
	public void findsVariablesOfTheDimensionOnly() {
		long modelId = 7901L;
		DynamicObject var = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
		var.set("id", 79101L);
		var.set("number", "AccVar");
		var.set("model", modelId);
		var.set("dimension", 79111L);
		var.set("grouptype", "2");
		SaveServiceHelper.save(new DynamicObject[] {var});

		assertTrue(VarTreeBuilder.get(param(modelId, 79111L)).hasVar());
		assertFalse(VarTreeBuilder.get(param(modelId, 79112L)).hasVar());
	}
}
