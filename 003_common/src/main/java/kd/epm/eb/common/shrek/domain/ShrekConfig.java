package kd.epm.eb.common.shrek.domain;

import java.io.Serializable;

import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 立方体维护设置：动态存储参数、是否同时删除 OLAP 中多余的成员、日志
 */
public class ShrekConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null unless set. getDefaultConfig leaves it null for EB models.
     */
    private ShrekParamUtils.CubeParams cubeParams = null;
    private boolean delOlapMember = false;
    /**
     * Transient: the log is not serialized, so a deserialized config has no stats.
     */
    private transient LogStats stats = null;

    public ShrekParamUtils.CubeParams getCubeParams() {
        return cubeParams;
    }
    public void setCubeParams(ShrekParamUtils.CubeParams cubeParams) {
        this.cubeParams = cubeParams;
    }

    /**
     * Whether members the cube holds but the model no longer has are dropped when a dimension is
     * brought up to date.
     */
    public boolean isDelOlapMember() {
        return delOlapMember;
    }
    public void setDelOlapMember(boolean delOlapMember) {
        this.delOlapMember = delOlapMember;
    }

    public LogStats getStats() {
        return stats;
    }
    public void setStats(LogStats stats) {
        this.stats = stats;
    }
}
