/*
 * Compiles MemberOfShowNumberStrParFunDef against a hand-written ExpCompiler and evaluates the
 * resulting member calc. The compiler's string calc returns number[0], its list calc returns
 * members a and b, and its member calc returns a; plain compile throws if called. number[0] is
 * changed between two evaluations to show that the string is read on each evaluation. "B-02"
 * yields b, while "X-99" matches no member and yields the hierarchy's NotCalcNull member.
 */
package kd.epm.eb.olap.impl.func;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ExpCompiler;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.olap.impl.func.func.MemberOfShowNumberStrParFunDef;

/** The custom MDX function MemberOfShowNumber, compiled by its FunDef and evaluated as the engine does. */
class MemberOfShowNumberFunTest {

	/**
	 * An Evaluator with no overrides; every calc in this test ignores the evaluator it receives.
	 */
	private static final Evaluator EVALUATOR = new Evaluator() {
	};

	@Test
	void findsMemberByShowNumberAndFallsBackToNotCalcNull() throws Exception {
		Dimension dim = new Dimension("E", "Entity");
		MemberImpl notCalcNull = new MemberImpl("NotCalcNull", dim, null);
		// The lambda implements the hierarchy's single abstract method by returning notCalcNull,
		// the member expected when nothing matches.
		Hierarchy hierarchy = () -> notCalcNull;
		MemberImpl a = member("E01", "A-01", dim, hierarchy);
		MemberImpl b = member("E02", "B-02", dim, hierarchy);
		// A one-element array lets the anonymous string calc read a value the test changes later.
		String[] number = {"B-02"};
		ExpCompiler compiler = new ExpCompiler() {
			@Override
			public Calc compile(Exp exp) {
				throw new UnsupportedOperationException();
			}

			@Override
			public StringCalc compileString(Exp exp) {
				return new StringCalc() {
					@Override
					public Object evaluate(Evaluator evaluator) {
						return number[0];
					}

					@Override
					public Calc[] getCalcs() {
						return new Calc[0];
					}
				};
			}

			@Override
			public ListCalc compileList(Exp exp) {
				return new ListCalc() {
					@Override
					public IList evaluateList(Evaluator evaluator) {
						return IList.of(Arrays.asList(a, b));
					}

					@Override
					public Object evaluate(Evaluator evaluator) {
						return evaluateList(evaluator);
					}

					@Override
					public Calc[] getCalcs() {
						return new Calc[0];
					}
				};
			}

			@Override
			public MemberCalc compileMember(Exp exp) {
				return new MemberCalc() {
					@Override
					public Member evaluateMember(Evaluator evaluator) {
						return a;
					}

					@Override
					public Object evaluate(Evaluator evaluator) {
						return a;
					}

					@Override
					public Calc[] getCalcs() {
						return new Calc[0];
					}
				};
			}
		};
		// Every argument index yields null; the compiler ignores the Exp it is given.
		FunCall call = index -> null;
		MemberCalc calc = (MemberCalc) MemberOfShowNumberStrParFunDef.instance.compileCall(call, compiler);

		assertSame(b, calc.evaluateMember(EVALUATOR));
		// Neither a ("A-01") nor b ("B-02") carries this show number.
		number[0] = "X-99";
		assertSame(notCalcNull, calc.evaluateMember(EVALUATOR));
	}

	private static MemberImpl member(String name, String showNumber, Dimension dim, Hierarchy hierarchy) {
		MemberImpl member = new MemberImpl(name, dim, hierarchy);
		// The show number is set as the "shownumber" property, and lookups are matched against it.
		member.setProperty("shownumber", showNumber);
		return member;
	}
}
