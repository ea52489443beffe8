/*
 * Serializable bean for one detail line of a budget control check: a type, an int result, tip and
 * display texts, a single detail or a titled map of named details, a find-parent flag and a line
 * count. It only holds values: each setter stores what it gets, and each getter hands back that
 * same reference, the detail map included.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 预算控制过程的一条明细日志
 */
public class ControlLog implements Serializable {
    /**
     * A fixed serial version keeps logs that were already serialized readable after recompiling,
     * as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String type;
    private int result;
    private String tips;
    private String showMessage;
    private CommonShowDetail detail;
    private boolean findParent;
    private int lineCount;
    private String detailMapTitle;
    /**
     * Declared as LinkedHashMap so the details come back in the order they were put in.
     */
    private LinkedHashMap<String, CommonShowDetail> detailMap;

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public int getResult() {
        return result;
    }
    public void setResult(int result) {
        this.result = result;
    }

    public String getTips() {
        return tips;
    }
    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getShowMessage() {
        return showMessage;
    }
    public void setShowMessage(String showMessage) {
        this.showMessage = showMessage;
    }

    public CommonShowDetail getDetail() {
        return detail;
    }
    public void setDetail(CommonShowDetail detail) {
        this.detail = detail;
    }

    public boolean isFindParent() {
        return findParent;
    }
    public void setFindParent(boolean findParent) {
        this.findParent = findParent;
    }

    public int getLineCount() {
        return lineCount;
    }
    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public String getDetailMapTitle() {
        return detailMapTitle;
    }
    public void setDetailMapTitle(String detailMapTitle) {
        this.detailMapTitle = detailMapTitle;
    }

    public LinkedHashMap<String, CommonShowDetail> getDetailMap() {
        return detailMap;
    }
    public void setDetailMap(LinkedHashMap<String, CommonShowDetail> detailMap) {
        this.detailMap = detailMap;
    }
}
