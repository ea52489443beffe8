package kd.epm.eb.olap.api.base;

/**
 * 多维数据访问对象（单元、数值等）的基础接口
 */
public interface IKDBaseObject {
}
