/*
 * Serializable holder for one fetched item. Its name, display name, member key and dataset id are
 * fixed at construction, while the value and the dimension -> member map can be set later. The map
 * starts empty, and setDimToMemMap assigns the given map rather than copying it.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 审核结果中一个取数项（成员组合）的展示信息：名称、成员组合标识、数据集、取到的值，
 * 以及该值所在单元格的维度 -> 成员编码
 */
public class ReportShowExamineMemberBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String showName;

    private String memberKey;

    private Long dataSetId;

    /**
     * Typed as Object so any fetched type fits; null until setValue is called.
     */
    private Object value;

    private Map<String, String> dimToMemMap = new HashMap<>(16);

    public ReportShowExamineMemberBo(String name, String showName, String memberKey, Long dataSetId) {
        this.name = name;
        this.showName = showName;
        this.memberKey = memberKey;
        this.dataSetId = dataSetId;
    }

    public String getName() {
        return name;
    }

    public String getShowName() {
        return showName;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, String> getDimToMemMap() {
        return dimToMemMap;
    }

    public void setDimToMemMap(Map<String, String> dimToMemMap) {
        this.dimToMemMap = dimToMemMap;
    }
}
