/*
 * Holds one compared cell: the current and target values as text and, for numeric metrics, as
 * BigDecimal; their notes; the difference text and rate; the member path; the detail flag; and the
 * report grid points. build fills it from a stored DynamicObject row but never sets the two
 * decimal fields. convertCurDecimal and convertTargetDecimal must therefore run before calcRate,
 * or calcRate sees a null current value and sets the rate to 0. Jackson writes each field under
 * the short key in its @JsonProperty.
 */
package kd.epm.eb.common.versionconstrast;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Point;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class VersionConstrastData extends VersionConstrastSimpleData {
    private static final long serialVersionUID = -6048047313074965249L;
    
    @JsonProperty("cd")
    private BigDecimal curDecimal = null;
    public BigDecimal getCurDecimal() { return curDecimal; }
    public void setCurDecimal(BigDecimal curDecimal) { this.curDecimal = curDecimal; }
    
    @JsonProperty("cn")
    private String curNote = null;
    public String getCurNote() { return curNote; }
    public void setCurNote(String curNote) { this.curNote = curNote; }
    
    @JsonProperty("td")
    private BigDecimal targetDecimal = null;
    public BigDecimal getTargetDecimal() { return targetDecimal; }
    public void setTargetDecimal(BigDecimal targetDecimal) { this.targetDecimal = targetDecimal; }
    
    
    @JsonProperty("tn")
    private String targetNote = null;
    public String getTargetNote() { return targetNote; }
    public void setTargetNote(String targetNote) { this.targetNote = targetNote; }
    
    @JsonProperty("dv")
    private String diffValue = null;
    public String getDiffValue() { return diffValue; }
    public void setDiffValue(String diffValue) { this.diffValue = diffValue; }
    
    @JsonProperty("dr")
    private BigDecimal difRate = null;
    public BigDecimal getDifRate() { return difRate; }
    public void setDifRate(BigDecimal difRate) { this.difRate = difRate; }
    
    @JsonProperty("mn")
    private String member = null;
    public String getMember() { return member; }
    public void setMember(String member) { this.member = member; }
    
    
    @JsonProperty("fm")
    private String fullMember = null;
    public void setFullMember(String fullMember) { this.fullMember = fullMember; }
    public String getFullMember() {return fullMember;}

    /**
     * 是否是详细数据，如果为true的话，则该数据可以进行缓存，
     * 如果为false，则该行为合并数据 是动态生成
     * 即：该数据可以再进行一次维度压缩 得到二级分组数据
     */
    @JsonProperty("dt")
    private boolean isDetail = true;
    public void setDetail(boolean isDetail) { this.isDetail = isDetail; }
    public boolean isDetail() { return isDetail; }
    
    @JsonProperty("rk")
    private String rangeKey = null;
    public void setRangeKey(String rangeKey) { this.rangeKey = rangeKey; }
    public String getRangeKey() { return rangeKey;}
    
    @JsonProperty("rpt")
    private List<Point> reportPoints = new ArrayList<>(16);
    public List<Point> getReportPoints(){ return reportPoints; }
    /**
     * Appends to the existing list instead of replacing it, so repeated calls accumulate points,
     * and a null argument makes addAll throw NullPointerException.
     */
    public void setReportPoints(List<Point> reportPoints) { this.reportPoints.addAll(reportPoints); }
    
    // 小函数
    /**
     * 计算差异率
     */
    public void calcRate() {
    	
    	if(MetricDataTypeEnum.isNumber(getMetricDataType().getIndex())) {
    		
    		//case : curvalue = null;
    		//case : curvalue = 0.0; targetvalue = xxx
    		if (getCurDecimal() == null || BigDecimal.ZERO.compareTo(getCurDecimal()) == 0) {
    			setDifRate(BigDecimal.ZERO);
    			return;
    		}
    	
    		//case : curvalue != 0; targetvalue = null
    		if(getTargetDecimal() == null) {
    			// A current value with no target counts as a full difference, rate 1.
    			setDifRate(BigDecimal.ONE);
    			return;
    		}
    		
    		try {
    			// DECIMAL128 keeps 34 significant digits, which also keeps divide from throwing on
    			// non-terminating quotients such as 1/3.
    			setDifRate( getCurDecimal()
    					.subtract( getTargetDecimal() )
    					.divide( getCurDecimal(), MathContext.DECIMAL128 ) );
    		} catch (Throwable e) {
    			setDifRate(BigDecimal.ZERO);
    		}
    	}
    }

    @Override
    public void build(DynamicObject obj) {
    	// A null row leaves every field unchanged.
    	if (obj == null) {
    		return;
    	}
    	//行列编号数据
    	setColSeq( obj.getInt("colseq") );
    	
    	//数据
    	setCurValue( obj.getString("curvalue") );
    	setCurNote( obj.getString("curnote") );
    	setDiffValue( obj.getString("diffvalue") );
    	// The stored rate is copied as it is; calcRate is not called here.
    	setDifRate( obj.getBigDecimal("diffrate") );
    	
    	//维度成员数据
    	setMember( obj.getString("member") );
    	setFullMember( obj.getString("fullmember") );
    	
    	//指标数据
    	setMetricId( obj.getLong("metric.id") );
    	
    	//行列编号数据
    	setRowSeq( obj.getInt("rowseq") );
    	
    	//目标数据
    	setTargetNote( obj.getString("targetnote") );
    	setTargetValue( obj.getString("targetvalue") );
    	
    	//是否为动态行，动态行，该数据不能进行缓存
    	setDynamicrow( obj.getBoolean("dynamicrow") );
    	//是否明细
    	setDetail( obj.getBoolean("detail"));

    	//单位
    	if (StringUtils.isNotEmpty(obj.getString("unit"))) {
    		// The unit column holds an integer index into DataUnitEnum. A non-numeric value makes
    		// parseInt throw NumberFormatException, and an empty value keeps the current unit.
    		setUnit( DataUnitEnum.getEnumByIndex(Integer.parseInt(obj.getString("unit"))) );
    	}
    	setPrecision( obj.getInt("precision") );
    	//填报区域坐标
    	String points = obj.getString("points");
    	if(StringUtils.isNotEmpty(points)) {
            // Points are stored as a JSON array of java.awt.Point and appended to reportPoints.
            setReportPoints((List<Point>) JSONUtils.parse(points, JSONUtils.getMapper().getTypeFactory().constructParametricType(ArrayList.class, Point.class)));
    	}
    }
    /**
     * 构建对象
     * @return 实例
     */
	@Override
	public VersionConstrastData newInstance() {
		// Returns a blank instance of this subclass.
		return new VersionConstrastData();
	}
	
	/**
	 * Converts the curValue text with Convert.toBigDecimal, and only for numeric metric types; for
	 * other types curDecimal keeps its previous value.
	 */
	public void convertCurDecimal() {
		if(MetricDataTypeEnum.isNumber(getMetricDataType().getIndex())) {
			setCurDecimal( Convert.toBigDecimal(getCurValue()) );
		}
	}
	
	public void convertTargetDecimal() {
		if(MetricDataTypeEnum.isNumber(getMetricDataType().getIndex())) {
			setTargetDecimal( Convert.toBigDecimal( getTargetValue()) );
		}
	}
}
