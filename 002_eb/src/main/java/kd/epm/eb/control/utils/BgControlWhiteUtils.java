/*
 * Decides which budget control parameters a bill's white lists exempt from control, or its black
 * lists leave out of control, and keeps those lists cached. applyWhiteList gets lists from
 * queryCacheByWhiteList. That method serves BgWhiteList objects from a per-JVM Guava cache when
 * the timestamp recorded locally matches the one in a shared distributed timestamp map; otherwise
 * it uses JSON from the distributed cache, or the database through loadWhiteList, queryWhite and
 * buildWhiteList. clearCacheByWhiteList drops the JSON and the timestamp entry, so the next read
 * on any node stores a new timestamp and reloads. isFreeType separately reads the isfreetype flag
 * of a model's default control rule.
 */
package kd.epm.eb.control.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgWhiteList;
import kd.epm.eb.control.impl.model.ControlParamType;

public class BgControlWhiteUtils {
    private static final Log log   = LogFactory.getLog(BgControlWhiteUtils.class);

    /**
     * Fields loaded for each list record: header fields, the business entries (entryentity) and
     * the org entries (orgentryentity). buildWhiteList reads these to build a BgWhiteList.
     */
    private static final String RULE_FIELDS = "id"
            + ", number"
            + ", bill"
            + ", namelisttype"
            + ", useextbiz"
            + ", entryentity.id"
            + ", entryentity.biztype"
            + ", entryentity.biznumber"
            + ", entryentity.extbiztype"
            + ", entryentity.extbiznumber"
            + ", entryentity.entrystatus"
            + ", orgentryentity.orgbizid"
            + ", orgentryentity.orgbiznumber"
            ;

    /**
     * Only fields that isFreeType reads from the default control rule.
     */
    private static final String DEFAULTSET = "isfreetype,isdefault";

    /**
     * 根据单据查询启用的白名单
     * @param  billNumber 单据表单编码
     * @return  白名单
     */
    public static DynamicObjectCollection queryWhite(String billNumber) {
        // A null bill number yields null, not an empty collection; loadWhiteList treats null as no
        // lists.
        if(billNumber == null) {
            return null;
        }

        DynamicObjectCollection result = new DynamicObjectCollection();

        Object fbaseData= null;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("status","=", true));
        builder.add(new QFilter("entryentity.entrystatus","=", true));
        builder.add(new QFilter("bill.fbasedataid.number","=", billNumber));
        // The query keeps enabled lists that have an enabled entry and a bill matching billNumber.
        // The loop below re-checks each bill row's number, so only lists whose bill field really
        // holds billNumber are returned.
        Map<Object, DynamicObject> whiteLists = BusinessDataServiceHelper.loadFromCache("eb_whitelist", RULE_FIELDS, builder.toArrays());
        for(DynamicObject whiteList : whiteLists.values()){
            DynamicObjectCollection bills = (DynamicObjectCollection) whiteList.get("bill");
            if(null!= bills) {
                for (DynamicObject bill : bills) {
                    fbaseData = bill.get("fbasedataid");
                    if (fbaseData instanceof DynamicObject) {
                        String number = ((DynamicObject) fbaseData).getString("number");
                        // A list is added once for each bill row whose number equals billNumber.
                        if (billNumber.equals(number)) {
                            result.add(whiteList);
                        }
                    }
                }
            }
        }
        return result;

    }

    /**
     * 从缓存中获取白名单数据
     */
    public static List<BgWhiteList> queryCacheByWhiteList(String entityNumber){
        List<BgWhiteList> whiteList = new ArrayList<>();
        // Null or empty input gives an empty mutable list, never null.
        if( StringUtils.isEmpty(entityNumber) ) {
            return whiteList;
        }
        long beginTotal = System.nanoTime();
        Map<String, String> cacheMap = null;
        // One distributed entry maps each entity's time key to a timestamp string for every
        // entity; it is read whole and written back whole.
        Map<String, String> cacheTimeMap =  CacheServiceHelper.get("CONTROL_WHITE_LIST_TIMESTAMP_CACHE3", Map.class);
        if(cacheTimeMap==null){
            cacheTimeMap = new HashMap<>();
        }
        log.info("query-cache-white-list.get time cache, use=" + LogUtils.use(beginTotal));
        String cacheTimeKey = getCacheTimeKey(entityNumber);
        String cacheKey = getCacheKey(entityNumber);
        Object cacheTimestamp = cacheTimeMap.get(cacheTimeKey);
        // No timestamp after a clear or on first use: a fresh nanoTime string is stored in the
        // shared map. All nodes then compare their local copies against this value.
        if(cacheTimestamp == null) {
            cacheTimestamp = String.valueOf(System.nanoTime());
            cacheTimeMap.put(cacheTimeKey, (String)cacheTimestamp);
            CacheServiceHelper.put("CONTROL_WHITE_LIST_TIMESTAMP_CACHE3", cacheTimeMap);
        }

        List<BgWhiteList> cachedWhiteList = null;
        // 本地缓存仅在时间戳与分布式缓存一致时有效
        if(cacheTimestamp != null && cacheTimestamp.equals(mappingTimestampMap.get(cacheTimeKey))) {
            // Only getIfPresent is used, so the cache's loader is never consulted here.
            cachedWhiteList = whiteListMap.getIfPresent(cacheKey);
        }

        // An empty list counts as a miss, so an entity with no lists goes back to the distributed
        // cache on every call.
        if (cachedWhiteList == null || cachedWhiteList.isEmpty()) {
            long begin = System.nanoTime();
            String cachedValue =CacheServiceHelper.get(cacheKey, String.class);
            String cacheData = cachedValue;
            if (StringUtils.isNotEmpty(cacheData)) {
                try {
                    BgWhiteList[] tmp = JSONUtils.parse(cacheData, BgWhiteList[].class);
                    if(tmp != null) {
                        cachedWhiteList = Arrays.asList(tmp);
                    }else{
                        cachedWhiteList = new ArrayList<>();
                    }
                } catch (Exception e) {
                    log.error("parse-cache-white-list failed. entity number=" + entityNumber, e);
                    cachedWhiteList = loadWhiteList(entityNumber);
                }
            }else {
                // No JSON in the distributed cache: the lists are loaded from the database and
                // published as JSON, so other nodes can parse them instead of querying.
                cachedWhiteList = loadWhiteList(entityNumber);
                CacheServiceHelper.put(cacheKey, JSONUtils.toString(cachedWhiteList));
                CacheServiceHelper.put(cacheTimeKey, String.valueOf(System.nanoTime()));
            }
            log.info("load-cache-white-list. entity number="+ entityNumber +", use=" + LogUtils.use(begin));
            // The local copy is stored together with the timestamp it was loaded under. A later
            // call that finds the same timestamp knows no clear has happened since.
            whiteListMap.put(cacheKey, cachedWhiteList);
            mappingTimestampMap.put(cacheTimeKey, (String)cacheTimestamp);
        }
        if(cachedWhiteList != null) {
            // Results are copied into a new list, so callers can change what they get without
            // touching the cached list, which may be a fixed-size Arrays.asList view.
            whiteList.addAll(cachedWhiteList);
        }
        return whiteList;
    }

    /**
     * 查询白名单
     */
    public static List<BgWhiteList> loadWhiteList(String entityNumber) {
        DynamicObjectCollection dymColl = queryWhite(entityNumber);
        List<BgWhiteList> whiteList = new ArrayList<>();
        if (dymColl != null) {
            for (DynamicObject dymObj : dymColl) {
                whiteList.add(buildWhiteList(dymObj));
            }
        }
        return whiteList;
    }

    /**
     * 构建白名单
     */
    private static BgWhiteList buildWhiteList(DynamicObject dymObj){
        BgWhiteList whiteList = new BgWhiteList();
        whiteList.setId(dymObj.getLong("id"));
        whiteList.setCacheVer(1);
        // namelisttype "1" marks a black list; any other value, including null, makes a white
        // list.
        whiteList.setBlack("1".equals(dymObj.get("namelisttype")));
        DynamicObjectCollection bizOrgCol = dymObj.getDynamicObjectCollection("orgentryentity");
        if (bizOrgCol != null) {
            Set<String> orgIds = new HashSet<>();
            for (DynamicObject dymOrg : bizOrgCol) {
                // Org matching uses the org number, so it must be compared against the request
                // org's number in applyWhiteList.
                orgIds.add(dymOrg.getString("orgbiznumber"));
            }
            whiteList.setBizOrgIds(orgIds);
        }
        DynamicObjectCollection entries = dymObj.getDynamicObjectCollection("entryentity");
        if( entries!=null) {
            Set<String> bizAndExt = new HashSet<>();
            for (DynamicObject entryentity : entries) {

                // Entries whose status is false or null are ignored, so they never become keys.
                if (!Boolean.TRUE.equals(entryentity.get("entrystatus"))) {
                    continue;
                }
                String number = null;
                // Entries are keyed as biznumber@extbiznumber to match the account@extension key
                // built in applyWhiteList. With no extension the key is biznumber alone.
                if (entryentity.getString("extbiznumber") != null) {
                    number = entryentity.getString("biznumber") + "@" + entryentity.getString("extbiznumber");
                }else{
                    number = entryentity.getString("biznumber");
                }
                // extBizType is taken from the first enabled entry with a non-empty extbiztype;
                // later entries do not replace it.
                if(whiteList.getExtBizType() == null ) {
                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(entryentity.getString("extbiztype"))) {
                        whiteList.setExtBizType(entryentity.getString("extbiztype"));
                    }
                }
                bizAndExt.add(number);
            }
            // Keys are collected in a set first, so duplicate entries add one key.
            whiteList.getWhitelist().addAll(bizAndExt);
        }
        return whiteList;
    }

    /**
     * 是否在白名单中
     */
    public static void applyWhiteList(LogStats stats, String entityNumber, List<IControlParam> controlParams, BgControlScheme scheme, Collection<IControlParam> filterControlParams) {
        // Changes controlParams in place: params exempted by a white list, or not named by a black
        // list, are removed from it. They are added to filterControlParams when that is not null.
        if( StringUtils.isEmpty(entityNumber)  || controlParams == null || controlParams.isEmpty()|| scheme== null ) {
            return;
        }
        List<BgWhiteList> whiteList = queryCacheByWhiteList(entityNumber);
        if (whiteList == null || whiteList.isEmpty()) {
            return;
        }
        // Groups params as request org number, then account@extension key, then the params sharing
        // that key.
        Map<String, Map<String, List<IControlParam>>> bizAndExt = new HashMap<>(controlParams.size());
        Map<String, List<IControlParam>> subBizAndExt = null;
        StringBuilder stringBuilder = new StringBuilder();
        for (final IControlParam controlParam : controlParams) {
            BgControlLogUtils.info(stats, true, "white-list-controlParam-reqorgUnitObj:"+ controlParam.getReqOrgUnitObj().getNumber());
            // Uses the request org's number, because org restrictions in buildWhiteList hold org
            // numbers.
            String orgId = String.valueOf(controlParam.getReqOrgUnitObj().getNumber());
            subBizAndExt = bizAndExt.computeIfAbsent(orgId, k -> new HashMap<>());
            // 键为 科目编码@扩展维度值
            stringBuilder.setLength(0);
            stringBuilder.append(controlParam.getAccount(true).getNumber()).append("@");
            // With no extension field configured, the key ends in "@", e.g. "6001@".
            if (scheme.getAccountExtFields() != null) {
                Object propValue = controlParam.getPropValueMap().get(scheme.getAccountExtFields());
                if (propValue instanceof DynamicObject ) {
                    stringBuilder.append(((DynamicObject)propValue).getString("number"));
                }else if(propValue!= null) {
                    // A Long is taken as an id: its companion number property is preferred, and
                    // the raw id is used only when that is absent. E.g. 1001 with number "P01"
                    // gives "6001@P01".
                    if( propValue instanceof Long) {
                        Object numberValue = controlParam.getPropValueMap().get(OQLBuilder.getNumberProp(scheme.getAccountExtFields()));
                        if( numberValue != null ) {
                            stringBuilder.append(String.valueOf(numberValue));
                        }else {
                            stringBuilder.append(String.valueOf(propValue));
                        }
                    }else{
                        stringBuilder.append(String.valueOf(propValue));
                    }
                }
            }
            final String key = stringBuilder.toString();
            List<IControlParam> params = subBizAndExt.computeIfAbsent(key, k -> Lists.newArrayList());
            params.add(controlParam);
        }
        BgControlLogUtils.info(stats, true, "white-list-bizAndExt:"+ JSONUtils.toString(bizAndExt.keySet()));
        BgControlLogUtils.info(stats, true, "white-list-whiteList:"+ JSONUtils.toString(whiteList));
        // Key-to-list-id maps, cleared and rebuilt for each org.
        Map<String, Long>  blackMap = new HashMap<>();
        Map<String, Long> whiteMap = new HashMap<>();

        Map<String, Long> targetMap =null;
        for(Map.Entry<String, Map<String, List<IControlParam>>> entry:bizAndExt.entrySet()) {
            String orgId = entry.getKey();
            blackMap.clear();
            whiteMap.clear();
            for(BgWhiteList bgWhiteList : whiteList) {
                if( bgWhiteList.getWhitelist() == null || bgWhiteList.getWhitelist().isEmpty()) {
                    continue;
                }
                targetMap = bgWhiteList.isBlack() ? blackMap : whiteMap;
                // A list with no org rows applies to every org. When several applying lists share
                // a key, the last one's id is kept.
                if (bgWhiteList.getBizOrgIds() == null || bgWhiteList.getBizOrgIds().isEmpty() || bgWhiteList.getBizOrgIds().contains(orgId)) {
                    for (String f : bgWhiteList.getWhitelist()) {
                        targetMap.put(f,bgWhiteList.getId());
                    }
                }
            }
            // No list applies to this org, so its params stay under control untouched.
            if (blackMap.isEmpty() && whiteMap.isEmpty()) {
                continue;
            }
            for(Map.Entry<String, List<IControlParam> > entryExt:bizAndExt.get(orgId).entrySet()) {
                String key = entryExt.getKey();
                List<IControlParam> params = entryExt.getValue();
                // Black lists win: once any black list applies to an org, that org's white lists
                // are ignored. E.g. a black list holding "6001@P01": params keyed "6002@P01" are
                // removed and marked BLACKLIST with a null id, while "6001@P01" params stay.
                if (!blackMap.isEmpty()) {
                    for (IControlParam controlParam : params) {
                        // Only this key's params get the id; a key missing from the black map
                        // sets null.
                        controlParam.setWhiteListId(blackMap.get(key));
                    }
                    if (!blackMap.containsKey(key)) {
                        BgControlLogUtils.info(stats, true, "black list skip = "+ key);
                        controlParams.removeAll(params);
                        if (filterControlParams != null) {
                            for(IControlParam controlParam : params) {
                                controlParam.setParamType(ControlParamType.BLACKLIST.getCode());
                                controlParam.setWhiteListId(blackMap.get(key));
                                filterControlParams.add( controlParam);
                            }
                        }
                    }
                } else {
                    // E.g. a white list holding "6001@P01" for ORG1: params of ORG1 with that key
                    // are removed from control, marked WHITELIST and tagged with that list's id.
                    // Other keys stay.
                    if (whiteMap.containsKey(key)) {
                        BgControlLogUtils.info(stats, true, "white-list-skip = "+ key);
                        controlParams.removeAll(params);
                        if (filterControlParams != null) {
                            for (IControlParam controlParam : params) {
                                controlParam.setParamType(ControlParamType.WHITELIST.getCode());
                                controlParam.setWhiteListId(whiteMap.get(key));
                                if (filterControlParams != null) {
                                    filterControlParams.add(controlParam);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scoped to the tenant account, and the entity number is lower-cased. The time key below keeps
     * the entity number's case.
     */
    private static String getCacheKey(String entityNumber) {
        return RequestContext.get().getAccountId()
                +"_"
                + "CONTROL_WHITE_LIST_CACHE3"
                +"_"
                +entityNumber.toLowerCase();
    }

    private static String getCacheTimeKey(String entityNumber) {
        return RequestContext.get().getAccountId()
                +"_"
                + "CONTROL_WHITE_LIST_TIMESTAMP_CACHE3"
                +"_"
                +entityNumber;
    }

    /**
     * 清除白名单缓存
     */
    public synchronized static void clearCacheByWhiteList(String entityNumber) {
        if( StringUtils.isEmpty(entityNumber) ) {
            return;
        }
        Set<String> entityNumbers = new HashSet<>();
        entityNumbers.add(entityNumber);
        clearCacheByWhiteList(entityNumbers);
    }

    /**
     * The class lock only orders clears within this JVM. The timestamp map is read, changed and
     * written back whole, so entries for other entities are kept.
     */
    public synchronized  static void clearCacheByWhiteList(Set<String> entityNumbers) {
        if( entityNumbers== null ||entityNumbers.isEmpty() ) {
            return;
        }

        Map<String, Map<String, String>> mapTimeCache = CacheServiceHelper.get("CONTROL_WHITE_LIST_TIMESTAMP_CACHE3", Map.class);
        if(mapTimeCache==null){
            mapTimeCache = new HashMap<>();
        }

        for(String entityNumber : entityNumbers){
            // Removing the JSON forces a database load. Removing the timestamp makes the next read
            // store a new one, which no node's local copy matches.
            CacheServiceHelper.remove(getCacheKey(entityNumber));
            mapTimeCache.remove(getCacheTimeKey(entityNumber));
        }

        CacheServiceHelper.put("CONTROL_WHITE_LIST_TIMESTAMP_CACHE3", mapTimeCache);
    }


    /**
     * Per-JVM record of the timestamp each local cache entry was loaded under, keyed by time key.
     */
    private volatile static Map<String, String> mappingTimestampMap = Collections.synchronizedMap(new HashMap<String, String>());


    /**
     * Per-JVM copy of parsed lists keyed by cache key, holding at most 8 entities. The loader
     * returns null, and this class reads the cache only with getIfPresent.
     */
    private volatile static LoadingCache<String,List<BgWhiteList> > whiteListMap =  CacheBuilder.newBuilder()
            .maximumSize(8)
            //设置缓存的失效时间为两小时
            .expireAfterAccess(2, TimeUnit.HOURS)
            .build(new CacheLoader<String,List<BgWhiteList>>() {
                @Override
                public  List<BgWhiteList> load(final String entityNumber) {

                    return null;
                }
            });

    private static LoadingCache<String,List<BgWhiteList> >  getWhiteListMap() {
        return whiteListMap;
    }

    /**
     * Returns true only when the model's default control rule has isfreetype set; a null model is
     * logged and gives false.
     */
    public static boolean isFreeType(BizModel bizModel, BgControlData controlData){
        if(bizModel==null){
            BgControlLogUtils.info(controlData.getStats(), true, "isFreeType-nofound-bizmodel");
            return false;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("isdefault","=", true));
        builder.add(new QFilter("model","=", bizModel.getId()));
        // Loads the default rule of this model; if none is found, the result is false.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_bgcontrolrulemain", DEFAULTSET, builder.toArrays() );
        if( dynamicObject == null) {
            return false;
        }

        if(dynamicObject.getBoolean("isfreetype")) {
            return true;
        }
        return false;
    }
}
