/*
 * Report form plugin that loads its template lazily from the "templateId" form parameter, builds a
 * spread manager for it and fills the sheet from the cube through OlapQuerySync. Almost every
 * override goes through getTemplateModel (model id, data unit, spread manager, lock context), so
 * the template is read once per plugin instance and then kept in a field that setTemplateModel can
 * replace. The first refresh queries the whole sheet; other refreshes query the view area passed
 * in. The hide lists are empty and the lock, style, adjust-record and dimension-relation hooks do
 * nothing.
 */
package kd.epm.eb.example.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The smallest report form on the report base: it shows the stored (dynamic) template named by the
 * form's "templateId" parameter, with the cube's values for the page members chosen. The base does
 * the rest: the page dimension fields, the spread sent to the client, the refresh when a page
 * member changes.
 */
public class SimpleReportPlugin extends AbstractReportPlugin {

	private ITemplateModel templateModel;

	@Override
	public ITemplateModel getTemplateModel() {
		if (templateModel == null) {
			Object templateId = getView().getFormShowParameter().getCustomParam("templateId");
			// The helper returns a pair; only its left part, the template model, is kept.
			templateModel = TemplateModelHelper.getTemplateModel(String.valueOf(templateId)).getLeft();
		}
		return templateModel;
	}

	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	@Override
	public Long getModelId() {
		return getTemplateModel().getModelId();
	}

	/** The page members chosen last (the base caches them when a page member changes). */
	@Override
	public Map<String, Long> getDefaultDimMember() {
		String serial = getPageCache().get("defaultDimMember");
		// With nothing cached yet, the base class's defaults are used; otherwise the map cached
		// under "defaultDimMember" is deserialized and cast unchecked to member ids by dimension.
		return StringUtils.isEmpty(serial) ? super.getDefaultDimMember() : (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
	}

	@Override
	protected void initSpreadManager() {
		EbSpreadManager spreadManager = new EbSpreadManager();
		spreadManager.initModelObj(getTemplateModel());
		// The book takes the template's name.
		spreadManager.setEbook(new EBook(getTemplateModel().getTemplateBaseInfo().getName()));
		setEbSpreadManager(spreadManager);
	}

	@Override
	protected void rebuildSpreadReportView() {
		getSpreadManager().buildReportManager(getTemplateModel());
	}

	/** The data of the whole sheet, once the spread is sent. */
	@Override
	protected void firstRefreshData() {
		super.firstRefreshData();
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);
		// The area runs from the first to the last index of each axis, hence the minus one: a
		// sheet with 10 real rows and 4 columns gives rows 0 to 9 and columns 0 to 3.
		refreshCellData(new OlapQuerySync.ViewArea(0, sheet.getRealMaxRows() - 1, 0, sheet.getRealMaxCols() - 1));
	}

	@Override
	protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {
		// Every dimension's member numbers from the spread manager become a set of CellDimMember,
		// and the resulting map is passed as the only element of a list, next to single empty maps
		// for the other inputs.
		Map<String, Set<CellDimMember>> members = new HashMap<>(16);
		getSpreadManager().getAlldimensionWithMembers().forEach((dim, numbers) ->
				members.put(dim, numbers.stream().map(CellDimMember::new).collect(Collectors.toSet())));
		new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), viewArea, getRefreshedRows(),
				Collections.singletonList(members), Collections.singletonList(new HashMap<>(1)), new HashMap<>(1),
				getModelCacheHelper()).refreshCellData();
	}

	@Override
	public String getDataUnit() {
		return getTemplateModel().getTemplateBaseInfo().getDataunit();
	}

	@Override
	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
		// Each hide list is new and empty, so no menu item, toolbar item, metric column or metric
		// row is hidden.
		return new ArrayList<>(0);
	}

	@Override
	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		return new ArrayList<>(0);
	}

	@Override
	protected List<Integer> getHideMetricColIndex() {
		return new ArrayList<>(0);
	}

	@Override
	protected List<Integer> getHideMetricRowIndex() {
		return new ArrayList<>(0);
	}

	@Override
	public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
	}

	@Override
	protected SpreadLockContext getSpreadContext() {
		return new SpreadLockContext(getSpreadManager(), getTemplateModel());
	}

	@Override
	protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
	}

	@Override
	protected void switchAdjustRecordPanel() {
	}

	@Override
	protected void checkDimsRelation(IFormView view, IModelCacheHelper modelCacheHelper, Map<String, String> dimMapping, IEbSpreadManager spreadManager) {
	}
}
