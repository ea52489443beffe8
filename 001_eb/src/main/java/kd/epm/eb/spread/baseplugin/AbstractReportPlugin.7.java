package kd.epm.eb.spread.baseplugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Base for spreadsheet report pages that handles attachments and notes on cells or templates,
 * status-bar text and dimension ordering.
 */
public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport,
		IQuickAnalyzeSupport, IReportFilterSupport,MainPage
{
	
	
	private static final Log log=LogFactory.getLog(AbstractReportPlugin.class);
	
	/**
	 * Opens the attachment form as a modal. For cell type the key is rebuilt from the selected
	 * cell's sorted dimension members and the passed membersKey is ignored; for other types the
	 * passed key is used as given.
	 */
	public void showAttchement(String membersKey, String callbackId, String type, Boolean readOnly)
	{
		String memberskey = "";
		if (AttachementTypeEnum.CELL.getValue().equals(type)){
			Map<String, String> memMap = getMemberMapByCell("");
			if (memMap == null || memMap.size() == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("选中单元格没有完整的维度组合，请检查。", "AbstractReportPlugin_17",
								"epm-eb-spread", new Object[0]));	
				return;
			}

			// Members are sorted before serialising so the same cell always yields the same JSON
			// string, which lookups and deletes compare against.
			memMap = AttachmentHelper.sortDimNumByKey(memMap);
			memberskey = SerializationUtils.toJsonString(memMap);
		}else{
			
			memberskey = membersKey;
		}
		
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("eb_reportattachment");
		
		Long modelId = 0L;
		Long templateId = 0L;
		Long dataSetId = 0L;
		modelId = this.getTemplateModel().getModelId();
		templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
		dataSetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
		
		// The report-process id comes from the page cache, so it reflects whichever report
		// instance last stored "current_report_id" on this page.
		Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
		Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
		Object pk = this.getAttachementPk(this.getTemplateModel().getModelId(), reportProcessId, memberskey, type);
		// Status codes from canEditAttachement: 1 editable, -3 editable during approval
		// adjustment, -1 completed or submitted, 0 instance missing. A form with no existing
		// record opens only for 1 or -3, so a new attachment can be created there.
		int canStatus = canEditAttachement(reportProcessId, approveBillId);
		if(pk != null){
			param.setPkId(pk);
		} else if(canStatus == 1 || canStatus == -3){
			//无附件信息，且可编辑状态
		} else {
			getView().showTipNotification(ResManager.loadKDString("没有附件信息", "AbstractReportPlugin_18", "epm-eb-spread", new Object[0]));	
			return;
		}
		
		Map<String, Object> params = new HashMap<String, Object>(8);
		param.setCustomParams(params);
		
		params.put("modelId", modelId);
		params.put("templateId", templateId);
		params.put("dataSetId", dataSetId);
		params.put("reportprocess", reportProcessId);
		params.put("processtype", this.getProcessType());
		params.put("memberskey", memberskey);
		params.put("type", type);
		params.put("readonly", readOnly);
		params.put("taskApproveBill", approveBillId);
		
		// The close callback goes to the plugin named in the page cache, or to the first
		// registered plugin when none is named.
		String plugin=(String) this.getPageCache().get("thisPluginNameKey");
		IFormPlugin formPlugin=getFormPlugin(plugin);
		log.info("showAttchement: formPlugin{} ,callbackId：{}", formPlugin, callbackId);
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, callbackId);
		param.setCloseCallBack(closeCallBack);
		param.setCaption(ResManager.loadKDString("附注及附件", "AbstractReportPlugin_19", "epm-eb-spread", new Object[0]));	
		// Cached so the callback handler can read which key the form was opened for.
		this.getPageCache().put("memberskey", memberskey);
		this.getView().showForm(param);
	}

	public Object getAttachementPk(long modelid, long reportProcessId, String memberskey, String type){
		Object pk = null;
		List<QFilter> filters = new ArrayList<QFilter>(16);
		filters.add(new QFilter("type", "=", type));
		if(AttachementTypeEnum.CELL.getValue().equals(type)){
			// Cell attachments are scoped to the whole model and identified only by memberskey,
			// while template attachments are scoped to one report process.
			filters.add(new QFilter("modelid", "=", modelid));
		} else {
			filters.add(new QFilter("reportprocess", "=", reportProcessId));
		}
		
		DynamicObjectCollection doc = QueryServiceHelper.query(
				"eb_reportattachment", "id,memberskey", filters.toArray(new QFilter[filters.size()]), "modifytime desc");
		if(doc != null && doc.size() > 0){
			// Rows are ordered by modifytime descending, so the most recently modified record
			// whose memberskey contains the given key wins. This is a substring test, not
			// equality; an empty key matches every non-null row.
			Optional<DynamicObject> first = doc.stream().filter(e->e.getString("memberskey")!=null&&e.getString("memberskey").contains(memberskey)).findFirst();
			if (first.isPresent()){
				DynamicObject dynamicObject = first.get();
				pk = dynamicObject.getLong("id");
			}
		}
		return pk;
	}
	
	/**
	 * Collects a serialised key and a row-to-column map for every selected cell that has a full
	 * dimension combination, caches both, and asks for confirmation. The actual delete runs in the
	 * "callback_delete_cell_attachement" handler.
	 */
	@Override
	public void deleteAttchement(Object args){
		this.getProcessId();
		Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
		int startRow=getSpreadSelector().getStartRow();
		int startCol=getSpreadSelector().getStartCol();
		int endRow=getSpreadSelector().getEndRow();
		int endCol=getSpreadSelector().getEndCol();
		List<String> membersKeyMapList = new ArrayList<String>(16);
		List<Map<String, String>> rangeList = new ArrayList<Map<String,String>>(16);
		// Start and end bounds are inclusive. Cells without a complete member map are skipped
		// silently; only an empty result stops the action.
		for(int i=startRow;i<=endRow;i++){
			for(int j=startCol;j<=endCol;j++){
				Map<String, String> memberMapByCell = getMemberMapByCell(i, j);
				if (memberMapByCell == null || memberMapByCell.size() == 0) {
					continue;
				}
				Map<String, String> stringStringMap = AttachmentHelper.sortDimNumByKey(memberMapByCell);
				membersKeyMapList.add(SerializationUtils.toJsonString(stringStringMap));
				// Each map holds exactly one entry, row index to column index, e.g. {"3":"5"} for
				// row 3, column 5.
				HashMap<String, String> rangeMap = new HashMap<>(1);
				rangeMap.put(String.valueOf(i),String.valueOf(j));
				rangeList.add(rangeMap);
			}
		}
		
		if (CollectionUtils.isEmpty(membersKeyMapList)) {
			getView().showTipNotification(
					ResManager.loadKDString("选中单元格没有完整的维度组合，请检查。", "AbstractReportPlugin_17",
							"epm-eb-spread", new Object[0]));
			return;
		}

		Boolean canDel = canDelAttachement(reportProcessId);
		if(!canDel){
			getView().showTipNotification(ResManager.loadKDString("该报表实例已提交，不允许删除附件。", "AbstractReportPlugin_22", "epm-eb-spread", new Object[0]));
			return;
		}
		
		String pointStr = getSpreadSelector().getStartPosition();
		if (StringUtils.isEmpty(pointStr)){
			return;
		}
		
		String plugin=(String) this.getPageCache().get("thisPluginNameKey");
		IFormPlugin formPlugin=getFormPlugin(plugin);
		// With no plugin resolved, nothing is cached and no confirmation appears.
		if(formPlugin!=null){
			String confirmStr = ResManager.loadKDString("是否要删除单元的附件和描述，删除后数据将无法恢复，请确认。", "AbstractReportPlugin_23",
					"epm-eb-spread", new Object[0]);
			
			this.getView().getPageCache().put("ContextMenuItems_Del_CellAttachement", SerializationUtils.toJsonString(membersKeyMapList));
			this.getView().getPageCache().put("ContextMenuItems_Del_CellAttachement_Range", SerializationUtils.toJsonString(rangeList));
			this.getView().showConfirm(confirmStr, MessageBoxOptions.YesNo,
				new ConfirmCallBackListener("callback_delete_cell_attachement", formPlugin));
		}
	}

	private IFormPlugin getFormPlugin(String pluginName) {
		IFormPlugin plugin = null;
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
		if(StringUtils.isNotEmpty(pluginName)){
			// When a name is given but no proxy service exists, this dereferences null; only the
			// fallback branch checks the proxy.
			plugin = pluginProxy.getPlugin(pluginName);
		}else if(pluginProxy!=null&&pluginProxy.getPlugIns().size()>0){
			plugin=(IFormPlugin) pluginProxy.getPlugIns().get(0);
		}
		log.info("abstractreport_getFormPlugin:"+pluginName);
		return plugin;
	}


	/**
	 * Deletes every matching record, not only the newest, using the same substring rule as
	 * getAttachementPk. Returns the count deleted, or 0 when nothing matched.
	 */
	public int doDeleteAttchement(String memberskey, String type)
	{
		List<QFilter> filters = new ArrayList<QFilter>(8);
		if(AttachementTypeEnum.CELL.getValue().equals(type)){
			filters.add(new QFilter("modelid", "=", this.getTemplateModel().getModelId()));
		} else {
			filters.add(new QFilter("reportprocess", "=", this.getProcessId()));
		}
		filters.add(new QFilter("type", "=", type));
		DynamicObjectCollection doc = QueryServiceHelper.query(
				"eb_reportattachment", "id,memberskey", filters.toArray(new QFilter[filters.size()]));
		if(doc != null && doc.size() > 0){
			Set<Object> pks = doc.stream()
					.filter(e->e.getString("memberskey") != null && e.getString("memberskey").contains(memberskey))
					.map(d->d.getLong("id")).collect(Collectors.toSet());
			if(pks != null && pks.size() > 0){
				return DeleteServiceHelper.delete("eb_reportattachment",
						new QFilter[]{new QFilter("id", "in", pks)});
			}
		}
		return 0;
	}


	/**
	 * Unlike doDeleteAttchement, this matches memberskey by exact equality against the list
	 * entries.
	 */
	public int batchDeleteAttchement(List<String> memberskeyList, String type) {
		List<QFilter> filters = new ArrayList<QFilter>(8);
		if(AttachementTypeEnum.CELL.getValue().equals(type)){
			filters.add(new QFilter("modelid", "=", this.getTemplateModel().getModelId()));
		} else {
			filters.add(new QFilter("reportprocess", "=", this.getProcessId()));
		}
		filters.add(new QFilter("type", "=", type));
		DynamicObjectCollection doc = QueryServiceHelper.query(
				"eb_reportattachment", "id,memberskey", filters.toArray(new QFilter[filters.size()]));
		if(doc != null && doc.size() > 0){
			Set<Long> pks = doc.stream()
					.filter(e->e.getString("memberskey") != null && memberskeyList.contains(e.getString("memberskey")))
					.map(d->d.getLong("id")).collect(Collectors.toSet());
			if(pks != null && pks.size() > 0){
				return DeleteServiceHelper.delete("eb_reportattachment",
						new QFilter[]{new QFilter("id", "in", pks)});
			}
		}
		return 0;
	}

	public DynamicObject getTaskProcessStatus(long taskProId){
		DynamicObject taskProDy = null;
		List<QFilter> filters = new ArrayList<QFilter>(1);
		filters.add(new QFilter("id", "=", taskProId));
		taskProDy = QueryServiceHelper.queryOne(
				"eb_taskprocess", "state,executor", filters.toArray(new QFilter[filters.size()]));
		return taskProDy;
	}
	
	public int canEditAttachement(long reportProcessId){
		Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(this.getView());
		return canEditAttachement(reportProcessId, approveBillId);
	}
	
	/**
	 * 附件编辑状态：1 可编辑，-3 审批调整中可编辑，-1 已完成/提交，0 实例不存在
	 */
	public int canEditAttachement(Long reportProcessId, Long approveBillId){
		int status = 1;
		Long modelId = (Long) CommonServiceHelper.getValueFromDB("eb_reportprocess", "model", "id", new Object[]{reportProcessId});
		
		// A report process with no model row is treated as nonexistent.
		if (isEmpty(modelId))
		{
			return 0;
		}
		
		String statusFlag = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId, approveBillId);
		//若已完成，不可编辑
		if(BgTaskStateEnum.UNDERWAY.getNumber().equals(statusFlag) || BgTaskStateEnum.COMPLETED.getNumber().equals(statusFlag) || isReportQuery()){
			//审批调整下调整过程中可编辑
			boolean approveEdit = ApproveAdjustUtils.getInstance().approveAdjust(modelId,reportProcessId, getView(),approveBillId, false);
			if (BgTaskStateEnum.UNDERWAY.getNumber().equals(statusFlag) && approveEdit) {
				status = -3;
			} else {
				status = -1;//已完成/提交状态
			}
			
		}
		
		return status;
	}

	/**
	 * Only -1 and 0 block deletion here; -3 allows it. The -2 branch cannot be reached from the
	 * canEditAttachement shown, which never returns -2.
	 */
	public Boolean canDelAttachement(long reportProcessId){
		int canStatus = canEditAttachement(reportProcessId);
		if(canStatus == -1){
			this.getView().showMessage(ResManager.loadKDString("该报表已提交，不允许删除。", "AbstractReportPlugin_24",
					"epm-eb-spread", new Object[0]));
			return false;
		} else if(canStatus == -2){
			this.getView().showMessage(ResManager.loadKDString("当前用户为非分配人，不允许删除。", "AbstractReportPlugin_25",
					"epm-eb-spread", new Object[0]));
			return false;
		} else if(canStatus == 0){
			this.getView().showMessage(ResManager.loadKDString("当前实例不存在。", "AbstractReportPlugin_26",
					"epm-eb-spread", new Object[0]));
			return false;
		}
		
		return true;
	}
		
	/**
	 * For example, process 42 gives "42_TaskProAttachementCacheKey". A null id gives
	 * "null_TaskProAttachementCacheKey", so the key is never empty.
	 */
	public String getTaskProAttachementCacheKey(Long reportProcessId) {
		return String.format("%s_TaskProAttachementCacheKey", reportProcessId);
	}
	
	public String getAttachementStatus(Long taskProId) {
		String cacheKey = getTaskProAttachementCacheKey(taskProId);
		String content = "";
		if(!StringUtils.isEmpty(cacheKey)) {
			content = this.getPageCache().get(cacheKey);
		}
		return content;
	}
	public void setStatusBarContent(String status, String cellMsg, String convertStatus){
		// Report-type pages read the process id from the page cache; other process types use
		// getProcessId().
		Long processId = ProcessTypeEnum.REPORT.getNumber().equals(getProcessType()) ? IDUtils.toLong(this.getPageCache().get("current_report_id")) : getProcessId();
		String attachementContent =getAttachementStatus(processId);
		setStatusBarContent(attachementContent, status, cellMsg, convertStatus);
	}
	
	/**
	 * 状态栏信息设置
	 * @param attachementContent
	 * @param status
	 * @param cellMsg
	 * @param convertStatus
	 */
	public void setStatusBarContent(String attachementContent, String status, String cellMsg, String convertStatus){
		// getDataUnit() must return an integer string, otherwise parseInt throws.
		String unit=ResManager.loadResFormat("单位：%1", "AbstractReportPlugin_34", "epm-eb-spread", new Object[] { ReportHelper.getDataUnitName(Integer.parseInt(getDataUnit())) });
 		this.getspreadContainer().setDisplayContent(attachementContent, status, cellMsg, convertStatus, unit);
	}
	
	/**
	 * Sets the "has attachment" or "no attachment" text for template-type attachments of this
	 * process, caches it under the process key, and refreshes the status bar with blank status
	 * fields.
	 */
	public void setTaskAttachementTag(long reportProcessId, String membersKey){
		
		List<QFilter> filters = new ArrayList<QFilter>(8);
		filters.add(new QFilter("modelid", "=", this.getModelCacheHelper().getModelobj().getId()));
		filters.add(new QFilter("reportprocess", "=", reportProcessId));
		filters.add(new QFilter("type", "=", AttachementTypeEnum.TEMPLATE.getValue()));
		boolean isShowAttachememt = false;
		DynamicObjectCollection doc = QueryServiceHelper.query(
				"eb_reportattachment", "memberskey", filters.toArray(new QFilter[filters.size()]));
		if(doc != null && !doc.isEmpty()){
			isShowAttachememt = doc.stream()
					.anyMatch(e->e.getString("memberskey") != null && e.getString("memberskey").contains(membersKey));
		}
		String attacheCacheKey = getTaskProAttachementCacheKey(reportProcessId);
	    String content=isShowAttachememt?ResManager.loadKDString("有附件", "AbstractReportPlugin_27",
				"epm-eb-spread", new Object[0]):ResManager.loadKDString("无附件", "AbstractReportPlugin_28",
						"epm-eb-spread", new Object[0]);
		this.getPageCache().put(attacheCacheKey, content);
		setStatusBarContent(content, "", "", "");
	}
	
	/**
	 * Numbers dimensions from 1 in the iteration order of the spread manager's map, e.g. three
	 * dimensions map to 1, 2, 3. The one-element array lets the lambda increment the counter.
	 */
	public Map<String,Integer> getDimIndex(){
		Map<String, Set<String>> alldimensionWithMembers = getSpreadManager().getAlldimensionWithMembers();
		int[] index = {1};
		Map<String,Integer> dimindexs=new LinkedHashMap<String, Integer>(16);
		alldimensionWithMembers.forEach((key,value)->{
			dimindexs.put(key, index[0]);
			index[0]++;
		});
		
		return dimindexs;
	}
	
}
