/*
 * Builds value-cell formats from each metric's data type and decimal places, then groups cells
 * that share an equal style into one area style per format. control walks the first sheet's value
 * area, takes each cell's metric from its row members or else its column members, and appends the
 * grouped styles to the context. The fixed-template subclass reuses the style builder and the two
 * helpers.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Formats the value cells of a report by the data type of their metric: amounts and quantities
 * with thousands separators and the metric's decimal places, rates as percentages, dates as
 * dates, text as text; numbers right-aligned.
 */
public class SheetMetricDimStyleController implements ISpreadStyleControl {

	/**
	 * Used when a metric has no decimal count, or one that is blank or not an integer.
	 */
	private static final int DEFAULT_DECIMALS = 2;

	public CellStyleInfo getCellStyleInfoByDataType(MetricCellDimMember metric) {
		CellStyleInfo style = new CellStyleInfo();
		// A null metric or null data type is treated as the currency type.
		String dataType = metric == null || metric.getDatatype() == null ? MetricDataTypeEnum.CURRENCY.getIndex() : String.valueOf(metric.getDatatype());
		int decimals = decimals(metric);
		if (MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
			style.setFm(numberFormat(decimals) + "%");
			style.setHa(HorizontalAlignEnum.RIGHT);
		} else if (MetricDataTypeEnum.DATE.getIndex().equals(dataType)) {
			// Dates get no alignment, so the cell keeps its own.
			style.setFm("yyyy-MM-dd");
		} else if (MetricDataTypeEnum.TEXT.getIndex().equals(dataType) || MetricDataTypeEnum.ENUM.getIndex().equals(dataType)) {
			style.setFm("@");
			style.setHa(HorizontalAlignEnum.LEFT);
		} else {
			// With 2 decimals this gives "#,##0.00"; with 0 it gives "#,##0". Rates above give
			// "0.00%" for 2 decimals.
			style.setFm("#,##" + numberFormat(decimals));
			style.setHa(HorizontalAlignEnum.RIGHT);
		}
		return style;
	}

	private static int decimals(MetricCellDimMember metric) {
		if (metric == null || metric.getDecimalnum() == null || metric.getDecimalnum().trim().isEmpty())
			return DEFAULT_DECIMALS;
		try {
			// Negative counts clamp to 0, so "-1" gives a whole-number format; text such as "abc"
			// throws and returns the default.
			return Math.max(0, Integer.parseInt(metric.getDecimalnum().trim()));
		} catch (NumberFormatException e) {
			return DEFAULT_DECIMALS;
		}
	}

	private static String numberFormat(int decimals) {
		StringBuilder fm = new StringBuilder("0");
		// Zero decimals gives just "0" with no decimal point; 3 gives "0.000".
		if (decimals > 0) {
			fm.append('.');
			for (int i = 0; i < decimals; i++)
				fm.append('0');
		}
		return fm.toString();
	}

	/**
	 * On a dynamic template: each value cell takes the style of the metric on its row, else of the
	 * metric on its column.
	 */
	@Override
	public void control(SpreadStyleControlContext context) {
		IEbSpreadManager manager = context.getEbSpreadManager();
		if (manager == null || manager.getEbook() == null)
			return;
		ISheet sheet = manager.getEbook().getSheet(0);
		int rowStart = sheet.getValueAreaRowStart();
		int colStart = sheet.getValueAreaColStart();
		// A negative start ends the method with no styles added.
		if (rowStart < 0 || colStart < 0)
			return;
		// Insertion order keeps the area styles in the order each format is first met, scanning
		// row by row.
		Map<CellStyleInfo, List<CellArea>> byStyle = new LinkedHashMap<>(8);
		for (int r = rowStart; r < sheet.getRealMaxRows(); r++) {
			// The row's metric is looked up once per row and wins over any column metric for every
			// cell in that row.
			MetricCellDimMember rowMetric = metricOf(manager.getRowpartitionDimMemsByRow(r) == null ? null : manager.getRowpartitionDimMemsByRow(r).values());
			for (int c = colStart; c < sheet.getRealMaxCols(); c++) {
				MetricCellDimMember metric = rowMetric != null ? rowMetric
						: metricOf(manager.getColpartitionDimMemsByCol(c) == null ? null : manager.getColpartitionDimMemsByCol(c).values());
				// Cells with no metric on row or column get no style. Keying by CellStyleInfo
				// relies on its equals and hashCode, so cells with the same format share one list,
				// holding one single-cell area per cell.
				if (metric != null)
					byStyle.computeIfAbsent(getCellStyleInfoByDataType(metric), k -> new ArrayList<>()).add(new CellArea(r, c, 1, 1));
			}
		}
		addStyles(context, byStyle);
	}

	protected static MetricCellDimMember metricOf(Collection<CellDimMember> members) {
		if (members == null)
			return null;
		// The first metric member wins if a row or column holds several.
		for (CellDimMember m : members) {
			if (m instanceof MetricCellDimMember)
				return (MetricCellDimMember) m;
		}
		return null;
	}

	protected static void addStyles(SpreadStyleControlContext context, Map<CellStyleInfo, List<CellArea>> byStyle) {
		// Each distinct style becomes one AreasStyle with its collected areas, appended after what
		// the context already holds.
		byStyle.forEach((style, areas) -> context.getAreasStyles().add(new AreasStyle(areas, style)));
	}
}
