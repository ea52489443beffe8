/*
 * Mutable holder of one log row; EbMembPermLogHelper.addOpLog reads its getters into the insert,
 * so each field maps to one column.
 */
package kd.epm.eb.common.membpermlog;

import java.util.Date;

/**
 * One row of the member permission operation log.
 */
public class PermOpLogObj {

    /**
     * Written as its string value to foptype; null stays null.
     */
    private MembPermOpType opType;
    /**
     * Written as its string value to fpermtype; null stays null.
     */
    private MembPermType permType;
    /**
     * Written to fbizctrlrangeid.
     */
    private Long bcrId;
    private Long model;
    /**
     * Written as it is to fdimshortnums.
     */
    private String dimShortNumStr;
    /**
     * Written to ftargetuser.
     */
    private Long targetUser;
    /**
     * Written to fopuser.
     */
    private Long opUser;
    /**
     * Converted to a Timestamp for foptime; null stays null.
     */
    private Date opTime;
    /**
     * Written to floginfo.
     */
    private String logInfo;

    public MembPermOpType getOpType() {
        return opType;
    }

    public void setOpType(MembPermOpType opType) {
        this.opType = opType;
    }

    public MembPermType getPermType() {
        return permType;
    }

    public void setPermType(MembPermType permType) {
        this.permType = permType;
    }

    public Long getBcrId() {
        return bcrId;
    }

    public void setBcrId(Long bcrId) {
        this.bcrId = bcrId;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }

    public void setDimShortNumStr(String dimShortNumStr) {
        this.dimShortNumStr = dimShortNumStr;
    }

    public Long getTargetUser() {
        return targetUser;
    }

    public void setTargetUser(Long targetUser) {
        this.targetUser = targetUser;
    }

    public Long getOpUser() {
        return opUser;
    }

    public void setOpUser(Long opUser) {
        this.opUser = opUser;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }
}
