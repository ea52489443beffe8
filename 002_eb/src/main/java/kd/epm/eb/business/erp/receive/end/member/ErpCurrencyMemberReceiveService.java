/*
 * Receives currency dimension members into t_eb_structofcurrency and its _l language table.
 * initBaseMemberInsertDbPojo sets the SQL text, and the insert and update methods then append
 * positional parameter rows whose order must match those column lists. New members also get one
 * language row per locale, while updates pass their locale maps to the inherited updateBaseLang.
 * This class adds no preset-parent override, so parent ids follow the base class rules.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpCurrencyMemberReceiveService extends AbstractErpViewMemberReceiveService {
    @Override
    protected String getBaseMemberTable() {
        return "t_eb_structofcurrency";
    }

    @Override
    protected void initBaseMemberInsertDbPojo() {
        // The update lists its columns in a different order from the insert. It leaves fnumber,
        // fmembersource, flongnumber, fshownumber, fdimensionid, fmodelid, fcreatorid and
        // fcreatetime untouched, so a re-received currency keeps the values from its first insert.
        insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO t_eb_structofcurrency (fid, fparentid, fisleaf, flevel, fseq, faggoprt, fdescription, fstatus, fenable, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, fname, fnumber, fsimplename, fmembersource, fstoragetype, fdisable, flongnumber, fshownumber) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertDbPojo.insertBaseMemberLangPojo.setSqlString("INSERT INTO t_eb_structofcurrency_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)");
        insertDbPojo.updateBaseMemberPojo.setSqlString("UPDATE t_eb_structofcurrency SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, fstatus=?, fenable=?, fmodifytime=?, fsimplename=?, fmodifierid=?, fstoragetype=?, fdisable=?, fname=?, fdescription=? WHERE fid=?");
        insertDbPojo.updateBaseMemberLangPojo.setSqlString("UPDATE t_eb_structofcurrency_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");
        insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM t_eb_structofcurrency_l WHERE fid = ? and flocaleid = ?");
    }

    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // This row holds 23 values in insert column order, with no fviewid, fdatatype or
        // fshowchildren column. Enable falls back to false through Convert.toBool's second
        // argument.
        insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[]{
                newId,//fid,
                newParentId,//fparentid,
                isLeaf,//fisleaf,
                level,//flevel,
                dseq,//fseq,
                memberJson.get("aggoprt"),//faggoprt,
                getMultiLang(descJson, "GLang"),//fdescription,
                memberJson.get("status"),//fstatus,
                Convert.toBool(memberJson.get("enable"), false),//fenable,
                currUserId,//fcreatorid,
                now,//fcreatetime,
                currUserId,//fmodifierid,
                now,//fmodifytime,
                dimensionId,//fdimensionid,
                modelid,//fmodelid,
                getMultiLang(nameJson, "GLang"),//fname,
                targetnumber,//fnumber,
                getMultiLang(simplenameJson, "GLang"),//fsimplename,
                memberJson.get("membersource"),//fmembersource,
                memberJson.get("storagetype"),//fstoragetype,
                memberJson.get("disable"), //fdisable,
                longNumber,//flongnumber,
                showNumber//fshownumber
        });
        // One language row is added per distinct locale across the name, description and
        // simple-name maps, in the order service.getLocales yields them, each with its own
        // generated fpkid.
        Set<String> langTags = new LinkedHashSet<>(service.getLocales(nameJson, descJson, simplenameJson));
        for (String lang : langTags) {
            insertDbPojo.insertBaseMemberLangPojo.getParamArrayList().add(
                    new Object[]{
                            service.generateStringId(context),
                            newId,
                            lang,
                            getMultiLang(descJson, lang),
                            getMultiLang(nameJson, lang),
                            getMultiLang(simplenameJson, lang)});
        }
    }

    @Override
    protected void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // Values follow the update's own column order, which places fmodifytime, fsimplename and
        // fmodifierid differently from the insert. Reordering only the SQL or only this array
        // would write values into the wrong columns. newId stays last as the WHERE fid parameter.
        insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[]{
                newParentId,//fparentid,
                isLeaf,//fisleaf,
                level,//flevel,
                dseq,//fseq,
                memberJson.get("aggoprt"),//faggoprt,
                memberJson.get("status"),//fstatus,
                Convert.toBool(memberJson.get("enable"), false),//fenable,
                now,//fmodifytime,
                getMultiLang(simplenameJson, "GLang"),//fsimplename,
                currUserId,//fmodifierid,
                memberJson.get("storagetype"),//fstoragetype,
                memberJson.get("disable"), //fdisable,
                getMultiLang(nameJson, "GLang"),//fname
                getMultiLang(descJson, "GLang"),//fdescription
                newId});
        // Language changes go through the inherited updateBaseLang, with each locale map first
        // passed through calNullLangMap.
        updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }

}
