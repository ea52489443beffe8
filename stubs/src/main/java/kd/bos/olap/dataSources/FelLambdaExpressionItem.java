package kd.bos.olap.dataSources;

import java.io.Serializable;

/**
 * Stand-in for the OLAP server client (host platform): one assignment of a computing command,
 * "dim@member" on the left and an expression on the right (numbers, null, + - * /, brackets,
 * v('dim@member,...') and cube('cube','dim@member,...') cell references).
 */
public class FelLambdaExpressionItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String expressLeft;
	private String expression;

	public String getExpressLeft() {
		return expressLeft;
	}

	public void setExpressLeft(String expressLeft) {
		this.expressLeft = expressLeft;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}
}
