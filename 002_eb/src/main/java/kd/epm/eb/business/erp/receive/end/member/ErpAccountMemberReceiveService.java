/*
 * Maps received account members onto rows of t_eb_structofaccount and its per-locale table
 * t_eb_structofaccount_l. initBaseMemberInsertDbPojo puts the insert, update and language SQL on
 * the shared insertDbPojo. insertNewBaseMember and updateBaseMember then each append parameter
 * arrays to those statements. Each array's element order must match its statement's column list
 * exactly, because values are bound by position. Main-table text columns take the "GLang" entry of
 * each multilingual map, while the language table gets one row per locale.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.Map;

import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ErpAccountMemberReceiveService extends AbstractErpViewMemberReceiveService {

    @Override
    protected String getBaseMemberTable() {
        // Main member table for account members, the same table that every statement below writes
        // to.
        return "t_eb_structofaccount";
    }

    @Override
    protected void initBaseMemberInsertDbPojo() {
        // Binds 32 values by position; insertNewBaseMember builds its array in this same column
        // order, so adding or moving a column means changing both places together.
        insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO t_eb_structofaccount (fid, fparentid, fisleaf, flevel, fseq, fstoragetype, faggoprt, faccounttype, fdrcrdirect, fdescription, fstatus, fenable, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, fname, fnumber, fsimplename, fmembersource, fisrelated, frelatedaccount, fdataset, fpartindex, fctview, fctmemberid, fdatatype, fdisable, flongnumber, fshownumber) "
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        insertDbPojo.insertBaseMemberLangPojo.setSqlString(
            "INSERT INTO t_eb_structofaccount_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename) " + "VALUES(?,?,?,?,?,?)");

        // Takes 25 SET values followed by fid as the 26th. It leaves out fnumber, fdataset, the
        // creator columns, fdimensionid and fmodelid, so an update never changes those stored
        // values.
        insertDbPojo.updateBaseMemberPojo.setSqlString("UPDATE t_eb_structofaccount SET fparentid = ?, fisleaf=?, flevel=?, fseq=?, fstoragetype=?, "
            + "faggoprt=?, faccounttype=?, fdrcrdirect=?, fdescription=?, fstatus=?, fenable=?, fmodifierid=?, fmodifytime=?, fname=?, fsimplename=?, "
            + "fmembersource=?, fisrelated=?, frelatedaccount=?, fpartindex=?, fctview=?,"
            + " fctmemberid=?, fdatatype=?, fdisable=?, flongnumber=?, fshownumber=?" + " WHERE fid=?");

        // Language rows are keyed by member id and locale, so each locale of a member has at most
        // one row that these statements target.
        insertDbPojo.updateBaseMemberLangPojo.setSqlString(
            "UPDATE t_eb_structofaccount_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");

        insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM t_eb_structofaccount_l WHERE fid = ? and flocaleid = ?");
    }

    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid,
        Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String,
        String> simplenameJson) {
        // The dataset id arrives as the nested "dataset.id" path and is then replaced by its
        // mapped counterpart for the EB_DATASET entity, so fdataset stores a mapped id rather than
        // the raw received one.
        Long datasetid = IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "dataset.id"));
        datasetid = service.getMapping(context, BizEntityLoadProperty.EB_DATASET.getEntityNumber(), datasetid, false);
        // Creator and modifier are both the current user, and both timestamps are now. A missing
        // "ctmemberid" is stored as a single space rather than null, and "enable" is converted
        // with false as the default.
        insertDbPojo.insertBaseMemberPojo.getParamArrayList()
            .add(new Object[] {
                newId, newParentId, isLeaf, level, dseq, memberJson.get("storagetype"), memberJson.get("aggoprt"), memberJson.get("accounttype"),
                memberJson.get("drcrdirect"), getMultiLang(descJson, "GLang"), memberJson.get("status"), Convert.toBool(memberJson.get("enable"), false),
                currUserId, now, currUserId, now, dimensionId, modelid, getMultiLang(nameJson, "GLang"), targetnumber,
                getMultiLang(simplenameJson, "GLang"), memberJson.get("membersource"), memberJson.get("isrelated"),
                IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "relatedaccount.id")), datasetid, memberJson.get("partindex"),
                IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "ctview")),
                memberJson.get("ctmemberid") == null ? " " : memberJson.get("ctmemberid"), memberJson.get("datatype"), memberJson.get("disable"), longNumber, showNumber});

        // Adds one language row for each locale returned from the three maps, each with a newly
        // generated string primary key. For example, locales zh_CN and en_US give two rows with
        // the same newId.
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
        // Has the same value order as the update SQL, with newId last for the WHERE clause.
        // targetnumber and currencyId are not used, and the dataset is not re-mapped here because
        // fdataset is not in this statement.
        insertDbPojo.updateBaseMemberPojo.getParamArrayList()
            .add(new Object[] {
                newParentId, isLeaf, level, dseq, memberJson.get("storagetype"), memberJson.get("aggoprt"), memberJson.get("accounttype"),
                memberJson.get("drcrdirect"), getMultiLang(descJson, "GLang"), memberJson.get("status"), Convert.toBool(memberJson.get("enable"), false),
                currUserId, now, getMultiLang(nameJson, "GLang"), getMultiLang(simplenameJson, "GLang"),
                memberJson.get("membersource"), memberJson.get("isrelated"), IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "relatedaccount.id")),
                memberJson.get("partindex"), IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "ctview")),
                memberJson.get("ctmemberid") == null ? " " : memberJson.get("ctmemberid"), memberJson.get("datatype"), memberJson.get("disable"), longNumber,
                showNumber, newId});

        //数据为空的语言 执行update
        updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }
}
