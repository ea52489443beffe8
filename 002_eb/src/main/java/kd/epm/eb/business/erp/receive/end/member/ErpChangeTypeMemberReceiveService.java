/*
 * Receives change-type dimension members into t_eb_structofchangetype and its _l language table.
 * It does this by filling positional parameter rows for the SQL text that
 * initBaseMemberInsertDbPojo sets up, so that SQL must be in place before the insert or update
 * methods add rows. insertNewBaseMember queues one main row plus one language row per locale.
 * updateBaseMember queues one update row and passes the locale maps to updateBaseLang. Two parent
 * hooks send members whose source parent number is in CHANGETYPE_VIEW_ALL_PRESET to locally held
 * preset ids.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpChangeTypeMemberReceiveService extends  AbstractErpViewMemberReceiveService {

    /**
     * Name of the main member table this class writes; the SQL text below hard-codes the same
     * name, so the two must change together.
     */
    @Override
    protected String getBaseMemberTable(){
        return "t_eb_structofchangetype";
    }

    @Override
    protected void initBaseMemberInsertDbPojo(){
        // Each statement's column list fixes the order of the Object[] rows built below. The
        // insert has 28 placeholders, and the update has 22 SET columns followed by fid in the
        // WHERE clause. Adding a column means editing the SQL and every row builder at the same
        // position.
        insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO t_eb_structofchangetype (fid, fparentid, fisleaf, flevel, fseq, faggoprt, fchangeway, fdescription, " +
                "fcreatorid, fcreatetime, fmodifierid, fmodifytime, fstatus, fenable, fdimensionid, fmodelid, fname, fnumber, fsimplename, fmembersource" +
                ", fviewid, fdatatype, fisperioddistribution, fstoragetype, fdisable, flongnumber, fshownumber, fshowchildren)" +
                " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // Language rows carry their own fpkid key, while the update and delete statements below
        // find them by member fid plus locale.
        insertDbPojo.insertBaseMemberLangPojo.setSqlString("INSERT INTO t_eb_structofchangetype_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)");
        insertDbPojo.updateBaseMemberPojo.setSqlString("UPDATE t_eb_structofchangetype" +
                " SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, " +
                "fchangeway=?, fdescription=?, fmodifierid=?, fmodifytime=?, fstatus=?" +
                ", fenable=?, fname=?, fsimplename=?, fmembersource=?, fviewid=?, fdatatype=?" +
                ", fisperioddistribution=?, fstoragetype=?, fdisable=?, flongnumber=?, fshownumber=?" +
                ", fshowchildren=? WHERE fid=?");
        insertDbPojo.updateBaseMemberLangPojo.setSqlString("UPDATE t_eb_structofchangetype_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");
        insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM t_eb_structofchangetype_l WHERE fid = ? and flocaleid = ?");
    }

    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson,
                                       Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level,
                                       int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson,
                                       Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // The source parent is read by its dotted path. When it names a preset change-type member,
        // the id passed in is replaced by the local id from memberMap, the same rule
        // presetParentId applies, so the stored fparentid points at the local preset.
        String parentNumber = (String) ErpCommonHelper.getObject(memberJson, "parent.number");
        if (DimensionViewConstant.CHANGETYPE_VIEW_ALL_PRESET.contains(parentNumber)) {
            newParentId = memberMap.get(parentNumber);
        }
        // Values follow the insert column order exactly. Enable and isperioddistribution fall back
        // to false, and showchildren falls back to true, through Convert.toBool's second argument.
        // fviewid is always 0. Creator and modifier both get the current user and time.
        insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[]{
                newId,//fid,
                newParentId,//fparentid,
                isLeaf,//fisleaf,
                level,//flevel,
                dseq,//fseq,
                memberJson.get("aggoprt"),//faggoprt,
                memberJson.get("changeway"),//fchangeway,
                getMultiLang(descJson, "GLang"),//fdescription,
                currUserId,//fcreatorid,
                now,//fcreatetime,
                currUserId,//fmodifierid,
                now,//fmodifytime,
                memberJson.get("status"),//fstatus,
                Convert.toBool(memberJson.get("enable"), false),//fenable,
                dimensionId,//fdimensionid,
                modelid,//fmodelid,
                getMultiLang(nameJson, "GLang"),//fname,
                targetnumber,//fnumber,
                getMultiLang(simplenameJson, "GLang"),//fsimplename,
                memberJson.get("membersource"),//fmembersource,
                0l,//fviewid,
                memberJson.get("datatype"),//fdatatype,
                Convert.toBool(memberJson.get("isperioddistribution"), false),//fIsPeriodDistribution,
                memberJson.get("storagetype"),//fstoragetype,
                memberJson.get("disable"), //fdisable,
                longNumber,//flongnumber,
                showNumber,//fshownumber
                Convert.toBool(memberJson.get("showchildren"), true)//fshowchildren
        });
        // The LinkedHashSet drops any repeated locale while keeping the order that
        // service.getLocales returns. Each locale therefore gets exactly one language row, each
        // with a freshly generated fpkid.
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
    protected void updateBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId,
                                    Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq,
                                    boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson,
                                    Map<String, String> simplenameJson) {
        // The update never writes fnumber, fcreatorid, fcreatetime, fdimensionid or fmodelid, so a
        // re-received member keeps its original number, creator and model. newId comes last
        // because fid is the WHERE parameter.
        insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[]{
                newParentId,//fparentid,
                isLeaf,//fisleaf,
                level,//flevel,
                dseq,//fseq,
                memberJson.get("aggoprt"),//faggoprt,
                memberJson.get("changeway"),//fchangeway,
                getMultiLang(descJson, "GLang"),//fdescription,
                currUserId,//fmodifierid,
                now,//fmodifytime,
                memberJson.get("status"),//fstatus,
                Convert.toBool(memberJson.get("enable"), false),//fenable,
                getMultiLang(nameJson, "GLang"),//fname,
                getMultiLang(simplenameJson, "GLang"),//fsimplename,
                memberJson.get("membersource"),//fmembersource,
                0L,//fviewid,
                memberJson.get("datatype"),//fdatatype,
                Convert.toBool(memberJson.get("isperioddistribution"), false),//fIsPeriodDistribution,
                memberJson.get("storagetype"),//fstoragetype,
                memberJson.get("disable"), //fdisable,
                longNumber,//flongnumber,
                showNumber,//fshownumber
                Convert.toBool(memberJson.get("showchildren"), true),//fshowchildren
                newId});
        // Language rows are not changed here directly: the three locale maps, each first passed
        // through calNullLangMap, go to the inherited updateBaseLang together with the member id.
        updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }

    //对上级进行存储覆盖
    @Override
    protected Long presetParentId(Long newParentId, EntityJsonMap memberJson) {
        // Preset parent numbers resolve through memberMap; any other parent number falls through
        // to the base class rule.
        String parentNumber = (String) ErpCommonHelper.getObject(memberJson, "parent.number");
        if (DimensionViewConstant.CHANGETYPE_VIEW_ALL_PRESET.contains(parentNumber)) {
            return memberMap.get(parentNumber);
        }
        return super.presetParentId(newParentId, memberJson);
    }

    @Override
    protected Long presetViewParentId(Long newParentId, Long newViewId, EntityJsonMap viewmemberJson) {
        // For view members, the same preset parent numbers resolve through getPrestViewMemberMap
        // instead of memberMap; all other parents use the base class rule.
        String parentNumber = (String) ErpCommonHelper.getObject(viewmemberJson, "parent.number");
        if (DimensionViewConstant.CHANGETYPE_VIEW_ALL_PRESET.contains(parentNumber)) {
            return getPrestViewMemberMap().get(parentNumber);
        }
        return super.presetViewParentId(newParentId, newViewId, viewmemberJson);
    }
}
