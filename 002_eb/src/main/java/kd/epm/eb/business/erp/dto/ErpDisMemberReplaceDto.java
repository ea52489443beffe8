/*
 * One row of a distribution check detail: a business object (entity number, id, number, name) in a
 * dimension and view, its original and replacing range member, and a tip. It is read from an
 * eb_erp_discheckdetail DynamicObject or built from a SimpleObject, and written back by
 * getDyObject. Origin, replace and tipString travel as one JSON text in memreplaceinfo, which
 * getMemReplaceInfo builds and the DynamicObject constructor parses. Equality uses only bizId,
 * dimId, viewId and originRangeMember.
 */
package kd.epm.eb.business.erp.dto;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.enums.MemReplaceTips;
import kd.epm.eb.common.ebcommon.common.util.MapInitHelper;

public class ErpDisMemberReplaceDto {

    private static final long serialVersionUID = 1L;

    // 实体编码
    private String bizEntityNumber;
    // 对象id
    private Long bizId;
    // 对象编码
    private String number;
    // 对象名称
    private String name;
    // 维度id
    private Long dimId;
    // 视图id
    private Long viewId;
    // 原始范围成员
    private String originRangeMember;
    // 替换的范围成员
    private String replaceRangeMember;
    // 提示内容
    private String tipString;
    // 提示语
    private MemReplaceTips tip;

    public ErpDisMemberReplaceDto() {
    }

    /**
     * The property names read here match those written in getDyObject, so a saved row reloads into
     * the same field values.
     */
    public ErpDisMemberReplaceDto(DynamicObject object){
        this.bizEntityNumber = object.getString("entitynumber");
        this.bizId = object.getLong("bizid");
        this.number = object.getString("biznum");
        this.name = object.getString("bizname");
        this.dimId = object.getLong("dimension");
        this.viewId = object.getLong("view");
        // The stored tips value is turned back into the enum; getDyObject writes it through
        // getValue.
        this.tip = MemReplaceTips.getByValue(object.getString("tips"));

        String memReplaceInfo = object.getString("memreplaceinfo");
        // With no memreplaceinfo stored, origin, replace and tipString stay null.
        if (memReplaceInfo != null) {
            // The JSON must be an object whose origin, replace and tipString entries are strings
            // or absent; any other type fails the casts below.
            Map<String, Object> replaceInfo = (Map<String, Object>) SerializationUtils.fromJsonString(memReplaceInfo, Map.class);
            this.originRangeMember = (String) replaceInfo.get("origin");
            this.replaceRangeMember = (String) replaceInfo.get("replace");
            this.tipString = (String) replaceInfo.get("tipString");
            // Stored tip text wins. The enum's description fills tipString only when the JSON had
            // none and a tip was stored.
            if (this.tipString == null && this.tip != null) {
                this.tipString = this.tip.getTip().getDescription();
            }
        }
    }

    /**
     * For rows that carry only tip text: origin, replace and the tip enum stay null.
     */
    public ErpDisMemberReplaceDto(final String bizEntityNumber, SimpleObject bizDataInfo,
                                  Long dimId, Long viewId, String tipString) {
        this.bizEntityNumber = bizEntityNumber;
        this.setBizDataInfo(bizDataInfo);
        this.dimId = dimId;
        this.viewId = viewId;
        this.tipString = tipString;
    }

    /**
     * For replacement rows: tipString and the tip enum stay null.
     */
    public ErpDisMemberReplaceDto(final String bizEntityNumber, SimpleObject bizDataInfo, Long dimId, Long viewId, String originRangeMember, String replaceRangeMember) {
        this.bizEntityNumber = bizEntityNumber;
        this.setBizDataInfo(bizDataInfo);
        this.dimId = dimId;
        this.viewId = viewId;
        this.originRangeMember = originRangeMember;
        this.replaceRangeMember = replaceRangeMember;
    }

    /**
     * A null argument leaves id, number and name as they were.
     */
    public void setBizDataInfo(SimpleObject bizDataInfo) {
        if (bizDataInfo != null) {
            this.bizId = bizDataInfo.getId();
            // 编码和名称最多保留200个字符
            String bizNumber = bizDataInfo.getNumber();
            // Example: a 250-character number keeps its first 200 UTF-16 characters; one of 200 or
            // fewer is kept whole.
            if (bizNumber != null && bizNumber.length() > 200) {
                bizNumber = bizNumber.substring(0, 200);
            }
            this.number = bizNumber;
            String bizDataInfoName = bizDataInfo.getName();
            if (bizDataInfoName != null && bizDataInfoName.length() > 200) {
                bizDataInfoName = bizDataInfoName.substring(0, 200);
            }
            this.name = bizDataInfoName;
        }
    }

    public String getBizEntityNumber() {
        return bizEntityNumber;
    }

    public void setBizEntityNumber(String bizEntityNumber) {
        this.bizEntityNumber = bizEntityNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getOriginRangeMember() {
        return originRangeMember;
    }

    public void setOriginRangeMember(String originRangeMember) {
        this.originRangeMember = originRangeMember;
    }

    public String getReplaceRangeMember() {
        return replaceRangeMember;
    }

    public void setReplaceRangeMember(String replaceRangeMember) {
        this.replaceRangeMember = replaceRangeMember;
    }

    public MemReplaceTips getTip() {
        return tip;
    }

    public void setTip(MemReplaceTips tip) {
        this.tip = tip;
    }

    public void setTipString(String tipString) {
        this.tipString = tipString;
    }

    public String getTipString() {
        return tipString;
    }

    /**
     * These keys must match the ones the DynamicObject constructor reads back.
     */
    public Map<String, Object> getMemReplaceInfo() {
        return MapInitHelper.ofMap("origin", this.getOriginRangeMember(),
                "replace", this.getReplaceRangeMember(),
                "tipString", this.getTipString());
    }

    public DynamicObject getDyObject() {
        // Creates a new unsaved object; saving it is left to the caller.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_erp_discheckdetail");
        object.set("entitynumber", this.getBizEntityNumber());
        object.set("bizid", this.getBizId());
        object.set("biznum", this.getNumber());
        object.set("bizname", this.getName());
        object.set("dimension", this.getDimId());
        object.set("view", this.getViewId());
        // The tip is stored by its value, or null when unset, which getByValue reverses on load.
        object.set("tips", this.getTip() != null ? this.getTip().getValue() : null);
        object.set("memreplaceinfo", SerializationUtils.toJsonString(this.getMemReplaceInfo()));
        return object;
    }

    /**
     * Rows that differ only in replacement member, tip, names or entity number are equal, so sets
     * and maps keep one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ErpDisMemberReplaceDto that = (ErpDisMemberReplaceDto) o;
        return Objects.equals(bizId, that.bizId) &&
                Objects.equals(dimId, that.dimId) &&
                Objects.equals(viewId, that.viewId) &&
                Objects.equals(originRangeMember, that.originRangeMember);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, keeping the two consistent.
        return Objects.hash(bizId, dimId, viewId, originRangeMember);
    }
}
