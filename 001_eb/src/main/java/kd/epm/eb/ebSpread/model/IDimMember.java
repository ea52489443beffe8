package kd.epm.eb.ebSpread.model;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * A dimension member kept on a cell, to say which member the cell is for.
 */
public interface IDimMember extends Serializable {

	/**
	 * Members are Serializable, so what a member holds must be serializable too.
	 */
	IDimension getDimension();

	String getName();

	String getNumber();
}
