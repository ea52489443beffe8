/*
 * Declares what a spread manager exposes: the book the report is laid on, the model cache, member
 * permissions and data lock it reads, the row and column partition dimensions with their members
 * per row or column, page view dimensions, process ids, formulas and display flags, each with a
 * getter and, for most, a setter. The default methods describe a manager with a single layout: no
 * areas, no float areas, no size limit and permission checks on. Their setters drop the value, so
 * a manager that keeps any of these settings has to override the getter together with the setter.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Lays a template out on a book of sheets and keeps what each row and column of the report stands
 * for: the members of the row/column partitions, the page members, the model, the process the
 * report belongs to and how members are shown. A dynamic template has one such layout; a fixed
 * template one per area (its MultiAreaManagers).
 */
public interface IEbSpreadManager extends Serializable {

	IBaseEntry getModelobj();

	IBgmdDataLockCache getDataLock();

	IEBook getEbook();

	IMemberPermCache getMemberPerm();

	IModelCacheHelper getModelCacheHelper();

	Integer getMetricColIndex();

	Integer getMetricRowIndex();

	List<List<CellDimMember>> getColpartitionDimMems();

	List<List<CellDimMember>> getRowpartitionDimMems();

	List<String> getColpartitionDims();

	List<String> getRowpartitionDims();

	Long getBusModelid();

	Long getDatasetid();

	Long getProcessId();

	Long getReportProcessId();

	Map<Integer, Boolean> getIndentParents();

	Map<Integer, List<ECell>> getIndentcells();

	/**
	 * Gives the partition members of one column as a map; the row counterpart below does the same
	 * for one row.
	 */
	Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col);

	Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row);

	Map<String, Integer> getMetricDatatypeMap();

	Map<String, List<Long>> getApproveBillDimMembers();

	Map<String, Long> getDimemsionViews();

	Map<String, Long> getSysCurVarViewMap();

	Map<String, Map<String, String>> getFormulaMap();

	Map<String, Map<String, String>> getOutAreaHyperLink();

	Map<String, PageViewDimMember> getPageViewDims();

	Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel);

	Map<String, Set<String>> getAlldimensionWithMembers();

	Map<String, Set<String>> getFloatMembers();

	Map<String, Set<String>> getSysCurVarValueMap();

	Set<String> getToDeleteData();

	String getDeleteSepar();

	String getProcessType();

	String getVarFlagStr();

	boolean getIsPreview();

	/**
	 * Two ways to ask the same question, by cell or by position; an implementation should answer
	 * both alike for the cell at that place.
	 */
	boolean isDimensionCombine(ECell cell);

	boolean isDimensionCombine(int row, int col);

	boolean isNewSerial();

	boolean isRowSpan();

	boolean isShowMetricNumber();

	boolean isShowNumber();

	boolean isShowProperty();

	int getDimMemDefaultDisplayType();

	void buildReportManager(ITemplateModel templateModel);

	void initModelObj(ITemplateModel templateModel);

	void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers);

	void setBusModelid(Long busModelid);

	void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems);

	void setColpartitionDims(List<String> colpartitionDims);

	void setDatasetid(Long datasetid);

	void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType);

	void setDimemsionViews(Map<String, Long> dimemsionViews);

	void setFormulaMap(Map<String, Map<String, String>> formulaMap);

	void setIsPreview(boolean isPreview);

	void setModelobj(IBaseEntry modelobj);

	void setNewSerial(boolean isNewSerial);

	void setOutAreaHyperLink(Map<String, Map<String, String>> outAreaHyperLink);

	void setProcessId(Long processId);

	void setProcessType(String processType);

	void setReportProcessId(Long reportProcessId);

	void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems);

	void setRowpartitionDims(List<String> rowpartitionDims);

	void setShowMetricNumber(boolean showMetricNumber);

	void setShowNumber(boolean showNumber);

	void setShowProperty(boolean showProperty);

	void setSysCurVarValueMap(Map<String, Set<String>> sysCurVarValueMap);

	void setSysCurVarViewMap(Map<String, Long> sysCurVarViewMap);

	void setToDeleteData(Set<String> toDeleteData);

	void setVarFlagStr(String varFlagStr);

	/**
	 * Paired with the no-op setNeedCheckPerm below: on a manager that overrides neither, calling
	 * setNeedCheckPerm(false) still leaves this true.
	 */
	default boolean isNeedCheckPerm() {
		return true;
	}

	/**
	 * With no override, a check such as count > getMaxSize() never fires, and setMaxSize cannot
	 * lower it.
	 */
	default int getMaxSize() {
		return Integer.MAX_VALUE;
	}

	/**
	 * DiffAnalyzeSpreadManagerSerializer sets the book to null and back around writing the
	 * manager, so an implementation must accept null here.
	 */
	void setEbook(IEBook ebook);

	default void setMaxSize(int maxSize) {
		// a manager without a size limit keeps none
	}

	default void setNeedCheckPerm(boolean needCheckPerm) {
		// a manager without its own setting always checks
	}

	/**
	 * isRowSpan is abstract while this setter is a no-op, so on a manager that does not override
	 * it the flag keeps whatever the implementation's getter returns.
	 */
	default void setRowSpan(boolean rowSpan) {
		// a manager that lays out no row spans keeps no flag
	}

	/**
	 * Null means the cell lies in no area; callers have to check for null before using the result.
	 */
	default AreaInfo getAreaInfoByRowCol(int row, int col) {
		return null;
	}

	/**
	 * A new empty list on each call, so adding managers to the result changes nothing held by the
	 * manager.
	 */
	default List<MultiAreaManager> getMultiAreaManager() {
		return new ArrayList<>(0);
	}

	/**
	 * Also a fresh empty map on each call; no dimension entry has a scope by default.
	 */
	default Map<IRowColDimensionEntry, Set<String>> getRowcolentryScopes() {
		return new HashMap<>(0);
	}

	/**
	 * Ignores both arguments and gives an empty, insertion-ordered set.
	 */
	default Set<Member> resolveScopeByDimensionEntry(IRowColDimensionEntry dimensionEntry, String areaIndex) {
		return new LinkedHashSet<>(0);
	}

	/**
	 * Both float flags are false by default, and their setters below drop the value, so a manager
	 * without overrides never reports a float area.
	 */
	default boolean isFloatOnRow() {
		return false;
	}

	default boolean isHasFloat() {
		return false;
	}

	default void setFloatOnRow(boolean floatOnRow) {
		// only a fixed template has float areas
	}

	default void setHasFloat(boolean hasFloat) {
		// only a fixed template has float areas
	}
}
