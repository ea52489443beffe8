package kd.epm.eb.common.model;

/**
 * 有 ID 的基础资料
 */
public interface IBaseData {

    /**
     * Boxed: Dimension and Member return null until an id is set.
     */
    Long getId();
}
