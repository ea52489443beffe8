package kd.epm.eb.spread.baseplugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.spread.analyze.IQuickAnalyzeSupport;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.listener.IReportFilterSupport;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractReportPlugin extends AbstractSpreadPlugin implements ISpreadRightClickSupport, IQuickAnalyzeSupport, IReportFilterSupport, MainPage {
	private static final Log log = LogFactory.getLog(AbstractReportPlugin.class);

	/**
	 * 跳转到数据更新页面
	 */
	protected void visitDataUpdatePage(FormShowParameter parameter) {
		IFormView formView = this.getView();

		parameter.setCustomParam("isFormBegin", "bgm_collectionexecutedata");
		parameter.setCustomParam("formid", "bgm_collectionexecutedata");
		parameter.setFormId("bgm_collectionexecutedata");
		// The page id joins the target form id and the current page id, so each calling page gets
		// its own data update page.
		parameter.setPageId(kd.bos.dataentity.utils.StringUtils.join(new String[]{parameter.getFormId(), "_", formView.getPageId()}));
		parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setParentPageId(this.getView().getPageId());
		// The model id goes into the page cache before the form opens.
		this.getPageCache().put("model", this.getTemplateModel().getModelId().toString());
		formView.showForm(parameter);

	}

	/**
	 * 搜集成员
	 *
	 * @return 目标维度在维度列表中的位置，未找到时为 -1
	 */
	protected int collectRowOrColDims(Set<String> entitys, List<String> dims, List<List<CellDimMember>> members, String targetDim) {
		if (dims == null || members == null) {
			return -1;
		}
		// If targetDim is not among dims, nothing is collected and -1 is returned. Rows shorter
		// than the target index or holding a null member at that index are skipped.
		int indexOf = dims.indexOf(targetDim);
		if (indexOf > -1) {
			for (List<CellDimMember> memberList : members) {
				if (memberList != null && memberList.size() > indexOf) {
					CellDimMember dimMember = memberList.get(indexOf);
					if (dimMember == null) continue;
					entitys.add(dimMember.getDimMemberNumber());
				}
			}
		}
		return indexOf;
	}

	/**
	 * 从会计期间维度树上加载所有的基层节点
	 *
	 * @param periodLeafMap 用于存放结果
	 * @param roots         维度树的顶节点集合
	 */
	protected void loadAllLeafMember(Map<Double, Long> periodLeafMap, List<Member> roots) {
		// Breadth-first walk over the period tree; only leaves are stored, and a later leaf with
		// the same period key replaces the earlier id.
		Queue<Member> queue = new LinkedList<>();
		queue.addAll(roots);
		while (!queue.isEmpty()) {
			Member poll = queue.poll();
			if (poll == null) {
				continue;
			}
			if (poll.isLeaf()) {
				double periodKey = getPeriodKey(poll.getNumber());
				// A key of 0 marks a number that could not be parsed, so that leaf is skipped
				// rather than stored under key 0.
				if ((int) periodKey == 0) {
					continue;
				}
				periodLeafMap.put(periodKey, poll.getId());
			} else {
				queue.addAll(poll.getChildren());
			}
		}
	}

	/**
	 * 从成员标识（如 FY2023.M01）获取期间键值
	 */
	private double getPeriodKey(String memberNumber) {
		if (kd.bos.dataentity.utils.StringUtils.isBlank(memberNumber))
			return 0d;
		int yearIndex = 0;
		int monthIndex = 1;
		String yearPre = "FY";
		String monthPre = "M";
		String[] split = memberNumber.split("\\.");
		if (split == null || split.length != 2)
			return 0d;
		// Expects "FY<year>.M<month>"; both prefixes are cut by length only, not checked. Example:
		// "FY2023.M01" gives 2023.01, so keys sort by year, then by month.
		String year = split[yearIndex].substring(yearPre.length());
		String month = split[monthIndex].substring(monthPre.length());
		// A part that is not numeric after its prefix makes parseDouble throw
		// NumberFormatException; only blank input or a dot count other than one yields 0.
		return Double.parseDouble(String.join(".", year, month));
	}

	protected IFormPlugin parentPlugin;

	public IFormPlugin getParentPlugin() {
		return parentPlugin;
	}

	public void setParentPlugin(IFormPlugin parentPlugin) {
		this.parentPlugin = parentPlugin;
	}

	@Override
	public void virtualModelCallBack(Object dataInfo) {

	}

	protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
		OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.Report));
	}

	// 版本对比标记的颜色
	private String versionRemarkColor = null;

	//获取版本对比结果的颜色
	public String getVersionRemarkColor() {
		// The color is looked up first in the page cache and then from the model setting, and is
		// kept in the field after the first call.
		if (versionRemarkColor == null)
			versionRemarkColor = getView().getPageCache().get("versionRemarkColor");
		if (versionRemarkColor == null)
			versionRemarkColor = CommonUtils.getVersionContrastColor(getModelId());
		return versionRemarkColor;
	}

	// 根据版本差异比较性效果更新颜色
	public void updateCellColorByVersionConstrast(VersionConstrastCheckDto versionContrastResult, boolean isFirstLoad) {
		// Only the first load caches the result it was given; later calls ignore the argument and
		// read the cached copy, which may be null.
		if (isFirstLoad) {
			//放入缓存中
			cacheVersionConstrastResult(versionContrastResult);
		} else {//从缓存中获取
			versionContrastResult = getVersionConstrastResultFromCache();
		}
		// Previous version marks are cleared before new ones are drawn, so the cells marked always
		// match the current result.
		removeRemarkCol("remarkColVc", true);
		Map<String, List<CellArea>> allNeedUpdateCellArea = new HashMap<>(1);
		//获取需要更新的单元格区域
		List<CellArea> needUpdateCellArea = getNeedUpdateCellArea(versionContrastResult);
		if (needUpdateCellArea != null && !needUpdateCellArea.isEmpty())
			allNeedUpdateCellArea.put(getVersionRemarkColor(), needUpdateCellArea);
		updateCellColorByPosition(allNeedUpdateCellArea, "remarkColVc");
	}

	//判断页面视图维度和版本对比的维度和一致
	private boolean checkViewMember(VersionConstrastCheckDto versionConstrastCheckDto) {
		if (versionConstrastCheckDto == null) {
			return false;
		}
		try {
			Map<String, String> viewDimMap = new HashMap<>(10);
			if (this.getSpreadManager() != null && this.getSpreadManager().getPageViewDims() != null) {
				for (Map.Entry<String, PageViewDimMember> entry : this.getSpreadManager().getPageViewDims().entrySet()) {
					viewDimMap.put(entry.getKey(), entry.getValue().getNumber());
				}
			}
			Map<String, String> dimM = versionConstrastCheckDto.getDefaultDimMember();
			if (dimM == null) {
				dimM = new HashMap<>(1);
			}
			// The result applies only when its default dimension members exactly equal the page
			// view members; one extra or differing dimension disables the marking.
			if (dimM.equals(viewDimMap)) {
				return true;
			}
		} catch (Throwable throwable) {
			return false;
		}
		return false;
	}

	/**
	 * 获取需要更新的单元格区域
	 */
	protected List<CellArea> getNeedUpdateCellArea(VersionConstrastCheckDto versionConstrastCheckDto) {
		List<CellArea> needUpdateCellArea = new ArrayList<>(10);
		if (this.getSpreadManager() == null)
			return needUpdateCellArea;

		List<MultiAreaManager> multiAreaManagers = this.getSpreadManager().getMultiAreaManager();

		try {
			if (versionConstrastCheckDto != null && versionConstrastCheckDto.getRoot() != null && !versionConstrastCheckDto.isEmpty()) {
				if (!checkViewMember(versionConstrastCheckDto)) {
					return needUpdateCellArea;
				}
				List<VersionConstrastNode> leafNodes = versionConstrastCheckDto.getRoot().getLeafNodes();
				for (VersionConstrastNode leafNode : leafNodes) {
					if (leafNode.getPoints() != null) {
						for (java.awt.Point p : leafNode.getPoints()) {
							// Points with a negative coordinate have no cell on the sheet. The
							// point's x is the column and y is the row, hence the swapped order in
							// CellArea.
							if (p.x < 0 || p.y < 0)
								continue;
							needUpdateCellArea.add(new CellArea(p.y, p.x, 1, 1));
						}
					}
				}
			}
			// The float rows come from a show parameter keyed per process id; without it only the
			// point-based cells are returned.
			String frs = (String) this.getView().getFormShowParameter().getCustomParam("reportfloatrows" + getProcessId());

			if (StringUtils.isEmpty(frs)) {
				return needUpdateCellArea;
			}

			Set<String> floatrows = JSONUtils.parse(frs, HashSet.class);

			// Float row marking is skipped once "hasQueryVersionConstrast" is "true" in the page
			// cache.
			if (floatrows == null || floatrows.isEmpty() || "true".equals(getPageCache().get("hasQueryVersionConstrast"))) {
				return needUpdateCellArea;
			}

			StringBuilder key = new StringBuilder();

			List<String> floatDims = new ArrayList<>(16);

			//固定表的数据区最大行
			int fixMaxRowCount = 0;
			if (this.getSpreadManager() instanceof FixSpreadManager) {
				// YEnd is the last data row index, so adding 1 turns it into a row count that
				// bounds the scan below.
				fixMaxRowCount = ((FixSpreadManager) this.getSpreadManager()).getValueStartEnds().getYEnd() + 1;
			}
			boolean isFirst = true;
			Map<String,String> dimNumbers = new HashMap<>(16);
			for (IMultiAreaSetting multiAreaSetting : this.getTemplateModel().getAreaRanges()) {
				String areaIndex = multiAreaSetting.getAreaRangeStart();//获取多区域节点的key，如0_0
				//纵向浮动

				if (multiAreaSetting.getFloatOnWhere() == 0 && multiAreaSetting.getFloatInfos() != null && !multiAreaSetting.getFloatInfos().isEmpty()) {
					MultiAreaManager multiAreaManager = multiAreaManagers.stream().filter(e -> e.getAreaIndex().equals(areaIndex))
							.findFirst().get();
					if (multiAreaManager == null) {
						continue;
					}
					//多分区最大行
					ISheet sheet = multiAreaManager.getData().getDataSheet();

					int maxRowCount = Math.max(sheet.getMaxRowCount(), fixMaxRowCount);
					//分区的行数
					int rowSize = multiAreaManager.getRowpartitionDimMems().size();
					int row_start = multiAreaManager.getValueAreaStart().getRow_start();
					int col_start = multiAreaManager.getValueAreaStart().getCol_start();

					for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {

						//动态维度
						floatDims.clear();

						for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
							if (!rowColDimensionEntry.isFloat()) {
								continue;
							}
							floatDims.add(rowColDimensionEntry.getDimension().getNumber());
						}
						if (floatDims.isEmpty()) {
							continue;
						}
						log.info("getNeedUpdateCellArea-floatDims:" + JSONUtils.toString(floatDims));
						//多区域中浮动区域的起始行
						for (int y = floatInfo.getRow_offset(); y <= maxRowCount; y++) {
							int row = y - row_start;//多区域中浮动区域中，从0开始的行索引
							AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(y, col_start + floatInfo.getCol_offset());
							if (areaInfo != null)
								row = areaInfo.getRelativerow();
							if (row < 0 || row > rowSize - 1)
								continue;

							if (sheet.getTable().size() <= row)
								continue;
							List<ECell> rowCells = sheet.getTable().get(row);
							if (rowCells == null || rowCells.size() == 0)
								continue;
							boolean hasFloat = false;
							for (ECell temp : rowCells) {
								if (temp != null && temp.isFloatCell()) {
									hasFloat = true;
									break;
								}
							}
							if (hasFloat) {
								//动态位置找到
								List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
								if (row_dimMembers == null || row_dimMembers.isEmpty()) {
									continue;
								}

								//重新设置dimNumbers
								dimNumbers.clear();
								for (int d = 0; d < multiAreaManager.getRowpartitionDims().size(); d++) {
									// Any missing member makes the whole row unusable, so the map
									// is emptied and the row skipped instead of building a partial
									// key.
									if(row_dimMembers.get(d) == null || StringUtils.isEmpty(row_dimMembers.get(d).getDimMemberNumber())) {
										dimNumbers.clear();
										break;
									}
									dimNumbers.put(multiAreaManager.getRowpartitionDims().get(d), row_dimMembers.get(d).getDimMemberNumber());
								}
								if(dimNumbers.isEmpty()){
									continue;
								}
								// The key has the form "areaIndex!dim_member!dim_member" in float
								// dimension order and must match the float row strings exactly.
								key.setLength(0);
								key.append(areaIndex);
								for (String dimNumber : floatDims) {
									key.append("!").append(dimNumber).append("_").append(dimNumbers.get(dimNumber));
								}
								if (floatrows.contains(key.toString())) {
									CellArea area = new CellArea(y, multiAreaManager.getAreaRange().getX_start(), 1, multiAreaManager.getAreaRange().getXEnd() - multiAreaManager.getAreaRange().getXStart() + 1);
									String isFirstLoad = getPageCache().get("isFirstLoadByVc");
									// Only the first matched row is selected, and only once per
									// page, because "isFirstLoadByVc" stays set in the page cache
									// afterwards.
									if (isFirst && StringUtils.isEmpty(isFirstLoad)) {
										getspreadContainer().setSelections(area, true);
										getPageCache().put("isFirstLoadByVc", "true");
										isFirst = false;
									}
									needUpdateCellArea.add(area);
								}
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			log.error(ex);
			CommonServiceHelper.dealExceptionNoShowForm(getView(), "getNeedell", ex);
		}

		return needUpdateCellArea;
	}

	protected VersionConstrastCheckDto getVersionConstrastResultFromCache() {
		String cacheKey = "versionConstrastResult" + getProcessId();
		String value = this.getView().getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(value)) {
			return null;
		} else {
			return JSONUtils.parse(CommonShowDetail.unCompressDetail(value), VersionConstrastCheckDto.class);
		}
	}

	private void cacheVersionConstrastResult(VersionConstrastCheckDto versionConstrastResult) {
		String cacheKey = "versionConstrastResult" + getProcessId();
		if (versionConstrastResult == null)
			this.getView().getPageCache().remove(cacheKey);
		else
			this.getView().getPageCache().put(cacheKey, CommonShowDetail.compressDetail(versionConstrastResult));
	}

	/**
	 * 清空版本对比结果
	 */
	public void clearVersionConstrastResult() {
		if (getView().getPageCache() == null)
			return;

		List<String> removekeys = new ArrayList<>(10);
		for (String key : getView().getPageCache().getAll().keySet()) {
			if (key != null && key.startsWith("versionConstrastResult")) {
				removekeys.add(key);
			}
		}
		if (!removekeys.isEmpty()) {
			removeRemarkCol("remarkColVc", true);
			getPageCache().batchRemove(removekeys);
		}
	}

	/**
	 * 根据检查结果，更新颜色
	 * @param examineCheckReportV1List 检查结果，为空时从缓存获取
	 * @param examineNoPassSignColor 检查项到标记颜色的映射，为空时从缓存获取
	 */
	public void updateCellColorByExamineCheckResult(List<ExamineCheckReportV1> examineCheckReportV1List,
													Map<String, String> examineNoPassSignColor) {

		//数据入参
		if (CollectionUtils.isNotEmpty(examineCheckReportV1List) && MapUtils.isNotEmpty(examineNoPassSignColor)) {
			cacheExamineCheckResult(examineCheckReportV1List, examineNoPassSignColor);
		} else { //查缓存
			kd.epm.eb.common.ebcommon.common.Pair<List<ExamineCheckReportV1>, Map<String,String>> cache = getExamineCheckResultFromCache();
			examineCheckReportV1List = cache.p1;
			examineNoPassSignColor = cache.p2;
		}

		// An empty result list or an empty color map, passed in or cached, leaves the cells
		// unchanged.
		if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty() || examineNoPassSignColor.size() == 0) {
			return;
		}

		//颜色->区域map
		Map<String, List<CellArea>> examineToNeedUpdateCellArea = new HashMap<>(examineNoPassSignColor.size());
		for (ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
			//不检查的，检查通过的不标记
			if (examineCheckReportV1.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoExamine
					|| examineCheckReportV1.getExamineCheckResultEnum() == ExamineCheckResultEnum.Pass) {
				continue;
			}

			List<ExamineCheckMemGroup> noPassMemberGroups = ExamineReportUtils.getNoPassMemberGroupV1(examineCheckReportV1);
			//收集不通过的区域
			for (ExamineCheckMemGroup noPassMemberGroup : noPassMemberGroups) {
				if (noPassMemberGroup.getDimNums() == null || noPassMemberGroup.getDimNums().length == 0 || noPassMemberGroup.getMemberKeys().size() == 0) {
					continue;
				}

				Set<MembersKey> membersKeySet = noPassMemberGroup.getMemberKeys()
						.stream().map(MembersKey::of)
						.collect(Collectors.toSet());
				Map<MembersKey, List<ECell>> cellMap = getCellByMemberMap(noPassMemberGroup.getDimIndex(), membersKeySet);

				//不通过的区域
				List<CellArea> needUpdateCellArea = new ArrayList<>(100);
				for (MembersKey membersKey : membersKeySet) {
					List<ECell> cellList = cellMap.get(membersKey);
					if (CollectionUtils.isNotEmpty(cellList)) {
						// 统计前100个，多了忽略
						for (ECell eCell : cellList) {
							// At most 100 cells are marked per member group; the tip is shown and
							// the rest of that member's cells are dropped, while later members of
							// the same group can still each reach the check.
							if (needUpdateCellArea.size() > 99) {
								getView().showTipNotification(ResManager.loadKDString("仅支持前100个进行标记。了解更多详情，请查看检查报告。", "DynamicReportProcess_39", "epm-eb-formplugin"), 5000);
								break;
							}
							needUpdateCellArea.add(new CellArea(eCell.getRow(), eCell.getCol(), 1, 1));
						}
					}
				}

				//记录当前检查的结果中，表页中，不满足检查的区域
				String color = examineNoPassSignColor.get(noPassMemberGroup.getExamineNumber());
				List<CellArea> cellAreas = examineToNeedUpdateCellArea.computeIfAbsent(color, k-> new ArrayList<>(16));
				cellAreas.addAll(needUpdateCellArea);
			}
		}

		// All collected areas are drawn under the "remarkColpr" mark, keyed by color.
		updateCellColorByPosition(examineToNeedUpdateCellArea, "remarkColpr");
	}



	private void cacheExamineCheckResult(List<ExamineCheckReportV1> examineCheckReportV1List, Map<String, String> examineNoPassSignColor) {
		String resultKey = "examineCheckResult" + getProcessId();
		// The results and the color map are stored under separate per-process keys and are read
		// back together in getExamineCheckResultFromCache.
		this.getView().getPageCache().put(resultKey, SerializationUtils.serializeToBase64(examineCheckReportV1List));

		String signKey = "examineSignColor" + getProcessId();
		this.getView().getPageCache().put(signKey, SerializationUtils.serializeToBase64(examineNoPassSignColor));


	}

	private kd.epm.eb.common.ebcommon.common.Pair<List<ExamineCheckReportV1>, Map<String,String>> getExamineCheckResultFromCache() {
		// Empty defaults let callers treat a missing cache entry as having nothing to mark.
		List<ExamineCheckReportV1> examineCheckReportV1List = Collections.emptyList();
		Map<String,String> examineNoPassSignColor = Collections.emptyMap();

		String resultKey = "examineCheckResult" + getProcessId();
		String resultCache = this.getView().getPageCache().get(resultKey);
		if (StringUtils.isNotEmpty(resultCache)) {
			examineCheckReportV1List = (List<ExamineCheckReportV1>) SerializationUtils.deSerializeFromBase64(resultCache);
		}

		String signKey = "examineSignColor" + getProcessId();
		String signCache = this.getView().getPageCache().get(signKey);
		if (StringUtils.isNotEmpty(signCache)) {
			examineNoPassSignColor =(Map<String,String>) SerializationUtils.deSerializeFromBase64(signCache);
		}
		return kd.epm.eb.common.ebcommon.common.Pair.onePair(examineCheckReportV1List, examineNoPassSignColor);
	}
}
