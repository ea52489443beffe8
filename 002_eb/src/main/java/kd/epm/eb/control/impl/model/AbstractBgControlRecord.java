/*
 * Holds one budget control record as a LinkedHashMap from flat string keys to values, with typed
 * getters and setters that put entries and cast them back on read. A reference member is stored as
 * three entries: a prefix (occperiod, reqorgunit, reqaccount or a dimension number) joined to
 * ".id", ".number" and ".name". Getters rebuild a Member from these entries when an id is present.
 * The applier, request org and account ids and their base-data strings are kept in a
 * BgControlRecordExt object under the serialtextjson key, which is created lazily on the first
 * non-empty write. An attached BizModel, held outside the map, takes priority over the stored
 * modelid.
 */
package kd.epm.eb.control.impl.model;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.model.BgControlRecordExt;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 控制记录基类（记录动态实体）
 */
public class AbstractBgControlRecord extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 6009665773823475181L;


    /**
     * Map keys for the record's columns; occperiod, reqorgunit and reqaccount are never stored
     * alone but only as prefixes joined to ".id", ".number" and ".name".
     */
    public static final String FIELD_ID = "id";
    /**
     * 模型，动态实体
     */
    public static final String FIELD_MODELID = "modelid";
    /**
     * 创建人
     */
    public static final String FIELD_CREATOR = "creator";
    /**
     * 创建时间
     */
    public static final String FIELD_CREATETIME = "createtime";

    /**
     * 业务实体编码
     */
    public static final String FIELD_ENTITYNUMBER = "entitynumber";
    /**
     * 主业务对象ID，动态实体
     */
    public static final String FIELD_BIZID = "bizid";
    /**
     * 主业务对象编码
     */
    public static final String FIELD_BIZNUMBER = "biznumber";

    /**
     * 操作类型
     */
    public static final String FIELD_OPERATION = "operation";
    /**
     * 控制金额
     */
    public static final String FIELD_AMOUNT = "amount";
    /**
     * 生效的控制规则，id
     */
    public static final String FIELD_SETRULE = "settingid";
    /**
     * 来源业务id
     */
    public static final String FIELD_REF_BIZID = "frefbizid";
    /**
     * 申请单位Id 动态实体
     */
    public static final String FIELD_REQORGUNIT = "reqorgunit";
    /**
     * 申请科目Id 动态实体
     */
    public static final String FIELD_REQACCOUNT = "reqaccount";

    /**
     * 单据体id
     */
    public static final String FIELD_ENTRY = "entryid";
    /**
     * 影响期间
     */
    public static final String FIELD_OCCPERIOD = "occperiod";
    /**
     * 占用类型
     */
    public static final String FIELD_OCCTYPE = "occtype";
    /**
     * bgMemberJson
     */
    public static final String FIELD_BGMEMBERJSON = "fbgmemberjson";
    /**
     * 是否删除
     */
    public static final String FIELD_ISDEL = "isdel";
    /**
     * 请求日志id
     */
    public static final String FIELD_REQUESTID = "requestId";
    /**
     * 处理状态
     */
    public static final String FIELD_STATUS = "status";
    /**
     * 核销-核销方式
     */
    public static final String FIELD_WRITEOFFTYPE = "writeofftype";
    /**
     * 核销-来源申请单分录ID
     */
    public static final String FIELD_REFENTRYID = "refentryid";
    /**
     * 多值序列化的json
     */
    public static final String FIELD_SERIALJSON = "serialtextjson";


    /**
     * Kept as a plain field rather than a map entry, so it is not among the record's entries or
     * counted in map equality, yet getModelId reads it first.
     */
    private BizModel bizModel = null;

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    public BizModel getBizModel() {
        return bizModel;
    }


    public void setId(Long id) {
        this.put(FIELD_ID, id);
    }

    public Long getId() {
        return (Long) this.get(FIELD_ID);
    }

    public void setModelId(Long id) {
        this.put(FIELD_MODELID, id);
    }

    /**
     * When a BizModel is attached its id wins and any modelid entry is ignored, so setModelId has
     * no visible effect through this getter once setBizModel has been given a non-null model.
     */
    public Long getModelId() {
        if (this.getBizModel() != null) {
            return this.getBizModel().getId();
        } else {
            return (Long) this.get(FIELD_MODELID);
        }
    }

    @SdkDeprecated
    public void setCreator(Long creator) {
        this.put(FIELD_CREATOR, creator);
    }

    @SdkDeprecated
    public Long getCreator() {
        return (Long) this.get(FIELD_CREATOR);
    }

    public void setCreateTime(Date date) {
        this.put(FIELD_CREATETIME, date);
    }

    @SdkDeprecated
    public Date getCreateTime() {
        return (Date) this.get(FIELD_CREATETIME);
    }

    @SdkDeprecated
    public void setEntityNumber(String entityNumber) {
        this.put(FIELD_ENTITYNUMBER, entityNumber);
    }

    @SdkDeprecated
    public String getEntityNumber() {
        return (String) this.get(FIELD_ENTITYNUMBER);
    }

    @SdkDeprecated
    public void setBizId(String bizId) {
        this.put(FIELD_BIZID, bizId);
    }

    @SdkDeprecated
    public String getBizId() {
        return (String) this.get(FIELD_BIZID);
    }

    @SdkDeprecated
    public void setRefBizId(String refBizId) {
        this.put(FIELD_REF_BIZID, refBizId);
    }

    @SdkDeprecated
    public String getRefBizId() {
        return (String) this.get(FIELD_REF_BIZID);
    }

    @SdkDeprecated
    public void setBizNumber(String bizNumber) {
        this.put(FIELD_BIZNUMBER, bizNumber);
    }

    @SdkDeprecated
    public String getBizNumber() {
        return (String) this.get(FIELD_BIZNUMBER);
    }

    public void setOperation(String operation) {
        this.put(FIELD_OPERATION, operation);
    }

    @SdkDeprecated
    public String getOperation() {
        return (String) this.get(FIELD_OPERATION);
    }

    public void setEntryId(String entryId) {
        // Null or empty ids are dropped and any earlier entry id stays in place, so this setter
        // cannot clear the field.
        if (StringUtils.isEmpty(entryId)) {
            return;
        }

        this.put(FIELD_ENTRY, entryId);

    }

    public String getEntryId() {
        Object entryId = this.get(FIELD_ENTRY);
        // Any stored type is turned into a String, so a numeric entry id put straight into the map
        // still reads back; an absent value yields "" rather than null.
        return entryId != null ? String.valueOf(entryId) : "";
    }

    @SdkDeprecated
    public Long getOccPeriodId() {
        return (Long) this.get(FIELD_OCCPERIOD + ".id");
    }

    public String getOccPeriodNumber() {
        return (String) this.get(FIELD_OCCPERIOD + ".number");
    }

    public String getOccPeriodName() {
        return (String) this.get(FIELD_OCCPERIOD + ".name");
    }

    public void setOccPeriod(Member occPeriod) {
        // A null period is ignored, leaving any period entries already written untouched.
        if (occPeriod == null) {
            return;
        }
        this.put(FIELD_OCCPERIOD + ".id", occPeriod.getId());
        this.put(FIELD_OCCPERIOD + ".number", occPeriod.getNumber());
        this.put(FIELD_OCCPERIOD + ".name", occPeriod.getName());
    }

    public Member getOccPeriod() {
        Long occPeriodId = getOccPeriodId();
        // Only a positive id counts as set, so an id of 0 gives null here, while getReqOrgUnit and
        // getReqAccount accept any non-null id.
        if (occPeriodId != null && occPeriodId > 0) {
            Member occPeriod = new Member(occPeriodId);
            occPeriod.setNumber(getOccPeriodNumber());
            occPeriod.setName(getOccPeriodName());
            return occPeriod;
        }
        return null;
    }

    /**
     * 设置申请单位基础数据
     *
     * @param reqOrgUnit 申请单位
     */
    public void setReqOrgUnit(Member reqOrgUnit) {
        if (reqOrgUnit == null) {
            return;
        }
        this.put(FIELD_REQORGUNIT + ".id", reqOrgUnit.getId());
        this.put(FIELD_REQORGUNIT + ".number", reqOrgUnit.getNumber());
        this.put(FIELD_REQORGUNIT + ".name", reqOrgUnit.getName());
    }

    /**
     * 设置申请单位基础数据, 主要是查询出来进行设置
     *
     * @param reqOrgUnit 申请单位
     */
    public void setReqOrgUnit(Map<String, Object> reqOrgUnit) {
        if (reqOrgUnit == null) {
            return;
        }
        // Copies the "id", "number" and "name" values of a queried row; a missing key stores null,
        // and getReqOrgUnitId casts the id to Long, so the row's id must already be a Long.
        this.put(FIELD_REQORGUNIT + ".id", reqOrgUnit.get("id"));
        this.put(FIELD_REQORGUNIT + ".number", reqOrgUnit.get("number"));
        this.put(FIELD_REQORGUNIT + ".name", reqOrgUnit.get("name"));
    }


    /**
     * 获取申请单位基础数据
     *
     * @return 申请单位
     */
    public Member getReqOrgUnit() {

        Long reqOrgUnitId = getReqOrgUnitId();
        // Any non-null id, including 0, builds a Member, and the number and name may be null if
        // only the id was written.
        if (reqOrgUnitId != null) {
            Member reqOrgUnit = new Member(reqOrgUnitId);
            reqOrgUnit.setNumber(getReqOrgUnitNumber());
            reqOrgUnit.setName(getReqOrgUnitName());
            return reqOrgUnit;
        }
        return null;
    }

    /**
     * 申请单位ID
     */
    @SdkDeprecated
    public Long getReqOrgUnitId() {

        return (Long) this.get(FIELD_REQORGUNIT + ".id");
    }

    /**
     * 申请单位代码
     */
    public String getReqOrgUnitNumber() {

        return (String) this.get(FIELD_REQORGUNIT + ".number");
    }

    /**
     * 申请单位名称
     */
    public String getReqOrgUnitName() {

        return (String) this.get(FIELD_REQORGUNIT + ".name");
    }


    /**
     * 设置申请科目基础数据
     *
     * @param reqAccount 申请科目
     */
    public void setReqAccount(Member reqAccount) {
        if (reqAccount == null) {
            return;
        }
        this.put(FIELD_REQACCOUNT + ".id", reqAccount.getId());
        this.put(FIELD_REQACCOUNT + ".number", reqAccount.getNumber());
        this.put(FIELD_REQACCOUNT + ".name", reqAccount.getName());

    }

    /**
     * 设置申请科目基础数据, 主要是查询出来进行设置
     *
     * @param reqAccount 申请科目
     */
    public void setReqAccount(Map<String, Object> reqAccount) {
        if (reqAccount == null) {
            return;
        }
        this.put(FIELD_REQACCOUNT + ".id", reqAccount.get("id"));
        this.put(FIELD_REQACCOUNT + ".number", reqAccount.get("number"));
        this.put(FIELD_REQACCOUNT + ".name", reqAccount.get("name"));
    }


    /**
     * 获取申请科目基础数据
     *
     * @return 申请科目
     */
    @SdkDeprecated
    public Member getReqAccount() {
        Long reqAccountId = getReqAccountId();
        if (reqAccountId != null) {
            Member reqAccount = new Member(reqAccountId);
            reqAccount.setNumber(getReqAccountNumber());
            reqAccount.setName(getReqAccountName());
            return reqAccount;
        }
        return null;
    }


    /**
     * 申请科目ID
     */
    @SdkDeprecated
    public Long getReqAccountId() {

        return (Long) this.get(FIELD_REQACCOUNT + ".id");
    }

    /**
     * 申请科目代码
     */
    public String getReqAccountNumber() {

        return (String) this.get(FIELD_REQACCOUNT + ".number");
    }

    /**
     * 申请科目名称
     */
    public String getReqAccountName() {

        return (String) this.get(FIELD_REQACCOUNT + ".name");
    }


    /**
     * 设置多维字段，主要是id 与number固定，还有名称
     *
     * @param member 维度成员
     */
    @SdkDeprecated
    public void setMember(Member member) {
        // Nothing is written unless the member carries a dimension with a non-empty number;
        // ControlException.errorNoExistRecordMember is called first.
        if (member == null || member.getDimension() == null || StringUtils.isEmpty(member.getDimension().getNumber())) {
            ControlException.errorNoExistRecordMember();
            return;
        }
        // The dimension number is the key prefix, matching the layout that getMember(String) and
        // removeMember read; for example, dimension "Entity" gives the keys "Entity.id",
        // "Entity.number" and "Entity.name".
        this.put(member.getDimension().getNumber() + ".id", member.getId());
        this.put(member.getDimension().getNumber() + ".number", member.getNumber());
        this.put(member.getDimension().getNumber() + ".name", member.getName());
    }

    /**
     * 设置成员id
     *
     * @param dimNumber 维度编码
     * @param memberId  成员id
     */
    public void setMemberId(String dimNumber, Long memberId) {
        // Writes only the id key, so a later getMember returns a Member whose number and name come
        // from whatever entries were already there, or null.
        this.put(dimNumber + ".id", memberId);
    }


    /**
     * 设置多维字段，主要是id 与number固定，其余字段key不定
     *
     * @param dimension
     * @param member
     */
    public void setMember(Dimension dimension, Map<String, Object> member) {
        // A null dimension or map stops the write after ControlException.errorNoExistRecordMember;
        // the dimension number itself is not checked for emptiness.
        if (dimension == null || member == null) {
            ControlException.errorNoExistRecordMember();
            return;
        }

        Map.Entry<String, Object> entry = null;
        // Every map entry becomes "<dimension number>.<key>", so {id=5, number="A"} for dimension
        // "Entity" puts "Entity.id"=5 and "Entity.number"="A". An older "Entity.name" is left as
        // it was, and extra keys are stored but never read back by getMember.
        for (Iterator<Map.Entry<String, Object>> iter = member.entrySet().iterator(); iter.hasNext(); ) {
            entry = iter.next();
            this.put(dimension.getNumber() + "." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * 金额设置
     *
     * @param amount
     */
    @SdkDeprecated
    public void setAmount(java.math.BigDecimal amount) {
        this.put(FIELD_AMOUNT, amount);
    }

    /**
     * 金额获取
     *
     * @return
     */
    public BigDecimal getAmount() {
        return (BigDecimal) this.get(FIELD_AMOUNT);
    }

    /**
     * 设置控制规则
     *
     * @param ruleId
     */
    public void setSetting(Long ruleId) {
        this.put(FIELD_SETRULE, ruleId);
    }

    public Long getSetting() {
        return (Long) this.get(FIELD_SETRULE);
    }

    /**
     * 设置真或假
     *
     * @param del
     */
    public void setIsDel(Boolean del) {
        this.put(FIELD_ISDEL, del);
    }

    /**
     * 获取真或假
     *
     * @return
     */
    public Boolean isDel() {
        // A record with no isdel entry counts as not deleted.
        if (this.get(FIELD_ISDEL) == null) {
            return Boolean.FALSE;
        }
        return (Boolean) this.get(FIELD_ISDEL);
    }


    public void setRequestId(String requestId) {
        // A null request id is stored as "", so getRequestId returns "" after a null set but null
        // when the setter was never called.
        if (requestId == null) {
            this.put(FIELD_REQUESTID, "");
            return;
        }
        this.put(FIELD_REQUESTID, requestId);
    }

    public String getRequestId() {
        return (String) this.get(FIELD_REQUESTID);
    }

    public void setStatus(String statusValue) {
        this.put(FIELD_STATUS, statusValue);
    }

    public String getStatus() {
        return (String) this.get(FIELD_STATUS);
    }

    /**
     * 核销方式会按照核销比例和对象组合
     *
     * @param writeofftype 核销方式
     */
    public void setWriteOffType(String writeofftype) {
        // Null is normalised to "", and getWriteOffType also maps an absent entry to "", so
        // getWriteOffTypeOrDefault can call startsWith without a null check.
        if (writeofftype == null) {
            this.put(FIELD_WRITEOFFTYPE, "");
            return;
        }
        this.put(FIELD_WRITEOFFTYPE, writeofftype);
    }

    public String getWriteOffType() {
        if (this.get(FIELD_WRITEOFFTYPE) == null) {
            return "";
        }
        return (String) this.get(FIELD_WRITEOFFTYPE);
    }

    public void setRefEntryId(String refEntryId) {
        if (refEntryId == null) {
            this.put(FIELD_REFENTRYID, "");
            return;
        }
        this.put(FIELD_REFENTRYID, refEntryId);
    }

    public String getRefEntryId() {
        if (this.get(FIELD_REFENTRYID) == null) {
            return "";
        }
        return (String) this.get(FIELD_REFENTRYID);
    }


    /**
     * 解析多值json串，保存为扩展对象
     *
     * @param serialJson
     */
    public void setSerialJson(String serialJson) {
        if (StringUtils.isNotEmpty(serialJson)) {
            // A non-empty string is parsed into a BgControlRecordExt and replaces any ext object
            // already stored; null or empty input leaves the current value as it is.
            this.put(FIELD_SERIALJSON, JSONUtils.parse(serialJson, BgControlRecordExt.class));
        }
    }


    /**
     * Only a stored BgControlRecordExt instance counts; a raw String under the same key is treated
     * as absent, and with create set it is overwritten by a new empty ext.
     */
    protected BgControlRecordExt getExt(boolean create) {
        Object obj = this.get(FIELD_SERIALJSON);
        if (obj instanceof BgControlRecordExt) {
            return (BgControlRecordExt) obj;
        }
        if (create) {
            BgControlRecordExt ext = new BgControlRecordExt();
            this.put(FIELD_SERIALJSON, ext);
            return ext;
        }
        return null;
    }

    /**
     * 申请人
     *
     * @return
     */
    public Long getApplierId() {
        BgControlRecordExt ext = this.getExt(false);
        return ext == null ? null : ext.getApplierId();
    }

    /**
     * 申请人
     *
     * @param applierId
     */
    public void setApplierId(Long applierId) {
        // A non-null id, as judged by IDUtils.isNotNull, creates the ext when needed. A null id
        // only updates an existing ext and never creates one, so records without extra values keep
        // no serialtextjson entry.
        if (IDUtils.isNotNull(applierId)) {
            this.getExt(true).setApplierId(applierId);
        } else {
            BgControlRecordExt ext = this.getExt(false);
            if (ext != null) {
                ext.setApplierId(applierId);
            }
        }
    }

    /**
     * 申请单位的基础数据
     *
     * @return 申请单位基础数据
     */
    public String getReqEntBaseData() {
        BgControlRecordExt ext = this.getExt(false);
        return ext == null ? null : ext.getOrgBaseData();
    }

    /**
     * 申请单位的基础数据
     *
     * @param baseData 申请单位基础数据
     */
    public void setReqEntBaseData(String baseData) {
        // Same pattern as setApplierId: non-empty text creates the ext, while null or empty only
        // overwrites a field of an ext that already exists.
        if (StringUtils.isNotEmpty(baseData)) {
            this.getExt(true).setOrgBaseData(baseData);
        } else {
            BgControlRecordExt ext = this.getExt(false);
            if (ext != null) {
                ext.setOrgBaseData(baseData);
            }
        }
    }

    /**
     * 获取申请科目基础数据
     *
     * @return 申请科目基础数据
     */
    public String getReqAccBaseData() {
        BgControlRecordExt ext = this.getExt(false);
        return ext == null ? null : ext.getAccountBaseData();
    }

    /**
     * 申请科目的基础数据
     *
     * @param baseData 申请科目基础数据
     */
    public void setReqAccBasedata(String baseData) {
        // Non-empty text creates the ext if absent; otherwise only an existing ext is updated.
        if (StringUtils.isNotEmpty(baseData)) {
            this.getExt(true).setAccountBaseData(baseData);
        } else {
            BgControlRecordExt ext = this.getExt(false);
            if (ext != null) {
                ext.setAccountBaseData(baseData);
            }
        }
    }


    /**
     * 申请单位ID
     *
     * @return 申请单位id
     */
    public Long getReqEntId() {
        BgControlRecordExt ext = this.getExt(false);
        return ext == null ? null : ext.getReqOrgId();
    }

    /**
     * 申请单位ID
     *
     * @param reqOrgId 申请单位
     */
    public void setReqEntId(Long reqOrgId) {
        // Only an id that passes IDUtils.isNotNull may create the ext, and any other value just
        // updates an ext already present.
        if (IDUtils.isNotNull(reqOrgId)) {
            this.getExt(true).setReqOrgId(reqOrgId);
        } else {
            BgControlRecordExt ext = this.getExt(false);
            if (ext != null) {
                ext.setReqOrgId(reqOrgId);
            }
        }
    }

    /**
     * 申请科目id
     *
     * @return 申请科目id
     */
    public Long getReqAccId() {
        BgControlRecordExt ext = this.getExt(false);
        return ext == null ? null : ext.getReqaccountId();
    }

    /**
     * 申请科目id
     *
     * @param reqaccountId 申请科目id
     */
    public void setReqAccId(Long reqaccountId) {

        // Follows the same create-only-on-a-real-id rule as setReqEntId.
        if (IDUtils.isNotNull(reqaccountId)) {
            this.getExt(true).setReqaccountId(reqaccountId);
        } else {
            BgControlRecordExt ext = this.getExt(false);
            if (ext != null) {
                ext.setReqaccountId(reqaccountId);
            }
        }
    }


    /**
     * 获取多值json串
     *
     * @return 多值json
     */
    public String getSerialJson() {
        // Gives "" when absent and a raw String as stored; otherwise it serializes the ext with
        // JSONUtils.toString, the reverse of setSerialJson.
        Object obj = this.get(FIELD_SERIALJSON);
        if (obj == null) {
            return "";
        } else {
            if (obj instanceof String) {
                return (String) obj;
            } else {
                return JSONUtils.toString(obj);
            }
        }
    }


    /**
     * 获取核销方式
     *
     * @return 核销方式+比例信息
     */
    public String getWriteOffTypeOrDefault() {
        String getWriteOffType = this.getWriteOffType();
        // Any value starting with "writeoffscheme", such as one with scheme details appended,
        // collapses to "writeoffscheme"; "" becomes "Occupation" and other values pass through.
        // The empty case cannot match the prefix, so the order of the two checks does not change
        // the result.
        if (getWriteOffType.startsWith("writeoffscheme")) {
            return "writeoffscheme";
        }
        if (StringUtils.isEmpty(getWriteOffType)) {
            return "Occupation";
        }
        return getWriteOffType;
    }

    /**
     * 获取业务日期
     *
     * @return
     */
    public Date getBizDate() {
        // Stored under the literal key "bizDate", which has no FIELD_ constant.
        if (null != this.get("bizDate")) {
            return (Date) this.get("bizDate");
        }
        return null;
    }

    /**
     * set the legal businessDate object
     *
     * @param dateObj
     */
    public void setBizDate(Object dateObj) {
        // A Date is kept as is, a String is parsed with the pattern "yyyy-MM-dd HH:mm:ss", and a
        // Long is read as epoch milliseconds. A parse failure or any other type leaves null, and
        // the key is written in every case, so a bad value clears an earlier date.
        Date date = null;
        try {
            if (dateObj instanceof Date) {
                date = (Date) dateObj;
            } else if (dateObj instanceof String) {
                // A new formatter is built on each call, so no formatter state is shared between
                // calls.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = simpleDateFormat.parse((String) dateObj);
            } else if (dateObj instanceof Long) {
                date = new Date((Long) dateObj);
            }
        } catch (Exception ignored) {
        }
        this.put("bizDate", date);
    }


    /**
     * 获取多维字段，主要是id 与number固定，还有名称
     *
     * @param dimension
     * @return Member
     */
    public Member getMember(Dimension dimension) {
        // Reads the member by dimension number. When none is stored and BgDimensionServiceHelper
        // reports a user-defined dimension, that dimension's none member is used instead;
        // otherwise ControlException.errorGetRecordMemberNull is called and null is returned. The
        // dimension is then set on the Member that is returned.
        if (dimension == null || StringUtils.isEmpty(dimension.getNumber())) {
            ControlException.errorGetRecordMemberDimensionNull();
            return null;
        }
        Member member = getMember(dimension.getNumber());
        if (member == null && BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
            member = BgDimensionServiceHelper.getNoneMember(dimension);
        }
        if (member == null) {
            ControlException.errorGetRecordMemberNull(dimension.getNumber());
            return null;
        }
        member.setDimension(dimension);
        return member;
    }

    /**
     * 获取多维字段，主要是id 与number固定，与dimension对应无实质区别
     *
     * @param dimensionNumber
     * @return member,正常不为空
     */
    @SdkDeprecated
    public Member getMember(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        // The id is cast to Long, so ids put into the map under another numeric type fail here.
        Long memberId = (Long) this.get(dimensionNumber + ".id");
        // 业务维度为空时不抛异常，返回null
        if (memberId != null) {
            Member member = new Member(memberId);
            // Number and name are read from the same prefix, and either may be null when only
            // setMemberId wrote this dimension.
            member.setNumber((String) this.get(dimensionNumber + ".number"));
            member.setName((String) this.get(dimensionNumber + ".name"));
            return member;
        }
        return null;
    }

    /**
     * 获取成员编码
     *
     * @param dimensionNumber 维度字段
     * @return 成员编码
     */
    @SdkDeprecated
    public String getMemberNumber(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        return (String) this.get(dimensionNumber + ".number");

    }

    /**
     * 获取成员Id
     *
     * @param dimensionNumber 维度字段
     * @return 成员Id
     */
    public Long getMemberId(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorGetRecordMemberDimensionNull();
        }
        return (Long) this.get(dimensionNumber + ".id");

    }

    /**
     * 获取各维度的成员编码
     *
     * @param dimensions 维度
     * @return 维度编码到成员编码
     */
    public Map<String, String> getMembers(Collection<Dimension> dimensions) {
        if (dimensions == null || dimensions.isEmpty()) {
            return new HashMap<>();
        }
        // Keyed by dimension number, so two dimensions with the same number leave the last one's
        // member number.
        Map<String, String> members = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dimension : dimensions) {
            // Values come from getMember(Dimension), so a user-defined dimension with no stored
            // member maps to the number of its none member.
            members.put(dimension.getNumber(), getMember(dimension).getNumber());
        }
        return members;
    }


    /**
     * 移除维度属性字段
     *
     * @param dimensionNumber
     */
    public void removeMember(String dimensionNumber) {
        if (StringUtils.isEmpty(dimensionNumber)) {
            ControlException.errorRemoveRecordMember();
        }
        // Removes only the three standard suffixes; extra keys written through
        // setMember(Dimension, Map) stay in the record.
        this.remove(dimensionNumber + ".id");
        this.remove(dimensionNumber + ".name");
        this.remove(dimensionNumber + ".number");
    }

    /**
     * 占用类型
     *
     * @param occType
     */
    public void setOccType(String occType) {
        this.put(FIELD_OCCTYPE, occType);
    }

    public String getOccType() {
        // An absent occupation type reads as "" rather than null.
        if (this.get(FIELD_OCCTYPE) != null) {
            return (String) this.get(FIELD_OCCTYPE);
        }
        return "";
    }


    public void setBgMemberJson(String bgMemberJson) {
        this.put(FIELD_BGMEMBERJSON, bgMemberJson);
    }

    public String getBgMemberJson() {
        // An absent member json reads as "" rather than null.
        if (this.get(FIELD_BGMEMBERJSON) != null) {
            return (String) this.get(FIELD_BGMEMBERJSON);
        }
        return "";
    }

}
