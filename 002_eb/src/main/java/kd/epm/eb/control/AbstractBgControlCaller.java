/*
 * Gives budget control callers shared input checks, an entry-versus-whole-bill release decision,
 * and a writer for the operation log table t_eb_bgcontroloperlog. The input checks report missing
 * entity numbers, ids, operations or business objects through ControlException. The
 * writeControlLog overloads take entity number, bill id and bill number from the parameter or from
 * the first map. They hand these to a private writer, which fills in a missing bill number and
 * inserts the row in a new transaction. It returns the new global id and also stores that id on
 * the parameter.
 */
package kd.epm.eb.control;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParameter;

public abstract class AbstractBgControlCaller implements IBgControlCaller {

    protected void checkBizParam(String entityNumber, String bizId) {
        if (StringUtils.isEmpty(entityNumber)) {
            ControlException.errorBizEntityNumber();
        }
        if (StringUtils.isEmpty(bizId)) {
            ControlException.errorBizId();
        }
    }

    protected void checkBizParam(DynamicObject bizObj) {
        if (bizObj == null || bizObj.getDataEntityType() == null) {
            ControlException.errorDynamicObject();
        }
    }

    /**
     * Besides the empty or null array check, each element is passed to the single-object check.
     */
    protected void checkBizParam(DynamicObject[] bizObjs) {
        if (bizObjs == null || bizObjs.length == 0) {
            ControlException.errorDynamicObject();
        }
        for (DynamicObject bizObj : bizObjs) {
            checkBizParam(bizObj);
        }
    }

    protected void checkBizParam(String operation) {
        if (StringUtils.isEmpty(operation)) {
            ControlException.errorOperation();
        }
    }

    /**
     * Only key presence is tested: each map needs id, bostype, and either number or billno, so a
     * key mapped to null still passes.
     */
    protected void checkBizParam(List<Map<String, Object>> bizObjMaps) {
        if (bizObjMaps == null || bizObjMaps.isEmpty()) {
            ControlException.errorDynamicObject();
        }
        for (Map<String, Object> bizObjMap : bizObjMaps) {
            if (!bizObjMap.containsKey("id")) {
                ControlException.errorBizId();
            }
            if (!bizObjMap.containsKey("number") && !bizObjMap.containsKey("billno")) {
                ControlException.errorBizNumber();
            }
            if (!bizObjMap.containsKey("bostype")) {
                ControlException.errorBizEntityNumber();
            }
        }
    }

    /**
     * 校验单据参数及分录id是否传对
     * @param bizObjMaps
     * @return true 表示按分录进行释放，反之整张单据释放
     */
    protected Boolean isReleaseByEntry(List<Map<String, Object>> bizObjMaps){
        checkBizParam(bizObjMaps);
        Map<String, Object> bizObj = bizObjMaps.get(0);
        // Only the first map decides the mode; an entryId that is present but blank, such as "  ",
        // is reported as a bad entry id.
        if (bizObj.get("entryId") != null && "".equals(bizObj.get("entryId").toString().trim())){
            ControlException.errorParamEntryId();
        }
        // For example, entryId 1001 gives true (release per entry), while a missing key or a null
        // entryId gives false (release the whole bill).
        return bizObj.containsKey("entryId") && bizObj.get("entryId") != null && !"".equals(bizObj.get("entryId").toString());
    }

    /**
     * 写入预算操作日志，然后返回globalId
     *
     * @return globalId
     */
    public long writeControlLog(IControlParameter parameter, String operation) {
        // A null parameter writes nothing and returns 0; a null operation falls back to the
        // parameter's own operation.
        if (parameter == null) {
            return 0L;
        }
        String entityNumber = parameter.getEntityNumber();
        String bizId = parameter.getBizId();
        String billNumber = parameter.getBizNumber();
        if (operation == null) {
            operation = parameter.getOperation();
        }
        return writeControlLog(parameter, entityNumber, bizId, billNumber, operation);
    }

    protected long writeControlLog(IControlParameter parameter,
                                   List<Map<String, Object>> bizObjMaps, String operation) {
        if (bizObjMaps == null || bizObjMaps.isEmpty()) {
            ControlException.errorDynamicObject();
            return 0L;
        }
        // Only the first map is logged, so a batch yields one row keyed by the first bill; number
        // is preferred, and billno is used only when number is empty.
        Map<String, Object> bizObjMap = bizObjMaps.get(0);
        String entityNumber = (String) bizObjMap.get("bostype");
        String bizId = (String) bizObjMap.get("id");
        String billNumber = (String) bizObjMap.get("number");
        if (StringUtils.isEmpty(billNumber)) {
            billNumber = (String) bizObjMap.get("billno");
        }

        return writeControlLog(parameter, entityNumber, bizId, billNumber, operation);
    }

    private long writeControlLog(IControlParameter parameter, String entityNumber, String bizId,
                                 String billNumber, String operation) {
        long globalId = 0L;
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)) {
            ControlException.errorDynamicObject();
            return 0L;
        }
        // An empty operation skips the write and returns 0, the same value as a write skipped for
        // a missing table.
        if (StringUtils.isEmpty(operation)) {
            return 0L;
        }
        if (StringUtils.isEmpty(billNumber)) {
            // A missing bill number is taken from the newest earlier log row for the same entity
            // and bill whose stored number differs from the id, so rows that hold only the id
            // fallback below are skipped.
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fbillnumber from t_eb_bgcontroloperlog ");
            sql.append(
                    "where fentitynumber = ? and fbillid = ? and fbillid <> fbillnumber order by fcreatedate desc",
                    new Object[]{entityNumber, bizId});
            try (DataSet ds = DB.queryDataSet("querybillnumber", BgBaseConstant.epm, sql);) {
                if (ds.hasNext()) {
                    billNumber = ds.next().getString("fbillnumber");
                }
            }
        }
        // If no number is found, the bill id itself is stored; for example, bizId 123 gives
        // fbillnumber 123.
        if (StringUtils.isEmpty(billNumber)) {
            billNumber = bizId;
        }

        // The insert happens only if the log table exists; otherwise globalId stays 0 and nothing
        // is set on the parameter.
        boolean hasControlLog = DB.exitsTable(BgBaseConstant.epm, "t_eb_bgcontroloperlog");

        if (hasControlLog) {
            globalId = DBServiceHelper.genGlobalLongId();
            // The insert runs in its own new transaction; on any failure that transaction is
            // marked for rollback and the exception is rethrown to the caller.
            try (TXHandle tx = TX.requiresNew("eb/AbstractBgControlCaller/writeControlLog");) {
                try {
                    DB.execute(
                            BgBaseConstant.epm,
                            "insert into t_eb_bgcontroloperlog (fid, fentitynumber, fbillid, fbillnumber, fcreatedate, foperation, fparams, fisshow) values (?,?,?,?,?,?,?,?)",
                            new Object[]{globalId, entityNumber, bizId, billNumber,
                                    new Date(System.currentTimeMillis()), operation, Character
                                    .valueOf('0'), Character.valueOf('1')});
                    // The parameter then carries the id of the row just written, for use by later
                    // steps.
                    if (parameter != null) {
                        parameter.setGlobalId(globalId);
                    }
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
        return globalId;
    }
}
