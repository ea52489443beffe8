package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

/**
 * The row and column dimensions of a dynamic template's area, their headers, and whether the
 * metrics run along the rows.
 */
public interface IAreaRangeEntry extends Serializable {

	/**
	 * The interface has no setters for these lists. Changes go through the returned lists or
	 * through the implementing class.
	 */
	List<IDimension> getRowdimensions();

	List<IDimension> getColdimensions();

	List<IHeaderInfo> getRowHeaders();

	List<IHeaderInfo> getColHeaders();

	boolean isMetricInRow();

	void setMetricInRow(boolean metricInRow);
}
