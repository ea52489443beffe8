/*
 * Fixed-template version of the metric formats: controlFix first loads the template's per-metric
 * formats into a map keyed by metric number, then walks every value area of the spread manager.
 * The overridden style builder lets a loaded format replace the data-type format while keeping the
 * data-type alignment.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

/**
 * The metric formats of a fixed template: a format the template sets for a metric comes first,
 * otherwise the metric's data type decides; each area's value cells take the metric of their
 * row, else of their column.
 */
public class FixSheetMetricDimStyleController extends SheetMetricDimStyleController {

	private final Map<String, MetricCellStyleInfo> metricStyles = new HashMap<>(16);

	public void initMetricCellStyleInfos(ITemplateModel templateModel) {
		// Cleared first so formats from an earlier template do not carry over, even when the new
		// template has none.
		metricStyles.clear();
		if (templateModel == null || templateModel.getMetricCellStyleInfo() == null)
			return;
		for (MetricCellStyleInfo info : templateModel.getMetricCellStyleInfo()) {
			// Entries without a metric number are skipped; a later entry for the same number
			// replaces an earlier one.
			if (info != null && info.getMetricNumber() != null)
				metricStyles.put(info.getMetricNumber(), info);
		}
	}

	@Override
	public CellStyleInfo getCellStyleInfoByDataType(MetricCellDimMember metric) {
		CellStyleInfo style = super.getCellStyleInfoByDataType(metric);
		MetricCellStyleInfo own = metric == null ? null : metricStyles.get(metric.getDimMemberNumber());
		// A null or empty template format leaves the data-type format. Example: a rate metric
		// whose template format is "0.0" gets fm "0.0" yet stays right-aligned.
		if (own != null && own.getFm() != null && !own.getFm().isEmpty())
			style.setFm(own.getFm());
		return style;
	}

	@Override
	public void controlFix(FixSpreadStyleControlContext context) {
		// Runs before the null check, so the map matches the current template even when no areas
		// are styled.
		initMetricCellStyleInfos(context.getTemplateModel());
		if (context.getEbSpreadManager() == null)
			return;
		Map<CellStyleInfo, List<CellArea>> byStyle = new LinkedHashMap<>(8);
		for (MultiAreaManager area : context.getEbSpreadManager().getMultiAreaManager()) {
			CellArea values = area.getValueArea();
			int rowStart = area.getValueAreaStart().getRow_start();
			int colStart = area.getValueAreaStart().getCol_start();
			List<List<CellDimMember>> rowMembers = area.getRowpartitionDimMems();
			List<List<CellDimMember>> colMembers = area.getColpartitionDimMems();
			// Member lists are indexed from the value-area start, so a cell on row 5 with the
			// start at row 3 reads entry 2.
			for (int r = values.getR(); r < values.getR() + values.getRc(); r++) {
				MetricCellDimMember rowMetric = metricOf(at(rowMembers, r - rowStart));
				for (int c = values.getC(); c < values.getC() + values.getCc(); c++) {
					MetricCellDimMember metric = rowMetric != null ? rowMetric : metricOf(at(colMembers, c - colStart));
					if (metric != null)
						byStyle.computeIfAbsent(getCellStyleInfoByDataType(metric), k -> new ArrayList<>()).add(new CellArea(r, c, 1, 1));
				}
			}
		}
		addStyles(context, byStyle);
	}

	private static List<CellDimMember> at(List<List<CellDimMember>> members, int index) {
		// A null list or an index outside it yields null, so such a cell falls back to its column
		// metric or goes unstyled.
		return members == null || index < 0 || index >= members.size() ? null : members.get(index);
	}
}
