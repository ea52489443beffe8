package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * One area of a fixed template: its cell range, its own viewpoint dimensions, the row and column
 * dimensions with their headers, the sheet of the area, where it floats and the settings that go
 * with it.
 */
public interface IMultiAreaSetting extends Serializable {

	/**
	 * Implementations are Serializable, so everything they hold must be too.
	 */
	String getAreaRange();

	void setAreaRange(String areaRange);

	/**
	 * The key of the area: its first cell, e.g. "B3" for "B3:E9".
	 */
	String getAreaRangeStart();

	String getStartPosition();

	void setStartPosition(String startPosition);

	/**
	 * No setter: entries are added through addAreaViewpointmembentry.
	 */
	List<IViewPointDimensionEntry> getAreaViewpointmembentry();

	void addAreaViewpointmembentry(IViewPointDimensionEntry entry);

	/**
	 * No setter: callers fill the returned list, as with getColdims.
	 */
	List<String> getRowdims();

	List<String> getColdims();

	List<IHeaderInfo> getRowHeaders();

	void setRowHeaders(List<IHeaderInfo> rowHeaders);

	List<IHeaderInfo> getColHeaders();

	void setColHeaders(List<IHeaderInfo> colHeaders);

	ISheet getAreaSheet();

	void setAreaSheet(ISheet areaSheet);

	/**
	 * 0: the area floats along its rows; 1: along its columns.
	 */
	int getFloatOnWhere();

	void setFloatOnWhere(int floatOnWhere);

	List<MultiAreaSetting.FloatInfo> getFloatInfos();

	List<FixTemplateDynTitle> getFixTemplateDynTitle();

	/**
	 * The sets hold each cell once, as CellHyperLinkPOJO compares by row and column.
	 */
	Map<String, Set<CellHyperLinkPOJO>> getCellHyperLinkMap();

	void setCellHyperLinkMap(Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap);

	Map<String, List<PropertyObj>> getDimPropertys();

	void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys);

	boolean isUserStyle();

	void setUserStyle(boolean userStyle);

	FixReportRowSeqDto getRowSeq();

	void setRowSeq(FixReportRowSeqDto rowSeq);
}
