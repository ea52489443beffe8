/*
 * Builds the in-memory model of one template area. From an area setting it reads the row and
 * column header cells and resolves each one to a dimension member through the model cache. It
 * records those members per data row and per data column in rowpartitionDimMems and
 * colpartitionDimMems. It also copies float, property and locked cells into a separate data sheet
 * held by AreaDataInfo. build must run first: it fills the header lists, the page view dims and
 * the spread manager's shared dimension-to-members map, and the later lookups
 * (getRowpartitionDimMemsByRow, getValueAreaStart, getScopeCell, getAreaInfo) read that state;
 * resolveScopeFuzzySearch expands a float entry's member scopes into a filtered, size-limited
 * candidate list.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds the state of one area: build fills it, the getters and lookups below read it, and
 * AreaDataInfo.insertRow and insertColumn keep the pending delete and update keys in step with
 * edits to the data sheet.
 */
public class MultiAreaManager {

	private static final int FLOATF7STYLE_SIZE = 15;

	/**
	 * Whole area range in sheet coordinates; getValueAreaStart adds the start offsets to its X and
	 * Y start, and getValueArea uses its X and Y end.
	 */
	private RangeModel areaRange;

	/**
	 * Offset of the area content written as "col:row"; getValueAreaStart reads index 0 as the
	 * column and index 1 as the row, so it must hold two integers separated by a colon.
	 */
	private String startpoint;

	private String areaIndex;

	/**
	 * Hidden viewpoint dimension number mapped to its member, filled by
	 * buildHidedimsIntoAllDimension.
	 */
	private Map<String, PageViewDimMember> areaPageViewDims = new HashMap<>();

	/**
	 * One entry per data column, counted from the first column after the row header. Each entry
	 * holds the column-header members indexed by header position: property positions hold a
	 * property marker, and unmatched positions hold null.
	 */
	private List<List<CellDimMember>> colpartitionDimMems = new SPArrayList<>(50);

	private List<String> colpartitionDims = new ArrayList<>();

	/**
	 * Row counterpart of colpartitionDimMems; index 0 is the first row below the column header
	 * rows.
	 */
	private List<List<CellDimMember>> rowpartitionDimMems = new SPArrayList<>(100);

	private List<String> rowpartitionDims = new ArrayList<>();

	private AreaDataInfo data;

	/**
	 * Keys of the form "row&col", shifted by AreaDataInfo when a row or column is inserted at or
	 * before them.
	 */
	private Set<String> toDeleteData = new HashSet<>();

	/**
	 * Row numbers stored as strings; only a row insertion shifts them.
	 */
	private Set<String> updatedData = new HashSet<>();

	/**
	 * 0 when the float runs along rows and 1 when it runs along columns; stays -1 until build
	 * copies it from the setting, and then no header offset is applied on either axis.
	 */
	private int floatonWhere = -1;

	private IEbSpreadManager ebSpreadManager;

	private IModelCacheHelper modelCacheHelper;

	private Map<String, List<PropertyObj>> dimPropertys = new HashMap<>();

	private boolean userStyle = false;

	private boolean hasCellHyperLinkInfo = false;

	private List<IHeaderInfo> rowHeaders = null;

	private List<IHeaderInfo> colHeaders = null;

	private FixReportRowSeqDto fixReportRowSeqDto;

	private ITemplateModel templateModel;

	private static Log log = LogFactory.getLog(MultiAreaManager.class);

	/**
	 * Set from the last float dimension entry seen by initFloatCellInManager and kept between
	 * calls, so later placeholder cells also get the flag until another entry resets it.
	 */
	private boolean isQuickAddNew;

	private static FixReportTotalTitleFormatDto fixReportTotalTitleFormatDto;

	public MultiAreaManager() {
		super();
	}

	public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
		this.ebSpreadManager = ebSpreadManager;
	}

	public IEbSpreadManager getEbSpreadManager() {
		return ebSpreadManager;
	}

	public ITemplateModel getTemplateModel() {
		return templateModel;
	}

	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	/**
	 * Template number used in missing-member reports; it is empty when no template model is set.
	 */
	private String getTemplateNum() {
		return this.templateModel == null ? "" : this.templateModel.getTemplateBaseInfo().getNumber();
	}

	public RangeModel getAreaRange() {
		return areaRange;
	}

	public void setAreaRange(RangeModel areaRange) {
		this.areaRange = areaRange;
	}

	public String getAreaIndex() {
		return areaIndex;
	}

	public void setAreaIndex(String areaIndex) {
		this.areaIndex = areaIndex;
	}

	/**
	 * @return the colpartitionDimMems
	 */
	public List<List<CellDimMember>> getColpartitionDimMems() {
		return colpartitionDimMems;
	}

	/**
	 * @return the colpartitionDims
	 */
	public List<String> getColpartitionDims() {
		return colpartitionDims;
	}

	public void setColpartitionDims(List<String> colpartitionDims) {
		this.colpartitionDims = colpartitionDims;
	}

	public void setRowpartitionDims(List<String> rowpartitionDims) {
		this.rowpartitionDims = rowpartitionDims;
	}

	/**
	 * @return the rowpartitionDimMems
	 */
	public List<List<CellDimMember>> getRowpartitionDimMems() {
		return rowpartitionDimMems;
	}

	/**
	 * @return the rowpartitionDims
	 */
	public List<String> getRowpartitionDims() {
		return rowpartitionDims;
	}


	/**
	 * @return the data
	 */
	public AreaDataInfo getData() {
		return data;
	}

	/**
	 * @return the toDeleteData
	 */
	public Set<String> getToDeleteData() {
		return toDeleteData;
	}

	/**
	 * @return the updatedData
	 */
	public Set<String> getUpdatedData() {
		return updatedData;
	}


	/**
	 * @return the dimPropertys
	 */
	public Map<String, List<PropertyObj>> getDimPropertys() {
		return dimPropertys;
	}

	/**
	 * @param dimPropertys the dimPropertys to set
	 */
	public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
		this.dimPropertys = dimPropertys;
	}


	/**
	 * Fills this manager from one area setting. The model cache is fetched first because every
	 * later step resolves members through it. Variable values are loaded only when the spread
	 * manager has a process id, and the variable number map only in preview. The row pass runs
	 * before the column pass, so the first initAreaInfo call creates the data sheet and the second
	 * sets its value-area start. Locked flags come last because they write into that sheet.
	 * memberCache keeps leaf results between calls that pass the same map.
	 */
	public void build(AreaManagerStrategy areaManager, IMultiAreaSetting areaRange, Map<String, Boolean> memberCache) {
		this.modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
		this.setAreaRange(new RangeModel(areaRange.getAreaRange()));
		this.startpoint = areaRange.getStartPosition();
		this.setColpartitionDims(areaRange.getColdims());
		this.setRowpartitionDims(areaRange.getRowdims());
		this.setDimPropertys(areaRange.getDimPropertys());
		this.setUserStyle(areaRange.isUserStyle());
		this.setRowHeaders(areaRange.getRowHeaders());
		this.setColHeaders(areaRange.getColHeaders());
		this.floatonWhere = areaRange.getFloatOnWhere();
		// The spread manager's float-on-row flag follows this area, so floatOnWhere 1 turns it
		// off.
		this.ebSpreadManager.setFloatOnRow(areaRange.getFloatOnWhere() == 0);

		Map<String, Map<String, String>> varValus = null;
		if (ebSpreadManager.getProcessId() != null) {
			varValus = areaManager.getVarValues(ebSpreadManager);
		}

		Map<String, Map<String, String>> varNumberNameMap = null;
		if (ebSpreadManager.getIsPreview()) {
			varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", ebSpreadManager.getModelobj().getId());
		}

		buildHidedimsIntoAllDimension(areaRange);
		// Each pass is a float pass only on the float axis: with floatOnWhere 0 the row pass reads
		// float info and the column pass does not, and floatOnWhere 1 reverses this.
		buildRowColPartitionMem(areaRange, true, areaRange.getFloatOnWhere() == 0, varValus, varNumberNameMap, memberCache);
		buildRowColPartitionMem(areaRange, false, areaRange.getFloatOnWhere() == 1, varValus, varNumberNameMap, memberCache);
		applyLockedCells(areaRange);
	}

	/**
	 * Copies only the "l" and "ww" flags from template cells to the data-sheet cell at the same
	 * row and column, creating that cell through getECell when it is absent.
	 */
	private void applyLockedCells(IMultiAreaSetting areaRange) {
		if (areaRange != null && areaRange.getAreaSheet() != null) {
			ISheet areaTemplate = areaRange.getAreaSheet();
			ISheet dataSheet = getData().getDataSheet();
			areaTemplate.iteratorECells(cell -> {
				if (Boolean.TRUE.equals(cell.getUserObject("l"))) {
					dataSheet.getECell(cell.getRow() , cell.getCol()).setUserObject("l", true);
				}
				if (Boolean.TRUE.equals(cell.getUserObject("ww"))) {
					dataSheet.getECell(cell.getRow() , cell.getCol()).setUserObject("ww", true);
				}
			});
		}
	}

	/**
	 * Registers each hidden viewpoint member. A found member is stored with its leaf flag in
	 * areaPageViewDims, and a missing one is reported through memberNotExist. Either way its
	 * number is added to the spread manager's shared dimension-to-members map, which gets a new
	 * set the first time a dimension is seen.
	 */
	private void buildHidedimsIntoAllDimension(IMultiAreaSetting areaRange) {
		List<IViewPointDimensionEntry> hidedims = areaRange.getAreaViewpointmembentry();
		for (IViewPointDimensionEntry hidedim : hidedims) {
			String dimNumber = hidedim.getDimension().getNumber();
			String memNumber = hidedim.getMember().getNumber();
			Long viewId = DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(),
					dimNumber, this.getAreaIndex());

			Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
			if(member != null) {
				PageViewDimMember pageViewDimMember = new PageViewDimMember(memNumber,  member.isLeaf());
				areaPageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
			} else {
				MemberServiceHelper.memberNotExist(dimNumber, memNumber, viewId, getTemplateNum());
			}
			Set<String> members = ebSpreadManager.getAlldimensionWithMembers().get(hidedim.getDimension().getNumber());
			if(members ==null){
				members = new HashSet<String>();
				ebSpreadManager.getAlldimensionWithMembers().put(hidedim.getDimension().getNumber(), members);
			}
			members.add(hidedim.getMember().getNumber());
		}
	}


	/**
	 * Walks one header axis. In the row pass the outer loop runs over row-header positions
	 * (dimensions plus property columns) and the inner loop over rows below the column header; the
	 * column pass swaps the axes. Each header cell is resolved to a member and stored at offset
	 * temp_twostart - two_start. For example, with two column dims and one property, sheet row 3
	 * in the row pass lands at index 0.
	 */
	public void buildRowColPartitionMem(IMultiAreaSetting areaRange, boolean isrow, boolean isFloat, Map<String, Map<String, String>> varValus, Map<String, Map<String, String>> varNumberNameMap, Map<String, Boolean> memberCache) {

		int rowdim_size = areaRange.getRowdims().size();
		int coldim_size = areaRange.getColdims().size();
		// Each property of a dimension takes its own header row or column, so both header sizes
		// grow by their property counts.
		if(areaRange.getDimPropertys() != null && areaRange.getDimPropertys().size() > 0) {
			rowdim_size += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(), areaRange.getRowdims());
			coldim_size += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(), areaRange.getColdims());
		}

		ISheet sheet = areaRange.getAreaSheet();
		// A setting without a template sheet leaves this manager untouched, with no data sheet
		// created.
		if (sheet == null) {
			return;
		}

		// Creates the data sheet on the first pass and sets its value-area start on the second.
		initAreaInfo(areaRange);

		Set<Integer> floatrowcols = new HashSet<>();
		Map<Integer, MultiAreaSetting.FloatInfo> floatinfos = new HashMap<>();
		Map<Boolean, Set<Integer>> rangeTypwMap = new HashMap<>(2);

		// Only the float pass needs the float offsets and their split into leaf and total ranges.
		if (isFloat) {
			initFloatRowCols(floatrowcols, areaRange, isrow, floatinfos, rangeTypwMap, memberCache);
		}


		int first_start, first_end, two_start, two_end;
		if (isrow) {
			first_start = 0;
			first_end = rowdim_size;
			two_start = coldim_size;
			two_end = sheet.getRealMaxRows();

		}
		else {
			first_start = 0;
			first_end = coldim_size;
			two_start = rowdim_size;
			two_end = sheet.getRealMaxCols();
		}

		// Maps each dimension number to its header position; any position missing from this map
		// holds a property, not a dimension.
		Map<String, Integer> dimsIndex = DimPropertyHelper.getDimPosMap(isrow ? areaRange.getRowHeaders() : areaRange.getColHeaders());
		for (; first_start < first_end; first_start++) {
			int pos = first_start;
			Optional<Map.Entry<String, Integer>> curDimOP = dimsIndex.entrySet().stream()
					.filter(kv -> kv.getValue() == pos).findFirst();
			Boolean isProperty = !curDimOP.isPresent();

			// Kept across inner iterations, so a later cell that resolves nothing still sees the
			// member set for an earlier cell.
			CellDimMember last_member = null;
			//两个维度，所以两个for循环
			for (int temp_twostart = two_start; temp_twostart < two_end; temp_twostart++) {

				ECell cell;
				if (isrow) {
					cell = ECell.cloneECell(sheet.getECellNotAdd(temp_twostart, first_start));
				} else {
					cell = ECell.cloneECell(sheet.getECellNotAdd(first_start, temp_twostart));
				}
				if(isProperty){
					if(cell==null){
						// Property cells missing from the template are created here, using the
						// same coordinate order as the cell read above.
						cell = ECell.cloneECell(isrow ? sheet.getECell(temp_twostart, first_start) : sheet.getECell(first_start, temp_twostart));
					}
					// A property slot stores a marker member with an empty number, which the ByRow
					// and ByCol lookups skip; the cell itself is copied into the data sheet.
					last_member = new CellDimMember(true, "");
					last_member.setProperty(true);

					List<List<CellDimMember>> partitionmems = getPartitionmems(isrow);
					List<CellDimMember> dimMembers = partitionmems.get(temp_twostart - two_start);
					if (dimMembers == null) {
						dimMembers = new SPArrayList<>(rowdim_size);
						partitionmems.set(temp_twostart - two_start, dimMembers);
					}
					dimMembers.set(first_start, last_member);
					this.getData().getDataSheet().setECell(cell.getRow(), cell.getCol(), cell);
				} else{
					String dimnumber = curDimOP.get().getKey();

					// Inside a float range the range type comes from rangeTypwMap: offsets in the
					// TRUE set give 0, offsets in the FALSE set give 1, and an offset in neither
					// set leaves it null.
					if (isFloat && floatrowcols.contains(temp_twostart)) {
						//浮点算
						Integer realRangeType = null;
						for (Map.Entry<Boolean, Set<Integer>> booleanSetEntry : rangeTypwMap.entrySet()) {

							boolean contains = booleanSetEntry.getValue().contains(temp_twostart);
							if (contains) {
								realRangeType = booleanSetEntry.getKey() ? 0 : 1;
							}
						}
						// An empty header cell in a float range gets a placeholder float cell, and
						// no member is resolved for it.
						if (cell == null || cell.getValue() == null) {//如果没有定义，需要新建一个单元格，并设置对应的属性
							initFloatCellInManager(isrow, temp_twostart, first_start, floatinfos, realRangeType);
							continue;
						}
						// A filled non-float cell inside the float range counts as a fixed member,
						// so it is flagged and given the range type as well.
						if (cell != null && !cell.isFloatCell() && cell.getUserObject("number") != null) {
							//TODO 如果是引用主数据，需要标注是否可以选择上级
							cell.setUserObject("fixMember", "true");
							if (realRangeType != null) {
								cell.setUserObject("rangeType", realRangeType);
							}
						}
					}
					if (cell != null && cell.getValue() != null) {
						// The stored "number" user object wins over the shown value. A variable is
						// then replaced by its value for this dimension when varValus holds one.
						String lastdim_mem = cell.getUserObject("number") == null ? String.valueOf(cell.getValue()) : String.valueOf(cell.getUserObject("number"));
						lastdim_mem = ReportVarUtil.getRealDimByVar(ebSpreadManager.getModelobj().getId(), lastdim_mem,
								dimnumber, varValus);

						Long viewId = DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(),
								dimnumber, this.getAreaIndex());
						Member member = modelCacheHelper.getMember(dimnumber, viewId, lastdim_mem);

						// In preview, a variable cell gets a member built from the variable itself
						// instead of a model member.
						if (isPreviewVar(cell.getValue().toString(), dimnumber)) {
							member = TemplateVarUtil.getNewVarMember(ebSpreadManager.getModelobj().getId(), lastdim_mem,
									dimnumber, varNumberNameMap, getModelCacheHelper());
						}

						// A missing member is reported; if that report returns, the whole pass
						// ends here and the remaining cells of this axis are left unprocessed.
						if (member == null) {
							MemberServiceHelper.memberNotExist(dimnumber, lastdim_mem, viewId, getTemplateNum());
							return;
						} else {
							// Outside preview, a variable cell is rewritten to the resolved member
							// number and name so the data sheet shows the real member.
							if (!ebSpreadManager.getIsPreview()) {
								if (TemplateVarCommonUtil.checkIsVar(cell.getValue().toString(), dimnumber)) {
									cell.setValue(member.getNumber());
									cell.setUserObject("number", member.getNumber());
									cell.setUserObject("name", member.getName());
								}
							}
						}
						// Only float passes copy resolved header cells into the data sheet.
						if (isFloat) {
							this.getData().getDataSheet().setECell(cell.getRow(), cell.getCol(), cell);
						}

						// Metric members also carry sign, decimal count, use and the data type
						// taken from the spread manager's metric map.
						if ("Metric".equals(dimnumber)) {
							MetricCellDimMember tempcelldimmember = new MetricCellDimMember(member.isLeaf(), member.getNumber());
							tempcelldimmember.setSign(cell.getUserObject("sign") == null ? null : String.valueOf(cell
									.getUserObject("sign")));
							tempcelldimmember.setDecimalnum(cell.getUserObject("decimalnum") == null ? null : String
									.valueOf(cell.getUserObject("decimalnum")));
							tempcelldimmember.setUse(cell.getUserObject("use") == null ? null : String.valueOf(cell
									.getUserObject("use")));
							tempcelldimmember.setMetric(true);
							tempcelldimmember.setDatatype(ebSpreadManager.getMetricDatatypeMap().get(member.getNumber()));
							last_member = tempcelldimmember;
						}
						else {
							last_member = new CellDimMember(member.isLeaf(), member.getNumber());
						}

						Set<String> onemembers = ebSpreadManager.getAlldimensionWithMembers().get(dimnumber);
						if (onemembers == null) {
							onemembers = new HashSet<String>();
							ebSpreadManager.getAlldimensionWithMembers().put(dimnumber, onemembers);
						}
						// The shared map gets the member only when it is a real model member and
						// the member is not marked no-permission in this view.
						if (!isPreviewVar(cell.getValue().toString(), dimnumber) && !getMemberPermCache().isNoperm(member.getDimension().getNumber(), member.getNumber(), viewId)) {
							onemembers.add(member.getNumber());
						}

					}
					// A slot is written only when a member exists and, in the column pass, the
					// cell has a value; a float cell without a value is never written. The slot
					// gets the member only when the cell's "dimnumber" user object names this same
					// dimension and the cell has a number; otherwise it gets null.
					if ( (last_member != null && (cell == null || cell.getValue() != null || !cell.isFloatCell())) && (last_member != null && (isrow || (cell != null && cell.getValue() != null)))) {
							List<List<CellDimMember>> partitionmems = getPartitionmems(isrow);

							List<CellDimMember> dimMembers = partitionmems.get(temp_twostart - two_start);
							if (dimMembers == null) {
								dimMembers = new SPArrayList<>(rowdim_size);
								partitionmems.set(temp_twostart - two_start, dimMembers);
							}
							boolean needSetMember = (cell != null && cell.hasUserObject() && StringUtils.equals(dimnumber, String.valueOf(cell.getUserObject("dimnumber")))
									&& cell.getUserObject("number") != null);
							dimMembers.set(first_start, needSetMember ? last_member : null);
					}
				}
			}

		}
	}

	/**
	 * True only in preview, and only when the text is a variable of this dimension.
	 */
	private Boolean isPreviewVar(String num, String dimension) {
		if (ebSpreadManager.getIsPreview() && TemplateVarCommonUtil.checkIsVar(num, dimension)) {
			return true;
		}
		return false;
	}


	/**
	 * The row pass writes rowpartitionDimMems and the column pass writes colpartitionDimMems.
	 */
	private List<List<CellDimMember>> getPartitionmems(Boolean isrow) {
		List<List<CellDimMember>> partitionmems;
		if (isrow) {
			partitionmems = rowpartitionDimMems;
		}
		else {
			partitionmems = colpartitionDimMems;

		}
		return partitionmems;
	}

	/**
	 * Puts a bare float cell at the header position in the data sheet, swapping coordinates for
	 * the column pass, then fills in scope details from the float info when one is keyed at this
	 * offset.
	 */
	private void initFloatCellInManager(boolean isrow, int temp_twostart, int first_start, Map<Integer, MultiAreaSetting.FloatInfo> floatinfos, Integer realRangeType) {

		ECell eCell = new ECell();
		eCell.setFloatCell(true);
		if (isrow) {
			this.getData().getDataSheet().setECell(temp_twostart, first_start, eCell);
		}
		else {
			this.getData().getDataSheet().setECell(first_start, temp_twostart, eCell);
		}
		int rangeTyppe = 0;
		MultiAreaSetting.FloatInfo floatInfo;
		// Float info is keyed by start offset only, so only the first cell of a range gets scope
		// and range type; later cells in the range stay bare float cells.
		if ((floatInfo = floatinfos.get(temp_twostart)) != null) {
			//浮点类型赋值
			rangeTyppe = floatInfo.getRangeType();
			if (realRangeType != null) {
				rangeTyppe = realRangeType;
			}
			List<String> dimNums = isrow ? getRowpartitionDims() : getColpartitionDims();
			Map<String, Integer> dimPosMap = DimPropertyHelper.getDimPosMap(isrow ? getRowHeaders() : getColHeaders());
			// Finds the partition entry for the dimension at this header position, compared
			// case-insensitively; Optional.get throws when the partition has no such entry.
			String dimNum = DimPropertyHelper.getDimNumByPos(dimPosMap, first_start);
			Optional<IRowColDimensionEntry> dimensionEntryOpt = floatInfo.getPartition().getRowColDimensionEntries().stream()
					.filter(dimentry -> dimentry.getDimension().getNumber().equalsIgnoreCase(dimNum)).findFirst();
			IRowColDimensionEntry dimensionEntry = dimensionEntryOpt.get();
			Set<String> mems = this.getEbSpreadManager().getRowcolentryScopes().get(dimensionEntry);
			if (dimensionEntry.isFloat()) {
				eCell.setUserObject("scope", dimensionEntry);
				if (isrow) {
					// leavesize is the length of the float range, end - start + 1, so offsets 3 to
					// 5 give 3.
					eCell.setUserObject("leavesize", floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() + 1);
				}
				else {
					eCell.setUserObject("leavesize", floatInfo.getColEnd_offset() - floatInfo.getCol_offset() + 1);
				}
				if (floatInfo.getLockCols() != null && floatInfo.getLockCols().size() > 0) {
					eCell.setUserObject("lockcols", floatInfo.getLockCols());
				}
				isQuickAddNew = dimensionEntry.isQuickAddNew();
			}
			eCell.setUserObject("rangeType", rangeTyppe);
		}
		// Reads the field rather than the current entry, so a true value set by an earlier float
		// entry still applies here.
		if (isQuickAddNew) {
			eCell.setUserObject("isQuickAddNew", "true");
		}

	}

	/**
	 * Collects the float ranges for one axis. Each float info is stored under its start offset,
	 * and every offset from start to end goes into floatrowcols. The start offset is placed in the
	 * TRUE or FALSE set of rangeTypwMap according to the range type and the leaf check done here.
	 */
	private void initFloatRowCols(Set<Integer> floatrowcols , IMultiAreaSetting areaRange, boolean isrow, Map<Integer, MultiAreaSetting.FloatInfo> floatinfos, Map<Boolean, Set<Integer>> rangeTypwMap, Map<String, Boolean> memberCache) {

		IModelCacheHelper modelCacheHelper = getModelCacheHelper();

		for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {

			int start, end;
			if (isrow) {
				start = floatInfo.getRow_offset();
				end = floatInfo.getRowEnd_offset();
			}
			else {
				start = floatInfo.getCol_offset();
				end = floatInfo.getColEnd_offset();
			}
			floatinfos.put(start, floatInfo);

			boolean isAllLeaf = true;
			StringBuilder tmpKey = new StringBuilder();
			//该浮点是固定的，取所有选择成员
			if (floatInfo.getRangeType() == 0) {
				RowColPartition partition = floatInfo.getPartition();
				if (partition != null) {
					for (IRowColDimensionEntry rowColDimensionEntry : partition.getRowColDimensionEntries()) {
						String number = rowColDimensionEntry.getDimension().getNumber();
						DefaultRowColDimensionEntry temp = (DefaultRowColDimensionEntry) rowColDimensionEntry;
						Long viewId = IDUtils.toLong(temp.getViewId());
						// Dimensions listed in View.NoViewDimNums keep the entry's own view id;
						// other dimensions without one fall back to the area's view.
						if (!View.NoViewDimNums.contains(number)) {
							if (IDUtils.isEmptyLong(viewId)) {
								viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), number,
										this.areaIndex);
							}
						}
						boolean aFloat = rowColDimensionEntry.isFloat();

						List<IDimensionMember> members = rowColDimensionEntry.getMembers();
						for (IDimensionMember member : members) {

							// Only plain member selections are checked; other selection kinds are
							// skipped.
							if (!RangeF7PropertyCataEnum.Member.getIndex().equals(member.getType())) {
								continue;
							}

							// For a non-float entry, only the first member's own leaf flag is
							// read, and then the member loop stops.
							if (!aFloat) {
								Member member1 = modelCacheHelper.getMember(number, viewId, member.getNumber());
								isAllLeaf = member1.isLeaf();
								break;
							}
							//否则浮点的时候需结合浮点用户与决策范围判断，然后判断是否叶子
							tmpKey.setLength(0);
							tmpKey.append(number)
									.append("#")
									.append(viewId)
									.append("#")
									.append(member.getNumber())
									.append("#")
									.append(member.getScope());
							String key = tmpKey.toString();
							Boolean isLeafList = memberCache.get(key);
							if (isLeafList != null) {
								isAllLeaf = isLeafList;
								if (!isAllLeaf) {
									break;
								}
								continue;
							}

							// Expands the scope. One non-leaf member makes the whole selection
							// non-leaf and is cached as false; otherwise true is cached.
							List<Member> member1 = modelCacheHelper.getMember(number, viewId, member.getNumber(), member.getScope());
							Optional<Member> first = member1.stream().filter(x -> !x.isLeaf()).findFirst();
							if (first.isPresent()) {
								isAllLeaf = Boolean.FALSE;
								memberCache.put(key, isAllLeaf);
								break;
							}
							memberCache.put(key, isAllLeaf);
						}
						// One non-leaf entry settles the answer, so the remaining entries are not
						// checked.
						if (!isAllLeaf) {
							break;
						}
					}
				}
			}

			//1.固定浮点 2.是浮点，但是全选了叶子
			if (floatInfo.getRangeType() == 0 && (floatInfo.getRangeType() != 0 || isAllLeaf)) {
				Set<Integer> leafRow = rangeTypwMap.computeIfAbsent(Boolean.TRUE, k -> new HashSet<>());
				leafRow.add(start);
			}else {
				Set<Integer> totalRow = rangeTypwMap.computeIfAbsent(Boolean.FALSE, k -> new HashSet<>());
				totalRow.add(start);
			}

			// The range is inclusive: start 2 and end 4 mark offsets 2, 3 and 4.
			for (int i = start; i <= end; i++) {
				floatrowcols.add(i);
			}
		}
	}


	/**
	 * The first call creates an empty data sheet with its value area at 0,0. Later calls move the
	 * value-area start past the header on the float axis: with floatonWhere 0, two row dims and
	 * one property, the column start becomes 3. With floatonWhere -1 nothing changes.
	 */
	private void initAreaInfo(IMultiAreaSetting areaRange) {
		if (data == null) {
			ISheet realsheet = new ESheet();
			realsheet.setValueAreaColStart(0);
			realsheet.setValueAreaRowStart(0);
			data = new AreaDataInfo(realsheet); //把数据区和定义区汇总输入这里
		}
		else {
			int dimCount = 0;
			if (floatonWhere == 0) {
				dimCount = getRowpartitionDims().size();
				if(areaRange.getDimPropertys() != null) {
					dimCount += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(), getRowpartitionDims());
				}
				data.getDataSheet().setValueAreaColStart(dimCount);
			}
			else if (floatonWhere == 1) {//浮点在列上
				dimCount = getColpartitionDims().size();
				if(areaRange.getDimPropertys() != null) {
					dimCount += DimPropertyHelper.getPropertyCount(areaRange.getDimPropertys(), getColpartitionDims());
				}
				data.getDataSheet().setValueAreaRowStart(dimCount);
			}
		}
	}


	public int getFloatonWhere() {
		return floatonWhere;
	}

	public void setFloatonWhere(int floatonWhere) {
		this.floatonWhere = floatonWhere;
	}

	public void setData(AreaDataInfo data) {
		this.data = data;
	}

	/**
	 * @return the startpoint
	 */
	public String getStartpoint() {
		return startpoint;
	}

	/**
	 * Start corners of an area: row_start and col_start include the headers, while data_row_start
	 * and data_col_start point past the header on the float axis.
	 */
	public static class ValueArea {
		private int row_start;
		private int col_start;
		private int data_row_start;
		private int data_col_start;


		public ValueArea(int row_start, int col_start, int data_row_start, int data_col_start) {
			this.row_start = row_start;
			this.col_start = col_start;
			this.data_row_start = data_row_start;
			this.data_col_start = data_col_start;
		}

		public int getRow_start() {
			return row_start;
		}

		public int getCol_start() {
			return col_start;
		}

		public int getData_row_start() {
			return data_row_start;
		}

		public int getData_col_start() {
			return data_col_start;
		}

		public void setRow_start(int row_start) {
			this.row_start = row_start;
		}

		public void setCol_start(int col_start) {
			this.col_start = col_start;
		}

		public void setData_row_start(int data_row_start) {
			this.data_row_start = data_row_start;
		}

		public void setData_col_start(int data_col_start) {
			this.data_col_start = data_col_start;
		}
	}


	/**
	 * Example: startpoint "2:3" with X_start 1 and Y_start 4 gives row_start 7 and col_start 3.
	 * With floatonWhere 0, two row dims and one row property, data_col_start is 6 while
	 * data_row_start stays 7.
	 */
	public ValueArea getValueAreaStart() {
		String[] startpoint = getStartpoint().split(":");
		int rowPropetyCount = 0;
		int colPropetyCount = 0;
		if (dimPropertys != null) {
			//维度属性是会占一行或者一列的我们在此进行一下处理
			rowPropetyCount = DimPropertyHelper.getPropertyCount(
					dimPropertys, rowpartitionDims);
			colPropetyCount = DimPropertyHelper.getPropertyCount(
					dimPropertys, colpartitionDims);
		}
		int row_start = getAreaRange().getY_start() + Integer.parseInt(startpoint[1]);
		int col_start = getAreaRange().getX_start() + Integer.parseInt(startpoint[0]);

		int data_row_start = row_start + (getFloatonWhere() == 1 ? colpartitionDims.size() + colPropetyCount : 0);
		int data_col_start = col_start + (getFloatonWhere() == 0 ? rowpartitionDims.size() + rowPropetyCount : 0);

		return new ValueArea(row_start, col_start, data_row_start, data_col_start);
	}


	/**
	 * @return 真实的Excel中的Integer[]{enAreaStart_row, enAreaStart_col, enAreaEnd_row, enAreaEnd_col}
	 */
	public Integer[] getValueAreaEnd() {
		// Each end is its start plus the data sheet's used row or column count, so row_start 7
		// with 10 used rows gives 17.
		ValueArea startpoint = getValueAreaStart();
		int reaMaxRows = this.data.getDataSheet().getRealMaxRows();
		int realMaxCols = this.data.getDataSheet().getRealMaxCols();

		return new Integer[] {startpoint.getRow_start() + reaMaxRows
				, startpoint.getCol_start() + realMaxCols
				, startpoint.getData_row_start() + reaMaxRows
				, startpoint.getData_col_start() + realMaxCols};
	}

	/**
	 *
	 * @param startpoint
	 *            the startpoint to set
	 */
	public void setStartpoint(String startpoint) {
		this.startpoint = startpoint;
	}


	private int colPropertyCount = -1;

	/**
	 * Computed on the first call and kept, with -1 meaning not yet computed. Later changes to
	 * dimPropertys or colpartitionDims are not picked up, so call it after build.
	 */
	public int getColPropertyCount() {
		if(this.colPropertyCount == -1) {
			this.colPropertyCount = DimPropertyHelper.getPropertyCount(
					getDimPropertys(), getColpartitionDims());
		}
		return this.colPropertyCount;
	}
	Map<String,Integer> rowDimPosMap =  null;

	/**
	 * Built once from rowHeaders; a later setRowHeaders call does not refresh it.
	 */
	public Map<String,Integer> getRowDimPosMap() {
		if(this.rowDimPosMap == null ) {
			this.rowDimPosMap = DimPropertyHelper.getDimPosMap(this.getRowHeaders());
		}
		return this.rowDimPosMap;
	}

	/**
	 * 获取第row行的维度相关信息，其中维度属性没有算上
	 * @return Map维度列表 展示顺序
	 */
	public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
		// When the float runs along columns, the row number includes the column header rows, so
		// they are removed first: two column dims and one property turn row 5 into index 2. A
		// negative result is a header row and gives an empty map.
		if(getFloatonWhere() == 1) {
			row = row - this.getColpartitionDims().size() - this.getColPropertyCount();
		}
		if(row < 0) {
			return new LinkedHashMap<String, CellDimMember>(16);
		}
		Map<String, Integer> dimPosMap = this.getRowDimPosMap();
		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<String, CellDimMember>(dimPosMap.size());
		List<CellDimMember> dimMembers = getRowpartitionDimMems().get(row);
		if (dimMembers == null || dimMembers.size() == 0)
			return dimMemberMap;

		// Keys follow the order of the position map. Property markers are left out, while a null
		// slot still appears with a null value.
		for (Map.Entry<String,Integer> dimPos:dimPosMap.entrySet()) {
			CellDimMember dimMember = dimMembers.get(dimPos.getValue());
			if(dimMember != null && dimMember.isProperty() ) {
				continue;
			}
			dimMemberMap.put(dimPos.getKey(), dimMember);
		}
		return dimMemberMap;
	}

	private int rowPropertyCount = -1;

	public int getRowPropertyCount() {
		if(this.rowPropertyCount == -1) {
			this.rowPropertyCount = DimPropertyHelper.getPropertyCount(
					getDimPropertys(), getRowpartitionDims());
		}
		return this.rowPropertyCount;
	}

	Map<String,Integer> colDimPosMap = null;

	public Map<String, Integer> getColDimPosMap() {
		if(this.colDimPosMap == null) {
			this.colDimPosMap = DimPropertyHelper.getDimPosMap(this.getColHeaders());
		}
		return this.colDimPosMap;
	}

	public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
		if(getFloatonWhere() == 0) {
			col = col - this.getRowpartitionDims().size() - this.getRowPropertyCount();
		}
		// A negative column here returns null rather than an empty map, unlike the row version, so
		// callers must check for null.
		if(col < 0) {
			return null;
		}
		Map<String, Integer> dimPosMap = this.getColDimPosMap();
		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<String, CellDimMember>(dimPosMap.size());
		List<CellDimMember> dimMembers = getColpartitionDimMems().get(col);
		if (dimMembers == null || dimMembers.size() == 0)
			return dimMemberMap;
		for (Map.Entry<String,Integer> dimPos:dimPosMap.entrySet()) {
			CellDimMember dimMember = dimMembers.get(dimPos.getValue());
			if(dimMember != null && dimMember.isProperty() ) {
				continue;
			}
			dimMemberMap.put(dimPos.getKey(), dimMember);
		}
		return dimMemberMap;
	}

	/**
	 * Turns sheet coordinates into offsets from the area start: with row_start 7 and col_start 3,
	 * cell (9,5) becomes (2,2).
	 */
	public AreaInfo getAreaInfo(int row, int col) {
		ValueArea valueAreaRowColStart = getValueAreaStart();
		int relativerow = row - valueAreaRowColStart.getRow_start();
		int relativecol = col - valueAreaRowColStart.getCol_start();
		return new AreaInfo(this, relativerow, relativecol, valueAreaRowColStart.getRow_start(), valueAreaRowColStart.getCol_start());
	}




	/**
	 * 获取影响当前单元格数据的浮点定义信息
	 */
	public ECell getScopeCell(int relativerow, int relativecol) {
		// Walks back along the float axis from the given cell until it reads a float cell carrying
		// a "scope" user object. It stops early at a missing or non-float cell, or right after
		// reading index 0, and returns the last cell read, which may be null or lack a scope. With
		// floatonWhere 0, reading (5,2) and then (4,2) returns (4,2) when that is the scope cell.
		ECell cell = null;
		while (cell == null || !cell.isFloatCell() || cell.getUserObject("scope") == null) {
			cell = getData().getDataSheet().getECellNotAdd(relativerow, relativecol);
			if (getFloatonWhere() == 0) {
				relativerow--;
			}
			else {
				relativecol--;
			}

			if (relativerow < 0 || relativecol < 0) {
				break;
			}


			if (cell == null || !cell.isFloatCell()) {
				break;
			}
		}
		return cell;
	}

	/**
	 * Inner class, so the insert methods can shift the outer manager's pending delete and update
	 * keys together with the sheet.
	 */
	public class AreaDataInfo {

		private ISheet sheet;

		public AreaDataInfo(ISheet sheet) {
			this.sheet = sheet;
		}

		public ECell getECell(int row, int col) {
			return this.sheet.getECell(row, col);
		}

		public ISheet getDataSheet() {
			return this.sheet;
		}

		/**
		 * A row insert shifts both toDeleteData and updatedData; insertColumn shifts only
		 * toDeleteData, because updatedData holds rows.
		 */
		public void insertRow(int index, boolean copybefore) {
			this.sheet.insertRow(index, copybefore);
			this.adjustTodeleteData(true, index);
			adjustToUpdateData(index);
		}

		public void insertColumn(int index, boolean copybefore) {
			this.sheet.insertColumn(index, copybefore);
			this.adjustTodeleteData(false, index);
		}

		/**
		 * Keys at or after index move by one: inserting a row at 3 turns "4&2" into "5&2" while
		 * "2&2" stays. Moved keys are removed through the iterator and added back afterwards, so
		 * the set is not changed while it is being iterated.
		 */
		private void adjustTodeleteData(boolean isrow, int index) {
			Iterator<String> toDeleteDatates = getToDeleteData().iterator();
			Set<String> toadd = new HashSet<>();
			while (toDeleteDatates.hasNext()) {
				String deletedata = toDeleteDatates.next();
				if (StringUtils.isNotEmpty(deletedata)) {
					String[] ss = deletedata.split("&");
					String real = null;
					if (isrow) {
						int currow = Integer.parseInt(ss[0]);
						if (currow >= index) {
							toDeleteDatates.remove();
							currow++;
							real = currow + "&" + ss[1];
						}
					}
					else {
						int curcol = Integer.parseInt(ss[1]);
						if (curcol >= index) {
							toDeleteDatates.remove();
							curcol++;
							real = ss[0] + "&" + curcol;
						}
					}
					if (real != null) {
						toadd.add(real);
					}
				}
			}
			getToDeleteData().addAll(toadd);
		}

	}



	/**
	 * Same shifting for plain row keys: inserting at 3 turns "3" into "4" and leaves "2" alone.
	 */
	private void adjustToUpdateData(int index) {
		Iterator<String> toupdateDateDatas = getUpdatedData().iterator();
		Set<String> toadd = new HashSet<>();
		while (toupdateDateDatas.hasNext()) {
			String update = toupdateDateDatas.next();
			if (StringUtils.isNotEmpty(update)) {
				String real = null;
				int currow = Integer.parseInt(update);
				if (currow >= index) {
					toupdateDateDatas.remove();
					currow++;
					real = currow + "";
				}
				if (real != null) {
					toadd.add(real);
				}
			}
		}
		getUpdatedData().addAll(toadd);
	}

	/**
	 * Created on demand for callers that reach it before build has set the cache.
	 */
	public IModelCacheHelper getModelCacheHelper() {
		if (modelCacheHelper == null) {
			this.modelCacheHelper = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
		}
		return modelCacheHelper;
	}


	public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry rowColDimensionEntry, String tosearch, int size) {
		return null;
	}

	/**
	 * Expands the entry's member scopes into search candidates. Excluded selections are first
	 * resolved to member numbers. Each included selection is then expanded through the model
	 * cache, filtered, and added in scope order. A non-empty tosearch matches name or number
	 * case-insensitively, with exact hits put first. An empty one takes members in order up to
	 * size, and a negative size means no limit.
	 */
	public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry rowColDimensionEntry, String tosearch, int size, boolean inDimRelation, Set<String> relationMems, Map<String, Map<String, String>> varValus,String orgNumber,String orgLongNumber, Integer rangeType, Set<String> filterMember) {
		boolean islike = true;
		if (StringUtils.isEmpty(tosearch)) {
			islike = false;
		}
		else {
			tosearch = tosearch.toLowerCase(Locale.getDefault());
		}
		LinkedList<Member> searchedMembers = new LinkedList<Member>();
		Map<String, Long> dimensionViews = getEbSpreadManager().getDimemsionViews();
		Map<String, Set<Integer>> excludeIdRanges = new HashMap<>(16);
		for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
			// Excluded selections are grouped by real member number with all of their scopes, so
			// two exclusions of one member with different scopes give one entry holding both.
			boolean isExclude = ((DefaultDimMember) member).getIsExclude();
			if (isExclude) {
				String number = member.getNumber();
				if (varValus != null) {
				number = ReportVarUtil.getRealDimByVar(getEbSpreadManager().getModelobj().getId(), member.getNumber(), rowColDimensionEntry.getDimension().getNumber(), varValus);
				}
				Set<Integer> scopeSet = excludeIdRanges.computeIfAbsent(number, k -> new HashSet<>(16));
				scopeSet.add(member.getScope());
			}
		}

		Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, rowColDimensionEntry.getDimension().getNumber(), this.getAreaIndex());
		Set<String> excludeMemberNum = MemberF7Utils.getExcludeMemberNum(this.getEbSpreadManager().getModelobj().getId(), rowColDimensionEntry.getDimension().getNumber(), viewId, excludeIdRanges);
		// When this setting is on, the entity filter below is skipped.
		boolean excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
		for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
			// Variables are replaced inside the entry's own members, so the entry keeps the real
			// numbers after this call.
			if (varValus != null) {
				member.setNumber(ReportVarUtil.getRealDimByVar(getEbSpreadManager().getModelobj().getId()
						, member.getNumber(), rowColDimensionEntry.getDimension().getNumber(), varValus));
			}
			List<Member> members = this.getModelCacheHelper().getMember(rowColDimensionEntry.getDimension().getNumber(),
					viewId, member.getNumber(), member.getScope());
			if (members != null) {
				// A range type of 0 drops to 1 as soon as one expanded scope holds a non-leaf, so
				// this scope and every later scope add non-leaf members too.
				if (rangeType != null && rangeType == 0) {
					Optional<Member> first = members.stream().filter(x -> !x.isLeaf()).findFirst();
					if (first.isPresent()) {
						rangeType = 1;
					}
				}
				for (Member member1 : members) {
					// Skips a member that is outside filterMember when that set is non-empty,
					// outside relationMems when inDimRelation is set, without permission, already
					// listed, or excluded. For the Entity dimension, with both org numbers given
					// and the setting off, it also skips a member that is neither the org itself
					// nor below it, judged by its long number starting with orgLongNumber plus
					// "!".
					if ((CollectionUtils.isNotEmpty(filterMember) && !filterMember.contains(member1.getNumber()))
							|| ((inDimRelation && relationMems != null && !relationMems.contains(member1.getNumber()))
							|| this.getEbSpreadManager().getMemberPerm().isNoperm(rowColDimensionEntry.getDimension().getNumber(),
							member1.getNumber(), viewId) || searchedMembers.contains(member1)
							|| excludeMemberNum.contains(member1.getNumber()))
							|| SysDimensionEnum.Entity.getNumber().equals(rowColDimensionEntry.getDimension().getNumber())
							&& StringUtils.isNotEmpty(orgNumber)&& StringUtils.isNotEmpty(orgLongNumber)
							&&!excludeOrgFilter && member1.getNumber()!=null && !member1.getNumber().equals(orgNumber)
							&& member1.getLongNumber()!=null && !member1.getLongNumber().startsWith(orgLongNumber+ "!")){

						continue;
					}


					if (islike) {
						if (((member1.getName() != null && member1.getName().toLowerCase(Locale.getDefault()).equals(tosearch)) || (member1.getNumber() != null && member1.getNumber().toLowerCase(Locale.getDefault()).equals(tosearch)))) {
							// An exact hit goes to the front; when the list is already full, the
							// current head is removed first, so this branch never grows the list
							// past size.
							if (searchedMembers.size() >= size && !searchedMembers.isEmpty()) {
								searchedMembers.remove();
							}
							searchedMembers.addFirst(member1);
						}
						else if ((((member1.getName() != null && member1.getName().toLowerCase(Locale.getDefault()).contains(tosearch)) || ((member1.getNumber() != null) && member1.getNumber().toLowerCase(Locale.getDefault()).contains(tosearch)))) && searchedMembers.size() < size) {
							searchedMembers.add(member1);
						}
					}
					else{
						// Without a search term, a range type still at 0 keeps leaves only.
						if (rangeType != null && rangeType == 0) {
							if (member1.isLeaf()) {
								searchedMembers.add(member1);
							}
						}
						else {
							searchedMembers.add(member1);
						}
						if (size >= 0 && searchedMembers.size() >= size) {
							return searchedMembers;
						}
					}
				}
			}
		}
		return searchedMembers;
	}

	public IMemberPermCache getMemberPermCache() {
		return this.getEbSpreadManager().getMemberPerm();
	}

	public Map<String,PageViewDimMember> getAreaPageViewDims() {
		return areaPageViewDims;
	}

	public boolean isUserStyle() {
		return userStyle;
	}

	public void setUserStyle(boolean userStyle) {
		this.userStyle = userStyle;
	}

	public boolean isHasCellHyperLinkInfo() {
		return hasCellHyperLinkInfo;
	}

	public void setHasCellHyperLinkInfo(boolean hasCellHyperLinkInfo) {
		this.hasCellHyperLinkInfo = hasCellHyperLinkInfo;
	}

	public List<IHeaderInfo> getRowHeaders() {
		return rowHeaders;
	}

	public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
		this.rowHeaders = rowHeaders;
	}

	public List<IHeaderInfo> getColHeaders() {
		return colHeaders;
	}

	public void setColHeaders(List<IHeaderInfo> colHeaders) {
		this.colHeaders = colHeaders;
	}

	public FixReportRowSeqDto getFixReportRowSeqDto() {
		return fixReportRowSeqDto;
	}

	public void setFixReportRowSeqDto(FixReportRowSeqDto fixReportRowSeqDto) {
		this.fixReportRowSeqDto = fixReportRowSeqDto;
	}

	/**
	 * Spans from the first data cell to the end of the area range: data starts of 7 and 6 with
	 * ends of 16 and 12 give 10 rows and 7 columns.
	 */
	public CellArea getValueArea() {
		ValueArea valueArea =getValueAreaStart() ;
		int dataRowStart = valueArea.getData_row_start();
		int dataColStart = valueArea.getData_col_start();
		RangeModel rangeModel = getAreaRange();
		int dataRowEnd = rangeModel.getY_end();
		int dataColEnd = rangeModel.getX_end();

		int rows = dataRowEnd - dataRowStart + 1;
		int cols = dataColEnd - dataColStart + 1;
		return new CellArea(dataRowStart, dataColStart, rows, cols);
	}
}
