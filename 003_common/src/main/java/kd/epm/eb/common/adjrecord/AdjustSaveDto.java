/*
 * Serializable holder for one budget adjustment record as it is saved: its id, a position string,
 * the adjustment dimensions as JSON, the value before and after, a remark, attachments, status,
 * creation and update dates, and a usage flag. All public members are plain getters and setters
 * with no validation or derived values. A private static helper turns a JSON map of dimension
 * numbers to member numbers into a comma-separated list of member names. It orders those names by
 * a fixed sequence of system dimensions.
 */
package kd.epm.eb.common.adjrecord;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class AdjustSaveDto implements Serializable {
    /**
     * Fixed so that serialized instances stay readable across rebuilds of this class.
     */
    private static final long serialVersionUID = -451981645708060096L;

    private Long id;
    private String posStr;
    private String adjdimensionjson;
    private Object data;
    private Object adjAmount;

    private Object lateramount;

    /**
     * 单据备注
     */
    private String adjRemark;
    private DynamicObjectCollection attachments;
    private String status;
    private String createDate;
    private String updateDate;
    private int usage;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPosStr() {
        return posStr;
    }

    public void setPosStr(String posStr) {
        this.posStr = posStr;
    }

    public String getAdjdimensionjson() {
        return adjdimensionjson;
    }

    public void setAdjdimensionjson(String adjdimensionjson) {
        this.adjdimensionjson = adjdimensionjson;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getAdjAmount() {
        return adjAmount;
    }

    public void setAdjAmount(Object adjAmount) {
        this.adjAmount = adjAmount;
    }

    public Object getLateramount() {
        return lateramount;
    }

    public void setLateramount(Object lateramount) {
        this.lateramount = lateramount;
    }
    

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

    public String getAdjRemark() {
        return adjRemark;
    }

    public void setAdjRemark(String adjRemark) {
        this.adjRemark = adjRemark;
    }

    public DynamicObjectCollection getAttachments() {
        return attachments;
    }

    public void setAttachments(DynamicObjectCollection attachments) {
        this.attachments = attachments;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Sorts adjDimensions in place, so the caller's list is reordered and must be modifiable. It
     * parses memberMapStr as a map of dimension number to member number and looks up each member
     * through modelCache in the given business model. Only the names of members that are found are
     * collected.
     */
    private static String adjDimensionStr(List<String> adjDimensions, String memberMapStr, IModelCacheHelper modelCache, Long businessModelId) {
        // Any dimension not in this list takes index 2, the same slot as "UserDefined". For
        // example, [Version, CustomA, Account] sorts to Account (0), CustomA (2), Version (5).
        List<String> sortDimension = Arrays.asList(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Entity.getNumber(), "UserDefined", 
        		SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.DataType.getNumber(),
        		SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Metric.getNumber(), 
        		SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.AuditTrail.getNumber());
        Map<String, String> memberMap = JSON.parseObject(memberMapStr, HashMap.class);
        List<String> showAdjDimensions = new LinkedList<>();
        // Collections.sort is stable, so unlisted dimensions keep their input order among
        // themselves.
        Collections.sort(adjDimensions, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int index1 = sortDimension.indexOf(o1);
                int index2 = sortDimension.indexOf(o2);
                if (index1 == -1) {
                    index1 = 2;
                }
                if (index2 == -1) {
                    index2 = 2;
                }
                return Integer.compare(index1, index2);
            }
        });
        // A dimension with no entry in memberMap, or whose member is not found in the cache, is
        // skipped without error.
        for (String dimension : adjDimensions) {
            if (memberMap.containsKey(dimension)) {
                Member member = modelCache.getMemberByAnyView(businessModelId, dimension, memberMap.get(dimension));
                if (member != null) {
                    showAdjDimensions.add(member.getName());
                }
            }
        }
        // Names are joined by a bare comma with no space; if nothing resolved, the result is an
        // empty string.
        return String.join(",", showAdjDimensions);
    }


}
