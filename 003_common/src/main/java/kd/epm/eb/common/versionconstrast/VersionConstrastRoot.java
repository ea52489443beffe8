/*
 * Indexes comparison data for a grid built from several ranges. add resolves a member map to
 * (seq,row,col) indexes through every range and stores one leaf node with the data and points. It
 * then maps each index key to that node's position in leafNodes, and getData reverses this to find
 * a member map's data. Nodes can also be found by position or by id. getLeafNodes and
 * indexOf(Long) cache their results on first use, so they see only nodes added before then.
 */
package kd.epm.eb.common.versionconstrast;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.IDUtils;

/**
 * 版本对比表格行列索引
 * +----------------------------------------------------------+
 * |          |        dim1.member1    |         dim1.member2 |
 * |          +-------------------------------------------+---+
 * |          |dim2.member1|dim2.member2|dim2.member1|dim2.member2
 * +----------+--------------------------------------------+---+
 * |dim3.member1|
 * +----------+
 * |dim3.member2|
 * +----------+---------------------------------------------
 * 
 * int[] rows = {0,1};
 * String[] colDims = {dim1,dim2};
 * String[] rowDims = {dim3};
 */
public class VersionConstrastRoot implements Serializable {

    private static final long serialVersionUID = 7162007622271568039L;
    
    /**
     * Filled through getRanges. indexOf visits the ranges in list order, so the order of results
     * follows the order of ranges.
     */
    private List<VersionConstrastRange> ranges = new ArrayList<>(2);
    
    public List<VersionConstrastRange> getRanges() {
        
        return ranges;
    }
    
    
    /**
     * 索引号 -> 对比范围索引 -> 行索引 -> 列索引
     */
    public List<VersionConstrastIndex> indexOf(Map<String,String> memberMap){
        // Concatenates every range's matches. One member map can match several ranges, and several
        // row or column flags within a range.
        List<VersionConstrastIndex> indexes = new ArrayList<>(1);
        
        Iterator<VersionConstrastRange> ite = ranges.iterator();
        
        while(ite.hasNext()) {
            
            indexes.addAll(ite.next().indexOf(memberMap));
        }
        return indexes;
    }
    
    /**
     * Maps an index key to a position in leafNodes. A key added twice keeps the later node's
     * position.
     */
    private Map<String, Integer> leafNodeIndexes = new HashMap<>(16);
    
    public Map<String, Integer> getLeafNodeIndexes(){
        
        return leafNodeIndexes;
    }
    
    private List<VersionConstrastNode> leafNodes = new ArrayList<>(16);
    
    /**
     * Snapshot taken on the first getLeafNodes call and never refreshed.
     */
    private List<VersionConstrastNode> leafNodeClone = null;
    
    public List<VersionConstrastNode> getLeafNodes(){
        
        // 首次获取时复制一份，之后返回该副本
        if (leafNodeClone == null) {
            
            leafNodeClone = new ArrayList<>(leafNodes);
        }
        
        return leafNodeClone;
    }
    
    
    public VersionConstrastNode getNode(int index){
        
        if(leafNodes.isEmpty()){
            
            return null;
        }
        if (index < 0 || index >= leafNodes.size())
            return null;
        return leafNodes.get(index);
    }
    
    
    /**
     * Built lazily by indexOf(Long). Nodes whose id IDUtils treats as null are left out, so such
     * nodes cannot be found by id.
     */
    private Map<Long,Integer> rowIdIndexes = new HashMap<>(16);

    public VersionConstrastNode indexOf(Long rowId) {
        
        if (leafNodes.isEmpty()) {
            return null;
        }
        
        if (rowIdIndexes.isEmpty()) {
            
            for (int i=0;i<leafNodes.size();i++) {
                
                VersionConstrastNode node = leafNodes.get(i);
                
                if (IDUtils.isNotNull(node.getId())) {
                    
                    rowIdIndexes.put(node.getId(), i);
                }
            }
        }
        
        Integer index = rowIdIndexes.get(rowId);
        
        if (index != null) {
            
            return leafNodes.get(index);
        }
        
        return null;
    }
    
    
    
    /**
     * Does nothing if the member map matches no range, so data outside every range is dropped
     * without error. A map that matches two ranges yields two keys, and both point to the same new
     * node.
     */
    public void add(Map<String,String> memberMap,VersionConstrastData data,List<Point> points,String rangeKey){
        
        List<VersionConstrastIndex> indexes = indexOf(memberMap);
        
        if (indexes == null || indexes.isEmpty()) {
            
            return;
        }
        
        VersionConstrastNode node = new VersionConstrastNode();
        node.setRangeKey(rangeKey);
        node.setData(data);
        if (points != null) {
            points.forEach(f -> node.addPoint(f));
        }
        leafNodes.add(node);
        
        for (VersionConstrastIndex index : indexes) {
            
            // leafNodes.size() - 1 is the position of the node just appended.
            leafNodeIndexes.put(index.getIndexKey(), leafNodes.size() - 1);
        }
    }
    
    /**
     * Works on the getLeafNodes snapshot, so nodes added after that snapshot was taken get no rate
     * calculation.
     */
    public void calcDiffRate(){
        
        getLeafNodes().forEach(f -> {
            
            if (f.getData() != null) {
                
                f.getData().calcRate();
            }
        });
    }
    
    
    public VersionConstrastData getData(Map<String,String> memberMap){
        
        List<VersionConstrastIndex> indexes = indexOf(memberMap);
        
        if (indexes.isEmpty()) {
            return null;
        }
        
        // Only the first index is looked up; add maps every index of one member map to the same
        // node.
        Integer index = leafNodeIndexes.get(indexes.get(0).getIndexKey());
        
        if (index == null) {
            
            return null;
        }
        
        VersionConstrastNode node = leafNodes.get(index);
        
        if (node != null && node.getData() != null) {
            
            return node.getData();
        }
        
        return null;
    }
}
