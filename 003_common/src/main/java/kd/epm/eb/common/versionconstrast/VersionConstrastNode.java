/*
 * A cell node in the comparison tree that carries its data, grid points, range key, row and column
 * numbers, id and selection flag. syncData copies the id and the row and column numbers out of the
 * attached data and can then drop the data, so the node keeps its identity without the payload.
 * Equality and hashing use only the row and column numbers, so two nodes at the same cell match in
 * sets and maps regardless of their data or points.
 */
package kd.epm.eb.common.versionconstrast;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Point;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Null and empty fields, such as points that were never added, are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class VersionConstrastNode implements IVersionConstrastData, Serializable {
    private static final long serialVersionUID = 9169351512043581198L;
    
    @JsonProperty("dt")
    private VersionConstrastData data = null;
    public VersionConstrastData getData() { return data; }
    public void setData(VersionConstrastData data) { this.data = data; }
    
    @JsonProperty("ps")
    private List<Point> points = null;
    public List<Point> getPoints() { return points; }
    public void setPoints(List<Point> points) { this.points = points; }
    /**
     * Null points are ignored, and the list is created on first use. A node that never receives a
     * point keeps points null, and filterCellClick skips such nodes.
     */
    public void addPoint(Point point) {
    	if(point == null) {
    		return;
    	}
    	if(points == null) {
    		points = new LinkedList<>();
    	}
    	points.add(point);
    }
    
    @JsonProperty("i")
    private Long id = null;
    
    @JsonProperty("r")
    private Integer rowSeq = null;
    
    @JsonProperty("c")
    private Integer colSeq = null;
    
    @JsonProperty("sel")
    private Boolean sel = false;
    
    @JsonProperty("rk")
    private String rangeKey = null;
    public void setRangeKey(String rangeKey) { this.rangeKey = rangeKey; }
    public String getRangeKey() { return rangeKey; }
    
    @Override
    public Integer getRowSeq() { return rowSeq; }

    @Override
    public void setRowSeq(int rowSeq) { this.rowSeq = rowSeq; }

    @Override
    public Integer getColSeq() { return colSeq; }

    @Override
    public void setColSeq(int colSeq) { this.colSeq = colSeq; }
    
    @Override
    public Boolean getSelectFlag() { return sel; }
    @Override
    public void setSelectFlag(Boolean sel) { this.sel = sel; }

    @Override
    public Long getId() {return id;}
    @Override
    public void setId(Long id){this.id = id;}
    
    /**
     * Protected, so code outside this package and its subclasses gets nodes through createRoot.
     */
    protected VersionConstrastNode() {}
    
    /**
     * The dto argument is not read; the result is always a new empty node.
     */
    public static VersionConstrastNode createRoot(VersionConstrastCheckDto dto) {
        return new VersionConstrastNode();
    }
    
    /**
     * 获取同步下数据中的参数
     */
    public void syncData(boolean isClearData) {
    	if(getData() != null) {
    		setId( getData().getId() );
    		setRowSeq( getData().getRowSeq() );
    		setColSeq( data.getColSeq() );
    		// The copy above runs first, so dropping the data still leaves the id and the row and
    		// column numbers on the node.
    		if(isClearData) {
    			setData(null);
    		}
    	}
    }
    
    @Override
	public boolean equals(Object o) {
		if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VersionConstrastNode that = (VersionConstrastNode) o;
        return Objects.equals(rowSeq, that.rowSeq) && Objects.equals(colSeq, that.colSeq);
	}

	@Override
	public int hashCode() {
		return Objects.hash(rowSeq, colSeq);
	}
}
