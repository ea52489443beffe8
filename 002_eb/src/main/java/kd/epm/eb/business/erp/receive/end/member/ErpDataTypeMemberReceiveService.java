/*
 * Receives data-type dimension members into t_eb_structofdatetype and its _l language table,
 * building positional parameter rows for the SQL text set in initBaseMemberInsertDbPojo. Besides
 * the common member columns, each row carries an edit type, a start date and a data-version id
 * read from the nested dataversion.id path. Inserts also store an application-scenario id, which
 * getApplicationscenarion resolves from the bizmodel number through a per-instance cache loaded
 * once for the target business model. Members whose source parent is Budget or RollBudget get the
 * local ids held in memberMap as parents.
 */
package kd.epm.eb.business.erp.receive.end.member;

import java.sql.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.orm.map.EntityJsonMap;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 数据类型维度接收
 */
public class ErpDataTypeMemberReceiveService extends AbstractErpViewMemberReceiveService {

    @Override
    protected String getBaseMemberTable(){
        return "t_eb_structofdatetype";
    }

    @Override
    protected void initBaseMemberInsertDbPojo(){
        // The insert has 27 columns ending in fdescription and fbizmodel. The update sets 20
        // columns plus fid and never writes fbizmodel, fnumber or the creator fields, so the
        // scenario chosen at first insert stays on later receives.
        insertDbPojo.insertBaseMemberPojo.setSqlString("INSERT INTO t_eb_structofdatetype (fid, fparentid, fisleaf, flevel, fseq, faggoprt, fstatus, fenable, " +
                "fcreatorid, fcreatetime, fmodifierid, fmodifytime, fdimensionid, fmodelid, fname, fnumber, fsimplename, fmembersource, fstoragetype, fdisable," +
                " fedittype, fdateofstart, fdataversion, flongnumber, fshownumber, fdescription,fbizmodel) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertDbPojo.insertBaseMemberLangPojo.setSqlString("INSERT INTO t_eb_structofdatetype_l (fpkid, fid, flocaleid, fdescription, fname, fsimplename) VALUES(?,?,?,?,?,?)");
        insertDbPojo.updateBaseMemberPojo.setSqlString("UPDATE t_eb_structofdatetype SET fparentid=?, fisleaf=?, flevel=?, fseq=?, faggoprt=?, fdescription=?," +
                "fstatus=?, fenable=?, fmodifierid=?, fmodifytime=?," +
                "fname=?, fsimplename=?," +
                "fmembersource=?,fstoragetype=?, fdisable=?, fedittype=?, fdateofstart=?, fdataversion=?, flongnumber=?," +
                "fshownumber=? WHERE fid=?");
        insertDbPojo.updateBaseMemberLangPojo.setSqlString("UPDATE t_eb_structofdatetype_l SET fdescription = ?, fname = ?, fsimplename = ? WHERE fid = ? and flocaleid = ?");
        insertDbPojo.deleteBaseMemberLangPojo.setSqlString("DELETE FROM t_eb_structofdatetype_l WHERE fid = ? and flocaleid = ?");
    }

    @Override
    protected void insertNewBaseMember(Long newId, String targetnumber, String showNumber, EntityJsonMap memberJson, Long newParentId, Long modelid, Long currUserId, Date now, String longNumber, int level, int dseq, boolean isLeaf, Long currencyId, Map<String, String> descJson, Map<String, String> nameJson, Map<String, String> simplenameJson) {
        // Values match the insert column order. dataversion.id is read by nested path and
        // converted with IDUtils.toLong. The last value looks up the bizmodel number in the
        // scenario cache, so the first insert on an instance runs the one scenario query.
        insertDbPojo.insertBaseMemberPojo.getParamArrayList().add(new Object[]{
                newId,//fid,
                newParentId,//fparentid,
                isLeaf,//fisleaf,
                level,//flevel,
                dseq,//fseq,
                memberJson.get("aggoprt"),//faggoprt,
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
                memberJson.get("edittype"),//fedittype,
                memberJson.get("dateofstart"),//fdateofstart,
                 IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "dataversion.id")),//fdataversion,
                longNumber,//flongnumber,
                showNumber, //fshownumber,
                getMultiLang(descJson, "GLang"),//fdescription
                getApplicationscenarion((String) ErpCommonHelper.getObject(memberJson, "bizmodel.number"))//fbizmodel
        });
        // One language row is added per distinct locale from the three maps, keeping getLocales
        // order, each with a freshly generated fpkid.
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
        // The update row follows the update SQL, where fdescription is the sixth value rather than
        // near the end as in the insert. newId is last for the WHERE clause.
        insertDbPojo.updateBaseMemberPojo.getParamArrayList().add(new Object[]{
                newParentId,//fparentid,
                isLeaf,//fisleaf,
                level,//flevel,
                dseq,//fseq,
                memberJson.get("aggoprt"),//faggoprt,
                getMultiLang(descJson, "GLang"),//fdescription
                memberJson.get("status"),//fstatus,
                Convert.toBool(memberJson.get("enable"), false),//fenable,
                currUserId,//fmodifierid,
                now,//fmodifytime,
                getMultiLang(nameJson, "GLang"),//fname,
                getMultiLang(simplenameJson, "GLang"),//fsimplename,
                memberJson.get("membersource"),//fmembersource,
                memberJson.get("storagetype"),//fstoragetype,
                memberJson.get("disable"), //fdisable,
                memberJson.get("edittype"),//fedittype,
                memberJson.get("dateofstart"),//fdateofstart,
                IDUtils.toLong(ErpCommonHelper.getObject(memberJson, "dataversion.id")),//fdataversion,
                longNumber,//flongnumber,
                showNumber, //fshownumber,
                newId});
        // Language rows change only through the inherited updateBaseLang, with each locale map
        // first passed through calNullLangMap.
        updateBaseLang(newId, calNullLangMap(descJson), calNullLangMap(nameJson), calNullLangMap(simplenameJson));
    }

    /**
     * Cache from scenario number to id. It stays null until the first getApplicationscenarion call
     * and is never reloaded, so every later lookup on this instance sees the scenarios as they
     * were at that first call.
     */
    private Map<String,Long> applicationscenarions = null;
    /***
     * 按编码取目标业务模型下的应用场景ID；编码不存在时取第一个，无应用场景时返回0
     * @return
     */
    @SuppressWarnings("unused")
    public Long getApplicationscenarion(String number){
        // The query joins the target business model's scenario entries to their application
        // scenarios, ordered by entry fseq. The LinkedHashMap keeps that order, so the fallback
        // below picks the lowest-seq scenario. A repeated number overwrites its id but keeps its
        // first position.
        if(applicationscenarions==null){
            applicationscenarions = new LinkedHashMap<>(2);
            SqlBuilder sql = new SqlBuilder();
            sql.append("select t1.fid, t1.fnumber from t_eb_scenarioentry t0 inner join t_eb_applicationscenario t1 on t0.fappscenarioid = t1.fid ");
            sql.append("where t0.fid = ? ",context.getMcSchemeNoticeBean().getTarBizModelId());
            sql.append("order by t0.fseq");
            try(DataSet ds = DB.queryDataSet("queryapplicationscenarions", BgBaseConstant.epm, sql)){
                if(ds!=null){
                    ds.forEach(f->{
                       Long l = applicationscenarions.put(f.getString("fnumber"),f.getLong("fid"));
                    });
                }
            }
        }
        // With no scenarios loaded the result is 0. A known number returns its own id, and any
        // other number falls back to the first loaded scenario. Example: with A→11 and B→12
        // loaded, B gives 12, Z gives 11, and an empty load gives 0.
        if(applicationscenarions.isEmpty()){
            return 0l;
        }
        if(applicationscenarions.containsKey(number)){
            return applicationscenarions.get(number);
        }
        return  applicationscenarions.values().iterator().next();
    }

    @Override
    protected Long presetParentId(Long newParentId, EntityJsonMap memberJson) {
        // Budget and RollBudget parents are replaced by the local ids in memberMap; other parents
        // go through the base class rule. This class's insertNewBaseMember stores the newParentId
        // it receives without repeating this mapping.
        String parentNumber = (String) ErpCommonHelper.getObject(memberJson, "parent.number");
        if("Budget".equals(parentNumber) || "RollBudget".equals(parentNumber)){
           return memberMap.get(parentNumber);
        }
        return super.presetParentId(newParentId, memberJson);
    }
}
