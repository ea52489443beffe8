package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Custom properties shown beside a dimension in a report. The headers of an area (row or column
 * headers, in order) hold "Dimension" headers and "Property" headers; a property header names its
 * dimension in refDimension and sits after it. A property cell is marked "isproperty" = "1" and
 * keeps its dimension (dimnumber), member (number), property type (typenum, typename), value
 * (properytnum) and the value's name (memname).
 */
public class DimPropertyHelper {

	private static final String DIMENSION = "Dimension";
	private static final String PROPERTY = "Property";

	public static boolean checkPropertyCell(ECell cell) {
		// Only the string "1" marks a property cell, and a null cell is never one.
		return cell != null && "1".equals(cell.getUserObject("isproperty"));
	}

	public static void setPropertyCellUserObject(ECell cell, String dimNumber, String memberNumber, String typeNumber,
			String typeName, String propertyNumber) {
		cell.setUserObject("isproperty", "1");
		cell.setUserObject("dimnumber", dimNumber);
		cell.setUserObject("number", memberNumber);
		cell.setUserObject("typenum", typeNumber);
		cell.setUserObject("typename", typeName);
		cell.setUserObject("properytnum", propertyNumber);
		// Starts as the cell's current value as text, or "" when there is none. setCellProperty
		// then replaces it with the name of the property value.
		cell.setUserObject("memname", cell.getValue() == null ? "" : cell.getValue().toString());
	}

	/**
	 * Empties the property cells of the dimension among the cells (a row that no longer shows a
	 * member shows none of its properties); the cells stay property cells of their type.
	 */
	public static void resetPropertyCellUserObject(String dimNumber, List<ECell> cells) {
		for (ECell cell : cells) {
			// Only property cells with a matching dimnumber are emptied, and a null dimNumber
			// empties none. typenum and typename stay, so each cell remains a cell of its
			// property.
			if (checkPropertyCell(cell) && dimNumber != null && dimNumber.equals(cell.getUserObject("dimnumber"))) {
				cell.setValue(null);
				cell.setUserObject("number", "");
				cell.setUserObject("properytnum", "");
				cell.setUserObject("memname", "");
			}
		}
	}

	/**
	 * A new cell at the same place with the same value and kept data.
	 */
	public static ECell createCell(ECell cell) {
		return ECell.cloneECell(cell);
	}

	/**
	 * Moves a cell from its place in an area to its place on the sheet.
	 */
	public static void setCellAbsPos(ECell cell, int rowStart, int colStart) {
		// A cell at (2, 1) of an area starting at row 5, column 3 moves to (7, 4). Calling this
		// twice moves the cell twice.
		cell.setRowAndCol(cell.getRow() + rowStart, cell.getCol() + colStart);
	}

	/** Position of each dimension among the headers. */
	public static Map<String, Integer> getDimPosMap(List<IHeaderInfo> headers) {
		// Keys follow header order. A dimension listed twice keeps its last position.
		Map<String, Integer> map = new LinkedHashMap<>(16);
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				IHeaderInfo h = headers.get(i);
				if (h != null && DIMENSION.equals(h.getType()))
					map.put(h.getNumber(), i);
			}
		}
		return map;
	}

	/** Position of each property among the headers, keyed "dimension.property". */
	public static Map<String, Integer> getPropPosMap(List<IHeaderInfo> headers) {
		Map<String, Integer> map = new LinkedHashMap<>(16);
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				IHeaderInfo h = headers.get(i);
				// Keyed "dimension.property": property "p" of dimension "D" is "D.p", so
				// same-named properties of two dimensions stay apart.
				if (h != null && PROPERTY.equals(h.getType()))
					map.put(propKey(h.getRefDimension(), h.getNumber()), i);
			}
		}
		return map;
	}

	/** Position of each property of one dimension among the headers, keyed by property. */
	public static Map<String, Integer> getDimPropPosMap(String dimNumber, List<IHeaderInfo> headers) {
		Map<String, Integer> map = new LinkedHashMap<>(8);
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				IHeaderInfo h = headers.get(i);
				if (h != null && PROPERTY.equals(h.getType()) && dimNumber != null && dimNumber.equals(h.getRefDimension()))
					map.put(h.getNumber(), i);
			}
		}
		return map;
	}

	/**
	 * Position of the dimension among the headers (-1 when it has none); the positions of its
	 * properties go into propIndexes, by property.
	 */
	public static int getDimAndPropPos(List<IHeaderInfo> headers, String dimNumber, Map<String, Integer> propIndexes) {
		// The property positions go into the caller's map even when the dimension has no header.
		Integer pos = getDimPosMap(headers).get(dimNumber);
		propIndexes.putAll(getDimPropPosMap(dimNumber, headers));
		return pos == null ? -1 : pos;
	}

	/** The dimension at a position, or null. */
	public static String getDimNumByPos(Map<String, Integer> dimPosMap, int pos) {
		for (Map.Entry<String, Integer> e : dimPosMap.entrySet()) {
			// Compares by int value, so every position matches. The first dimension in map order
			// at that position wins.
			if (e.getValue() != null && e.getValue() == pos)
				return e.getKey();
		}
		return null;
	}

	/**
	 * The dimension a cell of an area stands for: on rows (isRow) by its column among the row
	 * headers, on columns by its row among the column headers; a property header gives its
	 * dimension.
	 */
	public static String getDimNumByPos(MultiAreaManager multiAreaManager, int row, int col, boolean isRow) {
		List<IHeaderInfo> headers = isRow ? multiAreaManager.getRowHeaders() : multiAreaManager.getColHeaders();
		// A row area lays its headers across columns, so the column picks the header; a column
		// area uses the row. With row headers [D1, D1's property, D2], column 1 gives D1.
		int pos = isRow ? col : row;
		// An index out of range or a null header gives null instead of throwing.
		if (headers == null || pos < 0 || pos >= headers.size() || headers.get(pos) == null)
			return null;
		IHeaderInfo h = headers.get(pos);
		return PROPERTY.equals(h.getType()) ? h.getRefDimension() : h.getNumber();
	}

	/** How many properties the dimensions show. */
	public static int getPropertyCount(Map<String, List<PropertyObj>> dimPropertys, List<String> dimNumbers) {
		int count = 0;
		if (dimPropertys != null && dimNumbers != null) {
			for (String dim : dimNumbers) {
				List<PropertyObj> props = dimPropertys.get(dim);
				// A dimension without properties counts 0, and a dimension listed twice counts
				// twice.
				if (props != null)
					count += props.size();
			}
		}
		return count;
	}

	/**
	 * The custom properties each member has, with the value it takes for each.
	 */
	public static Map<String, List<PropertyObj>> queryMembersCustomProperties(List<String> memberNumbers, Long modelId, String dimNumber) {
		Map<String, List<PropertyObj>> result = new HashMap<>(16);
		// Null or empty members, or a dimension without properties, give an empty map. A member
		// with no value for any property is left out.
		if (memberNumbers == null || memberNumbers.isEmpty())
			return result;
		MemberPropCache cache = MemberPropCacheService.getOrCreate(modelId);
		List<CustomProperty> properties = cache.getPropertiesByDim(dimNumber);
		if (properties == null)
			return result;
		for (String memberNumber : memberNumbers) {
			for (CustomProperty property : properties) {
				CustomPropertyValue value = cache.getPropertyValueByMemNumber(dimNumber, property.getNumber(), memberNumber);
				if (value == null)
					continue;
				PropertyObj obj = new PropertyObj(property.getId(), property.getName(), property.getNumber());
				// One PropertyObj for each property the member has a value for, each holding that
				// single value.
				obj.getPropertyValueEntries().add(new PropertyMemObj(value.getId(), value.getName(), value.getNumber(), 10));
				result.computeIfAbsent(memberNumber, k -> new ArrayList<>(4)).add(obj);
			}
		}
		return result;
	}

	/**
	 * Puts the member's property values at the positions of the dimension's property headers.
	 */
	public static void setCellDimMember(String dimNumber, Map<String, Integer> propPosMap, Map<String, List<PropertyObj>> dimPropertys,
			List<PropertyObj> memberProperties, List<CellDimMember> cellDimMembers) {
		// Nothing changes when the dimension shows no properties.
		if (dimPropertys == null || dimPropertys.get(dimNumber) == null || propPosMap == null)
			return;
		for (PropertyObj shown : dimPropertys.get(dimNumber)) {
			Integer pos = propPosMap.get(propKey(dimNumber, shown.getNumber()));
			// A shown property without a header position is skipped.
			if (pos == null)
				continue;
			String valueNumber = valueOf(memberProperties, shown.getNumber(), false);
			// A member without a value for the property still fills the position, with an empty
			// number.
			CellDimMember cdm = new CellDimMember(true, valueNumber == null ? "" : valueNumber);
			cdm.setProperty(true);
			// cellDimMembers must already reach pos; List.set throws otherwise, unless the list is
			// an SPArrayList.
			cellDimMembers.set(pos, cdm);
		}
	}

	/**
	 * Fills the property cells of a member placed at (row, col) of an area: each property header of
	 * the dimension gets the member's value (its name, or its number when members are shown by
	 * number); without a member the cells are emptied. Gives the cells that changed.
	 */
	public static List<ECell> setCellProperty(int row, int col, String dimNumber, Member member, MultiAreaManager multiAreaManager,
			List<PropertyObj> memberProperties, boolean isRow, int memberDisplayType) {
		List<ECell> cells = new ArrayList<>(4);
		List<IHeaderInfo> headers = isRow ? multiAreaManager.getRowHeaders() : multiAreaManager.getColHeaders();
		Integer dimPos = getDimPosMap(headers).get(dimNumber);
		// A dimension without a header in this area has no property cells, so nothing changes.
		if (dimPos == null)
			return cells;
		for (Map.Entry<String, Integer> prop : getDimPropPosMap(dimNumber, headers).entrySet()) {
			// A property cell sits as far from the member as the property header is from the
			// dimension header. On rows, with the dimension header at 1 and the property at 3, a
			// member at (4, 2) has its property cell at (4, 4).
			int offset = prop.getValue() - dimPos;
			int r = isRow ? row : row + offset;
			int c = isRow ? col + offset : col;
			ECell cell = multiAreaManager.getData().getDataSheet().getECell(r, c);
			String name = member == null ? null : valueOf(memberProperties, prop.getKey(), true);
			String number = member == null ? null : valueOf(memberProperties, prop.getKey(), false);
			// Display type 0 shows the value's number and any other type its name. Without a
			// member the cell is set to null either way.
			cell.setValue(memberDisplayType == 0 ? number : name);
			IHeaderInfo header = headers.get(prop.getValue());
			setPropertyCellUserObject(cell, dimNumber, member == null ? "" : member.getNumber(), prop.getKey(),
					header.getName(), number == null ? "" : number);
			// Replaces the memname taken from the cell value just above, so it holds the name
			// whichever form is shown.
			cell.setUserObject("memname", name == null ? "" : name);
			// Each cell given back is a new ECell at the same place, carrying the value and kept
			// data as they stand now.
			ECell changed = new ECell(r, c, cell.getValue());
			changed.getUserObject().putAll(cell.getUserObject());
			cells.add(changed);
		}
		return cells;
	}

	/**
	 * Null properties, or no property with that number, give null.
	 */
	private static String valueOf(List<PropertyObj> properties, String propertyNumber, boolean name) {
		if (properties == null)
			return null;
		for (PropertyObj p : properties) {
			// Only the first value entry counts. A property without entries is taken as having no
			// value.
			if (propertyNumber.equals(p.getNumber()) && p.getPropertyValueEntries() != null && !p.getPropertyValueEntries().isEmpty()) {
				PropertyMemObj v = p.getPropertyValueEntries().get(0);
				return name ? v.getName() : v.getNumber();
			}
		}
		return null;
	}

	private static String propKey(String dimNumber, String propertyNumber) {
		return dimNumber + "." + propertyNumber;
	}
}
