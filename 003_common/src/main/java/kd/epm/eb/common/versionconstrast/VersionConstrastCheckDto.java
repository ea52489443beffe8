/*
 * Serializable state for one version comparison check: the set and shown row dimensions, a tree
 * rooted at a VersionConstrastRoot that holds the compared data, and the load filters (dataset,
 * target scheme, process type, dimension views, limit). Data goes in through add and comes back
 * through getData, and both pass straight to the root with a dimension-member map. filterCellClick
 * scans the root's leaf nodes and stores, in selectedNodes, those whose grid points fall inside a
 * clicked rectangle. selectedNodes stays null until that method runs or a caller sets it.
 */
package kd.epm.eb.common.versionconstrast;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VersionConstrastCheckDto implements Serializable{
	private static final long serialVersionUID = -8654433269519777872L;
	
	//设定的行维度
    private List<Long> dimensions = new ArrayList<>(10);
    public List<Long> getDimensions() { return dimensions; }
    public void setDimensions(List<Long> dimensions) { this.dimensions = dimensions; }
    
    //显示的行维度
    private List<Long> showDimensions = new ArrayList<>(10);
    public List<Long> getShowDimensions() { return showDimensions; }
    public void setShowDimensions(List<Long> showDimensions) { this.showDimensions = showDimensions; }
    
    private VersionConstrastData floatRow = null;
    public void setFloatRow(VersionConstrastData floatRow) { this.floatRow = floatRow; }
    public VersionConstrastData getFloatRow() {return floatRow;}
    
    //根
    private VersionConstrastRoot root = new VersionConstrastRoot();
    public VersionConstrastRoot getRoot() { return root; }
    public void setRoot(VersionConstrastRoot root) { this.root = root; }
    
    /**
     * True when there is no root, or the root returns a null or empty leaf list; a caller can
     * check this before walking leaf nodes.
     */
    public boolean isEmpty() {
        return getRoot() == null || getRoot().getLeafNodes() == null || getRoot().getLeafNodes().isEmpty();
    }
    
    /**
     * 构建数据
     * @param memberMap 维度成员
     * @param data 数据
     * @param points 数据坐标
     */
    public void add(Map<String,String> memberMap, VersionConstrastData data, List<Point> points, String rangeKey) {
    	getRoot().add(memberMap,data, points, rangeKey);
    }
    
    /**
     * 查询数据
     * @param memberMap 维度成员
     * @return 数据
     */
    public VersionConstrastData getData(Map<String,String> memberMap) {
        return root.getData(memberMap);
    }
    
    private List<VersionConstrastNode> selectedNodes = null;
    public List<VersionConstrastNode> getSelectedNodes() { return selectedNodes; }
    public void setSelectedNodes(List<VersionConstrastNode> selectedNodes) { this.selectedNodes = selectedNodes; }
    /**
     * Bounds are inclusive, with row compared to the point's y and column to its x. For example,
     * rows 1..2 and columns 0..4 select a node that has a point at (x=3, y=2).
     */
    public void filterCellClick(int startRow, int endRow, int startCol, int endCol) {
    	// The list is replaced before the null-root check, so any earlier selection is cleared
    	// even when there is no root.
    	this.selectedNodes = new ArrayList<>(16);
    	
    	if(getRoot() == null) {
    		return;
    	}
    	List<VersionConstrastNode> leafNodes = getRoot().getLeafNodes();
    	for(VersionConstrastNode node : leafNodes) {
            //按坐标进行判断
            if(node.getPoints() == null){
                continue;
            }
            for(Point p : node.getPoints()) {
                if(p.getY() >= startRow && p.getY() <= endRow && p.getX() >= startCol && p.getX() <= endCol) {
                    selectedNodes.add(node);
                    // One matching point is enough; the break keeps a node from being added once
                    // for each of its points.
                    break;
                }
            }
        }
    }
    
    private boolean hasDeletedHistory = false;
    public void setHasDeletedHistory(boolean hasDeletedHistory) { this.hasDeletedHistory = hasDeletedHistory; }
    public boolean isHasDeletedHistory() { return hasDeletedHistory; }
    
    
    private Map<String,String> defaultDimMember = null;
    public Map<String,String> getDefaultDimMember() { return defaultDimMember; }
    public void setDefaultDimMember(Map<String,String> defaultDimMember) { this.defaultDimMember = defaultDimMember; }
    
    /**
     * Starts at 0 rather than null, unlike the other ids in this class.
     */
    private Long dataSetId = 0L;
    public Long getDataSetId() { return dataSetId; }
    public void setDataSetId(Long dataSetId) { this.dataSetId = dataSetId; }
    
    Map<String, List<Long>> viewGroupViewsMap = null;
    public Map<String, List<Long>> getViewGroupViewsMap() { return viewGroupViewsMap; }
    public void setViewGroupViewsMap(Map<String, List<Long>> viewGroupViewsMap) { this.viewGroupViewsMap = viewGroupViewsMap; }
    
    private String currentEntityViewId = null;
    public String getCurrentEntityViewId() {return currentEntityViewId;}
    public void setCurrentEntityViewId(String currentEntityViewId) {this.currentEntityViewId = currentEntityViewId;}
    
    private Long targetSchemeId = null;
    public void setTargetSchemeId(Long targetSchemeId) { this.targetSchemeId = targetSchemeId; }
    public Long getTargetSchemeId() {return targetSchemeId;}
    
    private String targetProcessType = null;
    public void setTargetProcessType(String targetProcessType) { this.targetProcessType = targetProcessType; }
    public  String  getTargetProcessType() {return targetProcessType;}
	
    Map<String,Long>  dimensionViews = null;
    public void setDimensionViews(Map<String,Long> dimensionViews){this.dimensionViews = dimensionViews;}
    public Map<String,Long> getDimensionViews(){return dimensionViews;}
    
    private int limit = -1;
    public void setLimit(int limit) { this.limit = limit; }
    public int getLimit() { return limit; }
}
