/*
 * getNumber and getDimensions are parallel, one entry per position.
 */
package kd.epm.eb.olap.api.metadata;

/**
 * 单元地址：按维度顺序排列的成员编码
 */
public interface IKDCellMeta {

    String[] getNumber();

    /**
     * 成员对应的维度编码，未知时为 null
     */
    String[] getDimensions();
}
