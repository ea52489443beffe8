/*
 * Loads one dimension member by id from an entity the caller chooses, and keeps its number, name,
 * parent, long number, level, leaf flag and source. The constructor runs queryMember, which falls
 * back to eb_dimsharemember when the given entity has no row with that id, and then copies fields
 * from whichever row was found. For entities other than eb_viewmember it also reads storagetype to
 * mark shared members. seq is not loaded and is set by callers.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class MemberInfo implements Serializable {
    private static final long serialVersionUID = -33535752942395897L;

    private long id;

    private String number;

    private String name;

    private long parentId;

    private String membersource;

    private String longnumber;

    private int level;

    private boolean isleaf;

    private boolean isShareMember = false;

    /**
     * seq defaults to 0 and changes only through setSeq.
     */
    private int seq = 0;

    /**
     * When neither entity has the id, only id is set. The other fields keep their Java defaults:
     * null strings, 0 numbers and false flags.
     */
    public MemberInfo(long id, String memberKey) {
        this.id = id;
        DynamicObject ob = queryMember(memberKey);
        if (ob != null) {
            // View members are never flagged as shared here, because their query leaves out
            // storagetype.
            if (!"eb_viewmember".equals(memberKey)) {
                String storageType = ob.getString("storagetype");
                if (StringUtils.isNotEmpty(storageType)) {
                    // Only a storage type that maps to StorageTypeEnum.SHARE sets the flag; an
                    // empty or different value leaves it false.
                    if (StorageTypeEnum.SHARE == StorageTypeEnum.getStorageTypeEnumByIndex(storageType)) {
                        this.isShareMember = true;
                    }
                }

            }
            number = ob.getString("number");
            name = ob.getString("name");
            parentId = ob.getLong("parent");
            isleaf = ob.getBoolean("isleaf");
            longnumber = ob.getString("longnumber");
            level = ob.getInt("level");
            membersource = ob.getString("membersource");
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getMembersource() {
        return membersource;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public int getLevel() {
        return level;
    }

    public long getParentId() {
        return parentId;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public boolean isShareMember() {
        return isShareMember;
    }

    /**
     * The field list must cover every column the constructor reads. storagetype is added only when
     * the constructor will read it, so eb_viewmember is never asked for it.
     */
    private DynamicObject queryMember(String memberKey) {
        QFBuilder builder = new QFBuilder();
        builder.add("id", "=", Long.valueOf(id));
        String field = "id,number,name,longnumber,level,membersource,parent,isleaf";
        if (!"eb_viewmember".equals(memberKey)) {
            field = field + ",storagetype";
        }
        DynamicObject object = QueryServiceHelper.queryOne(memberKey, field
                , builder.toArray());
        // The fallback uses the same field list, so for a non-view key it also requests
        // storagetype from eb_dimsharemember.
        if (object == null) {
            object = QueryServiceHelper.queryOne("eb_dimsharemember", field
                    , builder.toArray());
        }
        return object;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }
}
