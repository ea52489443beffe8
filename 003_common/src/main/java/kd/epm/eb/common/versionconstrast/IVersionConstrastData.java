/*
 * Accessors for a comparison cell's id, row and column sequence, and selection flag.
 */
package kd.epm.eb.common.versionconstrast;

public interface IVersionConstrastData {
	Long getId();
	void setId(Long id);
	
	//行数据
	Integer getRowSeq();		
	void setRowSeq(int rowSeq);
	//列数据
	Integer getColSeq();		
	void setColSeq(int colSeq);
	
	//选中行列标记
	Boolean getSelectFlag();
	void setSelectFlag(Boolean selectFlag);
}
