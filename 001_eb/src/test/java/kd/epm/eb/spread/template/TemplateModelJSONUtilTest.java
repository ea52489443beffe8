/*
 * Round-trips template models through toJson and TemplateModelJSONUtil.parseITemplateModel to
 * check two things: that the parser rebuilds the concrete model class named by the data, and that
 * nested parts come back with their values. The fixed-template case fills base info, a view point,
 * a dimension view map and one multi-area setting that holds a sheet cell and a floating
 * partition. The dynamic case fills a model id and a row partition with one metric member. The
 * last case passes text that is not template data and expects null.
 */
package kd.epm.eb.spread.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

class TemplateModelJSONUtilTest {

	/**
	 * Builds a view-point entry whose member gets the given text as both its second and third
	 * constructor argument; the third is the one getNumber returns, as the float entry shows by
	 * reading back "1001". Id 1 and scope 10 are fixed because the tests only check the number.
	 */
	private static DefaultViewPointDimensionEntry viewPoint(String dim, String member) {
		DefaultDimension dimension = new DefaultDimension();
		dimension.setNumber(dim);
		DefaultDimMember dimMember = new DefaultDimMember(1L, member, member, 10);
		return new DefaultViewPointDimensionEntry(dimension, dimMember);
	}

	@Test
	void fixedTemplateReadsBackAsWritten() {
		FixTemplateModel model = new FixTemplateModel();
		BgTemplate base = new BgTemplate();
		base.setId(7L);
		base.setNumber("T01");
		base.setName("Budget");
		base.setTemplatetype(2);
		base.setIsReadOnly("1");
		model.setTemplateBaseInfo(base);
		model.addViewpointmembentry(viewPoint("Version", "V1"));
		model.getDimemsionViews().put("Entity", 55L);

		MultiAreaSetting area = new MultiAreaSetting();
		// The range is stored whole, but the test reads back only the start cell, through
		// getAreaRangeStart.
		area.setAreaRange("B3:E9");
		area.setStartPosition("B3");
		area.getRowdims().add("Account");
		area.getColdims().add("Period");
		ESheet sheet = new ESheet("area");
		// The value is written with scale 2 so that the later compareTo check does not depend on
		// the scale that survives the JSON.
		sheet.getECell(1, 2).setValue(new BigDecimal("12.50"));
		sheet.getECell(1, 2).setUserObject("dimnumber", "Account");
		area.setAreaSheet(sheet);
		MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
		// The row end offset is set but never asserted; it only makes the float info non-default.
		floatInfo.setRowEnd_offset(3);
		RowColPartition partition = new RowColPartition();
		DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
		DefaultDimension account = new DefaultDimension();
		account.setNumber("Account");
		entry.setDimension(account);
		// Checked at the end through isFloat, together with the member's number and scope.
		entry.setFloat(true);
		entry.addOneMember(new DefaultDimMember(2L, "Cash", "1001", 20));
		partition.addOneRowColDimensionEntry(entry);
		floatInfo.setPartition(partition);
		area.getFloatInfos().add(floatInfo);
		model.addAreaRange(area);

		ITemplateModel read = TemplateModelJSONUtil.parseITemplateModel(model.toJson());

		// assertInstanceOf both checks the parsed class and returns the cast model for the
		// assertions that follow.
		FixTemplateModel back = assertInstanceOf(FixTemplateModel.class, read);
		assertEquals("T01", back.getTemplateBaseInfo().getNumber());
		assertEquals("1", back.getTemplateBaseInfo().getIsReadOnly());
		assertEquals("V1", back.getViewpointmembentry().get(0).getMember().getNumber());
		assertEquals(Long.valueOf(55L), back.getDimemsionViews().get("Entity"));
		IMultiAreaSetting backArea = back.getAreaRanges().get(0);
		assertEquals("B3", backArea.getAreaRangeStart());
		assertEquals("Period", backArea.getColdims().get(0));
		// compareTo ignores scale, so 12.50 written and 12.5 read count as equal; equals would
		// fail on the scale difference.
		assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) backArea.getAreaSheet().getECell(1, 2).getValue()));
		assertEquals("Account", backArea.getAreaSheet().getECell(1, 2).getUserObject("dimnumber"));
		// The cast throws ClassCastException unless the parser rebuilt the entry as
		// DefaultRowColDimensionEntry, so it is part of the check.
		DefaultRowColDimensionEntry backEntry = (DefaultRowColDimensionEntry) backArea.getFloatInfos().get(0).getPartition().getRowColDimensionEntries().get(0);
		assertEquals(true, backEntry.isFloat());
		assertEquals("1001", backEntry.getMembers().get(0).getNumber());
		assertEquals(20, backEntry.getMembers().get(0).getScope());
	}

	@Test
	void dynamicTemplateReadsBackAsWritten() {
		DefaultTemplateModel model = new DefaultTemplateModel();
		// The base info is empty here; this case only checks the model id, view point, views and
		// partition.
		model.setTemplateBaseInfo(new BgTemplate());
		model.setModelId(9L);
		model.addViewpointmembentry(viewPoint("Scenario", "S1"));
		model.getDimemsionViews().put("Account", 3L);
		DefaultPartitionSetting partitions = new DefaultPartitionSetting();
		RowColPartition rows = new RowColPartition();
		DefaultMetricDimMember metric = new DefaultMetricDimMember();
		metric.setNumber("Amount");
		metric.setDimnumber("Metric");
		rows.getMetricDimMmebers().add(metric);
		partitions.getRowPartition().add(rows);
		model.setPartitionSetting(partitions);

		ITemplateModel read = TemplateModelJSONUtil.parseITemplateModel(model.toJson());

		assertInstanceOf(DefaultTemplateModel.class, read);
		assertEquals(Long.valueOf(9L), read.getModelId());
		assertEquals("S1", read.getViewpointmembentry().get(0).getMember().getNumber());
		assertEquals(Long.valueOf(3L), read.getDimemsionViews().get("Account"));
		IMetricDimMmeber backMetric = read.getPartitionSetting().getRowPartition().get(0).getMetricDimMmebers().get(0);
		assertEquals("Amount", backMetric.getNumber());
		assertEquals("Metric", backMetric.getDimnumber());
	}

	@Test
	void unreadableDataGivesNoModel() {
		// Text that cannot be parsed as a template must give null, and the test fails if the
		// parser throws instead.
		assertNull(TemplateModelJSONUtil.parseITemplateModel("not a template"));
	}
}
