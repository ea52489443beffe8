/*
 * Settings for the "show" step of an analysis-report function. It holds the display count, show
 * and fill modes, the list of field layouts, the page quick-query member selections and the
 * variable member values, each with their view ids. Jackson identifies it by the type name
 * "ShowLayout", and it reports the SHOWSETTING step type. selectQuote passes the dimension-group
 * and condition ids referenced by its fields to a VarQuoteInfo, and check validates the display
 * count and the field rows into a CheckResult.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Type name that Jackson uses to pick this subclass when reading polymorphic step data.
 */
@JsonTypeName("ShowLayout")
public class ShowLayout extends FunctionStepData {
    private static final long serialVersionUID = 3276247496279347329L;
    /**
     * 显示次序，>=1,<=100
     */
    private int showAmount;

    /**
     * 展现方式
     */
    private String showWay;

    /**
     * 填充方式
     */
    private String fillWay;

    /**
     * 填充方式名称
     */
    private String fillWayText;

    /**
     * 字段列表
     */
    private List<FieldLayout> fieldLayoutList;

    /**
     * 页面快速查询所选的维度成员id集合
     */
    private Map<String, Long> pageDimMembers = new HashMap<>(16);
    /**
     * 读取页面快速查询所选的维度成员视图id集合
     */
    private Map<String, Long> pageDimMemberViewIds = new HashMap<>(16);


    /**
     * 变量维度和值的map
     */
    private Map<Long, Long> memberVarValMap = new HashMap<>(16);

    /**
     * 变量维度和值的视图id的map
     */
    private Map<Long, Long> memberVarValViewIdMap = new HashMap<>(16);


    public int getShowAmount() {
        return showAmount;
    }

    public void setShowAmount(int showAmount) {
        this.showAmount = showAmount;
    }

    public String getShowWay() {
        return showWay;
    }

    public void setShowWay(String showWay) {
        this.showWay = showWay;
    }

    public String getFillWay() {
        return fillWay;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    /**
     * Creates the list on first access, so callers, selectQuote and check always get a non-null
     * list, even after a null was set.
     */
    public List<FieldLayout> getFieldLayoutList() {
        if (fieldLayoutList == null) {
            fieldLayoutList = new ArrayList<>(16);
        }
        return fieldLayoutList;
    }

    public void setFieldLayoutList(List<FieldLayout> fieldLayoutList) {
        this.fieldLayoutList = fieldLayoutList;
    }

    /**
     * Excluded from fastjson serialization both ways, since the value is fixed by the class.
     */
    @JSONField(serialize = false, deserialize = false)
    @Override
    public FunctionStepEnum getStepType() {
        return FunctionStepEnum.SHOWSETTING;
    }

    public String getFillWayText() {
        return fillWayText;
    }

    public void setFillWayText(String fillWayText) {
        this.fillWayText = fillWayText;
    }

    /**
     * Only fields of type DIMGROUP or CONDITION are recorded, using their show field converted to
     * a Long; all other field types are ignored.
     */
    @Override
    public void selectQuote(VarQuoteInfo quoteInfo) {
        this.getFieldLayoutList().forEach(fieldLayout -> {
            if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldLayout.getFieldType())) {
                quoteInfo.addDimGroupId(IDUtils.toLong(fieldLayout.getShowField()));
            } else if (FieldTypeEnum.CONDITION.getValue().equals(fieldLayout.getFieldType())) {
                quoteInfo.addConditionId(IDUtils.toLong(fieldLayout.getShowField()));
            }
        });
    }

    public Map<String, Long> getPageDimMembers() {
        return pageDimMembers;
    }

    public Map<Long, Long> getMemberVarValMap() {
        return memberVarValMap;
    }

    public Map<Long, Long> getMemberVarValViewIdMap() {
        return memberVarValViewIdMap;
    }

    public void setMemberVarValViewIdMap(Map<Long, Long> memberVarValViewIdMap) {
        this.memberVarValViewIdMap = memberVarValViewIdMap;
    }

    public Map<String, Long> getPageDimMemberViewIds() {
        return pageDimMemberViewIds;
    }

    public void setPageDimMemberViewIds(Map<String, Long> pageDimMemberViewIds) {
        this.pageDimMemberViewIds = pageDimMemberViewIds;
    }

    /**
     * A display count outside 1 to 100 inclusive reports only that error, and the field rows are
     * not checked.
     */
    @Override
    public void check(CheckResult checkResult) {
        int showAmount = this.getShowAmount();
        if (showAmount < 1 || showAmount > 100) {
            checkResult.addErrorInfo(ResManager.loadKDString("显示次序超出数值范围[1,100]。", "ShowLayout_2", "epm-eb-common"));
        } else {
            List<FieldLayout> fieldLayoutList = this.getFieldLayoutList();
            // Rows are numbered from 1 and counted over every row, including valid ones, so a
            // message for the third row reads row 3.
            int rowIndex = 1;
            for (FieldLayout fieldLayout : fieldLayoutList) {
                // TEXT fields may leave the show field empty; any other type with an empty show
                // field is reported.
                if (StringUtils.isEmpty(fieldLayout.getShowField()) && !FieldTypeEnum.TEXT.getValue().equals(fieldLayout.getFieldType())) {
                    checkResult.addErrorInfo(ResManager.loadResFormat("‘显示内容’第%1行分录‘显示字段’未填", "ShowLayout_1", "epm-eb-common", rowIndex));
                }
                rowIndex++;
            }
        }
    }
}
