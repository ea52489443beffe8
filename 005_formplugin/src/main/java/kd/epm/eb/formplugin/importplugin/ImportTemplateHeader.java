/*
 * Builds the column layout of a member import sheet from an ImportContext and returns it as an
 * ImportEntity. For the enumerated-metric value range there are only two columns; otherwise the
 * columns depend on the model type, the dimension's kind and whether multi-language export is on.
 * Columns collects the headers in call order and keys each by its position, so the order of the
 * add calls in addMemberColumns is the column order of the sheet. Custom properties are the only
 * columns that need a service query.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

/**
 * The member import template of a dimension: the sheet's title and notes and its columns in the
 * order the member export writes them (number, show number unless the model is an EB one, names,
 * simple names, parent number, the columns of the dimension's kind, custom properties, leaf,
 * disable, description). Each header carries the member field of its column, by which the export
 * finds the leaf, disable, description and creator columns and the import finds the parent.
 */
public class ImportTemplateHeader {

	/**
	 * Member key of user-defined dimensions; matching it gives the dimension the same aggregation,
	 * language and custom property columns as Account, Entity and InternalCompany.
	 */
	private static final String USER_DEFINED_MEMBER_KEY = "epm_userdefinedmembertree";

	/**
	 * Member key of an enumerated metric's value range, whose template skips the model and
	 * dimension lookups entirely.
	 */
	private static final String METRIC_ENUM_KEY = "metric_enum";

	private final ImportContext context;

	/**
	 * Builds a new instance on every call; nothing is cached between templates.
	 */
	public static ImportTemplateHeader get(ImportContext context) {
		return new ImportTemplateHeader(context);
	}

	protected ImportTemplateHeader(ImportContext context) {
		this.context = context;
	}

	/**
	 * @param isImport true when the template describes an uploaded sheet, false for a download or
	 *                 an export; both have the same columns.
	 */
	public ImportEntity getTemplateData(boolean isImport) {
		// The sheet is named by the dimension number, while the title and template name both use
		// the dimension name.
		ImportEntity entity = new ImportEntity();
		String dimensionName = context.getDimensionName();
		entity.setSheetName(context.getDimensionNumber());
		entity.setSheetTitle(dimensionName);
		entity.setTemplateName(dimensionName);
		entity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "ImportTemplateHeader_0", "epm-eb-formplugin"));
		Columns columns = new Columns();
		// The enum template has exactly two columns, so no model, dimension or language is needed.
		if (METRIC_ENUM_KEY.equals(context.getMemberKey())) {
			columns.add(ResManager.loadKDString("编码", "ImportTemplateHeader_1", "epm-eb-formplugin"), ResManager.loadKDString("必填，枚举值的编码。", "ImportTemplateHeader_2", "epm-eb-formplugin"), "enumnumber");
			columns.add(ResManager.loadKDString("名称", "ImportTemplateHeader_3", "epm-eb-formplugin"), ResManager.loadKDString("必填，枚举值的名称。", "ImportTemplateHeader_4", "epm-eb-formplugin"), "enumname");
		} else {
			addMemberColumns(columns);
		}
		// The keys are the column indexes "0", "1", … in the order the columns were added.
		entity.setSheetHeaderMap(columns.headers);
		return entity;
	}

	private void addMemberColumns(Columns columns) {
		Model model = context.getModelCache().getModelobj();
		// May return null when the model has no such dimension; the custom property and disable
		// checks below test for that.
		Dimension dimension = context.getModelCache().getDimension(context.getDimensionNumber());
		String dimNumber = context.getDimensionNumber();
		boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimNumber);
		boolean isEntity = SysDimensionEnum.Entity.getNumber().equals(dimNumber);
		boolean isIC = SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber);
		// The kinds whose export writes aggregation, custom properties and language columns
		boolean hasOwnColumns = isAccount || isEntity || isIC || USER_DEFINED_MEMBER_KEY.equals(context.getMemberKey());
		// An empty list makes addLang write one plain column, so languages only expand the columns
		// of the kinds above when the model exports multiple languages.
		List<EnabledLang> langs = hasOwnColumns && LanguageHelper.isExportMulLang(model.getId())
				? LanguageHelper.getEnabledLangList() : Collections.<EnabledLang>emptyList();

		columns.add(ResManager.loadKDString("编码", "ImportTemplateHeader_1", "epm-eb-formplugin"), ResManager.loadKDString("必填，成员的编码，在维度内唯一。", "ImportTemplateHeader_5", "epm-eb-formplugin"), "number");
		// The show number column exists only outside EB models, which shifts every later column
		// index by one.
		if (!model.isModelByEB()) {
			columns.add(ResManager.loadKDString("显示编码", "ImportTemplateHeader_6", "epm-eb-formplugin"), ResManager.loadKDString("成员显示的编码。", "ImportTemplateHeader_7", "epm-eb-formplugin"), "shownumber");
		}
		columns.addLang(langs, ResManager.loadKDString("名称", "ImportTemplateHeader_3", "epm-eb-formplugin"), ResManager.loadKDString("必填，成员的名称。", "ImportTemplateHeader_8", "epm-eb-formplugin"), "name");
		columns.addLang(langs, ResManager.loadKDString("简称", "ImportTemplateHeader_9", "epm-eb-formplugin"), ResManager.loadKDString("成员的简称。", "ImportTemplateHeader_10", "epm-eb-formplugin"), "simplename");
		columns.add(ResManager.loadKDString("上级编码", "ImportTemplateHeader_11", "epm-eb-formplugin"), ResManager.loadKDString("必填，上级成员的编码。", "ImportTemplateHeader_12", "epm-eb-formplugin"), "parent.number");
		if (hasOwnColumns) {
			// The tip describes the codes: "+" adds, "-" subtracts, "~" ignores, and an empty cell
			// adds.
			columns.add(ResManager.loadKDString("汇总方式", "ImportTemplateHeader_13", "epm-eb-formplugin"), ResManager.loadKDString("“+”加，“-”减，“~”忽略，空为加。", "ImportTemplateHeader_14", "epm-eb-formplugin"), "aggoprt");
		}
		if (isAccount) {
			columns.add(ResManager.loadKDString("科目类型", "ImportTemplateHeader_15", "epm-eb-formplugin"), ResManager.loadKDString("科目的类型。", "ImportTemplateHeader_16", "epm-eb-formplugin"), "accounttype");
			columns.add(ResManager.loadKDString("借贷方向", "ImportTemplateHeader_17", "epm-eb-formplugin"), ResManager.loadKDString("科目的借贷方向。", "ImportTemplateHeader_18", "epm-eb-formplugin"), "drcrdirect");
			// Metrics are an account column only for models that are not EB ones.
			if (!model.isModelByEB()) {
				columns.add(ResManager.loadKDString("度量", "ImportTemplateHeader_19", "epm-eb-formplugin"), ResManager.loadKDString("科目的度量编码，多个以英文逗号分隔。", "ImportTemplateHeader_20", "epm-eb-formplugin"), "metric");
			}
		} else if (isEntity) {
			for (String[] column : new String[][]{
					{ResManager.loadKDString("负责人名称", "ImportTemplateHeader_21", "epm-eb-formplugin"), "owner.name"},
					{ResManager.loadKDString("负责人编码", "ImportTemplateHeader_22", "epm-eb-formplugin"), "owner.number"},
					{ResManager.loadKDString("执行人名称", "ImportTemplateHeader_23", "epm-eb-formplugin"), "executor.name"},
					{ResManager.loadKDString("执行人编码", "ImportTemplateHeader_24", "epm-eb-formplugin"), "executor.number"},
					{ResManager.loadKDString("是否抵销实体", "ImportTemplateHeader_25", "epm-eb-formplugin"), "isoffsetentry"}}) {
				// These entity columns reuse the header text as their tip.
				columns.add(column[0], column[0], column[1]);
			}
		}
		// Custom properties need all of the following: a kind with its own columns, a found
		// dimension, and a BGMD or new-EB model. Each property becomes one column with the field
		// "property." plus its number, in the order the returned map yields them.
		if (hasOwnColumns && dimension != null && (model.isModelByBGMD() || model.isModelByNewEB())) {
			Map<String, CustomProperty> properties = DimensionPropertyServiceHelper.getInstance()
					.queryDimCustomProperties(model.getId(), dimension.getId());
			for (CustomProperty property : properties.values()) {
				columns.add(property.getName(), ResManager.loadKDString("自定义属性的属性值编码。", "ImportTemplateHeader_26", "epm-eb-formplugin"), "property." + property.getNumber());
			}
		}
		if (isEntity) {
			for (String[] column : new String[][]{
					{ResManager.loadKDString("创建人", "ImportTemplateHeader_27", "epm-eb-formplugin"), "creator.name"},
					{ResManager.loadKDString("创建时间", "ImportTemplateHeader_28", "epm-eb-formplugin"), "createtime"},
					{ResManager.loadKDString("修改人", "ImportTemplateHeader_29", "epm-eb-formplugin"), "modifier.name"},
					{ResManager.loadKDString("修改时间", "ImportTemplateHeader_30", "epm-eb-formplugin"), "modifytime"}}) {
				// Audit columns are written on export and ignored on import, as their tip says.
				columns.add(column[0], ResManager.loadKDString("导出时填写，导入时不读取。", "ImportTemplateHeader_31", "epm-eb-formplugin"), column[1]);
			}
		}
		// The leaf column is added for every member dimension.
		columns.add(ResManager.loadKDString("是否末级", "ImportTemplateHeader_32", "epm-eb-formplugin"), ResManager.loadKDString("导出时填写，导入时不读取。", "ImportTemplateHeader_31", "epm-eb-formplugin"), "isleaf");
		// A null dimension never gets a disable column; otherwise it appears when
		// Dimension.hasDisable accepts the dimension's number or the dimension is not preset.
		if (dimension != null && (Dimension.hasDisable(dimension.getDimNum()) || !dimension.isPreset())) {
			columns.add(ResManager.loadKDString("停用", "ImportTemplateHeader_33", "epm-eb-formplugin"), ResManager.loadKDString("导出时填写，导入时不读取。", "ImportTemplateHeader_31", "epm-eb-formplugin"), "disable");
		}
		// The description is the last column and expands per language like the names.
		columns.addLang(langs, ResManager.loadKDString("说明", "ImportTemplateHeader_34", "epm-eb-formplugin"), ResManager.loadKDString("成员的说明。", "ImportTemplateHeader_35", "epm-eb-formplugin"), "description");
	}

	/** The headers by column index, in column order. */
	private static class Columns {

		/**
		 * Insertion order is the column order; the initial capacity is only a sizing hint.
		 */
		private final Map<String, Header> headers = new LinkedHashMap<>(16);

		void add(String header, String tips, String field) {
			// The key is the map size before the put, so the first column gets "0" and the second
			// "1". Because nothing is removed, keys stay unique and gap-free.
			headers.put(String.valueOf(headers.size()), new Header(header, tips, field));
		}

		/** One column, or one per enabled language (field "name.zh_CN" ...) when languages are given. */
		void addLang(List<EnabledLang> langs, String header, String tips, String field) {
			// With no languages the field keeps its plain name, such as "name".
			if (langs.isEmpty()) {
				add(header, tips, field);
				return;
			}
			for (EnabledLang lang : langs) {
				// For example, header "名称" and a language whose number is zh_CN yield a header
				// with the language name in parentheses and the field "name.zh_CN", one column per
				// language in list order.
				add(header + "(" + lang.getName() + ")", tips, field + "." + lang.getNumber());
			}
		}
	}
}
