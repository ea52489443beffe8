/*
 * Builds a cube of two dimensions with three account cells for entity E1, then points an Evaluator
 * at it with Total/E1 as the current cell and evaluates expression trees against it. A MemberExpr
 * naming Account changes only the account member of the current cell, so A1 and A2 read 60 and
 * 39.5. The EQ and GT comparisons are then wrapped in AbsoluteCompareExpr with a tolerance of 1,
 * which shows that the tolerance widens equality.
 */
package kd.epm.eb.business.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.expr.expr.AbsoluteCompareExpr;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.face.IExpress;

/** An examine formula evaluated on the check cube: a member reference reads the cell where only its dimension is replaced. */
class EvaluatorExamineFormulaTest {

	@Test
	void memberReferencesReadTheirOwnCellsAndToleranceApplies() {
		// dimensions as the examine check builds them: places counted from 1
		Dimension account = new Dimension("Account", 1, 3);
		Dimension entity = new Dimension("Entity", 2, 1);
		Member total = account.addMember("Total");
		Member a1 = account.addMember("A1");
		Member a2 = account.addMember("A2");
		Member e1 = entity.addMember("E1");
		Cube cube = new Cube();
		cube.setDimensionList(Arrays.asList(account, entity));
		Map<String, Dimension> dims = new LinkedHashMap<>();
		dims.put("Account", account);
		dims.put("Entity", entity);
		cube.setDimensionMap(dims);

		// The reader keys its cells by the cube's dimension list, so every member array below
		// lists the account member first and the entity member second.
		DataReader reader = new DataReader(new Coordy(cube.getDimensionList()));
		reader.addData(new Member[]{total, e1}, new BigDecimal("100"));
		reader.addData(new Member[]{a1, e1}, new BigDecimal("60"));
		reader.addData(new Member[]{a2, e1}, new BigDecimal("39.5"));

		Evaluator evaluator = new Evaluator();
		evaluator.setCube(cube);
		evaluator.setDataReader(reader);
		// Each member reference starts from this cell. It swaps in its own account member and
		// keeps E1.
		evaluator.setCurrentMembers(new Member[]{total, e1});

		IExpress sum = new BinaryExpr(BinaryExpr.OperType.ADD, new MemberExpr("Account", "A1"), new MemberExpr("Account", "A2"));
		// 60 + 39.5 = 99.5. compareTo is used instead of equals so that a result with a different
		// scale, such as 99.50, still matches.
		assertEquals(0, new BigDecimal("99.5").compareTo((BigDecimal) sum.calc(evaluator)));

		BinaryExpr check = new BinaryExpr(BinaryExpr.OperType.EQ, new MemberExpr("Account", "Total"), sum);
		// Total reads 100 against 99.5, so strict equality fails.
		assertFalse((Boolean) check.calc(evaluator));
		// The gap |100 − 99.5| = 0.5 lies within the tolerance of 1, so the wrapped EQ holds.
		assertTrue((Boolean) new AbsoluteCompareExpr(new IExpress[]{check, new NumberExpr(new BigDecimal("1"))}).calc(evaluator));
		// within the tolerance the two sides count as equal, so neither is strictly greater
		BinaryExpr greater = new BinaryExpr(BinaryExpr.OperType.GT, new MemberExpr("Account", "Total"), sum);
		assertFalse((Boolean) new AbsoluteCompareExpr(new IExpress[]{greater, new NumberExpr(new BigDecimal("1"))}).calc(evaluator));
	}
}
