/*
 * Declares what an implementation takes in and produces to lay out a difference analysis. Its
 * setters take the model, dataset, scheme, row, column and common dimensions, the views, and the
 * permission and model caches. Its build methods turn these inputs into sheet cells.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Lays a difference analysis out on a sheet: the row dimension's members down the rows, each
 * column member with the scheme's analysis columns under it, the value area they span and the
 * model, dataset and views it reads from.
 */
public interface IDiffAnalyzeSpreadManager extends Serializable {

	DiffAnalyzeScheme getDiffAnalyzeScheme();

	Dimension getColDimension();

	Dimension getRowDimension();

	IEBook getEbook();

	IMemberPermCache getMemberPerm();

	IModelCacheHelper getModelCacheHelper();

	/**
	 * The members are DiffCellDimMember objects, whose setRefreshed(true) also marks every
	 * ancestor. So a group entry in these lists counts as refreshed once any member below it is
	 * refreshed.
	 */
	List<DiffCellDimMember> getColCellDimMembers();

	List<DiffCellDimMember> getRowCellDimMembers();

	List<Dimension> getCommonDimension();

	/**
	 * These two methods return the cells laid out for the column side and the row side,
	 * respectively.
	 */
	List<ECell> buildReportColPartition();

	List<ECell> buildReportRowPartition();

	Long getBusmodelid();

	Long getDatasetid();

	Long getModelid();

	Map<String, Long> getDimemsionViews();

	String getDataUnit();

	boolean isHideEmptyRows();

	int getMemberDisplayType();

	int getSchemeRowIndex();

	int getValueColEnd();

	int getValueColStart();

	int getValueRowEnd();

	int getValueRowStart();

	void buildSpreadManager();

	/**
	 * Takes the model id, dataset id and scheme in one call, alongside the separate setter for
	 * each of them.
	 */
	void initSpreadManager(Long modelid, Long datasetid, DiffAnalyzeScheme scheme);

	void setColDimension(Dimension colDimension);

	void setCommonDimension(List<Dimension> commonDimension);

	void setDataUnit(String dataUnit);

	void setDatasetid(Long datasetid);

	void setDiffAnalyzeScheme(DiffAnalyzeScheme scheme);

	void setDimemsionViews(Map<String, Long> dimemsionViews);

	void setEbook(IEBook ebook);

	void setHideEmptyRows(boolean hideEmptyRows);

	void setMemberDisplayType(int memberDisplayType);

	void setMemberPerm(IMemberPermCache memberPerm);

	void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

	void setModelid(Long modelid);

	void setRowDimension(Dimension rowDimension);

}
