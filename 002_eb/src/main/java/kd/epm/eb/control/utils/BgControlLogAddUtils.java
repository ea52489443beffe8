/*
 * Builds the detail sections of a budget-control log held in a LogStats: model and version
 * settings, whitelists, centralized-control settings, dimension-match rules, control rules,
 * write-off records and a per-row balance table. The public add* entry points return early unless
 * LogStats.isNeedDetailLog(stats) holds. Otherwise they pass the inner* builders to
 * EBThreadPoolExecutor.executeOnce, and each task holds the lock on stats.getControllogs() while
 * it runs. The builders gather display strings from control params, the model cache and queries,
 * then hand them to BgControlLogUtils.addDetail. Tables go into CommonShowDetail entries, whose
 * columns are declared first and whose row arrays follow column order. Balance logs run on the
 * calling thread and attach their table to the existing CONTROLRESULT log.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.control.BgControlCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.ControlLog;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.control.Centralized;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BgWhiteList;
import kd.epm.eb.control.impl.model.ControlParamType;
import kd.epm.eb.control.impl.model.WriteOffLog;

import org.jetbrains.annotations.NotNull;

/**
 * Stateless static helper. Every method takes the LogStats it writes into, and the shared state
 * between calls lives in that object, not in this class.
 */
public class BgControlLogAddUtils {

    private final static Log log = LogFactory.getLog(BgControlLogAddUtils.class);


    /**
     * Column type codes, passed as the third argument of addColumn. Row filling and header
     * renaming branch on these codes, so a column's type decides which value lands in its cell.
     */
    public static final String COL_PROPERTY = "1";//实际属性
    public static final String COL_PROPERTY_EXT = "2";//扩展属性
    public static final String COL_MEMBER_BUDGET = "3";//成员（预算数）
    public static final String COL_MEMBER_ACTUAL = "4";//成员（实际数）
    public static final String COL_MEMBER_MAPPINGNAME = "5";//映射名称
    public static final String COL_OTHER = "6";//其他列

    /**
     * Alias of the single table that innerAddDetailBalanceLogs attaches to the control result log.
     */
    public static final String DETAIL_BALANCE = "detailbalance";


    /**
     * Key of the first balance column. It holds the 1-based number of the group the row belongs
     * to, so rows with the same number are one merged control item.
     */
    public static final String INDEX = "index";

    /**
     * REQUEST is a key prefix, not a full key. It is joined with the lowercased dimension number,
     * as in REQUEST + "entity", to name the bill-field column for that dimension.
     */
    public static final String REQUEST = "request";
    public static final String WHITELIST = "whitelist";
    public static final String DIMMATECONDVALUE = "dimmatecondvalue";
    public static final String DIMMATECOND = "dimmatecond";

    /**
     * Prefix for a dimension's extension-field column, built the same way as the REQUEST keys.
     */
    public static final String REQUEST_EXT = "requestext";

    /**
     * Keys of the rule-setting columns in the balance table. Each is looked up through
     * entry.getColumnIndex() when a row is filled.
     */
    public static final String CONTROLTYPE = "controltype";
    public static final String GROUPCONTROL = "groupcontrol";
    public static final String COEFFICIENT = "coefficient";
    public static final String BEYOND = "beyond";

    /**
     * Key of the control-allowance column, which is formatted with five decimals instead of the
     * two used for amounts.
     */
    public static final String CONTROLALLOWANCE = "controlallowance";

    /**
     * Keys of the amount and result columns of the balance table. Their order of addColumn calls
     * in innerAddDetailBalanceLogs is the order shown.
     */
    public static final String REAL_BUDGET = "realbudget";
    public static final String BUDGET = "budget";
    public static final String ACTUAL = "actual";
    public static final String BUDGETOCCUPATION = "budgetoccupation";
    public static final String ACTURECHANGES = "acturechanges";
    public static final String OCCUPATION = "occupation";
    public static final String EXECUTE = "execute";
    public static final String BALANCE = "balance";
    public static final String REQVALUE = "reqvalue";
    public static final String RELEASEVALUE = "releasevalue";
    public static final String BALANCEOCCUPATION = "balanceoccupation";
    public static final String WRITEOFFVALUE = "writeoffvalue";
    public static final String AFTERBALANCE = "afterbalance";
    public static final String REQUESTRESULT = "requestresult";

    /**
     * 模型信息
     * @param stats
     * @param models  模型list
     */
    public static void addDetailModel(LogStats stats,Collection<BizModel> models) {
        if(!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        try {
            // The lambda locks the shared log list so this builder's addDetail calls do not
            // interleave with other detail builders writing to the same stats.
            EBThreadPoolExecutor.executeOnce(()->{
                synchronized (stats.getControllogs()) {
                    innerAddDetailModel(stats,models);
                }
            }, "control-addDetailModel");
        }catch(Throwable e) {
            // Any Throwable that leaves executeOnce is logged at info level and dropped, so detail
            // logging cannot break the control call itself.
            log.info("addDetailModel-error{}", e);
        }
    }

    /**
     * Makes one pass over the models and builds seven parallel multi-line texts, one line per
     * model. It records them as eight detail entries; the model-name text is used twice, once for
     * the dimension-set section and once for the version-set section.
     */
    public static void innerAddDetailModel(LogStats stats,Collection<BizModel> models) {
        if(!LogStats.isNeedDetailLog(stats) || models==null
                || models.isEmpty()) {
            return;
        }
        try {



            // Separator between dimension names inside one model's line. Lines for different
            // models are separated by CRLF instead.
            String split = ",";
            StringBuilder modelNames = new StringBuilder();
            StringBuilder oneCtrlDims = new StringBuilder();
            StringBuilder controlDimNames = new StringBuilder();
            StringBuilder orgNames = new StringBuilder();
            StringBuilder versionNames = new StringBuilder();
            StringBuilder dataTypeNames = new StringBuilder();
            StringBuilder auditTrailNames = new StringBuilder();
            StringBuilder times = new StringBuilder();

            // One formatter is built per call and reused for every model's effective and invalid
            // dates.
            SimpleDateFormat format = getDateFormatByInternetSet();
            for(BizModel model : models) {
                // getModelName always appends non-empty text, so from the second model on every
                // per-model builder gets a CRLF first. That keeps line i of each text aligned to
                // model i; oneCtrlDims is left out because it is reset for each model.
                if(modelNames.length()>0) {
                    modelNames.append("\r\n");
                    controlDimNames.append("\r\n");
                    orgNames.append("\r\n");
                    versionNames.append("\r\n");
                    dataTypeNames.append("\r\n");
                    auditTrailNames.append("\r\n");
                    times.append("\r\n");
                }

                //第一栏 ，预算体系，业务模型
                modelNames.append(getModelName(model));

                //第二栏 ， 控制维度集合

                oneCtrlDims.setLength(0);
                // When a model has no dimensions loaded, they are fetched and filtered to control
                // dimensions, then stored back with setDimension. This changes the shared
                // BizModel, so later readers see the loaded list.
                if(model.getDimensions() == null || model.getDimensions().isEmpty()) {
                    List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
                    dimensions = model.filterControlDims(dimensions);//筛选预算控制维度
                    model.setDimension(dimensions);
                }
                for(Dimension dim : model.getDimensions()) {
                    // When getControlDims() is non-null, only dimensions whose id it contains are
                    // listed; when it is null, every dimension is listed. Example: dims Entity,
                    // Account, Project with control ids for Entity and Account give
                    // "Entity,Account".
                    if(model.getControlDims()!=null && !model.getControlDims().contains(dim.getId())) {
                        continue;
                    }
                    if(oneCtrlDims.length()>0) {
                        oneCtrlDims.append(split);
                    }
                    oneCtrlDims.append(dim.getName());
                }
                // Each model's line reads "label：names" through the shared "%1：%2" resource
                // format.
                controlDimNames.append(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                        ResManager.loadKDString("控制维度","ControlLog_ControlDimension","epm-eb-business"),oneCtrlDims.toString()));

                //第二栏 ， 组织
                if(model.getStartVersion() == null) {
                    // Without a start version there is no control manager to query, so both the
                    // organization line and the version line show the empty placeholder.
                    orgNames.append(ResManager.loadResFormat("受控制组织（业务单元）：%1。","ControlLog_VersionOrg","epm-eb-business",getEmptyString()));

                    //第二栏 ， 体系版本
                    versionNames.append(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                            SysDimensionEnum.Version.getChineseName(),getEmptyString()));


                }else {

                    // Queries the org ranges bound to the model's control manager id and collects
                    // their names. The try-with-resources closes the DataSet; no rows give an
                    // empty join inside the sentence.
                    QFilter filter = new QFilter("controlversionid", "=", model.getControlManagerId());//控制管理id
                    List<String> names = new ArrayList<>(16);
                    try(DataSet ds = QueryServiceHelper.queryDataSet("queryVersionOrg", "eb_controlversionorg", "orgrange.name", filter.toArray(), null)){
                        while(ds!=null && ds.hasNext()) {
                            names.add(ds.next().getString("orgrange.name"));
                        }
                    }
                    // Organization names are joined with commas into the resource sentence, in the
                    // order the query returned them.
                    orgNames.append(ResManager.loadResFormat("受控制组织（业务单元）：%1。","ControlLog_VersionOrg","epm-eb-business",StringUtils.join(names, ",")));


                    //第二栏 ， 体系版本
                    versionNames.append(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                            SysDimensionEnum.Version.getChineseName(),model.getStartVersion().getString("version.name")));
                }


                //第三栏 ， 数据类型
                String name = BgControlLogAddUtils.getProperty(model,"datatype.name");
                // getProperty yields null when there is no start version or the read throws, and
                // both cases show the empty placeholder.
                if(StringUtils.isEmpty(name)) {
                    dataTypeNames.append(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                            SysDimensionEnum.DataType.getChineseName(),getEmptyString()));
                }else {
                    dataTypeNames.append(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                            SysDimensionEnum.DataType.getChineseName(),name));
                }



                // The audit-trail line follows the same rule as the data-type line: a missing or
                // unreadable name shows the empty placeholder.
                name = BgControlLogAddUtils.getProperty(model,"audittrail.name");
                if(StringUtils.isEmpty(name)) {
                    auditTrailNames.append(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                            SysDimensionEnum.AuditTrail.getChineseName(),getEmptyString()));
                }else {
                    auditTrailNames.append(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                            SysDimensionEnum.AuditTrail.getChineseName(),name));
                }



                //生效日期，失效日期

                String effectivetime = getTime(model, "effectivetime", format);
                // Both dates come from the start version's fields; a missing date or a failed read
                // shows the empty placeholder instead of a formatted value.
                String invalidtime = getTime(model, "invalidtime", format);
                times.append(ResManager.loadResFormat("生效日期：%1，失效日期：%2","ControlLog_VersionTime","epm-eb-business",
                        effectivetime, invalidtime));


            }

            // Each section gets the whole multi-line text plus models.size() as its last argument,
            // so the count matches the number of lines built above.
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLDIMSETMODEL, 0, "", modelNames.toString(),null,false,models.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLDIMSETDIM, 0, "", controlDimNames.toString(),null,false,models.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLDIMSETORG, 0, "", orgNames.toString(),null,false,models.size());

            // The version-set sections reuse the same model-name text, so both groups list models
            // in the same order.
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLVERSIONSETMODEL, 0, "", modelNames.toString(),null,false,models.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLVERSIONSETVER, 0, "", versionNames.toString(),null,false,models.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLVERSIONSETTIME, 0, "", times.toString(),null,false,models.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLVERSIONSETDATATYPE, 0, "", dataTypeNames.toString(),null,false,models.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLVERSIONSETAUDITTRAIL, 0, "", auditTrailNames.toString(),null,false,models.size());




        }catch(Throwable e) {
            log.info("addDetailMaterule-error:{}", e);
        }
    }

    /**
     * Names the business model only when the model is not EB-by-model, not new EB-by-model, and
     * has a start version to read "bussmodel.name" from. Otherwise only the system name is shown.
     */
    private static String getModelName(BizModel model) {
        if(!model.isEBByModel() && model.getStartVersion()!=null && model.isNewEBByModel() == false) {
            return ResManager.loadResFormat("预算体系：%1；业务模型：%2。","ControlLog_HasBusModel","epm-eb-business",
                    model.getName(),model.getStartVersion().getString("bussmodel.name"));
        }else {
            return ResManager.loadResFormat("预算体系：%1。","ControlLog_NoBusModel","epm-eb-business",
                    model.getName());
        }
    }

    /**
     * Reads a property of the model's start version. It returns null when the model or its start
     * version is missing.
     */
    public static String getProperty(BizModel model,String prop) {
        if(model!=null && model.getStartVersion()!=null) {
            return getProperty(model.getStartVersion(),prop);
        }
        return null;
    }
    /**
     * Returns null for a null object or an empty property name. Any Throwable from getString is
     * also turned into null, so callers only need a null check.
     */
    public static String getProperty(DynamicObject doj,String prop) {
        if(doj==null || StringUtils.isEmpty(prop)) {
            return null;
        }
        try {
            return doj.getString(prop);
        }catch(Throwable e) {
            return null;
        }
    }

    /**
     * Date counterpart of getProperty: null input, an empty name or a failing read all give null.
     */
    public static Date getTime(DynamicObject doj,String prop) {
        if(doj==null || StringUtils.isEmpty(prop)) {
            return null;
        }
        try {
            return doj.getDate(prop);
        }catch(Throwable e) {
            return null;
        }
    }

    /**
     * Formats a start-version date with the given formatter. Read failures are swallowed and leave
     * date null, which getTimeShow renders as the empty placeholder.
     */
    private static String getTime(BizModel model, String field,@NotNull SimpleDateFormat format) {
        Date date = null;
        try {
            if(model!=null && model.getStartVersion()!=null) {
                date = model.getStartVersion().getDate(field);
            }
        }catch(Throwable e) {}
        return getTimeShow(format, date);
    }
    /**
     * A null date becomes the localized empty text rather than "null", so log cells never show a
     * raw null date.
     */
    private static String getTimeShow(@NotNull SimpleDateFormat format, Date date) {

        if(date==null) {
            return getEmptyString();
        }
        return format.format(date);
    }
    /**
     * Starts from yyyy-MM-dd and switches to the current user's date pattern when one is set. If
     * applyPattern rejects that pattern, the default stays. A new formatter is built on every
     * call.
     */
    public static SimpleDateFormat getDateFormatByInternetSet() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String userFormat = InteServiceHelper.getDateFormat(UserUtils.getUserId());
        if(StringUtils.isNotEmpty(userFormat)) {
            try {
                format.applyPattern(userFormat);
            }catch(Throwable e) {}
        }
        return format;
    }

    /**
     * 明细日志
     * @param controlParams
     */
    public static void addDetailLogs(LogStats stats,boolean isMultiControl,Collection<IControlParam> controlParams
            ,String entityNumber) {
        // Nothing is built unless detail logging is on for these stats.
        if(!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        try {
            // Builders run in a fixed order inside one lock: models, whitelist, centralized
            // settings, then match rules and control params.
            EBThreadPoolExecutor.executeOnce(()->{
                synchronized (stats.getControllogs()) {
                    innerAddDetailModel(stats, getBizModels(controlParams));
                    innerAddWhiteList(stats, entityNumber);
                    innerAddCentralized(stats, controlParams);
                    // The match-rule map is queried once and shared by the next two builders, so
                    // both see the same rules in the same order.
                    Map<Long,DynamicObject> dimmaterMap = innerQueryDimmaterMap(controlParams);
                    innerAddDetailMaterule(stats, isMultiControl, controlParams, dimmaterMap);
                    innerAddControlParams(stats, isMultiControl, controlParams, dimmaterMap);
                }
            }, "control-addDetailMaterule");
        }catch(Throwable e) {
            log.info("addDetailMaterule-error{}", e);
        }
    }
    /**
     * Models come from the map that BgControlUtils.buildBizModelMap builds, so each map entry
     * appears once. A null or empty param list gives an empty list.
     */
    private static Collection<BizModel> getBizModels(Collection<IControlParam> controlParams){
        List<BizModel> bizModels = new ArrayList<>(2);
        if(controlParams==null || controlParams.isEmpty()) {
            return bizModels;
        }
        bizModels.addAll(BgControlUtils.buildBizModelMap(controlParams).values());
        return bizModels;

    }
    /**
     * Builds one four-column table with account, model, range and org columns, and one row per
     * centralized entry of every model. The first row's cells become the four summary texts, and
     * the table is attached to the account entry.
     */
    private static void innerAddCentralized(LogStats stats, Collection<IControlParam> controlParams) {
        if(!LogStats.isNeedDetailLog(stats) || controlParams==null || controlParams.isEmpty()) {
            return;
        }
        // Nothing is logged when no model can be derived from the params.
        Map<Long,BizModel> bizModelMap = BgControlUtils.buildBizModelMap(controlParams);
        if(bizModelMap==null || bizModelMap.isEmpty()) {
            return;
        }
        // The table has a single entry with an empty key; every row from every model goes into it.
        CommonShowDetail detail = new CommonShowDetail("");
        CommonShowDetailEntry entry = detail.getEntry("","");
        entry.addColumn(ControlLogTypeEnum.CENTRALIZEDACCOUNT.getNumber(),ControlLogTypeEnum.CENTRALIZEDACCOUNT.getAlias(), "1");
        entry.addColumn(ControlLogTypeEnum.CENTRALIZEDMODEL.getNumber(),ControlLogTypeEnum.CENTRALIZEDMODEL.getAlias(), "1");
        entry.addColumn(ControlLogTypeEnum.CENTRALIZEDRANGE.getNumber(),ControlLogTypeEnum.CENTRALIZEDRANGE.getAlias(), "1");
        entry.addColumn(ControlLogTypeEnum.CENTRALIZEDORG.getNumber(),ControlLogTypeEnum.CENTRALIZEDORG.getAlias(), "1");

        Object[] rowDatas = null;
        String empty = getEmptyString();

        List<String> names = new ArrayList<>(16);
        kd.epm.eb.common.cache.impl.Dimension dim = null;
        Member m = null;

        String modelFormat = ResManager.loadKDString("%1：%2","ControlLog_Show","epm-eb-business");
        // Centralized settings are read from BgControlCache under the key that
        // BgControlParamUtils.getCentralizedKey builds for the model. Models with none are
        // skipped.
        for(BizModel bizModel : bizModelMap.values()) {
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(bizModel.getId());
            String centKey = BgControlParamUtils.getCentralizedKey(bizModel);
            List<Centralized> centralizeds = BgControlCache.getCentralized(centKey);
            if(centralizeds==null || centralizeds.isEmpty()) {
                continue;
            }
            for(Centralized centralized : centralizeds) {
                boolean isFirst = true;
                for(Centralized.CentEntry centEntry : centralized.getEntries().values()) {
                    // The row is added to the entry before it is filled. The list holds the same
                    // array, so the writes below still show up in the table.
                    rowDatas = new Object[4];
                    entry.getDatas().add(rowDatas);

                    if(isFirst) {
                        dim = cache.getDimension(SysDimensionEnum.Account.getNumber());
                        rowDatas[0] = buildNames(names, dim, centralized.getAccounts(), cache, bizModel.getControlBusModelId());
                    }else {
                        isFirst = false;
                    }

                    // Column 1 uses the same model label as the other detail sections, so rows can
                    // be matched to model lines.
                    rowDatas[1] = getModelName(bizModel);

                    names.clear();
                    // Org range numbers are turned into names of the entity dimension, giving text
                    // such as "Entity：A,B".
                    dim = cache.getDimension(SysDimensionEnum.Entity.getNumber());
                    String org = replaceArgs(modelFormat,dim.getName()
                            ,buildNames(names, dim, centEntry.getOrgRange(), cache, bizModel.getControlBusModelId()));
                    String biz = null;
                    // When the entry also has a business range and the setting names its
                    // dimension, that range is appended after a comma. Example: "Entity：A,B" and
                    // "Project：P1" give "Entity：A,B,Project：P1". An unknown dimension leaves the
                    // org text as it was.
                    if(centEntry.getBizRange().isEmpty()==false
                            && StringUtils.isNotEmpty(centralized.getDimNumber())) {
                        dim = cache.getDimension(centralized.getDimNumber());
                        if(dim!=null) {
                            biz = replaceArgs(modelFormat,dim.getName()
                                    ,buildNames(names, dim, centEntry.getBizRange(), cache, bizModel.getControlBusModelId()));
                            org = StringUtils.join(new Object[] {org,biz},",");
                        }
                    }


                    // Column 2 holds the combined range text and column 3 the name of the entry's
                    // centralized org member.
                    rowDatas[2] = org;
                    rowDatas[3] = centEntry.toCentOrgMember().getName();
                }

            }
        }

        // rowDatas stays null only when no centralized entry was found in any model. Then all four
        // sections get the empty placeholder and no table is attached.
        if(rowDatas==null) {
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CENTRALIZEDACCOUNT, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CENTRALIZEDMODEL, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CENTRALIZEDRANGE, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CENTRALIZEDORG, 0, "", empty,null,false);
        }else {
            // The first row in the table is used for the summary texts, whichever model it came
            // from.
            rowDatas = entry.getDatas().get(0);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CENTRALIZEDACCOUNT, 0, "", (String)rowDatas[0],detail,true);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CENTRALIZEDMODEL, 0, "", (String)rowDatas[1],null,true);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CENTRALIZEDRANGE, 0, "", (String)rowDatas[2],null,true);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CENTRALIZEDORG, 0, "", (String)rowDatas[3],null,true);
        }
    }

    /**
     * Localized placeholder shown wherever a value is missing.
     */
    private static String getEmptyString() {
        return ResManager.loadKDString("空","ControlLog_Null","epm-eb-business");
    }
    /**
     * Maps each member number to its name in the given business model through getMemberByAnyView,
     * and keeps the raw number when no member is found. Example: {1001, X9} with 1001 named Sales
     * gives "Sales,X9". The caller's names list is cleared first and used as scratch space. Null
     * or empty input returns "".
     */
    private static String buildNames(List<String> names,kd.epm.eb.common.cache.impl.Dimension dim,Set<String> numbers,IModelCacheHelper modelCache,Long bussModelId) {
        if(names==null || dim==null || numbers==null || numbers.isEmpty()) {
            return "";
        }
        names.clear();
        for(String number : numbers) {
            Member m = modelCache.getMemberByAnyView(bussModelId, dim.getNumber(), number);
            if(m!=null) {
                names.add(m.getName());
            }else {
                names.add(number);
            }
        }

        return StringUtils.join(names, ",");
    }

    /**
     * 白名单日志
     * @param entityNumber
     */
    private static void innerAddWhiteList(LogStats stats,String entityNumber) {
        // Logs the bill's whitelist and blacklist entries. The bill name is always recorded; the
        // first list entry becomes the summary, and the full table is attached to the bill entry.
        if(!LogStats.isNeedDetailLog(stats) || StringUtils.isEmpty(entityNumber)) {
            return;
        }
        // Whitelists are read from the cache first; they may be reloaded below.
        List<BgWhiteList> whiteLists = BgControlWhiteUtils.queryCacheByWhiteList(entityNumber);
        QFilter filter = new QFilter("number","=",entityNumber);
        // The bill is looked up in eb_structofbill by number. If it is not found, the method logs
        // and writes no whitelist sections at all.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("eb_structofbill", "name, number", filter.toArray());
        if(obj==null) {
            log.info("innerAddWhiteList-entity-null:"+entityNumber);
            return;
        }
        String empty = getEmptyString();
        String type = null;
        String extBizType = null;
        String bizNumber = null;
        String orgNumber = null;
        CommonShowDetail detail = null;
        // The table and its four columns are built only when at least one list exists; otherwise
        // detail stays null.
        if(whiteLists!=null && !whiteLists.isEmpty()) {
            detail = new CommonShowDetail("");
            CommonShowDetailEntry entry = detail.getEntry("","");
            entry.addColumn(ControlLogTypeEnum.CONTROLWHITELISTTYPE.getNumber(),ControlLogTypeEnum.CONTROLWHITELISTTYPE.getAlias(), "1");
            entry.addColumn(ControlLogTypeEnum.CONTROLWHITELISTEXT.getNumber(),ControlLogTypeEnum.CONTROLWHITELISTEXT.getAlias(), "1");
            entry.addColumn(ControlLogTypeEnum.CONTROLWHITELISTBASEDATA.getNumber(),ControlLogTypeEnum.CONTROLWHITELISTBASEDATA.getAlias(), "1");
            entry.addColumn(ControlLogTypeEnum.CONTROLWHITELISTORG.getNumber(),ControlLogTypeEnum.CONTROLWHITELISTORG.getAlias(), "1");

            Object[] rowDatas = null;
            Map<String,String> bizType = new HashMap<>(10);
            // Loads every registered mapping so an extension business type can be shown by its
            // base name. The query has no filter.
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryBizType", "eb_registmappingbill", "basedatafield,basename", null, null)){
                if(ds!=null) {
                    Row row = null;
                    while(ds.hasNext()) {
                        row = ds.next();
                        bizType.put(row.getString("basedatafield"), row.getString("basename"));
                    }
                }
            }

            // If any cached entry has a cache version below 1, the cache for this bill is cleared
            // and reloaded once before rows are built.
            boolean isNeedReload = false;
            for(BgWhiteList w : whiteLists) {
                if(w.getCacheVer()<1) {
                    isNeedReload = true;
                    break;
                }
            }
            if(isNeedReload) {
                BgControlWhiteUtils.clearCacheByWhiteList(entityNumber);
                whiteLists = BgControlWhiteUtils.queryCacheByWhiteList(entityNumber);
            }
            // This loop walks the reloaded list when a reload happened, not the one checked above.
            for(BgWhiteList w : whiteLists) {
                rowDatas = new Object[4];
                // Column 0 is the localized black or white list label, chosen by isBlack().
                rowDatas[0] = w.isBlack() ? ResManager.loadKDString("黑名单","WhiteListPlugin_28","epm-eb-formplugin") : ResManager.loadKDString("白名单","WhiteListPlugin_27","epm-eb-formplugin");
                rowDatas[1] = bizType.get(w.getExtBizType());
                if(rowDatas[1]==null) {
                    rowDatas[1] = w.getExtBizType();
                }
                // The business type cell falls back from the registered name to the raw ext type,
                // and then to the empty placeholder.
                if(rowDatas[1]==null) {
                    rowDatas[1] = empty;
                }
                // Column 2 joins the listed base-data values; column 3 joins the org ids, or shows
                // the placeholder when there are none.
                rowDatas[2] = StringUtils.join(w.getWhitelist(),",");
                rowDatas[3] = w.getBizOrgIds()!=null && w.getBizOrgIds().isEmpty()==false ? StringUtils.join(w.getBizOrgIds(),",") : empty;

                // The first row's values are kept as the summary texts shown next to the table.
                if(type==null) {
                    type = (String)rowDatas[0];
                    extBizType = (String)rowDatas[1];
                    bizNumber = (String)rowDatas[2];
                    orgNumber = (String)rowDatas[3];
                }
                entry.getDatas().add(rowDatas);
            }

        }


        // type stays null when no list existed after loading. Then the four list sections show the
        // placeholder and no table is attached.
        if(type==null) {
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTBILL, 0, "", obj.getString("name"),null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTTYPE, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTEXT, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTBASEDATA, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTORG, 0, "", empty,null,false);
        }else {
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTBILL, 0, "", obj.getString("name"),detail,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTTYPE, 0, "", type,null,true);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTEXT, 0, "", extBizType,null,true);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTBASEDATA, 0, "", bizNumber,null,true);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLWHITELISTORG, 0, "", orgNumber,null,true);
        }
    }
    /**
     * Collects each param's scheme detail id in first-seen order, without duplicates. It queries
     * eb_adddimmaterule for rules whose cardentity is one of them, and returns the rules in that
     * id order, not query order. Example: detail ids 7, 3, 7 give [7, 3]; if rows come back for 3
     * then 7, the map is still ordered 7, 3.
     */
    private static Map<Long,DynamicObject> innerQueryDimmaterMap(Collection<IControlParam> controlParams){
        Map<Long,DynamicObject> dimmaterMap = new LinkedHashMap<>(10);
        Map<Long,DynamicObject> noSortMap = new LinkedHashMap<>(10);
        if(controlParams==null || controlParams.isEmpty()) {
            return dimmaterMap;
        }
        // Params without a control scheme add no id. If none have one, no query is run and the map
        // is empty.
        Set<Long> detailIds = new LinkedHashSet<>(10);
        for(IControlParam param : controlParams) {
            if(param.getControlScheme()==null) {
                continue;
            }
            detailIds.add(param.getControlScheme().getDetailId());
        }
        if(detailIds.isEmpty()) {
            return dimmaterMap;
        }
        // Fetches the rule fields that innerAddDetailMaterule and the match tables read later,
        // including the card's dates, condition and metric name.
        QFilter filter = new QFilter("cardentity", "in", detailIds);
        DynamicObjectCollection materules = QueryServiceHelper.query("eb_adddimmaterule", "id,number,name,bill.number,cardentity,cardentity.title,cardentity.effectivetime,cardentity.invalidtime,cardentity.serqfilter,cardentity.metricfield.name"
                , filter.toArray());
        if(materules!=null) {
            for(DynamicObject obj : materules) {
                noSortMap.put(obj.getLong("cardentity"), obj);
            }
            // Ids without a matching rule are left out, so callers must handle a null lookup. If
            // two rows share a cardentity, the later row from the query wins.
            for(Long id : detailIds) {
                if(noSortMap.containsKey(id)) {
                    dimmaterMap.put(id, noSortMap.get(id));
                }
            }
        }
        return dimmaterMap;
    }
    /**
     * 明细日志
     * @param controlParams
     */
    private static void innerAddControlParams(LogStats stats,boolean isMultiControl,Collection<IControlParam> controlParams
            ,Map<Long,DynamicObject> dimmaterMap) {
        // Builds the dimension-match tables and the control-rule table. logMap holds one table per
        // dimension key, and each table has one entry per rule card, keyed by cardentity id. The
        // method then adjusts headers, swaps mapping ids for names, and records entity, account,
        // currency, change type and period sections; whatever remains is logged as user-defined
        // dimensions.
        if(!LogStats.isNeedDetailLog(stats) || controlParams==null || controlParams.isEmpty()
                || dimmaterMap==null || dimmaterMap.isEmpty()) {
            return;
        }
        try {
            String dimmatershow = ResManager.loadKDString("维度匹配规则","ControlLog_DimMater","epm-eb-business");
            log.info("begin-innerAddControlParams");

            // A LinkedHashMap keeps tables in the order dimensions were first met, which is the
            // order used for the user-defined section.
            LinkedHashMap<String,CommonShowDetail> logMap = new LinkedHashMap<>(10);
            CommonShowDetail controlrulelog = new CommonShowDetail(dimmatershow);
            Map<Long,kd.epm.eb.common.cache.impl.Dimension>  entityDimCache = new HashMap<>(2);
            String entityName = null;
            String accountName = null;
            StringBuilder userDefine = new StringBuilder();
            Object[] noGroupData = null;
            Object[] groupData = null;
            Object[] defaultData = null;

            Format nformat = BgControlUtils.getDecimalFormatByInternetSet();
            String yes = ResManager.loadKDString("是","ControlLog_Yes","epm-eb-business");
            String no = ResManager.loadKDString("否","ControlLog_No","epm-eb-business");
            String split = ",";
            String modelFormat = ResManager.loadKDString("%1：%2","ControlLog_Show","epm-eb-business");

            CommonShowDetail logDetail = null;
            DynamicObject dimmater = null;
            String entitynumber = null;
            String key = null;
            String alias = null;
            String field = null;
            String extfield = null;
            String extAlias = null;
            String budgetNumber = null;
            String actualNumber = null;
            CommonShowDetailEntry entry = null;
            // Holds "dimensionNumber_cardKey" for every card where a row's budget member differs
            // from its actual member. It is used below to relabel those headers.
            Set<String> hasNoEquals = new HashSet<>(10);
            Object[] rowDatas = null;
            CommonShowDetailEntry.Column column = null;
            kd.epm.eb.common.model.Member member = null;
            // Mapping ids seen in rows, resolved to names in one query after the loop.
            Set<Long> mappingIds = new HashSet<>(10);

            SimpleDateFormat format = BgControlLogAddUtils.getDateFormatByInternetSet();
            String empty = getEmptyString();
            // The allowance is always shown with five decimals; zero shows as 0.00000.
            DecimalFormat decimalFormat = new DecimalFormat("0.00000");
            for(IControlParam param : controlParams) {
                if(param.getControlScheme()==null) {
                    log.info("innerAddControlParams-controlscheme-null");
                    continue;
                }
                if(param.getBizModel()==null) {
                    log.info("innerAddControlParams-getBizModel-null");
                    continue;
                }
                // Params whose scheme has no match rule are skipped, so they add no row to any
                // table.
                dimmater = dimmaterMap.get(param.getControlScheme().getDetailId());
                if(dimmater==null) {
                    log.info("innerAddControlParams-dimmater-null "+param.getControlScheme().getDetailId());
                    continue;
                }
                // The bill number is used to look up field display names, key picks the table
                // entry, and alias becomes the entry title in "name-title" form.
                entitynumber = dimmater.getString("bill.number");
                key = String.valueOf(dimmater.getLong("cardentity"));
                alias = dimmater.getString("name") + "-" +dimmater.getString("cardentity.title");//name+title
                userDefine.setLength(0);
                // Only entity, account, currency, change type and user-defined dimensions get full
                // match rows. Of the rest, only the two period dimensions are logged, and all
                // others are skipped.
                for(Dimension dimension : param.getBizModel().getDimensions()) {

                    //非组织，非科目，非币别，非变动类型，非自定义维度
                    if((! ( SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                            || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                            || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
                            || SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())
                            || BgDimensionServiceHelper.hasUserDefinedDimension(dimension) )) ) {

                        // Period and budget period rows share one table under the BudgetPeriod
                        // key, with a field column and a budget-member column per card.
                        if(SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                                || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                            //期间维度合并到一个结果表

                            logDetail = logMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f->new CommonShowDetail(dimmatershow));
                            // Columns are added only the first time a card's entry is met, so
                            // later params reuse the same layout.
                            entry = logDetail.getEntry(key, alias);
                            if(entry.getColumns().isEmpty()) {
                                entry.addColumn(SysDimensionEnum.BudgetPeriod.getNumber(), BgControlLogUtils.getBizRegName(entitynumber, param.getControlScheme().getPeriodFields(), null), COL_PROPERTY);
                                entry.addColumn(SysDimensionEnum.BudgetPeriod.getNumber()+"1", dimension.getName(), COL_MEMBER_BUDGET);
                            }
                            // Each period row holds the bill's business time in the user's date
                            // format and the budget period member's name, or the placeholder when
                            // there is none.
                            entry.getDatas().add(new Object[] {format.format(param.getBizTime()),param.getPeriod(true)==null ? empty : param.getPeriod(true).getName()});



                        }
                        continue;
                    }

                    // User-defined dimensions are keyed by name, so each one gets its own table
                    // separate from the fixed system keys.
                    String dimkey = BgDimensionServiceHelper.hasUserDefinedDimension(dimension) ? dimension.getName() : dimension.getNumber();//自定义维度使用维度名称作为key
                    logDetail = logMap.computeIfAbsent(dimkey, f->new CommonShowDetail(dimmatershow));
                    entry = logDetail.getEntry(key, alias);
                    // The layout is built from the first param that reaches this card. If that
                    // param's scheme has no bill field for the dimension, the dimension is skipped
                    // and the entry keeps no columns, so a later param gets to build it.
                    if(entry.getColumns().isEmpty()) {
                        field = null;
                        extfield = null;
                        if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getOrgUnitFields();
                            extfield = param.getControlScheme().getOrgUnitExtFields();
                        }else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getAccountFields();
                            extfield = param.getControlScheme().getAccountExtFields();
                        }else if(SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getCurrencyFields();
                            extfield = param.getControlScheme().getCurrencyExtFields();
                        }else if(SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getChangeTypeField();
                            extfield = param.getControlScheme().getChangeTypeExtField();
                        }else if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            field = param.getControlScheme().getUserDefendPropMap().get(BgControlScheme.getUserDefendKey(dimension));
                            extfield = param.getControlScheme().getUserDefendExt(dimension);
                        }
                        // No field means the scheme does not map this dimension, so no row is
                        // written for it.
                        if(!StringUtils.isNotEmpty(field)) {
                            log.info("innerAddControlParams-field-null:"+dimension.getNumber());
                            continue;
                        }
                        // The property column shows the bill field's registered name. When an
                        // extension field is set, a second property column is added for it.
                        entry.addColumn(field, BgControlLogUtils.getBizRegName(entitynumber, field, null), COL_PROPERTY);
                        if(StringUtils.isNotEmpty(extfield)) {
                            entry.addColumn(field, BgControlLogUtils.getBizRegName(entitynumber, extfield, null), COL_PROPERTY);
                        }
                        // Budget and actual member columns are keyed "dimNumber.3" and
                        // "dimNumber.4", so the later code can find and unhide the actual column
                        // by that key.
                        entry.addColumn(dimension.getNumber()+"."+COL_MEMBER_BUDGET, dimension.getName(), COL_MEMBER_BUDGET);//预算表列
                        entry.addColumn(dimension.getNumber()+"."+COL_MEMBER_ACTUAL, dimension.getName(), COL_MEMBER_ACTUAL);//实际表列
                        entry.addColumn("eb_dimmembermapping",
                                ResManager.loadKDString("维度成员映射","ControlLog_Mapping","epm-eb-business"),
                                COL_MEMBER_MAPPINGNAME);//映射预算表列

                        // The mapping column is listed among the entry's null-no-show-message
                        // keys, and the actual-member column starts hidden until a row shows a
                        // difference.
                        entry.getNullNoShowMsgColumnKey().add("eb_dimmembermapping");
                        entry.getHideColumnKey().add(dimension.getNumber()+"."+COL_MEMBER_ACTUAL);//默认隐藏
                        // Only entity tables get a control-parameter column. It holds the whole
                        // param as JSON, with display capped at 300 characters.
                        if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                            column = entry.addColumn("ControlLog_ControlParam",
                                    ResManager.loadKDString("控制参数","ControlLog_ControlParam","epm-eb-business"),
                                    COL_PROPERTY);
                            entry.getNoShowMsgColumnKey().add("ControlLog_ControlParam");
                            column.setMaxShowLength(300);
                        }
                    }
                    // The row is sized to the entry's current column count, and each cell is
                    // filled by column key or type. Example: an entity entry with field, budget,
                    // actual, mapping and control-param columns gets a 5-cell row.
                    rowDatas = new Object[entry.getColumns().size()];
                    entry.getDatas().add(rowDatas);

                    budgetNumber = null;
                    actualNumber = null;
                    for(int i=0;i<entry.getColumns().size();i++) {
                        column = entry.getColumns().get(i);
                        // The control-param column is also typed as a property, so it must be
                        // checked first; otherwise it would be filled with the request alias.
                        if("ControlLog_ControlParam".equals(column.getColumnKey())) {
                            rowDatas[i] = JSONUtils.toString(param.toMap());
                        }else if(COL_PROPERTY.equals(column.getColumnType())) {
                            // Property cells show what the bill requested for this dimension. For
                            // user-defined dimensions a null becomes the placeholder.
                            rowDatas[i] = BgControlParamUtils.getReqAlias(param,dimension);
                            if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension) && rowDatas[i]==null) {
                                rowDatas[i] = empty;
                            }
                        }else if(COL_PROPERTY_EXT.equals(column.getColumnType())) {
                            extAlias = OQLBuilder.getAliasProp(extfield);
                            rowDatas[i] = Convert.toStr(param.getPropValueMap().get(extAlias));
                        }else if(COL_MEMBER_BUDGET.equals(column.getColumnType())) {
                            // Budget and actual member numbers are kept while the row is filled so
                            // they can be compared after the loop.
                            member = param.getMember(true, dimension.getNumber());
                            if(member!=null) {
                                rowDatas[i] = member.getName();
                                budgetNumber=member.getNumber();
                            }
                        }else if(COL_MEMBER_ACTUAL.equals(column.getColumnType())) {
                            member = param.getMember(false, dimension.getNumber());
                            if(member!=null) {
                                rowDatas[i] = member.getName();
                                actualNumber = member.getNumber();
                            }
                        }else if(COL_MEMBER_MAPPINGNAME.equals(column.getColumnType())) {
                            // The mapping cell first holds the mapping id as text; the id is also
                            // collected for a single name query later.
                            if(param.getMappingData(dimension.getNumber())!=null) {
                                String mappingId = param.getMappingData(dimension.getNumber()).get("mpId");
                                if(!StringUtils.isEmpty(mappingId)) {
                                    rowDatas[i] = mappingId;
                                    mappingIds.add(IDUtils.toLong(mappingId));
                                }
                            }
                        }
                    }
                    // A difference counts when the budget member exists and the actual member's
                    // number is different or missing. Example: budget D01 with actual D02 adds
                    // "Account_<cardKey>" and unhides that card's actual column.
                    if(budgetNumber!=null && !StringUtils.equals(budgetNumber, actualNumber)) {
                        hasNoEquals.add(dimension.getNumber()+"_"+key);
                        entry.getHideColumnKey().remove(dimension.getNumber()+"."+COL_MEMBER_ACTUAL);
                    }

                    // Entity and account budget names and the user-defined "Dim_Member" text are
                    // kept for the control-rule row written after this loop.
                    if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                        entityName = param.getMember(true, SysDimensionEnum.Entity.getNumber()).getName();
                    }else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                        accountName = param.getMember(true, SysDimensionEnum.Account.getNumber()).getName();
                    }else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension) == true && param.getMember(true, dimension.getNumber())!=null) {
                        if (userDefine.length() > 0) {
                            userDefine.append(split);
                        }
                        userDefine.append(dimension.getName()).append("_").append(param.getMember(true, dimension.getNumber()).getName());
                    }
                }

                // The control-rule table has one entry per card with 15 columns. Hidden columns
                // are opened only when some row actually fills them.
                if(param.getSetting()!=null) {
                    entry = controlrulelog.getEntry(key, alias);
                    if(entry.getColumns().isEmpty()) {
                        entry.addColumn(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getChineseName(), COL_PROPERTY);
                        entry.addColumn(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getChineseName(), COL_PROPERTY);
                        entry.addColumn("userdefined", ResManager.loadKDString("辅助维度","ControlLog_UserDefined","epm-eb-business"), COL_PROPERTY);
                        entry.getHideColumnKey().add("userdefined");

                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPTYPE.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPTYPE.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPCOEFFICIENT.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPCOEFFICIENT.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPBEYOND.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPBEYOND.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPALLOWANCE.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPALLOWANCE.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPORG.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPORG.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPTIME.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPTIME.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.P_CONTROLRELEDEFAULT.getNumber(),ResManager.loadKDString("默认控制方式","ControlLog_DefaultRule","epm-eb-business"),COL_PROPERTY);


                        entry.addColumn(ControlLogTypeEnum.CONTROLRULESETACCOUNT.getNumber(),ControlLogTypeEnum.CONTROLRULESETACCOUNT.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULESETUSERDEFINE.getNumber(),ControlLogTypeEnum.CONTROLRULESETUSERDEFINE.getAlias(),COL_PROPERTY);
                        entry.getHideColumnKey().add(ControlLogTypeEnum.CONTROLRULESETACCOUNT.getNumber());
                        entry.getHideColumnKey().add(ControlLogTypeEnum.CONTROLRULESETUSERDEFINE.getNumber());
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPADD.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPADD.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPOBO.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPOBO.getAlias(),COL_PROPERTY);
                        entry.addColumn(ControlLogTypeEnum.CONTROLRULEGROUPMEMBER.getNumber(),ControlLogTypeEnum.CONTROLRULEGROUPMEMBER.getAlias(),COL_PROPERTY);
                        entry.getHideColumnKey().add(ControlLogTypeEnum.CONTROLRULEGROUPADD.getNumber());
                        entry.getHideColumnKey().add(ControlLogTypeEnum.CONTROLRULEGROUPOBO.getNumber());
                        entry.getHideColumnKey().add(ControlLogTypeEnum.CONTROLRULEGROUPMEMBER.getNumber());
                    }
                    // Cells 0–2 hold members, 3–9 hold type, coefficient, beyond, allowance,
                    // original org, dates and the default flag, 10–11 hold the ungrouped rule
                    // scope, and 12–14 hold group name, one-by-one members and group members.
                    rowDatas = new Object[15];
                    entry.getDatas().add(rowDatas);
                    rowDatas[0] = entityName;
                    rowDatas[1] = accountName;
                    rowDatas[2] = userDefine.toString();
                    // The user-defined column is unhidden as soon as any row has user-defined
                    // members.
                    if(userDefine.length()>0) {
                        entry.getHideColumnKey().remove("userdefined");
                    }
                    rowDatas[3] = ResManager.loadResFormat("明细期间分类：%1；控制方式：%2。","ControlLog_ControlType","epm-eb-business",
                            param.getSetting().getPeriodType().getName(),param.getSetting().getSettingType().getName());
                    // The coefficient uses the user's number format, and beyond shows the
                    // localized yes or no.
                    rowDatas[4] = nformat.format(param.getSetting().getCoefficient());
                    rowDatas[5] = param.getSetting().isBeyond() ? yes : no;

                    // The entity dimension is read from the model cache once per model id and
                    // reused when resolving the original budget org in cell 7.
                    kd.epm.eb.common.cache.impl.Dimension dimensionCache = entityDimCache.computeIfAbsent(param.getBizModel().getId(), f->{
                        return ModelCacheContext.getOrCreate(param.getBizModel().getId()).getDimension(SysDimensionEnum.Entity.getNumber());
                    });

                    //控制容差
                    rowDatas[6] = param.getSetting().getControlAllowance() != null
                            ? decimalFormat.format(param.getSetting().getControlAllowance())
                            : decimalFormat.format(BigDecimal.ZERO);
                    //原预算组织
                    rowDatas[7] = StringUtils.isEmpty(param.getSettingOrg()) ? "" : ModelCacheContext.getOrCreate(param.getBizModel().getId())
                            .getMemberByAnyView(param.getBizModel().getControlBusModelId(), dimensionCache.getNumber(), param.getSettingOrg()).getName();
                    //生效日期，失效日期
                    if(param.getSetting().isDefault()) {
                        // Default rules have no dates of their own. The first default row is kept
                        // as a fallback summary for when no other rule row exists.
                        rowDatas[8] = empty;
                        rowDatas[9] = yes;
                        if(defaultData==null) {
                            defaultData = rowDatas;
                        }
                    }else {
                        rowDatas[9] = no;
                        // The effective date is read from the mainRuleField sub-object, while the
                        // invalid date is read from the setting object itself.
                        Date dateeffectivetime = getTime(param.getSetting().getObject().getDynamicObject("mainRuleField")
                                , "effectivedate");
                        Date dateinvalidtime = getTime(param.getSetting().getObject()
                                , "invaliddate");
                        // When both dates are missing the cell shows the placeholder. Otherwise
                        // each missing side shows the placeholder inside the sentence.
                        if(dateeffectivetime==null && dateinvalidtime==null) {
                            rowDatas[8] = empty;
                        }else {
                            String effectivetime = getTimeShow(format, dateeffectivetime);
                            String invalidtime = getTimeShow(format, dateinvalidtime);
                            rowDatas[8] = ResManager.loadResFormat("生效日期：%1，失效日期：%2","ControlLog_VersionTime","epm-eb-business",
                                    effectivetime, invalidtime);
                        }

                        // A setting with no group id is an ungrouped rule. Its first row becomes
                        // the ungrouped summary, and its account and user-defined scope cells are
                        // filled.
                        if(!IDUtils.isNotNull(param.getSetting().getGroupId())) {
                            if(param.getSetting().getObject()!=null) {
                                if(noGroupData==null) {
                                    noGroupData = rowDatas;
                                }

                                rowDatas[10] = param.getSetting().getAccountName();
                                DynamicObject userObj = param.getSetting().getObject().getDynamicObject("userDefinedRuleField");

                                // userDefine already went into cell 2 as a String, so clearing it
                                // here does not change that cell.
                                userDefine.setLength(0);
                                if(userObj!=null) {
                                    // Scans the seven user-defined slots of the rule. A slot
                                    // counts only when its dimension id is set, the dimension is
                                    // in the model cache and the member name is non-empty.
                                    // Example: slot 2 with dimension Project and name P1 adds
                                    // "Project_P1".
                                    for(int i=1;i<=7;i++) {
                                        Long dimid = userObj.getLong("dimentions.userdefineddimid"+i);
                                        if(!IDUtils.isNull(dimid)) {
                                            dimensionCache = ModelCacheContext.getOrCreate(param.getBizModel().getId()).getDimension(dimid);
                                            if(dimensionCache!=null) {
                                                String name = userObj.getString("dimentions.userdefined"+i+".name");
                                                if(StringUtils.isNotEmpty(name)) {
                                                    if(userDefine.length()>0) {
                                                        userDefine.append(",");
                                                    }
                                                    userDefine.append(dimensionCache.getName()).append("_").append(name);
                                                }
                                            }
                                        }
                                    }
                                }
                                // An empty scope shows the placeholder. The two scope columns are
                                // unhidden once any ungrouped row is written.
                                rowDatas[11] = userDefine.length()>0 ? userDefine.toString() : empty;
                                entry.getHideColumnKey().remove(ControlLogTypeEnum.CONTROLRULESETACCOUNT.getNumber());
                                entry.getHideColumnKey().remove(ControlLogTypeEnum.CONTROLRULESETUSERDEFINE.getNumber());
                            }
                        }else {
                            // The first grouped row is kept as the group summary.
                            if(groupData==null) {
                                groupData = rowDatas;
                            }
                            rowDatas[12] = param.getSetting().getGroupName();

                            userDefine.setLength(0);
                            // Builds "Dim：m1,m2" for each one-by-one dimension and joins the
                            // dimensions with ";". Example: Project with P1 and P2 and Region with
                            // R1 give "Project：P1Name,P2Name;Region：R1Name".
                            if(!param.getSetting().getOboDimIds().isEmpty()) {

                                for(Long dimid : param.getSetting().getOboDimIds()) {
                                    if(IDUtils.isNull(dimid)) {
                                        continue;
                                    }
                                    dimensionCache = ModelCacheContext.getOrCreate(param.getBizModel().getId()).getDimension(dimid);
                                    Set<String> oboNumbers = param.getSetting().getOboMemberNumberMap().get(dimid);
                                    if(dimensionCache!=null) {
                                        if(userDefine.length()>0) {
                                            userDefine.append(";");
                                        }
                                        // Formatting with an empty second argument leaves "Dim：",
                                        // and the member names are appended after it.
                                        userDefine.append(replaceArgs(modelFormat,dimensionCache.getName(),""));

                                        if(oboNumbers!=null && !oboNumbers.isEmpty()) {
                                            boolean isfirst = true;
                                            for(String number : oboNumbers) {
                                                if(!isfirst) {
                                                    userDefine.append(split);
                                                }else {
                                                    isfirst = false;
                                                }
                                                userDefine.append(ModelCacheContext.getOrCreate(param.getBizModel().getId())
                                                        .getMemberByAnyView(param.getBizModel().getControlBusModelId(), dimensionCache.getNumber(), number).getName());
                                            }
                                        }

                                    }
                                }
                            }
                            // Cell 13 is empty when the setting has no one-by-one dimensions.
                            rowDatas[13] = userDefine.toString();


                            userDefine.setLength(0);
                            DynamicObject userObj = param.getSetting().getObject().getDynamicObject("userDefinedRuleField");
                            // Group member text starts with "Account：groupaccount name" and then
                            // adds "Dim：name" for each filled user-defined slot, separated by
                            // commas. Example: "Account：Travel,Project：P1".
                            userDefine.append(replaceArgs(modelFormat,SysDimensionEnum.Account.getChineseName(), userObj.getString("dimentions.groupaccount.name")));

                            for(int i=1;i<=7;i++) {
                                Long dimid = userObj.getLong("dimentions.userdefineddimid"+i);
                                if(!IDUtils.isNull(dimid)) {
                                    dimensionCache = ModelCacheContext.getOrCreate(param.getBizModel().getId()).getDimension(dimid);
                                    if(dimensionCache!=null) {
                                        String name = userObj.getString("dimentions.userdefined"+i+".name");
                                        if(StringUtils.isNotEmpty(name)) {
                                            if(userDefine.length()>0) {
                                                userDefine.append(split);
                                            }
                                            userDefine.append(replaceArgs(modelFormat,dimensionCache.getName(),name));
                                        }
                                    }
                                }
                            }
                            // Writing any grouped row unhides the three group columns.
                            rowDatas[14] = userDefine.toString();
                            entry.getHideColumnKey().remove(ControlLogTypeEnum.CONTROLRULEGROUPADD.getNumber());
                            entry.getHideColumnKey().remove(ControlLogTypeEnum.CONTROLRULEGROUPOBO.getNumber());
                            entry.getHideColumnKey().remove(ControlLogTypeEnum.CONTROLRULEGROUPMEMBER.getNumber());
                        }
                    }

                }else {
                    log.info("innerAddControlParams-controlsetting-null");
                }
            }
            // When neither grouped nor ungrouped rows exist, the first default row is used as the
            // ungrouped summary.
            if(groupData==null && noGroupData==null) {
                noGroupData = defaultData;
            }
            // The group summary attaches the whole control-rule table to the group entry, and the
            // other group sections are added with true as the last argument.
            if(groupData!=null) {
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPADD, 0, "", (String)groupData[12],controlrulelog,false);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPOBO, 0, "", (String)groupData[13],null,true);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPMEMBER, 0, "", (String)groupData[14],null,true);

                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPTYPE, 0, "", (String)groupData[3],null,true);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPCOEFFICIENT, 0, "", (String)groupData[4],null,true);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPBEYOND, 0, "", (String)groupData[5],null,true);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPALLOWANCE, 0, "", (String)groupData[6],null,true);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPORG, 0, "", (String)groupData[7],null,true);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEGROUPTIME, 0, "", (String)groupData[8],null,true);
            }
            // Default rows leave cells 10 and 11 null, and those are shown as the placeholder.
            if(noGroupData!=null) {
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULESETACCOUNT, 0, "", noGroupData[10]==null ? empty : (String)noGroupData[10],controlrulelog,false);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULESETUSERDEFINE, 0, "", noGroupData[11]==null ? empty : (String)noGroupData[11],null,true);

                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULESETTYPE, 0, "", (String)noGroupData[3],null,true);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULESETCOEFFICIENT, 0, "", (String)noGroupData[4],null,true);
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULESETBEYOND, 0, "", (String)noGroupData[5],null,true);

                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULESETALLOWANCE, 0, "", (String)noGroupData[6],null,true);//控制容差

                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULESETORG, 0, "", (String)noGroupData[7],null,true);//原预算组织

                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULESETTIME, 0, "", (String)noGroupData[8],null,true);
            }
            // Mapping names are loaded in one query and keyed by the id as a string, so they can
            // be compared with the mpId text stored in the cells.
            Map<String,String> mappingNames = new HashMap<>(10);
            if(!mappingIds.isEmpty()) {
                QFilter filter = new QFilter("id", "in", mappingIds);
                try(DataSet ds = QueryServiceHelper.queryDataSet("queryMappingName", "eb_dimmembermapping", "id,name", filter.toArray(), null)){
                    if(ds!=null) {
                        Row row = null;
                        while(ds.hasNext()) {
                            row = ds.next();
                            mappingNames.put(row.getString("id"), row.getString("name"));
                        }
                    }
                }
            }

            // Passes over every table and entry once to adjust headers and locate the mapping
            // column.
            Iterator<Map.Entry<String, CommonShowDetail>> itDetail = logMap.entrySet().iterator();
            while(itDetail.hasNext()) {
                Map.Entry<String, CommonShowDetail> detailE = itDetail.next();
                logDetail = detailE.getValue();

                Iterator<Map.Entry<String, CommonShowDetailEntry>> itEntry = logDetail.getEntryMap().entrySet().iterator();
                while(itEntry.hasNext()) {
                    Map.Entry<String, CommonShowDetailEntry> entryE = itEntry.next();
                    entry = entryE.getValue();


                    // -1 means the entry has no mapping column, so no replacement is done for it.
                    int mappingIndex = -1;
                    for(int c=0;c<entry.getColumns().size();c++) {
                        column = entry.getColumns().get(c);
                        // The lookup key joins the table key and the entry key, in the same
                        // "dim_card" form used when the difference was recorded.
                        if( hasNoEquals.contains(detailE.getKey()+"_"+entryE.getKey())) {
                            //预算数成员与实际数成员不同，显示表头‘预算数成员’，‘实际数成员’
                            if(COL_MEMBER_BUDGET.equals(column.getColumnType())){
                                column.setColumnAlias(ResManager.loadResFormat("%1.预算数成员","ControlLog_Budget","epm-eb-business",column.getColumnAlias()));
                            }else if(COL_MEMBER_ACTUAL.equals(column.getColumnType())){
                                column.setColumnAlias(ResManager.loadResFormat("%1.实际数成员","ControlLog_Actual","epm-eb-business",column.getColumnAlias()));
                            }
                        }
                        if(COL_MEMBER_MAPPINGNAME.equals(column.getColumnType())){
                            mappingIndex = c;
                        }
                    }

                    // Each mapping id with a known name is replaced by that name; unknown ids and
                    // short or empty rows keep their cell as it was.
                    if(mappingIndex>=0) {//替换映射的名称
                        for(Object[] rowData : entry.getDatas()) {
                            if(rowData==null ||  mappingIndex>=rowData.length
                                    || rowData[mappingIndex]==null || !mappingNames.containsKey(rowData[mappingIndex])) {
                                continue;
                            }
                            rowData[mappingIndex] = mappingNames.get(rowData[mappingIndex]);
                        }
                    }

                }
            }

            // Fixed dimensions are removed from logMap in a set order, each into its own section,
            // so whatever remains afterwards belongs to user-defined dimensions.
            logDetail = logMap.remove(SysDimensionEnum.Entity.getNumber());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMAPPINGORG, 0, "", logDetail!=null && !logDetail.getEntryMap().isEmpty() ? logDetail.getShowMessage() : empty,logDetail,false);
            logDetail = logMap.remove(SysDimensionEnum.Account.getNumber());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMAPPINGACCOUNT, 0, "", logDetail!=null && !logDetail.getEntryMap().isEmpty() ? logDetail.getShowMessage() : empty,logDetail,false);
            logDetail = logMap.remove(SysDimensionEnum.Currency.getNumber());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMAPPINGCURRENCY, 0, "", logDetail!=null && !logDetail.getEntryMap().isEmpty() ? logDetail.getShowMessage() : empty,logDetail,false);
            logDetail = logMap.remove(SysDimensionEnum.ChangeType.getNumber());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMAPPINGCHANGETYPE, 0, "",
                    logDetail!=null && !logDetail.getEntryMap().isEmpty() && !StringUtils.isEmpty(logDetail.getShowMessage())
                    ? logDetail.getShowMessage() : empty,logDetail,false);
            // Both period keys are checked, but period rows are stored under the BudgetPeriod key
            // above. A period section is written only when a table exists.
            logDetail = logMap.remove(SysDimensionEnum.Period.getNumber());
            if(logDetail!=null) {
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMAPPINGPERIOD, 0, "", logDetail!=null && !logDetail.getEntryMap().isEmpty() ? logDetail.getShowMessage() : empty,logDetail,false);
            }
            logDetail = logMap.remove(SysDimensionEnum.BudgetPeriod.getNumber());
            if(logDetail!=null) {
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMAPPINGPERIOD, 0, "", logDetail!=null && !logDetail.getEntryMap().isEmpty() ? logDetail.getShowMessage() : empty,logDetail,false);
            }
            // Each remaining table's message becomes one line. Entries with no rows are dropped,
            // tables left empty are removed, and size counts the tables that had a message.
            if(!logMap.isEmpty()) {
                //自定义维度
                StringBuilder msg = new StringBuilder();
                int size = 0;
                String showMsg;
                for(Iterator<Map.Entry<String, CommonShowDetail>> it = logMap.entrySet().iterator(); it.hasNext();) {
                    logDetail = it.next().getValue();
                    showMsg = logDetail.getShowMessage();
                    if(StringUtils.isEmpty(showMsg)) {
                        continue;
                    }

                    if(msg.length()>0) {
                        msg.append("\r\n");
                    }
                    msg.append(logDetail.getShowMessage());

                    //移除无数据的分录
                    for(Iterator<Map.Entry<String, CommonShowDetailEntry>> itEntry = logDetail.getEntryMap().entrySet().iterator(); itEntry.hasNext();) {
                        // Entries can exist with columns but no rows when every param for that
                        // card skipped the dimension.
                        if(itEntry.next().getValue().getDatas().isEmpty()) {
                            itEntry.remove();
                        }
                    }
                    if(logDetail.isEmpty()) {
                        it.remove();
                    }

                    size++;
                }
                // The leftover map is passed as the detail only if some table survived; otherwise
                // null is passed.
                BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMAPPINGUSERDEF,
                        0, "", msg.toString(),
                        ResManager.loadKDString("自定义维度","ControlLog_UserDefined1","epm-eb-business"),
                        logMap.isEmpty() ? null : logMap,size);
            }
            log.info("end-innerAddControlParams");
        }catch(Throwable e) {
            log.info("innerAddControlParams-error:{}", e);
        }
    }

    /**
     * 维度匹配规则及缺省控制规则日志
     * @param stats
     * @param isMultiControl
     * @param controlParams
     * @param dimmaterMap
     */
    private static void innerAddDetailMaterule(LogStats stats,boolean isMultiControl,Collection<IControlParam> controlParams
            ,Map<Long,DynamicObject> dimmaterMap) {
        // Logs each model's default control rule and a summary of every match rule. Default-rule
        // lines carry a "model：" prefix when more than one model is involved, and a model without
        // a default rule sets a flag passed with the default-rule sections.
        if(!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        try {
            Set<String> names = new LinkedHashSet<>(10);
            Set<String> groupnumbers = new LinkedHashSet<>(10);
            Collection<String> modelnames = new ArrayList<>(10);
            Collection<String> maternams = new ArrayList<>(10);
            Collection<String> times = new ArrayList<>(10);
            Collection<String> conditions = new ArrayList<>(10);
            Collection<String> metris = new ArrayList<>(10);
            Collection<String> ctrltypes = new ArrayList<>(10);
            Collection<String> coffs = new ArrayList<>(10);
            Collection<String> beyonds = new ArrayList<>(10);
            Collection<String> allowance = new ArrayList<>(10);
            Collection<String> freetypes = new ArrayList<>(10);
            DecimalFormat decimalFormat = new DecimalFormat("0.00000");
            boolean hasNoDef = false;
            if(controlParams!=null) {
                String empty = getEmptyString();
                SimpleDateFormat format = getDateFormatByInternetSet();
                Map<Long,BizModel> bizModelMap = new LinkedHashMap<>(10);
                Map<Long,BizModel> bizModelIdMap = new LinkedHashMap<>(10);
                for(IControlParam param : controlParams) {
                    if(param.getControlScheme()==null || param.getBizModel()==null) {
                        continue;
                    }
                    // Models are collected twice: by getKey() for the name lines and by getId()
                    // for rule lookups. Two params whose models share an id but differ in key
                    // therefore give two name lines but one rule lookup.
                    bizModelMap.put(param.getBizModel().getKey(), param.getBizModel());
                    bizModelIdMap.put(param.getBizModel().getId(), param.getBizModel());
                }
                for(BizModel bizModel : bizModelMap.values()) {
                    modelnames.add(getModelName(bizModel));
                }

                //各体系的缺省控制规则
                Map<Long,DynamicObject> defaultRuleMap = new HashMap<>(bizModelIdMap.size());
                // Loads default rules (isdefault '1') for all model ids in one query. If a model
                // has several, the last row read wins.
                if(!bizModelMap.isEmpty()) {
                    QFBuilder builder = new QFBuilder();
                    builder.add(new QFilter("model.id", "in", new HashSet<>(bizModelIdMap.keySet())));
                    builder.add(new QFilter("isdefault", "=", '1'));
                    DynamicObjectCollection col = QueryServiceHelper.query("eb_bgcontrolrulemain",
                            "id,model,periodclassify,controltype,number,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,createdate,illustrate,status,controlallowance,group.id,group.groupname,group.groupseq,accounts.account.id,accounts.account.name,accounts.account.number",
                            builder.toArrays());
                    if(col!=null) {
                        for(DynamicObject rule : col) {
                            defaultRuleMap.put(rule.getLong("model"), rule);
                        }
                    }
                }
                // With one model the lines are plain values such as "1.00"; with two or more each
                // line reads "ModelName：1.00".
                boolean isMult = bizModelIdMap.size()>1;
                String modelFormat = ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business");
                String yes = ResManager.loadKDString("是","ControlLog_Yes","epm-eb-business");
                String no = ResManager.loadKDString("否","ControlLog_No","epm-eb-business");
                for(BizModel bizModel : bizModelIdMap.values()) {
                    DynamicObject rule = defaultRuleMap.get(bizModel.getId());
                    String modelname = bizModel.getName();
                    Format nformat = BgControlUtils.getDecimalFormatByInternetSet();
                    // A model without a default rule still adds a placeholder line to each of the
                    // five lists, so line i of each list belongs to the same model.
                    if(rule==null) {
                        hasNoDef = true;
                        addMsg(ctrltypes, empty, modelname, modelFormat, isMult);
                        addMsg(coffs, empty, modelname, modelFormat, isMult);
                        addMsg(beyonds, empty, modelname, modelFormat, isMult);
                        addMsg(allowance, empty, modelname, modelFormat, isMult);
                        addMsg(freetypes, empty, modelname, modelFormat, isMult);
                        continue;
                    }
                    addMsg(ctrltypes, ResManager.loadResFormat("明细期间分类：%1；控制方式：%2。","ControlLog_ControlType","epm-eb-business",
                            BgControlPeriodTypeEnum.getNameByValue(rule.getInt("periodclassify")),
                            BgControlSettingTypeEnum.getNameByValue(rule.getInt("controltype"))), modelname, modelFormat, isMult);
                    addMsg(coffs, nformat.format(rule.getBigDecimal("coefficient")), modelname, modelFormat, isMult);
                    addMsg(beyonds, rule.getBoolean("isbeyond") ? yes : no, modelname, modelFormat, isMult);
                    // Allowance uses five decimals regardless of user settings; for example 0.1
                    // shows as 0.10000.
                    addMsg(allowance, decimalFormat.format(rule.getBigDecimal("controlallowance")), modelname, modelFormat, isMult);
                    addMsg(freetypes, rule.getBoolean("isfreetype") ? yes : no, modelname, modelFormat, isMult);
                }

                // Rule names and group numbers go into sets, so repeats are shown once. Titles,
                // dates, metrics and conditions get one line per rule.
                if(dimmaterMap!=null && !dimmaterMap.isEmpty()) {
                    for(DynamicObject obj : dimmaterMap.values()) {
                        names.add(obj.getString("name"));
                        groupnumbers.add(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                                ResManager.loadKDString("规则组","ControlLog_GroupNumber","epm-eb-business"),obj.getString("number")));
                        maternams.add(ResManager.loadResFormat("%1：%2","ControlLog_Show","epm-eb-business",
                                ResManager.loadKDString("规则名称","ControlLog_MaterName","epm-eb-business"),obj.getString("cardentity.title")));
                        String effectivetime = getTimeShow(format, obj.getDate("cardentity.effectivetime"));
                        String invalidtime = getTimeShow(format, obj.getDate("cardentity.invalidtime"));
                        times.add(ResManager.loadResFormat("生效日期：%1，失效日期：%2","ControlLog_VersionTime","epm-eb-business",
                                effectivetime, invalidtime));
                        metris.add(obj.getString("cardentity.metricfield.name"));
                        String serqfilter = obj.getString("cardentity.serqfilter");
                        String condition = empty;
                        try {
                            if(!StringUtils.isEmpty(serqfilter)) {
                                // The stored condition is JSON for a FlexBDValueCondition, and its
                                // localized description is shown. A parse failure is logged and
                                // leaves the placeholder.
                                FlexBDValueCondition fc = SerializationUtils.fromJsonString(serqfilter, FlexBDValueCondition.class);
                                condition = fc.getDescription().getLocaleValue();
                            }
                        }catch(Throwable e) {
                            log.info("parse-conditiion:{}",e);
                        }
                        conditions.add(condition);
                    }
                }
            }
            // The dual-control flag comes from the caller and is joined with the distinct rule
            // names.
            String statsStr = isMultiControl ? ResManager.loadKDString("生效","ControlLog_Multi_true","epm-eb-business")
                    : ResManager.loadKDString("未生效","ControlLog_Multi_false","epm-eb-business");
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.REGISTBILLDEFAULTMULTI, 0, "",
                    ResManager.loadResFormat("双重控制：%1；%2","ControlLog_Materule","epm-eb-business",statsStr,StringUtils.join(names, ", "))
                    ,null,false,names.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEGROUP, 0, "", StringUtils.join(groupnumbers, "\r\n"),null,false,groupnumbers.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEBILL, 0, "", StringUtils.join(maternams, "\r\n"),null,false,maternams.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMODEL, 0, "", StringUtils.join(modelnames, "\r\n"),null,false,modelnames.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULETIME, 0, "", StringUtils.join(times, "\r\n"),null,false,times.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULECONDITION, 0, "", StringUtils.join(conditions, "\r\n"),null,false,conditions.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.DIMMATERULEMAPPINGMETRIC, 0, "", StringUtils.join(metris, "\r\n"),null,false,metris.size());

            // hasNoDef passes 1 instead of 0 in the second argument of every default-rule section.
            // All five lists have the same length, so ctrltypes.size() is used as each count.
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEDEFAULTTYPE, hasNoDef ? 1 : 0, "", StringUtils.join(ctrltypes, "\r\n"),null,false,ctrltypes.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEDEFAULTCOEFFICIENT, hasNoDef ? 1 : 0, "", StringUtils.join(coffs, "\r\n"),null,false,ctrltypes.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEDEFAULTBEYOND, hasNoDef ? 1 : 0, "", StringUtils.join(beyonds, "\r\n"),null,false,ctrltypes.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEDEFAULTALLOWANCE, hasNoDef ? 1 : 0, "", StringUtils.join(allowance, "\r\n"),null,false,ctrltypes.size());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRULEDEFAULTFREE, hasNoDef ? 1 : 0, "", StringUtils.join(freetypes, "\r\n"),null,false,ctrltypes.size());
        }catch(Throwable e) {
            log.info("addDetailMaterule-error:{}", e);
        }
    }

    /**
     * 冲销日志
     * @param stats
     * @param writeOffId
     * @param logs
     */
    public static void addWriteOffLogs(LogStats stats, Long writeOffId, List<WriteOffLog> logs) {
        // Same pattern as the other entry points: return early unless detail logging is on, then
        // run the builder under the log-list lock on a pool task.
        if(!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        try {
            EBThreadPoolExecutor.executeOnce(()->{
                synchronized (stats.getControllogs()) {
                    innerAddWriteOffLogs(stats, writeOffId, logs);
                }
            }, "control-addDetailModel");
        }catch(Throwable e) {
            log.info("addDetailModel-error{}", e);
        }
    }

    /**
     * Records the write-off scheme name, then one table with an entry per source bill and rows
     * only for write-off params. The first row's values become five summary texts. An empty logs
     * list records the placeholder for each section and stops.
     */
    public static void innerAddWriteOffLogs(LogStats stats, Long writeOffId, @NotNull List<WriteOffLog> logs) {
        if(!LogStats.isNeedDetailLog(stats)) {
            return;
        }
        String empty = getEmptyString();
        DynamicObjectCollection writeoffschemes = null;
        // The scheme is queried only for a real id. Its first row supplies the name, and all rows
        // feed the field-name maps below.
        if(IDUtils.isNotNull(writeOffId)) {
            QFilter filter = new QFilter("id", "=", writeOffId);
            writeoffschemes = QueryServiceHelper.query("eb_writeoffscheme_pro",
                    "name,writeoffinfo.writeoffbill.fieldtable,writeoffinfo.writeoffbill.name,writeoffinfo.writeoffsourcebill.number,writeoffinfo.writeoffsourcebill.name,writeoffinfo.writeoffentry.number,writeoffinfo.writeoffentry.name,writeoffinfo.writeoffvalue.number,writeoffinfo.writeoffvalue.name,writeoffinfo.writeoffsourcebillentry.number,writeoffinfo.writeoffsourcebillentry.name",
                    filter.toArray());
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFNAME, 0, "", writeoffschemes.get(0).getString("name"),null,false);
        }else {
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFNAME, 0, "", empty,null,false);
        }
        Format nFormat = BgControlUtils.getDecimalFormatByInternetSet();
        if(logs.isEmpty()) {
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFENTRYID, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFDETAILID, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFTYPE, 0, "", empty,null,false);
            BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFVALUE, 0, "", empty,null,false);
            return;
        }
        //单据 -> 字段编码 -> 字段名称
        Map<String,Map<String,String>> propNames = new HashMap<>(10);
        // propNames maps a bill's field table to field number → display name; billNames maps the
        // field table to the bill's name. Both are used to label columns.
        Map<String,String> subNames = null;
        Map<String,String> billNames = new HashMap<>(10);
        if(writeoffschemes!=null) {
            for(DynamicObject writeoffinfo : writeoffschemes) {
                subNames = propNames.computeIfAbsent(writeoffinfo.getString("writeoffinfo.writeoffbill.fieldtable"), f->new HashMap<>(4));
                billNames.put(writeoffinfo.getString("writeoffinfo.writeoffbill.fieldtable"), writeoffinfo.getString("writeoffinfo.writeoffbill.name"));
                subNames.put(writeoffinfo.getString("writeoffinfo.writeoffsourcebill.number"), writeoffinfo.getString("writeoffinfo.writeoffsourcebill.name"));
                subNames.put(writeoffinfo.getString("writeoffinfo.writeoffentry.number"), writeoffinfo.getString("writeoffinfo.writeoffentry.name"));
                subNames.put(writeoffinfo.getString("writeoffinfo.writeoffvalue.number"), writeoffinfo.getString("writeoffinfo.writeoffvalue.name"));
                subNames.put(writeoffinfo.getString("writeoffinfo.writeoffsourcebillentry.number"), writeoffinfo.getString("writeoffinfo.writeoffsourcebillentry.name"));
            }
        }
        CommonShowDetail detail = new CommonShowDetail(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL.getAlias());
        CommonShowDetailEntry entry = null;
        String writeoffocc = ResManager.loadKDString("占用冲销","ControlLog_WriteOffOcc","epm-eb-business");
        String writeoffexe = ResManager.loadKDString("执行冲销","ControlLog_WriteOffExe","epm-eb-business");
        boolean hasUserDef = false;
        Object[] rowDatas = null;
        StringBuilder tmpString = new StringBuilder();
        String logEntryId = null;
        String logBill = null;
        String logDetailId = null;
        String logType = null;
        String logValue = null;
        String modelFormat = ResManager.loadKDString("%1：%2","ControlLog_Show","epm-eb-business");
        String billField = null;
        // The target field name is resolved through the source entity's metadata. If that fails,
        // the raw property stays as the label.
        for(WriteOffLog offLog : logs) {
            billField = offLog.getTargetApplyProp();
            try {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(offLog.getSourceEntityNumber());
                billField = BgRegisterUtils.getFieldName(entityType, billField);
            }catch(Throwable e) {
                log.info("queryFieldName-error {}", e);
            }
            // Entries are keyed by source entity number and titled with the scheme's bill name
            // when known, otherwise with the entity number.
            entry = detail.getEntry(offLog.getSourceEntityNumber(), billNames.getOrDefault(offLog.getSourceEntityNumber(), offLog.getSourceEntityNumber()));
            subNames = propNames.getOrDefault(offLog.getSourceEntityNumber(), new HashMap<>(1));
            entry.addColumn(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getChineseName(), COL_MEMBER_BUDGET);
            entry.addColumn(SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Account.getChineseName(), COL_MEMBER_BUDGET);
            entry.addColumn("userdefined", ResManager.loadKDString("辅助维度","ControlLog_UserDefined","epm-eb-business"), COL_PROPERTY);
            entry.getHideColumnKey().add("userdefined");
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFVALUE.getNumber(),
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFVALUE.getAlias()+"("+subNames.getOrDefault(offLog.getValueProp(), offLog.getValueProp())+")", COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFTYPE.getNumber(),
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFTYPE.getAlias(), COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL.getNumber(),
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL.getAlias()+"("+subNames.getOrDefault(offLog.getSourceIdProp(), offLog.getSourceIdProp())+")", COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFENTRYID.getNumber(),
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFENTRYID.getAlias()+"("+billField+")", COL_PROPERTY);
            entry.addColumn(ControlLogTypeEnum.CONTROLPROCESSWRITEOFFDETAILID.getNumber(),
                    ControlLogTypeEnum.CONTROLPROCESSWRITEOFFDETAILID.getAlias()+"("+subNames.getOrDefault(offLog.getValueProp(), offLog.getValueProp())+")", COL_PROPERTY);
            hasUserDef = false;
            // Only params flagged as write-offs become rows. Members are read from the actual side
            // (false), and user-defined columns list only the model's control dimensions, as
            // "Dim_Member".
            for(IControlParam param : offLog.getControlParams()) {
                if(!param.isWriteOffs()) {
                    continue;
                }
                rowDatas = new Object[8];
                entry.getDatas().add(rowDatas);
                rowDatas[0] = param.getMember(false, SysDimensionEnum.Entity.getNumber()).getName();
                rowDatas[1] = param.getMember(false, SysDimensionEnum.Account.getNumber()).getName();
                tmpString.setLength(0);
                for(Dimension dim : param.getBizModel().getDimensions()) {
                    if(param.getBizModel().getControlDims().contains(dim.getId())
                            && BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
                        if(tmpString.length()>0) {
                            tmpString.append(",");
                        }
                        tmpString.append(dim.getName()).append("_").append(param.getMember(false, dim.getNumber()).getName());
                    }
                }
                rowDatas[2] = tmpString.toString();
                if(tmpString.length()>0) {
                    hasUserDef = true;
                }
                // Cell 3 is the amount in the user's number format, and cell 4 is the localized
                // occupation or execution label taken from the log.
                rowDatas[3] = nFormat.format(param.getAmount());
                rowDatas[4] = offLog.isOccupation() ? writeoffocc : writeoffexe;
                rowDatas[5] = param.getRefBizId();
                rowDatas[6] = String.valueOf(param.getPropValueMap().get(offLog.getTargetApplyProp()));
                rowDatas[7] = String.valueOf(param.getPropValueMap().get(offLog.getTargetApplyProp()));
                // The first row across all logs fills the summary as "Label：value" strings.
                // Example: label "Entry ID" with value 55 gives "Entry ID：55".
                if(logEntryId==null) {
                    logEntryId = replaceArgs(modelFormat, billField, rowDatas[6]);
                    logBill = replaceArgs(modelFormat, subNames.getOrDefault(offLog.getSourceIdProp(), offLog.getSourceIdProp()), rowDatas[5]);
                    logDetailId = replaceArgs(modelFormat, subNames.getOrDefault(offLog.getEntryIdProp(), offLog.getEntryIdProp()), rowDatas[7]);
                    logType = (String)rowDatas[4];
                    logValue = replaceArgs(modelFormat, subNames.getOrDefault(offLog.getValueProp(), offLog.getValueProp()), rowDatas[3]);
                }
            }
            // The user-defined column is unhidden for an entry once any of its rows has
            // user-defined members.
            if(hasUserDef) {
                entry.getHideColumnKey().remove("userdefined");
            }
        }
        // When logs exist but none held a write-off param, all five summaries fall back to the
        // placeholder.
        if(logEntryId==null) {
            logEntryId = empty;
            logBill = empty;
            logDetailId = empty;
            logType = empty;
            logValue = empty;
        }
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFENTRYID, 0, "", logEntryId, logEntryId==null ? null : detail,false);
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFBILL, 0, "", logBill,null,true);
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFDETAILID, 0, "", logDetailId,null,true);
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFTYPE, 0, "", logType,null,true);
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLPROCESSWRITEOFFVALUE, 0, "", logValue,null,true);
    }

    /**
     * Adds msg as it is, or "model：msg" when several models are logged, so multi-model lines can
     * be told apart.
     */
    private static void addMsg(@NotNull Collection<String> msgs, @NotNull String msg, String modelname, String msgFormat, boolean isMult) {
        if(isMult) {
            msgs.add(replaceArgs(msgFormat, modelname, msg));
        }else {
            msgs.add(msg);
        }
    }

    /**
     * 依次用参数替换%1、%2……
     */
    private static String replaceArgs(@NotNull String sResult, Object... args) {
        // Replaces %1, %2 … in turn with String.valueOf of each argument, so null becomes "null".
        // Example: ("%1：%2", "Org", "A") gives "Org：A". Every caller here passes two arguments.
        if(args!=null) {
            int iCount = args.length;
            for(int i=1;i<=iCount;i++) {
                sResult = sResult.replace("%"+i, String.valueOf(args[i-1]));
            }
        }
        return sResult;
    }

    /**
     * 余额明细日志
     * @param stats
     * @param isMultiControl
     * @param controlParams
     * @param filterControlParams
     * @param historyRecords
     * @param parameter
     * @param controlData
     */
    public static void addDetailBalanceLogs(LogStats stats, boolean isMultiControl,Collection<IControlParam> controlParams
            ,List<IControlParam> filterControlParams
            ,List<BgControlRecord> historyRecords , IControlParameter parameter,BgControlData controlData) {

        // Needs detail logging and a parameter, because the bill id used to pick this bill's
        // records comes from the parameter.
        if(!LogStats.isNeedDetailLog(stats) ||  parameter==null) {
            return;
        }

        // Filtered params are merged in only to look up match rules, so their cards are present in
        // dimmaterMap when rows are built.
        List<IControlParam> allControlParams = new ArrayList<>(controlParams==null || controlParams.size()==0 ?16 : controlParams.size());
        if(controlParams!=null) {
            allControlParams.addAll(controlParams);
        }

        if(filterControlParams!=null) {
            allControlParams.addAll(filterControlParams);
        }

        // Unlike the other entry points, this runs on the calling thread; only the search for the
        // result log holds the lock.
        Map<Long,DynamicObject> dimmaterMap = innerQueryDimmaterMap(allControlParams);
        innerAddDetailBalanceLogs(stats, isMultiControl, controlParams,
                filterControlParams,historyRecords, dimmaterMap, parameter, controlData);
    }

    private static void innerAddDetailBalanceLogs(LogStats stats, boolean isMultiControl,Collection<IControlParam> controlParams
            ,List<IControlParam> filterControlParams
            , List<BgControlRecord> historyRecords,Map<Long,DynamicObject> dimmaterMap ,IControlParameter parameter,BgControlData controlData) {

        if(!LogStats.isNeedDetailLog(stats) || controlParams==null
                || dimmaterMap==null || dimmaterMap.isEmpty() || parameter == null) {
            return;
        }
        ControlLog result = null;
        // Finds the CONTROLRESULT log under the same lock the async builders use; the balance
        // table is attached to it.
        synchronized (stats.getControllogs()) {
            for(ControlLog l : stats.getControllogs()) {
                if(ControlLogTypeEnum.CONTROLRESULT.getNumber().equals(l.getType())) {
                    result = l;
                    break;
                }
            }
        }
        // Without a result log there is nothing to attach the table to, so nothing is built.
        if(result==null) {
            log.info("no-found-result-log");
            return;
        }

        //本单据的记录
        List<BgControlRecord> thisRecords = new ArrayList<>(historyRecords==null || historyRecords.isEmpty() ? 1 : historyRecords.size());
        // A history record belongs to this bill when its bizId matches and its refBizId is empty
        // or also matches. Example for bizId 100: (100, "") and (100, 100) are kept, (100, 200) is
        // dropped.
        if(historyRecords!=null) {
            for(BgControlRecord r : historyRecords) {
                if(parameter.getBizId().equals(r.getBizId()) &&
                        (StringUtils.isEmpty(r.getRefBizId())
                                || parameter.getBizId().equals(r.getRefBizId()))) {
                    thisRecords.add(r);
                }
            }
        }

        // Params rebuilt from this bill's own records are used to compute the amounts the bill
        // releases.
        List<IControlParam> thisControlParams = BgControlRecord.createControlParam(parameter, thisRecords);

        // Members are filled per group from buildParamMap. A failure is logged with the record
        // count and the method goes on with whatever was filled.
        try {
            Map<Long, List<IControlParam>> paramMap = BgControlUtils.buildParamMap(thisControlParams);
            for(List<IControlParam> paramList : paramMap.values()) {
                BgControlParamUtils.get().setParameter(parameter).fillMembers(controlData, paramList);
            }
        }catch(Throwable ex) {
            log.info("fillMembers-error:",ex);
            stats.addInfo("records size ="+thisRecords.size());
        }
        stats.add("end-fillMembers");
        // Control rules are looked up for the rebuilt params so their settings and groups can be
        // used in the amend calculation.
        BgControlRuleUtils.getInterface().queryControlRule(controlData,thisControlParams);

        // Two amount sets are built: amounts from this bill's records, shown as the release value,
        // and amounts from the current request params, shown as the request value.
        Map<String,BigDecimal> thisMergeAmends = new TreeMap<>(String::compareTo);
        Map<String,BigDecimal> thisGroupAmends = Maps.newHashMapWithExpectedSize(thisControlParams.size());
        calcAmends(stats,thisControlParams,thisMergeAmends,thisGroupAmends);

        Map<String,BigDecimal> mergeAmends = new TreeMap<>(String::compareTo);
        Map<String,BigDecimal> groupAmends = Maps.newHashMapWithExpectedSize(thisControlParams.size());
        calcAmends(stats,controlParams,mergeAmends,groupAmends);


        // The result log's detail map is replaced by one holding only the balance table.
        LinkedHashMap<String,CommonShowDetail> detailMap = new LinkedHashMap<>(1);
        CommonShowDetail detail = new CommonShowDetail(DETAIL_BALANCE);
        detailMap.put(detail.getShowAlias(), detail);
        result.setDetailMap(detailMap);

        DynamicObject dimmater = null;
        String key = null;
        String alias = null;
        CommonShowDetailEntry entry = null;

        // The bill's metadata supplies display names for request-field headers and condition
        // fields.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(parameter.getEntityNumber());
        String field = null;
        String extfield = null;
        String extAlias = null;

        Object[] dataList = null;




        // Only these system dimensions, plus every user-defined dimension, get request and member
        // columns.
        List<String> showDimensionList = Arrays.asList(SysDimensionEnum.Entity.getNumber(),SysDimensionEnum.Account.getNumber(),SysDimensionEnum.BudgetPeriod.getNumber(),SysDimensionEnum.Year.getNumber(),SysDimensionEnum.Currency.getNumber()
                ,SysDimensionEnum.Metric.getNumber(),SysDimensionEnum.ChangeType.getNumber());

        // yyyy-MM-dd is kept unless the user's date format object yields a Format, which then
        // replaces it.
        Format dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        FormatObject userFormat = InteServiceHelper.getUserFormat(UserUtils.getUserId());

        if(userFormat != null && FormatFactory.get(FormatTypes.Date) != null && FormatFactory.get(FormatTypes.Date).getFormat(userFormat) != null) {
            dateFormat = FormatFactory.get(FormatTypes.Date).getFormat(userFormat);
        }

        // Amounts are shown with two decimals in the user's number format.
        Format numberFormat = BgControlUtils.setDecimalFormatPrecision(BgControlUtils.getDecimalFormatByInternetSet(),2);

        List<IControlParam> allControlParams = new ArrayList<>(controlParams.size()==0 ?16 : controlParams.size());
        if(controlParams!=null) {
            allControlParams.addAll(controlParams);
        }

        if(filterControlParams!=null) {
            allControlParams.addAll(filterControlParams);
        }

        // Sorts by entry sequence, with null params and null sequences first. Example: sequences
        // 3, null, 1 end up as null, 1, 3.
        allControlParams.sort((p1,p2)->{
           if((p1==null || p1.getEntrySeq()==null) && (p2==null || p2.getEntrySeq()==null)) {
               return 0;
           }
           if(p1==null || p1.getEntrySeq()==null) {
               return -1;
           }
           if(p2==null || p2.getEntrySeq()==null) {
               return 1;
           }
           return p1.getEntrySeq().compareTo(p2.getEntrySeq());
        });

        // Caches display names of condition fields across all rows so each field is resolved once.
        Map<String,String> fieldNames = new HashMap<>(10);//关联字段名称
        List<List<IControlParam>> paramGroups = new ArrayList<>(controlParams.size());//相同的合并显示
        // For each setting type, picks which segment of the period long number, split on "!", is
        // appended to the group key. Month-level types use index 4, quarter 3, half-year 2 and
        // year-level or by-year types 1. Example: for "a!b!c!d!e", a month setting appends "e" and
        // a year setting appends "b".
        Map<String,Integer> periodRangeIndex = new HashMap<>(16);
        int monthindex = 4;
        periodRangeIndex.put(BgControlSettingTypeEnum.MONTH.getNumber(), monthindex);
        periodRangeIndex.put(BgControlSettingTypeEnum.QUARTER.getNumber(), monthindex-1);
        periodRangeIndex.put(BgControlSettingTypeEnum.HALFYEAR.getNumber(), monthindex - 2);
        periodRangeIndex.put(BgControlSettingTypeEnum.YEAR.getNumber(), monthindex - 3);

        periodRangeIndex.put(BgControlSettingTypeEnum.MONTH_ADDUP.getNumber(), monthindex);
        periodRangeIndex.put(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber(), monthindex-1);
        periodRangeIndex.put(BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber(), monthindex - 2);
        periodRangeIndex.put(BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP.getNumber(), monthindex);
        periodRangeIndex.put(BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP.getNumber(), monthindex);
        periodRangeIndex.put(BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP.getNumber(), monthindex);

        periodRangeIndex.put(BgControlSettingTypeEnum.YEAR_MODEL_ADDIP.getNumber(), monthindex - 3);
        periodRangeIndex.put(BgControlSettingTypeEnum.QUARTER_MODEL_ADDUP.getNumber(), monthindex);
        periodRangeIndex.put(BgControlSettingTypeEnum.MONTH_MODEL_ADDUP.getNumber(), monthindex);


        periodRangeIndex.put(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber(), monthindex - 3);
        periodRangeIndex.put(BgControlSettingTypeEnum.QUARTER_BY_YEAR_CURR_GROSS.getNumber(), monthindex - 3);
        periodRangeIndex.put(BgControlSettingTypeEnum.HALFYEAR_BY_YEAR_CURR_GROSS.getNumber(), monthindex - 3);
        Map<String,Integer> groupIndex = new HashMap<>(16);//相同的合并显示
        // Params whose group keys are equal share one list in paramGroups, so they show under the
        // same 1-based index. Params that are not NORMAL always get a list of their own.
        for(IControlParam param : allControlParams) {

            // Write-off params get no balance row. The remaining checks match the ones in the row
            // loop below, so every grouped param can be rendered.
            if(param.isWriteOffs()) {
                continue;
            }
            if(param.getControlScheme()==null) {
                log.info("innerAddControlParams-controlscheme-null");
                continue;
            }
            if(param.getBizModel()==null) {
                log.info("innerAddControlParams-getBizModel-null");
                continue;
            }
            dimmater = dimmaterMap.get(param.getControlScheme().getDetailId());
            if(dimmater==null) {
                log.info("innerAddControlParams-dimmater-null "+param.getControlScheme().getDetailId());
                continue;
            }
            // Whitelist, blacklist, free-style and other non-normal params are never merged; each
            // gets a group of its own.
            if(ControlParamType.NORMAL.getCode().equals(param.getParamType()) ==false) {
                paramGroups.add(Lists.newArrayList(param));
                continue;
            }
            String groupKey = null;
            // Built for each param from its model's dimensions and passed to getBgDataKey, which
            // receives each dimension's user-defined flag.
            Map<Long, Boolean> hasUserDefinedDimensionMap = new HashMap<>(param.getBizModel().getDimensions().size());//自定义维度Map
            for (Dimension dimension : param.getBizModel().getDimensions()) {
                hasUserDefinedDimensionMap.put(dimension.getId(), BgDimensionServiceHelper.hasUserDefinedDimension(dimension));
            }

            // Group-controlled settings are keyed by the group's one-by-one members plus the year,
            // repeated around a dot. Example: year Y gives "Y.Y". Other params are keyed by their
            // budget data key.
            if(param.getSetting()!=null && param.getSetting().getGroupNo()>0) {


                String year = null;
                if(param.getBizModel().isEBByModel()) {
                    year = param.getYear(true).getNumber();
                }else {
                    year = BgPeriodUtils.getYear(param.getPeriod(true).getNumber());
                }
                groupKey = param.getGroupKey(param,param.getSetting().getOboMemberNumberMap(),param.getSetting().getOboDimIds(),year+"."+year);
            }else {
                // Without a group, the key is the param's budget data key over all model
                // dimensions.
                groupKey = param.getBgDataKey(param.getBizModel().getDimensions(),param,hasUserDefinedDimensionMap);
            }

            // Appends the period segment chosen for the setting type, and for EB-by-model models
            // also the year member, so params in different periods of the same range stay apart.
            String ln = param.getPeriod(true).getLongNumber();
            if(ln!=null) {
                String[] lns = ln.split("!");
                if(param.getBizModel().isEBByModel()) {
                    groupKey = groupKey + param.getYear(true);
                }
                groupKey = groupKey + lns[periodRangeIndex.get(param.getSetting().getSettingType().getNumber())];
            }

            // The first param with a key opens a new group and records its position; later params
            // with the same key join that group.
            if(groupIndex.containsKey(groupKey)) {
                paramGroups.get(groupIndex.get(groupKey)).add(param);
            }else {
                groupIndex.put(groupKey, paramGroups.size());
                paramGroups.add(Lists.newArrayList(param));
            }
        }



        String yes = ResManager.loadKDString("是","BgControlLogAddUtils_20","epm-eb-business");
        String no = ResManager.loadKDString("否","BgControlLogAddUtils_21","epm-eb-business");
        String pass = ResManager.loadKDString("通过","BgControlLogAddUtils_22","epm-eb-business");
        String nopass = ResManager.loadKDString("不通过","BgControlLogAddUtils_23","epm-eb-business");
        String empty = getEmptyString();
        String free = ResManager.loadKDString("自由控制模式","BgControlLogAddUtils_27","epm-eb-business");
        // Incremented once per group, so all rows of one group show the same INDEX value.
        int gindex = 0;
        Set<String> requestFields = new HashSet<>(16);
        Map<Long,String> whiteListMap = new HashMap<>(16);

        // Each group is walked in order; each param in it adds one row to its card's entry.
        for(List<IControlParam> params : paramGroups) {
            gindex++;
            for(IControlParam param : params) {
                if(param.getControlScheme()==null) {
                    log.info("innerAddControlParams-controlscheme-null");
                    continue;
                }
                if(param.getBizModel()==null) {
                    log.info("innerAddControlParams-getBizModel-null");
                    continue;
                }
                dimmater = dimmaterMap.get(param.getControlScheme().getDetailId());
                if(dimmater==null) {
                    log.info("innerAddControlParams-dimmater-null "+param.getControlScheme().getDetailId());
                    continue;
                }
                // Rows are grouped into entries by rule card, titled "name-title" as in the match
                // tables.
                key = String.valueOf(dimmater.getLong("cardentity"));
                alias = dimmater.getString("name") + "-" +dimmater.getString("cardentity.title");//name+title
                entry = detail.getEntry(key, alias);

                // A copy is filtered so the model's own dimension list is left unchanged.
                List<Dimension> dimensions = new ArrayList<>(param.getBizModel().getDimensions());
                dimensions.removeIf(f-> !showDimensionList.contains(f.getNumber()) && !BgDimensionServiceHelper.hasUserDefinedDimension(f) );//仅显示指定的系统维度及自定义维度

                // Columns are built once per card, from the first param that reaches it. The order
                // is INDEX, request fields, one budget-member column per dimension, then the fixed
                // rule and amount columns.
                if(entry.getColumns().isEmpty()) {
                    requestFields.clear();
                    entry.addColumn(INDEX, INDEX, COL_OTHER);
                    for(Dimension dimension : dimensions) {
                        field = null;
                        extfield = null;
                        if(SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getOrgUnitFields();
                            extfield = param.getControlScheme().getOrgUnitExtFields();
                        }else if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getAccountFields();
                            extfield = param.getControlScheme().getAccountExtFields();
                        }else if(SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getCurrencyFields();
                            extfield = param.getControlScheme().getCurrencyExtFields();
                        }else if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                                || SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getPeriodFields();
                        }else if(SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
                            field = param.getControlScheme().getChangeTypeField();
                            extfield = param.getControlScheme().getChangeTypeExtField();
                        }else if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            field = param.getControlScheme().getUserDefendPropMap().get(BgControlScheme.getUserDefendKey(dimension));
                            extfield = param.getControlScheme().getUserDefendExt(dimension);
                        }
                        if(StringUtils.isNotEmpty(field)) {

                            //此处可能重复，不能简单的用entry.addColumn(…)
                            if(!requestFields.contains(field)) {
                                // If two dimensions map to the same bill field, only one column is
                                // made, keyed by the first dimension, which is why requestFields
                                // is checked first.
                                CommonShowDetailEntry.Column c = new CommonShowDetailEntry.Column(REQUEST+dimension.getNumber().toLowerCase(),
                                        BgRegisterUtils.getFieldName(entityType, field), COL_PROPERTY);
                                    c.setColumnField(field);
                                entry.getColumns().add(c);
                            }
                            requestFields.add(field);

                            if(StringUtils.isNotEmpty(extfield)) {
                                if(!requestFields.contains(extfield)) {
                                    CommonShowDetailEntry.Column c = new CommonShowDetailEntry.Column(REQUEST_EXT+dimension.getNumber().toLowerCase(),
                                            BgRegisterUtils.getFieldName(entityType, extfield), COL_PROPERTY);
                                    c.setColumnField(extfield);
                                    entry.getColumns().add(c);
                                }
                                requestFields.add(extfield);
                            }
                        }
                    }

                    // Budget-member columns are keyed by the lowercased dimension number, which is
                    // how rows find them.
                    for(Dimension dimension : dimensions) {
                        entry.addColumn(dimension.getNumber().toLowerCase(), dimension.getName(), COL_MEMBER_BUDGET);//预算表列
                    }

                    // The fixed columns are added in display order; rows address them through
                    // getColumnIndex, so their order does not affect filling.
                    entry.addColumn(CONTROLTYPE, ResManager.loadKDString("控制方式","BgControlLogAddUtils_0","epm-eb-business"), COL_OTHER);
                    entry.addColumn(GROUPCONTROL, ResManager.loadKDString("分组控制","BgControlLogAddUtils_1","epm-eb-business"), COL_OTHER);
                    entry.addColumn(COEFFICIENT, ResManager.loadKDString("柔性系数","BgControlLogAddUtils_2","epm-eb-business"), COL_OTHER);
                    entry.addColumn(BEYOND, ResManager.loadKDString("允许超预算","BgControlLogAddUtils_3","epm-eb-business"), COL_OTHER);
                    entry.addColumn(CONTROLALLOWANCE,ResManager.loadKDString("控制容差","BgControlLogAddUtils_30","epm-eb-business"),COL_OTHER);
                    entry.addColumn(REAL_BUDGET, ResManager.loadKDString("预算编制数","BgControlLogAddUtils_4","epm-eb-business"), COL_OTHER);
                    entry.addColumn(BUDGET, ResManager.loadKDString("可用预算总额","BgControlLogAddUtils_5","epm-eb-business"), COL_OTHER);
                    entry.addColumn(ACTUAL, ResManager.loadKDString("实际数","BgControlLogAddUtils_6","epm-eb-business"), COL_OTHER);
                    entry.addColumn(BUDGETOCCUPATION, ResManager.loadKDString("在途调减数","BgControlLogAddUtils_7","epm-eb-business"), COL_OTHER);
                    entry.addColumn(ACTURECHANGES, ResManager.loadKDString("实际数初始化","BgControlLogAddUtils_8","epm-eb-business"), COL_OTHER);

                    entry.addColumn(OCCUPATION, ResManager.loadKDString("占用数","BgControlLogAddUtils_9","epm-eb-business"), COL_OTHER);
                    entry.addColumn(EXECUTE, ResManager.loadKDString("执行数","BgControlLogAddUtils_10","epm-eb-business"), COL_OTHER);
                    entry.addColumn(BALANCE, ResManager.loadKDString("可用预算余额","BgControlLogAddUtils_11","epm-eb-business"), COL_OTHER);

                    entry.addColumn(REQVALUE, ResManager.loadKDString("申请数","BgControlLogAddUtils_12","epm-eb-business"), COL_OTHER);
                    entry.addColumn(RELEASEVALUE, ResManager.loadKDString("本单释放数","BgControlLogAddUtils_28","epm-eb-business"), COL_OTHER);
                    entry.addColumn(BALANCEOCCUPATION, ResManager.loadKDString("冲减数","BgControlLogAddUtils_13","epm-eb-business"), COL_OTHER);
                    entry.addColumn(WRITEOFFVALUE, ResManager.loadKDString("冲销数","BgControlLogAddUtils_14","epm-eb-business"), COL_OTHER);
                    entry.addColumn(AFTERBALANCE, ResManager.loadKDString("扣减后预算余额","BgControlLogAddUtils_15","epm-eb-business"), COL_OTHER);
                    entry.addColumn(REQUESTRESULT, ResManager.loadKDString("余额校验结果","BgControlLogAddUtils_16","epm-eb-business"), COL_OTHER);
                    entry.addColumn(WHITELIST, ResManager.loadKDString("控制白名单","BgControlLogAddUtils_24","epm-eb-business"), COL_OTHER);
                    entry.addColumn(DIMMATECONDVALUE, ResManager.loadKDString("条件字段","BgControlLogAddUtils_25","epm-eb-business"), COL_OTHER);
                    entry.addColumn(DIMMATECOND, ResManager.loadKDString("维度匹配规则条件","BgControlLogAddUtils_26","epm-eb-business"), COL_OTHER);
                }
                Map<String, Integer> columnIndex = entry.getColumnIndex();
                dataList = new Object[columnIndex.size()];
                entry.getDatas().add(dataList);
                // Rows are sized to the column count, and cells that are never filled stay null.
                dataList[columnIndex.get(INDEX)] = String.valueOf(gindex);
                requestFields.clear();
                // requestFields is reset for each row, so a field shared by several dimensions is
                // filled once per row.
                for(Dimension dimension : dimensions) {
                    key = REQUEST+dimension.getNumber().toLowerCase();

                    Integer index = columnIndex.get(key);
                        if(index!=null) {
                        field = entry.getColumns().get(index).getColumnField();
                        if(!requestFields.contains(field)) {

                            if(SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())
                                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                                // Period fields are read from the property map under the field
                                // itself and shown as dates. Other fields are read under the alias
                                // OQLBuilder derives.
                                extAlias = field;
                            }else {
                                extAlias = OQLBuilder.getAliasProp(field);
                            }
                            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                                    || SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
                                dataList[index] = formatValue(dateFormat, Convert.toDate(param.getPropValueMap().get(extAlias)));
                            }else {
                                dataList[index] = Convert.toStr(param.getPropValueMap().get(extAlias));
                            }
                        }
                        requestFields.add(field);
                    }

                    // Extension fields are filled the same way, under their own REQUEST_EXT column
                    // key.
                    key = REQUEST_EXT+dimension.getNumber().toLowerCase();
                    index = columnIndex.get(key);
                    if(index!=null) {
                        field = entry.getColumns().get(index).getColumnField();
                        if(!requestFields.contains(field)) {
                            extAlias = OQLBuilder.getAliasProp(field);
                            dataList[index] = Convert.toStr(param.getPropValueMap().get(extAlias));
                        }
                        requestFields.add(field);
                    }
                }

                // The condition cell lists "FieldName：value" pairs separated by ";". A missing
                // value shows the placeholder, and an unresolvable field name shows the raw field.
                StringBuilder condvalue = new StringBuilder();
                Set<String> condfields = param.getControlScheme().getCondProperty();
                for(String cf : condfields) {
                    if(condvalue.length()>0) {
                        condvalue.append(";");
                    }
                    String fieldname = fieldNames.get(cf);
                    if(fieldname==null) {
                        fieldname = BgRegisterUtils.getFieldName(entityType, cf);
                        if(fieldname==null) {
                            fieldname = cf;
                        }
                        fieldNames.put(cf, fieldname);
                    }
                    condvalue.append(ResManager.loadResFormat("%1：%2","BgControlLogAddUtils_17","epm-eb-business",fieldname
                            ,Convert.toStr(param.getPropValueMap().get(cf),empty)));
                }
                dataList[columnIndex.get(DIMMATECONDVALUE)] = condvalue.toString();
                // The rule's condition description is parsed again for each row. A failure is
                // logged and the placeholder is kept.
                String serqfilter = dimmater.getString("cardentity.serqfilter");
                String condition = empty;
                try {
                    if(!StringUtils.isEmpty(serqfilter)) {
                        FlexBDValueCondition fc = SerializationUtils.fromJsonString(serqfilter, FlexBDValueCondition.class);
                        condition = fc.getDescription().getLocaleValue();
                    }
                }catch(Throwable e) {
                    log.info("parse-conditiion:{}",e);
                }
                dataList[columnIndex.get(DIMMATECOND)] = condition;
                // Only normal params get member, rule, amount and result cells; other types fill
                // at most the whitelist cell.
                if(ControlParamType.NORMAL.getCode().equals(param.getParamType()) ) {
                    for(Dimension dimension : dimensions) {
                        Integer index = columnIndex.get(dimension.getNumber().toLowerCase());
                        if(index==null) {
                            continue;
                        }
                        kd.epm.eb.common.model.Member m = param.getMember(true,dimension.getNumber());
                        if(m != null) {

                            //度量维度的成员获取时需要的是全局成员
                            if(SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                                // Metric members are replaced by the global member from the model
                                // cache, looked up with view id 0L.
                                m = kd.epm.eb.common.model.Member.loadFormCache(param.getBizModel().getModelCache().getMember(dimension.getNumber(), 0L, m.getNumber()));
                            }

                            dataList[index] = m.getName();
                        }
                    }

                    // For grouped settings, the group label is "GroupName（ruleNumber）" using the
                    // main rule's number; otherwise it is empty.
                    String groupName = param.getSetting().getGroupNo()>0
                            ? ResManager.loadResFormat("%1（%2）", "BgControlLogAddUtils_18","epm-eb-business"
                            ,param.getSetting().getGroupName()
                            ,param.getSetting().getObject().getDynamicObject("mainRuleField").getString("number"))
                            : "";


                    // The name starts as the localized default-mode text and is replaced by the
                    // group label or the rule number when the setting is not the default.
                    String name = ResManager.loadKDString("缺省控制方式","BgControlLogAddUtils_19","epm-eb-business");
                    if(!param.getSetting().isDefault()) {
                        name = param.getSetting().getGroupNo()>0 ? groupName : param.getSetting().getObject().getDynamicObject("mainRuleField").getString("number");
                    }
                    String ctrltype = ResManager.loadResFormat("%1：%2","BgControlLogAddUtils_17","epm-eb-business"
                            ,StringUtils.isEmpty(groupName) ? name : groupName
                            ,param.getSetting().getSettingType().getName());
                    dataList[columnIndex.get(CONTROLTYPE)] = ResManager.loadResFormat("%1：%2","BgControlLogAddUtils_17","epm-eb-business", name,param.getSetting().getSettingType().getName());
                    // The group-control cell stays empty for ungrouped settings; otherwise it
                    // shows "label：setting type".
                    dataList[columnIndex.get(GROUPCONTROL)] = StringUtils.isEmpty(groupName) ? groupName : ctrltype;
                    dataList[columnIndex.get(COEFFICIENT)] = formatValue(numberFormat,param.getSetting().getCoefficient());
                    dataList[columnIndex.get(BEYOND)] = param.getSetting().isBeyond() ? yes : no;

                    // Allowance uses five decimals in the user's number format, while the other
                    // amounts use two.
                    Format controlallowanceFormat = BgControlUtils.setDecimalFormatPrecision(BgControlUtils.getDecimalFormatByInternetSet(), 5);//控制容差用5位格式化
                    dataList[columnIndex.get(CONTROLALLOWANCE)] = formatValue(controlallowanceFormat,param.getSetting().getControlAllowance());

                    dataList[columnIndex.get(BUDGET)] = formatValue(numberFormat,param.getBudget());
                    dataList[columnIndex.get(ACTUAL)] = formatValue(numberFormat,param.getActual());
                    dataList[columnIndex.get(BUDGETOCCUPATION)] = formatValue(numberFormat,param.getBudgetOccupation());//在途调减数
                    dataList[columnIndex.get(ACTURECHANGES)] = formatValue(numberFormat,param.getActualChanges());//实际数初始化
                    dataList[columnIndex.get(OCCUPATION)] = formatValue(numberFormat,param.getOccupation());
                    dataList[columnIndex.get(EXECUTE)] = formatValue(numberFormat,param.getExecute());
                    dataList[columnIndex.get(BALANCE)] = formatValue(numberFormat,param.getBalance());
                    dataList[columnIndex.get(BALANCEOCCUPATION)] = formatValue(numberFormat,param.getOccSourceAmount());
                    dataList[columnIndex.get(AFTERBALANCE)] = formatValue(numberFormat,param.getAfterBalance());
                    dataList[columnIndex.get(WRITEOFFVALUE)] = formatValue(numberFormat,param.getWriteOffAmount());
                    // A row passes when exceeding the budget is allowed or the param is not over
                    // budget.
                    dataList[columnIndex.get(REQUESTRESULT)] = param.getSetting().isBeyond() || !param.isBeyondBudget() ? pass : nopass;

                    // The compiled budget cell is filled only when the budget values contain the
                    // param's full period number.
                    if(param.getBudgetValues()!=null && param.getBudgetValues().containsKey(param.getFullPeriodNumber(true))) {
                        dataList[columnIndex.get(REAL_BUDGET)] = formatValue(numberFormat,param.getBudgetValues().get(param.getFullPeriodNumber(true)));
                    }
                    // The release value comes from this bill's record amounts and the request
                    // value from the current params. Each cell is left empty when calcAmendValue
                    // returns null.
                    BigDecimal releasevalue = param.calcAmendValue(thisMergeAmends, thisGroupAmends,param.getSetting().getOboMemberNumberMap(),param.getSetting().getOboDimIds());
                    if(releasevalue!=null) {
                        dataList[columnIndex.get(RELEASEVALUE)] = formatValue(numberFormat,releasevalue);
                    }
                    BigDecimal reqvalue = param.calcAmendValue(mergeAmends, groupAmends,param.getSetting().getOboMemberNumberMap(),param.getSetting().getOboDimIds());
                    if(reqvalue!=null) {
                        dataList[columnIndex.get(REQVALUE)] = formatValue(numberFormat,reqvalue);
                    }

                    // Whitelist labels "number - name" are loaded once per id. The empty
                    // placeholder is stored first, so an id with no record is not loaded again.
                    if(IDUtils.isNotNull(param.getWhiteListId())) {
                        if(!whiteListMap.containsKey(param.getWhiteListId())) {
                            whiteListMap.put(param.getWhiteListId(), "");
                            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(param.getWhiteListId(), "eb_whitelist", "number, name");
                            if(obj!=null) {
                                whiteListMap.put(param.getWhiteListId(), obj.getString("number") + " - " + obj.getString("name"));
                            }
                        }
                        dataList[columnIndex.get(WHITELIST)] = whiteListMap.get(param.getWhiteListId());
                    }

                }else if(ControlParamType.BLACKLIST.getCode().equals(param.getParamType())
                        || ControlParamType.WHITELIST.getCode().equals(param.getParamType())) {
                    // Black and white list rows show only the list label.
                    if(IDUtils.isNotNull(param.getWhiteListId())) {
                        if(!whiteListMap.containsKey(param.getWhiteListId())) {
                            whiteListMap.put(param.getWhiteListId(), "");
                            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(param.getWhiteListId(), "eb_whitelist", "number, name");
                            if(obj!=null) {
                                whiteListMap.put(param.getWhiteListId(), obj.getString("number") + " - " + obj.getString("name"));
                            }
                        }
                        dataList[columnIndex.get(WHITELIST)] = whiteListMap.get(param.getWhiteListId());
                    }
                }else if(ControlParamType.FREESTYLE.getCode().equals(param.getParamType())){
                    // Free-style rows show the localized free-control label in the whitelist cell.
                    dataList[columnIndex.get(WHITELIST)] = free;
                }
            }
        }
    }

    /**
     * 汇总计算预算控制金额
     * @param stats
     * @param thisControlParams
     * @param mergeAmends
     * @param groupAmends
     */
    private static void calcAmends(LogStats stats, Collection<IControlParam> thisControlParams, Map<String,BigDecimal> mergeAmends
            ,Map<String,BigDecimal> groupAmends){
        // Adds up request amounts per budget member key into mergeAmends and per group key into
        // groupAmends, then lets BalanceCheckUtils roll up parent members and period sums.
        // Example: two params on the same member key with 100 and 50 give 150 under that key.
        if(thisControlParams==null || thisControlParams.isEmpty()) {
            return;
        }
        String dataKey = null;
        String groupNoKey = null;
        BigDecimal amend = null;
        int groupNo = -1;
        // These maps keep the params behind each key for the roll-up helpers.
        Map<String,List<IControlParam>> controlParamMap
                = Maps.newHashMapWithExpectedSize(thisControlParams.size());
        Map<String,List<IControlParam>> groupParamMap
                = Maps.newHashMapWithExpectedSize(thisControlParams.size());
        Set<String> hasOccMemberKeys = new HashSet<>(1);
        for(IControlParam controlParam : thisControlParams) {
            // Write-offs and params without a model are left out of every total.
            if(controlParam==null || controlParam.isWriteOffs() || controlParam.getBizModel()==null) {//核销数据不参与汇总
                continue;
            }
            // Sums by the budget-side member key, so params that differ only in other respects add
            // into one total.
            dataKey = controlParam.getMemberKeyByBudget();
            amend = mergeAmends.computeIfAbsent(dataKey, f->BigDecimal.ZERO);
            amend = amend.add(controlParam.getAmount());
            mergeAmends.put(dataKey, amend);
            List<IControlParam> params = controlParamMap.computeIfAbsent(dataKey, f->Lists.newArrayList());
            params.add(controlParam);
            //分组重新计算
            groupNo = controlParam.getSetting().getGroupNo();//控制参数中控制规则分组字段中配置的分组编号
            groupNoKey = null;
            // A group number above zero adds the amount to the param's own group key as well.
            if(groupNo>0) {
                Map<Long, Set<String>> oboMemberNumberMap = controlParam.getSetting().getOboMemberNumberMap();
                List<Long> oboDims  = controlParam.getSetting().getOboDimIds();
                groupNoKey = controlParam.getGroupKey(controlParam, oboMemberNumberMap,oboDims, null);
                amend = groupAmends.computeIfAbsent(groupNoKey, f->BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmount());
                groupAmends.put(groupNoKey, amend);
                params = groupParamMap.computeIfAbsent(groupNoKey, f->Lists.newArrayList());
                params.add(controlParam);
            }
            // The amount is also added to each parent group setting, so group totals at higher
            // levels include it.
            for(BgControlSetting setting : controlParam.getActParentGroupSetting()) {
                Map<Long, Set<String>> oboMemberNumberMap = setting.getOboMemberNumberMap();
                List<Long> oboDims  = setting.getOboDimIds();
                String settingGroupKey = controlParam.getGroupKey(setting,controlParam, oboMemberNumberMap,oboDims, null);
                // Skips a parent setting whose key equals the param's own group key, so the same
                // amount is not added twice.
                if(StringUtils.equals(groupNoKey, settingGroupKey))
                    continue;
                amend = groupAmends.computeIfAbsent(settingGroupKey, f->BigDecimal.ZERO);
                amend = amend.add(controlParam.getAmount());
                groupAmends.put(settingGroupKey, amend);
                params = groupParamMap.computeIfAbsent(settingGroupKey, f->Lists.newArrayList());
                params.add(controlParam);
            }
        }
        //父级数据按子级汇总
        Map<String, Boolean> isEbModelMap = new HashMap<>();
        Map<Long, Set<String>> members = new HashMap<>();
        // Parent member totals are built from the child sums; the raw cast only lets the param map
        // pass as a map of IControlAmount lists.
        Map<String,BigDecimal> parentAmends = BalanceCheckUtils.calcParentAmount(stats, mergeAmends, (Map<String, List<IControlAmount>>)(Map)controlParamMap, isEbModelMap, null, members,hasOccMemberKeys);

        // Period sums are computed after parent totals, because they use both maps.
        BalanceCheckUtils.calcSumPeriodAmount(stats,mergeAmends,parentAmends,controlParamMap,isEbModelMap,hasOccMemberKeys);

        //分组中父年的合计数
        BalanceCheckUtils.calcSumPeriodGroupAmount(stats,groupAmends,groupParamMap,hasOccMemberKeys);
    }
    private static String formatValue(Format format,Object value) {
        // Returns null, not text, for a missing value or format, so callers leave that cell empty.
        if(value==null || format==null) {
            return null;
        }
        return format.format(value);
    }
}
