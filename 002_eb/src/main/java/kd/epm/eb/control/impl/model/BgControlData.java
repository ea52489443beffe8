/*
 * Carries the shared context of one budget control pass: the business models keyed by
 * BizModel.getKey, the business org unit, the business time, a process-parameter map, run
 * statistics and some flags. Both constructors read the logging flag once from BgControlLogUtils.
 * The org unit's parent ids are fetched on first request and cached per instance. copy builds a
 * new instance that shares the org unit, time, stats and process map by reference but takes a
 * replaced model map.
 */
package kd.epm.eb.control.impl.model;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OrgUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;

/**
 * 在预算控制中保存数据的对象
 */
public class BgControlData {
    // 是否多维控制
    private boolean isMultiControl = false;
	// 业务模型，按key索引
	private Map<Long, BizModel> bizModels = new HashMap<>(10);

	// 业务对象维度
	private BizOrgUnit bizOrgUnit;

    /**
     * 获取业务模型集合
     *
     * @return
     */
    public Map<Long, BizModel> getBizModels() {
        return bizModels;
    }

    /**
     * Keeps the caller's map reference, so later changes the caller makes to that map are seen
     * here; null is accepted.
     */
    public void setBizModels(Map<Long, BizModel> bizModels) {
        this.bizModels = bizModels;
    }

    /**
     * 设置主业务模型,先进行清空
     *
     * @param bizModels
     */
    public void setBizModels(Collection<BizModel> bizModels) {
        // Always starts from a fresh map, so a null collection leaves no models, and models
        // sharing a key keep the last one.
        this.bizModels = new HashMap<>(10);
        if (null != bizModels) {
            for (BizModel bizModel : bizModels) {
                this.bizModels.put(bizModel.getKey(), bizModel);
            }
        }
    }

    /**
     * 获取主业务对象维度
     *
     * @return
     */

    public BizOrgUnit getBizOrgUnit() {
        return bizOrgUnit;
    }



	// 是否预控制
	private Boolean isReviewOcc = false;
    // 业务日期
	private Date bizTime;
	// 控制过程参数
	private Map<String, Object> process = null;
    // 运行期间统计， 注意多线程段统计
    private LogStats stats;


    public void setProcess(Map<String, Object> process) {
        this.process = process;
    }

    public Map<String, Object> getProcess() {
        return process;
    }

    public LogStats getStats() {
        return stats;
    }

    // 是否记录日志
    private boolean isNeedLog = false;

    public void setIsReviewOcc(Boolean isReviewOcc) {
        this.isReviewOcc = isReviewOcc;
    }

    public Boolean getIsReviewOcc() {
        return this.isReviewOcc;
    }

    public Date getBizTime() {
        return bizTime;
    }

    public boolean isNeedLog() {
        return isNeedLog;
    }

    public BgControlData(BizModel bizModel, BizOrgUnit bizOrgUnit, Date bizTime,
                         LogStats stats) {
        // 主业务模型转变为集合
        Map<Long, BizModel> bizModels = new HashMap<Long, BizModel>(1);
        // A null model leaves an empty map; isMultiControl stays false in this constructor.
        if (null != bizModel) {
            bizModels.put(bizModel.getKey(), bizModel);
        }
        this.bizModels = bizModels;
        this.bizOrgUnit = bizOrgUnit;
        this.bizTime = bizTime;
        this.stats = stats;

        this.isNeedLog = BgControlLogUtils.isNeedLog();
    }

    /**
     * This constructor keeps the field's initial empty map of models, so models must be supplied
     * later through setBizModels or copy.
     */
    public BgControlData(boolean isMultiControl, BizOrgUnit bizOrgUnit, Date bizTime,
                         LogStats stats) {
        this.isMultiControl = isMultiControl;
        this.bizOrgUnit = bizOrgUnit;
        this.bizTime = bizTime;
        this.stats = stats;

        this.isNeedLog = BgControlLogUtils.isNeedLog();
    }

    // 缓存
    private Set<Long> parentIds;

    public Set<Long> getParentIds() {
        // Returns null without caching when there is no org unit or its id is null or 0; the
        // lookup itself uses getOrgId, not getId.
        if (getBizOrgUnit() == null || getBizOrgUnit().getId() == null || getBizOrgUnit().getId() == 0) {
            return null;
        }
        // Fetched once and cached, so a later change to the org unit's data does not refresh the
        // parent ids.
        if (this.parentIds == null) {
            // 获取上级组织
            this.parentIds = OrgUtils.getParentIds("bos_org_structure", getBizOrgUnit().getOrgId(), true, OrgViewTypeEnum.IS_ORGUNIT);
        }
        return parentIds;
    }

    public void setMultiControl(boolean multiControl) {
        isMultiControl = multiControl;
    }

    public boolean isMultiControl() {
        return isMultiControl;
    }

    /**
     * 复制对象
     *
     * @param bizModels
     * @return
     */
    public BgControlData copy(Collection<BizModel> bizModels) {
        if (bizModels == null) {
            // A null collection goes to the map overload with null, so the clone keeps the
            // constructor's empty model map.
            return this.copy((Map<Long, BizModel>) null);
        }
        Map<Long, BizModel> bizModelMap = new HashMap<Long, BizModel>(10);
        for (BizModel bizModel : bizModels) {
            // Null models are skipped instead of failing on getKey.
            if (bizModel != null) {
                bizModelMap.put(bizModel.getKey(), bizModel);
            }
        }
        return copy(bizModelMap);
    }

    public BgControlData copy(Map<Long, BizModel> bizModels) {
        // The clone shares the org unit, time and stats objects and the process map with the
        // source. The logging flag is copied rather than read again. isReviewOcc and the cached
        // parent ids are not carried over, so the clone starts with false and fetches the parent
        // ids again on first use.
        BgControlData clone = new BgControlData(isMultiControl(), getBizOrgUnit(), getBizTime(), getStats());
        if (bizModels != null) {
            clone.setBizModels(bizModels);
        }
        clone.setProcess(getProcess());
        clone.isNeedLog = isNeedLog();
        return clone;
    }
}
