package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * A viewpoint (or hidden) dimension of a template with its one member.
 */
public interface IViewPointDimensionEntry extends Serializable {

	/**
	 * An entry pairs one dimension with one member; neither is a list.
	 */
	IDimension getDimension();

	void setDimension(IDimension dimension);

	IDimensionMember getMember();

	void setMember(IDimensionMember member);
}
