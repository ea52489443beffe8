/*
 * Maps received audit-trail members onto t_eb_structofaudittrial and its per-locale table. It
 * follows the same pattern as the account receiver: the SQL texts are put on insertDbPojo, and the
 * insert and update methods append positional parameter arrays whose order must match those column
 * lists. It also redirects members whose parent is one of three preset numbers to an id already
 * held in memberMap.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.Map;

import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpAudittrailMemberReceiveService extends AbstractErpViewMemberReceiveService {

    @Override
    protected String getBaseMemberTable() {
        return "t_eb_structofaudittrial";
    }

    @Override
    protected void initBaseMemberInsertDbPojo() {
        // Binds 25 values by position, and insertNewBaseMember's array follows this exact column
        // order.
        insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO t_eb_structofaudittrial (fid, fparentid, fisleaf, flevel, fseq, faggoprt, "
            + "fdescription, fstatus, fenable, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, fname, fnumber, "
            + "fsimplename, fmembersource, fisdatacollect, fuse, fstoragetype, fdisable, flongnumber, fshownumber) "
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        insertDbPojo.insertBaseMemberLangPojo.setSqlString(
            "INSERT INTO t_eb_structofaudittrial_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename) " + "VALUES(?,?,?,?,?,?)");

        // Takes 18 SET values and then fid. fmembersource is set on insert only and is not changed
        // by this update.
        insertDbPojo.updateBaseMemberPojo.setSqlString("UPDATE t_eb_structofaudittrial SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, "
            + "fdescription=?, fstatus=?, fenable=?, fmodifierid=?, fmodifytime=?, fname=?, fsimplename=?, fisdatacollect=?, fuse=?, "
            + "fstoragetype=?, fdisable=?, " + "flongnumber=?, fshownumber=?" + " WHERE fid=?");

        insertDbPojo.updateBaseMemberLangPojo.setSqlString(
            "UPDATE t_eb_structofaudittrial_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");

        insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM t_eb_structofaudittrial_l WHERE fid = ? and flocaleid = ?");
    }

    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid,
        Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String,
        String> simplenameJson) {
        // Creator and modifier are both the current user, and both timestamps are now. Main-table
        // text columns take the "GLang" entry of each multilingual map, and "enable" is converted
        // with false as the default.
        insertDbPojo.insertBaseMemberPojo.getParamArrayList()
            .add(new Object[] {
                newId, newParentId, isLeaf, level, dseq, memberJson.get("aggoprt"), getMultiLang(descJson, "GLang"), memberJson.get("status"),
                Convert.toBool(memberJson.get("enable"), false), currUserId, now, currUserId, now, dimensionId, modelid,
                getMultiLang(nameJson, "GLang"), targetnumber,
                getMultiLang(simplenameJson, "GLang"), memberJson.get("membersource"), memberJson.get("isdatacollect"),
                memberJson.get("use"), memberJson.get("storagetype"), memberJson.get("disable"),longNumber, showNumber});

        // Adds one language row per locale found across the name, description and simple-name
        // maps, each with a freshly generated string key.
        for (String locale : service.getLocales(nameJson, descJson, simplenameJson)) {
            insertDbPojo.insertBaseMemberLangPojo.getParamArrayList()
                .add(new Object[] {service.generateStringId(context), newId, locale, getMultiLang(descJson, locale), getMultiLang(nameJson, locale),
                    getMultiLang(simplenameJson, locale)});
        }
    }

    @Override
    protected void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId,
        Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String,
        String> simplenameJson) {
        // Values follow the SET order with newId last for WHERE fid. targetnumber, modelid and
        // currencyId are not used on update.
        insertDbPojo.updateBaseMemberPojo.getParamArrayList()
            .add(new Object[] {
                newParentId, isLeaf, level, dseq, memberJson.get("aggoprt"), getMultiLang(descJson, "GLang"), memberJson.get("status"),
                Convert.toBool(memberJson.get("enable"), false), currUserId, now, getMultiLang(nameJson, "GLang"),
                getMultiLang(simplenameJson, "GLang"), memberJson.get("isdatacollect"), memberJson.get("use"),
                memberJson.get("storagetype"), memberJson.get("disable"),longNumber, showNumber ,newId});

        //数据为空的语言 执行update
        updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }

    @Override
    protected Long presetParentId(Long newParentId, EntityJsonMap memberJson) {
        // The cast requires "parent.number" to be a String or absent. An absent value gives null,
        // which matches none of the three numbers below.
        String parentNumber = (String)ErpCommonHelper.getObject(memberJson, "parent.number");
        // For these three parent numbers, the incoming newParentId is ignored and the id is looked
        // up by number in memberMap. If that number is not in the map, the result is null.
        if ("AuditTrail".equals(parentNumber) || "ATTotal".equals(parentNumber) || "EntityInput".equals(parentNumber)) {
            return memberMap.get(parentNumber);
        } else {
            return super.presetParentId(newParentId, memberJson);
        }
    }
}
