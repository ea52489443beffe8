package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A metric member of a row/column partition: its dimension number, use, sign shown in place of
 * its name and decimal places.
 */
public interface IMetricDimMmeber extends IDimensionMember {

	String getDimnumber();

	void setDimnumber(String dimnumber);

	String getUse();

	String getSign();

	/**
	 * Text, not a number. Callers that need a count must parse it.
	 */
	String getDecimalnum();
}
