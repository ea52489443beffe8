/*
 * Locks every value cell of every area when an approval bill is given whose template list is
 * missing or lacks the current template's id. Otherwise nothing is locked, because isLocked always
 * returns false. Without a bill, a template model or template base info, lockAll returns false.
 * The process id and the view are only stored and returned.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * A report opened from an approval bill can be changed only when its template is one the bill
 * approves; otherwise all of it is locked.
 */
public class FixApproveNeedLockCellController extends AbstractFixCellLockController {

	private final String reportProcessId;

	private final IFormView view;

	private final ApproveBillInfo approveBillInfo;

	public FixApproveNeedLockCellController(String reportProcessId, IFormView view, ApproveBillInfo approveBillInfo) {
		this.reportProcessId = reportProcessId;
		this.view = view;
		this.approveBillInfo = approveBillInfo;
	}

	@Override
	public String getLockKey() {
		return "FixApproveNeedLockCellController";
	}

	@Override
	protected boolean lockAll(FixSpreadLockContext context) {
		if (approveBillInfo == null || context.getTemplateModel() == null || context.getTemplateModel().getTemplateBaseInfo() == null)
			return false;
		Long templateId = context.getTemplateModel().getTemplateBaseInfo().getId();
		// For example, a bill listing templates 101 and 102 locks all of a report on template 103
		// and none of one on 102.
		return approveBillInfo.getTemplates() == null || !approveBillInfo.getTemplates().contains(templateId);
	}

	@Override
	protected boolean isLocked(FixSpreadLockContext context, MultiAreaManager area, Map<String, String> members,
			Map<String, CellDimMember> cellMembers) {
		return false;
	}

	public String getReportProcessId() {
		return reportProcessId;
	}

	public IFormView getView() {
		return view;
	}
}
