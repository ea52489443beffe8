/*
 * Holds one area's settings in plain fields and returns its lists and maps themselves, so a caller
 * that adds to a returned collection changes this setting. The viewpoint, row and column
 * dimension, float and title lists are final and made empty at construction, so their getters
 * never give null. The header lists and the hyperlink and property maps also start empty, but
 * their setters can swap them for other objects or null. Only getAreaRangeStart derives a value,
 * and each FloatInfo is a bare holder for one floating block.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class MultiAreaSetting implements IMultiAreaSetting {

	private static final long serialVersionUID = 1L;

	private String areaRange;

	private String startPosition;

	/**
	 * No setter exists for this list; entries come only through addAreaViewpointmembentry or by
	 * adding to the list the getter returns.
	 */
	private final List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>(16);

	/**
	 * Row and column dimensions are filled by adding to the lists their getters return, as neither
	 * has a setter.
	 */
	private final List<String> rowdims = new ArrayList<>(16);

	private final List<String> coldims = new ArrayList<>(16);

	/**
	 * The header lists start empty, but setRowHeaders and setColHeaders store whatever reference
	 * they get, null included.
	 */
	private List<IHeaderInfo> rowHeaders = new ArrayList<>(16);

	private List<IHeaderInfo> colHeaders = new ArrayList<>(16);

	private ISheet areaSheet;

	/**
	 * Defaults to 0, so a new setting reads as floating along its rows until setFloatOnWhere
	 * changes it.
	 */
	private int floatOnWhere;

	private final List<FloatInfo> floatInfos = new ArrayList<>(16);

	private final List<FixTemplateDynTitle> fixTemplateDynTitle = new ArrayList<>(16);

	/**
	 * Per key, a set holds a given cell once, since CellHyperLinkPOJO equality uses only r and c.
	 */
	private Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = new HashMap<>(16);

	private Map<String, List<PropertyObj>> dimPropertys = new HashMap<>(16);

	private boolean userStyle;

	/**
	 * Stays null until setRowSeq is called; this class never creates one.
	 */
	private FixReportRowSeqDto rowSeq;

	@Override
	public String getAreaRange() {
		return areaRange;
	}

	@Override
	public void setAreaRange(String areaRange) {
		this.areaRange = areaRange;
	}

	@Override
	public String getAreaRangeStart() {
		// Null or empty text gives null rather than an error from split.
		if (areaRange == null || areaRange.isEmpty())
			return null;
		// The part before the first colon, trimmed: "B3 : E9" gives "B3", and a range with no
		// colon such as "C4" comes back whole as "C4".
		return areaRange.split(":")[0].trim();
	}

	@Override
	public String getStartPosition() {
		return startPosition;
	}

	@Override
	public void setStartPosition(String startPosition) {
		this.startPosition = startPosition;
	}

	@Override
	public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
		return areaViewpointmembentry;
	}

	@Override
	public void addAreaViewpointmembentry(IViewPointDimensionEntry entry) {
		areaViewpointmembentry.add(entry);
	}

	@Override
	public List<String> getRowdims() {
		return rowdims;
	}

	@Override
	public List<String> getColdims() {
		return coldims;
	}

	@Override
	public List<IHeaderInfo> getRowHeaders() {
		return rowHeaders;
	}

	@Override
	public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
		this.rowHeaders = rowHeaders;
	}

	@Override
	public List<IHeaderInfo> getColHeaders() {
		return colHeaders;
	}

	@Override
	public void setColHeaders(List<IHeaderInfo> colHeaders) {
		this.colHeaders = colHeaders;
	}

	@Override
	public ISheet getAreaSheet() {
		return areaSheet;
	}

	@Override
	public void setAreaSheet(ISheet areaSheet) {
		this.areaSheet = areaSheet;
	}

	@Override
	public int getFloatOnWhere() {
		return floatOnWhere;
	}

	@Override
	public void setFloatOnWhere(int floatOnWhere) {
		this.floatOnWhere = floatOnWhere;
	}

	@Override
	public List<FloatInfo> getFloatInfos() {
		return floatInfos;
	}

	@Override
	public List<FixTemplateDynTitle> getFixTemplateDynTitle() {
		return fixTemplateDynTitle;
	}

	@Override
	public Map<String, Set<CellHyperLinkPOJO>> getCellHyperLinkMap() {
		return cellHyperLinkMap;
	}

	@Override
	public void setCellHyperLinkMap(Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap) {
		this.cellHyperLinkMap = cellHyperLinkMap;
	}

	@Override
	public Map<String, List<PropertyObj>> getDimPropertys() {
		return dimPropertys;
	}

	@Override
	public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
		this.dimPropertys = dimPropertys;
	}

	@Override
	public boolean isUserStyle() {
		return userStyle;
	}

	@Override
	public void setUserStyle(boolean userStyle) {
		this.userStyle = userStyle;
	}

	@Override
	public FixReportRowSeqDto getRowSeq() {
		return rowSeq;
	}

	@Override
	public void setRowSeq(FixReportRowSeqDto rowSeq) {
		this.rowSeq = rowSeq;
	}

	/**
	 * A floating block of an area: its offsets inside the area, the dimensions that float in it,
	 * the columns locked in new rows, its range type (0: members under a node) and the sort and
	 * title settings of its total rows.
	 */
	public static class FloatInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * All four offsets default to 0, and nothing here checks that an end offset is at or past
		 * its start.
		 */
		private int row_offset;

		private int rowEnd_offset;

		private int col_offset;

		private int colEnd_offset;

		/**
		 * Null until setLockCols is called; no empty set is made here.
		 */
		private Set<Integer> lockCols;

		/**
		 * An int that defaults to 0, so a new FloatInfo takes range type 0 unless set.
		 */
		private int rangeType;

		private boolean filterTopItems;

		/**
		 * Null until set, like the two lists below; the setters store the caller's own objects.
		 */
		private RowColPartition partition;

		private List<FixReportSortDiminfoDto> totalRowSortInfos;

		private List<FixReportTotalTitleFormatDto> totalRowFormatInfos;

		public int getRow_offset() {
			return row_offset;
		}

		public void setRow_offset(int row_offset) {
			this.row_offset = row_offset;
		}

		public int getRowEnd_offset() {
			return rowEnd_offset;
		}

		public void setRowEnd_offset(int rowEnd_offset) {
			this.rowEnd_offset = rowEnd_offset;
		}

		public int getCol_offset() {
			return col_offset;
		}

		public void setCol_offset(int col_offset) {
			this.col_offset = col_offset;
		}

		public int getColEnd_offset() {
			return colEnd_offset;
		}

		public void setColEnd_offset(int colEnd_offset) {
			this.colEnd_offset = colEnd_offset;
		}

		public Set<Integer> getLockCols() {
			return lockCols;
		}

		/**
		 * The raw Set is stored without checking its elements, and getLockCols returns that same
		 * object typed as Set<Integer>.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void setLockCols(Set lockCols) {
			this.lockCols = lockCols;
		}

		public int getRangeType() {
			return rangeType;
		}

		public void setRangeType(int rangeType) {
			this.rangeType = rangeType;
		}

		public boolean isFilterTopItems() {
			return filterTopItems;
		}

		public void setFilterTopItems(boolean filterTopItems) {
			this.filterTopItems = filterTopItems;
		}

		public RowColPartition getPartition() {
			return partition;
		}

		public void setPartition(RowColPartition partition) {
			this.partition = partition;
		}

		public List<FixReportSortDiminfoDto> getTotalRowSortInfos() {
			return totalRowSortInfos;
		}

		public void setTotalRowSortInfos(List<FixReportSortDiminfoDto> totalRowSortInfos) {
			this.totalRowSortInfos = totalRowSortInfos;
		}

		public List<FixReportTotalTitleFormatDto> getTotalRowFormatInfos() {
			return totalRowFormatInfos;
		}

		public void setTotalRowFormatInfos(List<FixReportTotalTitleFormatDto> totalRowFormatInfos) {
			this.totalRowFormatInfos = totalRowFormatInfos;
		}
	}
}
