/*
 * Checks and stores approval adjustments on budget cells; a cell is a map from dimension number to
 * member number, resolved through the per-model cache from ModelCacheContext. canAdjust chains
 * checks that each throw KDBizException, and for task state INCOMPLETE it stops after the
 * dimension-count, permission and leaf checks. Headers in eb_decomposeadjust are matched by hash
 * code and by key-sorted JSON of the member map, with none members of non-preset dimensions and
 * the internal company removed, so writers and lookups must use that same form.
 * saveAdjustDecomposeRecord saves new headers through the ORM and batches entry and attachment
 * SQL, running attachment deletes first.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeQueryVO;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.common.utils.validator.BigDecimalValidator;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 审批调整工具类
 *
 */
public class AdjustServiceHelper {

    /**
     * Entity queried by checkDecomposeStatus for decompose schemes; its rows are filtered by
     * model, business model and status, hold one member id per leaf-filtered dimension, and hold
     * comma-separated member ids for the range dimensions.
     */
    private static final String DECOMPOSE_ID = "eb_decompose_scheme";
    private static final String MODEL = "model";
    private static final String ALGORITHM = "MD5";
    /**
     * Column holding the integer hash code of a stripped member map; it narrows header queries
     * before the exact dimensionjson comparison, because unequal maps can share a hash code.
     */
    private final static String FIELD_HASHCODE = "hashcode";
    /**
     * Upper bound for the integer part in isNumber; it is filled lazily with 10^13 on the first
     * call and kept in this shared static afterwards.
     */
    private static Double MAX_LIMIT = 0d;

    public static int DECIMAL_LEN = 6;

    //分解方案按成员直接过滤的维度
    private static final List<String> DECOMPOSE_SCHEME_LEAF_DIMS = new ArrayList<String>(10) {{
        // Each of these dimensions adds an equality filter on the scheme column named by the
        // lowercased dimension number, using the id of the cell's member; a blank member number in
        // the cell skips that dimension.
        add(SysDimensionEnum.DataType.getNumber());
        add(SysDimensionEnum.Version.getNumber());
        add(SysDimensionEnum.Currency.getNumber());
    }};
    /**
     * For these dimensions a scheme stores comma-separated member ids; the cell counts as covered
     * when its member is one of those ids or a descendant of one, and a scheme blocks adjustment
     * only when every dimension here is covered.
     */
    private static final List<String> DECOMPOSE_SCHEME_NOTLEAF_DIMS = new ArrayList<String>(10) {{
        add(SysDimensionEnum.AuditTrail.getNumber());
        add(SysDimensionEnum.BudgetPeriod.getNumber());
    }};

    /**
     * Metric data type indexes treated as numeric: isNumberMetric reads this set, checkMetric
     * rejects any other type, and addAdjustDecomposeDetails uses it to decide whether an entry can
     * need decomposition.
     */
    public static final Set<String> ALLOW_ADJUST_METRIC_TYPE = new HashSet<>(16);

    static {
        ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.CURRENCY.getIndex());
        ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.NONMONETARY.getIndex());
        ALLOW_ADJUST_METRIC_TYPE.add(MetricDataTypeEnum.RATE.getIndex());
    }

    /**
     * Dimensions copied from the cell into the query map used by checkParentRecord to find
     * candidate ancestor records; only the ones getAdjustQfilter turns into column filters (data
     * type, currency, version) narrow that query.
     */
    private static final Set<String> NOT_ALLOW_ADJUST_DIM;
    static {
        NOT_ALLOW_ADJUST_DIM = new HashSet<>(16);
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.Metric.getNumber());
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.DataType.getNumber());
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.ChangeType.getNumber());
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.Currency.getNumber());
        NOT_ALLOW_ADJUST_DIM.add(SysDimensionEnum.Version.getNumber());
    }

    /**
     * Select list for eb_decomposeadjust together with columns of its eb_decomposeadjustsub
     * entries under flat aliases such as entryid, status and viewjson; the queries in this class
     * return rows carrying these names.
     */
    public static final String fields = "id,model,bizmodel,dataset,dimensionjson ,hashcode,eb_decomposeadjustsub.viewjson as viewjson,eb_decomposeadjustsub.entityview as entityview, eb_decomposeadjustsub.id as entryid,eb_decomposeadjustsub.pendingtrial as pendingtrial,eb_decomposeadjustsub.adjusttrial as adjusttrial,eb_decomposeadjustsub.fixtrial as fixtrial,eb_decomposeadjustsub.status as status,eb_decomposeadjustsub.adjustexplain as adjustexplain,eb_decomposeadjustsub.attachmentfield as attachmentfield,eb_decomposeadjustsub.modifyoperator as modifyoperator,eb_decomposeadjustsub.modifytime as modifytime,eb_decomposeadjustsub.type as type";

    /**
     * Copies the map into a LinkedHashMap ordered by the natural String order of its keys, so two
     * maps with equal content always serialise to identical JSON. For example {Entity=E1,
     * Account=A1} becomes {Account=A1, Entity=E1}. A null or empty map gives a new empty map,
     * never null.
     */
    public static Map<String, String> mapSort(Map<String, String> map) {
        Map<String, String> resultMap = new LinkedHashMap<>(16);
        if (map == null || map.size() == 0) {
            return resultMap;
        }

        List<String> keys = map.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());
        keys.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        for (String key : keys) {
            resultMap.put(key, map.get(key));
        }
        return resultMap;
    }

    /**
     * Serialises the key-sorted copy of the map; this string is what the dimensionjson column
     * holds and what lookups compare it against, so both sides must go through here.
     */
    public static String toJsonString(Map<String, String> map) {
        map = AdjustServiceHelper.mapSort(map);
        return JSON.toJSONString(map);
    }

    /**
     * Builds an IN filter on the hashcode column from each map after none members are removed.
     * Map.hashCode sums the hashes of the entries, so it does not depend on key order; matching
     * rows still need a dimensionjson check because distinct maps can collide.
     */
    public static QFilter getHashcodesFilter(List<Map<String, String>> mapList, IModelCacheHelper modelCacheHelper) {
        List<Integer> hashcodes = mapList.stream().map(forMap -> removeCustomDimNoneMember(forMap, modelCacheHelper).hashCode()).collect(Collectors.toList());
        return new QFilter(FIELD_HASHCODE, "in", hashcodes);
    }

    /**
     * Parses a JSON object and returns it key-sorted, the reverse of toJsonString; the cast to Map
     * is unchecked, so values that are not strings in the JSON stay as parsed.
     */
    public static Map<String, String> parseMap(String jsonString) {
        return AdjustServiceHelper.mapSort((Map)JSON.parse(jsonString));
    }

    //Java计算MD5值
    public static String md5(String str) {
        // Returns null for null or empty input instead of hashing; otherwise the UTF-8 bytes are
        // digested and each byte is written as two lowercase hex digits, padded by %02x, giving 32
        // characters.
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance(ALGORITHM);
            md5.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md5.digest();
            StringBuilder sbr = new StringBuilder();
            for (byte bytef : digest) {
                sbr.append(String.format("%02x", bytef));
            }
            return sbr.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this path is reached only in
            // a broken runtime; the exception is rethrown as a system KDException.
            throw new KDException(BosErrorCode.systemError, "AdjustUtil.md5", e);
        }
    }

    /**
     * 判断数据长度
     * 1. 整形长度不超过23
     * 2. 整数部分小于10的13次方
     */
    public static boolean isNumber(String str, String nowUnit, boolean needRecalc) {
        // Accepts a numeric string, possibly with grouping commas, whose value after optional
        // scaling has at most 23 characters before the dot and an integer part below 10^13 when
        // compared as a double, which any negative value satisfies. Null or empty input gives
        // false.
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Each comma-separated group must be non-blank, so "1,,2" and ",5" fail here; String.split
        // drops trailing empty strings, so "12," passes this loop and is then read as 12.
        String[] commaParts = str.split(",");
        if (commaParts.length == 0) {
            return false;
        }
        for (String s : commaParts) {
            if (s == null || s.trim().length() == 0) {
                return false;
            }
        }

        str = str.replace(",", "");
        int splitSize = 2;
        int intAccuracy = 23;
        int decimalAccuracy = 6;
        // Commas are removed before the validator sees the string, so "1,234.5" is validated as
        // 1234.5.
        boolean valid = BigDecimalValidator.getInstance().isValid(str);
        if (!valid) {
            return false;
        }
        //如果参数中保存的层级小于当前层级，需要重新计算
        if(needRecalc){
            // Scales the value by 10 to the power nowUnit and drops trailing zeros, e.g. "1.5"
            // with nowUnit "4" becomes "15000". A non-numeric nowUnit makes Integer.parseInt throw
            // NumberFormatException, and a negative one makes BigDecimal.pow throw
            // ArithmeticException.
            str = new BigDecimal(str).multiply(BigDecimal.TEN.pow(Integer.parseInt(nowUnit))).stripTrailingZeros().toPlainString();
        }
        // The split is on a literal dot; with a fractional part only the text before the dot is
        // limited to 23 characters, otherwise the whole string is, and a leading sign counts
        // toward that length.
        String[] split = str.split("\\.");
        if (split.length == splitSize) {
            boolean intFlag = split[0].length() > intAccuracy;
            if (intFlag) {
                return false;
            }
        } else {
            boolean intFlag = str.length() > intAccuracy;
            if (intFlag) {
                return false;
            }
        }

        // Accepts an optional sign followed either by digits only or by digits, a dot and digits,
        // so ".5" and "5." are rejected here.
        Pattern patternInter = Pattern.compile("^[-\\+]?[\\d]*$");
        Pattern patternDecimal = Pattern.compile("^[-\\+]?(\\d+\\.\\d+)");
        boolean isValid = patternDecimal.matcher(str).matches() || patternInter.matcher(str).matches();

        if (!isValid) {
            return false;
        }

        // Only the integer part is compared, so "9999999999999.99" (13 integer digits) passes
        // while "10000000000000" (exactly 10^13) fails because the comparison is strict.
        BigDecimal bigDecimal = new BigDecimal(split[0]);
        if (MAX_LIMIT <= 0) {
            MAX_LIMIT = Math.pow(10, 13);
        }
        return bigDecimal.doubleValue() < MAX_LIMIT;
    }

    /**
     * For each dimension, walks from the cell's member up through parent ids until it reaches a
     * member of level 2 or less and records that member's number, e.g. a level-4 member is
     * replaced by its level-2 ancestor. If the starting member or a parent on the way is not
     * found, the queue empties without reaching level 2 and the original member number is kept.
     * The result is key-sorted.
     */
    public static Map<String, String> loadUpperDimen(Long modelId, Map<String, String> dimenMap, Map<String, Long> dimViewMap) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, String> resultMap = new HashMap<>(16);

        Iterator<Map.Entry<String, String>> iterator = dimenMap.entrySet().iterator();
        Queue<Member> queue = new LinkedList<>();
        while (iterator.hasNext()) {
            // The queue is reused across dimensions and cleared before each walk; it holds at most
            // one member at a time, since each step offers only the parent.
            queue.clear();

            Map.Entry<String, String> next = iterator.next();
            String dimenNumber = next.getKey();
            String memberNumber = next.getValue();
            // A dimension missing from the view map gets a null view id for every lookup in its
            // walk.
            Long dimViewId = dimViewMap.get(dimenNumber);
            Member member = modelCacheHelper.getMember(dimenNumber, dimViewId, memberNumber);

            queue.offer(member);
            while (!queue.isEmpty()) {
                Member poll = queue.poll();
                if (poll != null && poll.getLevel() <= 2) {
                    memberNumber = poll.getNumber();
                    //top级的链接不查询上级
                    continue;
                } else if (poll != null && poll.getLevel() > 2) {
                    Long parentId = poll.getParentId();
                    Member helperMember = modelCacheHelper.getMember(dimenNumber, dimViewId, parentId);
                    queue.offer(helperMember);
                }
            }
            resultMap.put(dimenNumber, memberNumber);
        }

        return AdjustServiceHelper.mapSort(resultMap);
    }

    /**
     * Builds a key of the form modelId:md5 from the ancestors chosen by loadUpperDimen, so every
     * cell sharing the same ancestor in each dimension gets the same key; the string view ids are
     * converted by getDimViewMap first.
     */
    public static String loadUpperDimenMd5LockKey(Long modelId, Map<String, String> dimenMap, Map<String, String> viewMap) {
        Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
        Map<String, String> stringStringMap = AdjustServiceHelper.loadUpperDimen(modelId, dimenMap, dimViewMap);
        String jsonString = toJsonString(stringStringMap);
        return String.join(":", modelId.toString(), md5(jsonString));
    }

    /**
     * 判断是否有该维度的写入权限
     */
    public static void checkPermission(Long modelId, Long datasetId, Map<String, String> dimenData, Map<String, String> dimViewMap) {
        // Resolves every dimension of the cell to a member under its view and throws the
        // invalid-area error at the first one not found; the member group is then checked as a
        // whole against the write-permission checker of the model and dataset, and a failed check
        // throws.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, MemberItem> memberGroup = new HashMap<>(16);
        Iterator<Map.Entry<String, String>> iterator = dimenData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dim = next.getKey();
            Long dimViewId = IDUtils.toLong(dimViewMap.get(dim));
            Member member = modelCacheHelper.getMember(dim, dimViewId, next.getValue());
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin", new Object[0]));
            }
            memberGroup.put(dim, new MemberItem(true, member.getId(), member.getNumber()));
        }

        DimMemberPermChecker writePermChecker = DimMembPermHelper.getWritePermChecker(modelId, datasetId);
        boolean check = writePermChecker.check(memberGroup);
        if (!check) {
            throw new KDBizException(ResManager.loadKDString("审批调整操作当前维度需要写入权限：", "Fn_3", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 校验度量类型是否允许调整
     */
    public static void checkMetric(IModelCacheHelper modelCacheHelper, Map<String, String> dimenData, AdjustParam adjustParam) {
        //文本、日期、枚举度量不允许审批调整
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, dimenData.get(SysDimensionEnum.Metric.getNumber()));
        // The metric member is looked up with no view from the cell's metric number. A data type
        // outside ALLOW_ADJUST_METRIC_TYPE is always rejected; the parameter only chooses which of
        // the two messages is shown.
        String datatype = member.getDatatype();

        if (!AdjustServiceHelper.ALLOW_ADJUST_METRIC_TYPE.contains(datatype)) {
            if (adjustParam.isApproveeditnoleafcell()) {
                throw new KDBizException(
                        ResManager.loadKDString("文本、日期、枚举度量类型的维度成员数据的调整方式需选择“界面直接调整/右键审批调整”方式并在界面直接编辑，且对应度量成员需开启“非明细存储”选项。",
                                "Fn_24", "epm-eb-formplugin", new Object[0]));
            } else {
                throw new KDBizException(ResManager.loadKDString("文本、日期、枚举度量类型，不允许右键进行调整。", "Fn_5", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验分解方案状态
     */
    public static void checkDecomposeStatus(Map<String, String> dimensionData, Long modelId, Long datasetId, Map<String, String> dimViewMap) {
        // Finds started decompose schemes of the model and of the dataset's business model that
        // match the cell's data type, version and currency, then throws when the cell's audit
        // trail and budget period members both fall inside the member ranges of one scheme. When
        // no scheme matches, the method returns without error.
        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = iModelCacheHelper.getBusModelByDataSet(datasetId);

        QFilter qFilter = new QFilter(MODEL, "=", modelId);
        qFilter.and(new QFilter("bizmodel", "=", bizModelId));
        qFilter.and(new QFilter("status", "=", DecomposeSchemeStatus.START.getNumber()));
        //按数据类型、版本、币种成员过滤分解方案
        for (String key : DECOMPOSE_SCHEME_LEAF_DIMS) {
            // The scheme column name is the dimension number lowercased with the English locale,
            // so locale-specific case rules cannot change it.
            String memberNumber = dimensionData.get(key);
            if (StringUtils.isBlank(memberNumber)) {
                continue;
            }
            Long dimViewId = IDUtils.toLong(dimViewMap.get(key));
            Member currentMember = iModelCacheHelper.getMember(key, dimViewId, memberNumber);
            qFilter.and(new QFilter(key.toLowerCase(Locale.ENGLISH), "=", currentMember.getId()));
        }
        List<String> notLeafFields = DECOMPOSE_SCHEME_NOTLEAF_DIMS.stream().map(key -> key.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
        // Reads the scheme number plus the comma-separated id columns of the range dimensions
        // through EpmThreadLocalUtils.getAdjustDys with the filter built above.
        DynamicObjectCollection dynamicObjects = EpmThreadLocalUtils.getAdjustDys(DECOMPOSE_ID, "number," + String.join(",", notLeafFields), qFilter);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return;
        }
        //看看数据区域是否在分解范围内
        for (int i = 0; i < dynamicObjects.size(); i++) {
            // count records how many range dimensions cover the cell for this scheme; any
            // uncovered, unresolved or blank dimension leaves it below the total, so that scheme
            // does not block.
            DynamicObject dynamicObject = dynamicObjects.get(i);
            int count = 0;
            for (String key : DECOMPOSE_SCHEME_NOTLEAF_DIMS) {
                String memberNumber = dimensionData.get(key);
                Long dimViewId = IDUtils.toLong(dimViewMap.get(key));
                Member pageMember = iModelCacheHelper.getMember(key, dimViewId, memberNumber);
                // A cell member that cannot be resolved is skipped without counting, so this
                // scheme cannot reach the full count.
                if (pageMember == null) {
                    continue;
                }
                List<Long> ids = new ArrayList<>();
                String multiMemberIds = dynamicObject.getString(key.toLowerCase(Locale.ENGLISH));
                if (StringUtils.isBlank(multiMemberIds)) {
                    continue;
                }

                // Blank parts between commas are skipped, so "101,,102" is read as the two ids 101
                // and 102.
                String[] split = multiMemberIds.split(",");
                //包含下级成员
                for (String memberIdStr : split) {
                    if (StringUtils.isBlank(memberIdStr)) {
                        continue;
                    }
                    Long memberId = IDUtils.toLong(memberIdStr);
                    Member member = iModelCacheHelper.getMember(key, dimViewId, memberId);
                    // Each listed member adds itself and all its descendants, so a scheme that
                    // lists a parent covers every member below it.
                    ids.addAll(loadAllChildMemberIds(member));
                }
                // An empty id list or a member outside the range ends the check of this scheme.
                // The remaining schemes are still examined.
                if (CollectionUtils.isEmpty(ids)) {
                    break;
                }
                if (ids.contains(pageMember.getId())) {
                    ++count;
                } else {
                    break;
                }
            }
            // Example: a scheme whose audit trail column is "101,102" and whose budget period
            // column is "201" blocks a cell whose audit trail lies under member 102 and whose
            // period lies under 201, since both dimensions count and count reaches 2.
            if (count == DECOMPOSE_SCHEME_NOTLEAF_DIMS.size()) {
                throw new KDBizException(ResManager.loadResFormat("数据关联的分解方案“%1”正在分解中，不允许进行审批调整。", "Fn_12", "epm-eb-formplugin", new Object[]{dynamicObject.getString("number")}));
            }
        }
    }

    /**
     * Breadth-first collection of the member's id and the ids of all its descendants, deduplicated
     * through a set; a null member yields an empty list, and null entries met during the walk are
     * skipped.
     */
    private static List<Long> loadAllChildMemberIds(Member member) {
        Set<Long> set = Sets.newHashSetWithExpectedSize(16);
        Queue<Member> queue = new LinkedList<>();
        queue.add(member);
        while (!queue.isEmpty()) {
            Member poll = queue.poll();
            if (poll == null) {
                continue;
            }
            set.add(poll.getId());
            queue.addAll(poll.getChildren());
        }
        return new ArrayList<>(set);
    }

    /**
     * 校验小数位
     */
    public static int checkDecimalLen(String decimalStr, String nowUnit,boolean needRecalc) {
        // Returns the number of digits after the dot, or 0 for null input or a value with no
        // fractional part. Commas are removed only for validation and scaling; without scaling the
        // original string is split and trailing zeros are counted. Example: "1,234.5600" without
        // recalculation gives 4; with nowUnit "2" it becomes 123456 and gives 0.
        if (decimalStr == null) {
            return 0;
        }
        boolean valid = BigDecimalValidator.getInstance().isValid(decimalStr.replace(",", ""));
        if(valid && needRecalc){
            decimalStr = new BigDecimal(decimalStr.replace(",", "")).multiply(BigDecimal.TEN.pow(Integer.parseInt(nowUnit))).stripTrailingZeros().toPlainString();
        }
        String[] split = decimalStr.split("\\.");
        if (split.length != 2) {
            return 0;
        }
        return split[1].length();
    }

    /**
     * Sets the Chinese-language text of the given control to a unit label picked by reading
     * dataUnit as a power of ten: 3, 4, 6, 8 and 10 have their own labels, while 0 and any other
     * value keep the default label. A null view or control key does nothing.
     */
    public static void refreshBtnUnitStyle(int dataUnit, IFormView formView, String btnKey) {
        if (formView == null || btnKey == null) {
            return;
        }
        String unitName = ResManager.loadKDString("个", "AbstractReportPlugin_32", "epm-eb-spread", new Object[0]);
        switch (dataUnit) {
            case 0:
                break;
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractReportPlugin_0", "epm-eb-spread", new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractReportPlugin_1", "epm-eb-spread", new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractReportPlugin_2", "epm-eb-spread", new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractReportPlugin_3", "epm-eb-spread", new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractReportPlugin_4", "epm-eb-spread", new Object[0]);
                break;
        }
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(),
                ResManager.loadResFormat("单位：%1", "AbstractReportPlugin_5", "epm-eb-spread", new Object[]{unitName}));
        parm.put("text", language);
        formView.updateControlMetadata(btnKey, parm);
    }

    /**
     * With an id the header is read directly; otherwise candidates with the same model, hash code,
     * business model and dataset are fetched, and the first whose dimensionjson equals the JSON of
     * the record's member map is returned, or null. The member map must already be stripped of
     * none members, as saveAdjustDecomposeRecord does, or its JSON will not match the stored rows.
     */
    public static DynamicObject getAdjustDecomposeRecord(@NotNull AdjustDecomposeRecord adjustDecomposeRecord) {
        Long pkId = adjustDecomposeRecord.getId();
        if (IDUtils.isNotNull(pkId)) {
            QFilter qFilter = new QFilter("id", "=", pkId);
            return QueryServiceHelper.queryOne("eb_decomposeadjust", AdjustServiceHelper.fields, qFilter.toArray());
        }

        QFilter qFilter = new QFilter(MODEL, "=", adjustDecomposeRecord.getModelId());
        qFilter.and(new QFilter(FIELD_HASHCODE, "=", adjustDecomposeRecord.getHashCode()));
        qFilter.and(new QFilter("bizmodel", "=", adjustDecomposeRecord.getBusinessModelId()));
        qFilter.and(new QFilter("dataset", "=", adjustDecomposeRecord.getDataSetId()));

        DynamicObjectCollection query = QueryServiceHelper.query("eb_decomposeadjust", AdjustServiceHelper.fields, qFilter.toArray());
        // Several headers can share a hash code; only the exact JSON comparison decides which row
        // matches.
        if (CollectionUtils.isNotEmpty(query)) {
            String jsonString = toJsonString(adjustDecomposeRecord.getMemberMap());
            for (DynamicObject object : query) {
                //比较json值
                if (StringUtils.equals(jsonString, object.getString("dimensionjson"))) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Passing a null list makes the query use the record's own member map as the only map.
     */
    public static DynamicObjectCollection queryAdjustDecomposeRecordList(@NotNull AdjustDecomposeQueryVO adjustDecomposeQueryVO) {
        return queryAdjustDecomposeRecordList(adjustDecomposeQueryVO, null);
    }

    /**
     * Builds the filter from whichever header ids and entry attributes are set, queries the rows,
     * and keeps only rows whose hashcode and dimensionjson match one of the given member maps
     * after none members are stripped. Entry types other than decompose and adjust are left out
     * unless the detail names a type.
     */
    public static DynamicObjectCollection queryAdjustDecomposeRecordList(@NotNull AdjustDecomposeQueryVO adjustDecomposeQueryVO, List<Map<String, String>> memberMapList) {
        AdjustDecomposeRecord adjustDecomposeRecord = adjustDecomposeQueryVO.getAdjustDecomposeRecord();
        QFilter qFilter = new QFilter(MODEL, "=", adjustDecomposeRecord.getModelId());
        if (adjustDecomposeRecord.getBusinessModelId() != null) {
            qFilter.and("bizmodel","=",adjustDecomposeRecord.getBusinessModelId());
        }
        if (adjustDecomposeRecord.getDataSetId() != null) {
            qFilter.and("dataset","=",adjustDecomposeRecord.getDataSetId());
        }
        if (adjustDecomposeRecord.getEntityId() != null) {
            qFilter.and("entity","=",adjustDecomposeRecord.getEntityId());
        }
        if (adjustDecomposeRecord.getAccountId() != null) {
            qFilter.and("account","=",adjustDecomposeRecord.getAccountId());
        }
        if (adjustDecomposeRecord.getBudgetPeriodId() != null) {
            qFilter.and("budgetperiod","=",adjustDecomposeRecord.getBudgetPeriodId());
        }
        if (adjustDecomposeRecord.getVersionId() != null) {
            qFilter.and("version","=",adjustDecomposeRecord.getVersionId());
        }
        if (adjustDecomposeRecord.getCurrencyId() != null) {
            qFilter.and("currency","=",adjustDecomposeRecord.getCurrencyId());
        }
        if (adjustDecomposeRecord.getDataTypeId() != null) {
            qFilter.and("datatype","=",adjustDecomposeRecord.getDataTypeId());
        }

        AdjustDecomposeDetail adjustDecomposeDetail = adjustDecomposeQueryVO.getAdjustDecomposeDetail();
        if (adjustDecomposeDetail != null) {
            if (adjustDecomposeDetail.getDecomposeTaskId() != null) {
                qFilter.and("eb_decomposeadjustsub.decomposetask","=",adjustDecomposeDetail.getDecomposeTaskId());
            }
            if (adjustDecomposeDetail.getNode() != null) {
                qFilter.and("eb_decomposeadjustsub.node","=",adjustDecomposeDetail.getNode());
            }
            if (adjustDecomposeDetail.getStatus() != null) {
                qFilter.and("eb_decomposeadjustsub.status","=",adjustDecomposeDetail.getStatus());
            }
            if (adjustDecomposeDetail.getModifyOperator() != null) {
                qFilter.and("eb_decomposeadjustsub.modifyoperator","=",adjustDecomposeDetail.getModifyOperator());
            }
            if (adjustDecomposeDetail.getSourceAdjustId() != null) {
                qFilter.and("eb_decomposeadjustsub.fsourceadjust","=",adjustDecomposeDetail.getSourceAdjustId());
            }
            if (adjustDecomposeDetail.getEntityViewId() != null) {
                qFilter.and("eb_decomposeadjustsub.entityview","=",adjustDecomposeDetail.getEntityViewId());
            }
            if (adjustDecomposeDetail.getReportProcessId() != null) {
                qFilter.and("eb_decomposeadjustsub.reportprocess","=",adjustDecomposeDetail.getReportProcessId());
            }
            if (adjustDecomposeDetail.getApproveBillId() != null) {
                qFilter.and("eb_decomposeadjustsub.approvebill", "=", adjustDecomposeDetail.getApproveBillId());
            }
            //只查询审批单据调整/分解的记录
            if (adjustDecomposeDetail.getType() != null) {
                qFilter.and("eb_decomposeadjustsub.type", "=", adjustDecomposeDetail.getType());
            }
            if (adjustDecomposeDetail.getModifytime() != null) {
                // The modify time filter is strict, so entries saved exactly at the given time are
                // excluded.
                qFilter.and("eb_decomposeadjustsub.modifytime", ">", adjustDecomposeDetail.getModifytime());
            }
        } else {
            // Without a detail the filter requires an entry to exist.
            qFilter.and("eb_decomposeadjustsub.id","is not null", "");
        }
        //透视调整查询类型为空时，排除审批执行记录
        if (adjustDecomposeDetail == null || adjustDecomposeDetail.getType() == null) {
            qFilter.and("eb_decomposeadjustsub.type", "in", Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(), AdjustDecomposeTypeEnum.ADJUST.getNumber()));
        }

        if (memberMapList == null) {
            // A null list defaults to the record's own member map; a list holding only null maps
            // leaves codeToJson empty.
            memberMapList = new ArrayList<>(10);
            memberMapList.add(adjustDecomposeRecord.getMemberMap());
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustDecomposeRecord.getModelId());
        Map<Integer, Set<String>> codeToJson = new HashMap<>(16);
        for (Map<String, String> memberMap : memberMapList) {
            if (memberMap == null) {
                continue;
            }
            Map<String, String> newMemberMap = AdjustServiceHelper.removeCustomDimNoneMember(memberMap, modelCache);
            // JSON strings are grouped by hash code, so two different maps with colliding hash
            // codes are both kept in the same set.
            Set<String> jsons = codeToJson.computeIfAbsent(newMemberMap.hashCode(), e -> new HashSet<>(5));
            jsons.add(AdjustServiceHelper.toJsonString(newMemberMap));
        }

        DynamicObjectCollection query = QueryServiceHelper.query("eb_decomposeadjust", AdjustServiceHelper.fields, qFilter.toArray());

        // With no usable member map the result is returned without member filtering, i.e. every
        // row that matches the column filters.
        if (codeToJson.size() <= 0){
            return query;
        }
        // Drops rows whose hash code has no set or whose JSON is not in that set; the JSON check
        // separates different maps that share a hash code.
        query.removeIf(e -> {
            Integer hashCode = e.getInt("hashcode");
            String dimensionJson = e.getString("dimensionjson");
            Set<String> jsons = codeToJson.get(hashCode);
            return jsons == null || !jsons.contains(dimensionJson);
        });
        return query;
    }

    public static void removeCustomDimNoneMember(AdjustDecomposeRecord adjustDecomposeRecord) {
        // Replaces the record's member map with its stripped, key-sorted copy; the record is
        // changed in place while the old map object is left as it was.
        Map<String, String> memberMap = adjustDecomposeRecord.getMemberMap();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustDecomposeRecord.getModelId());
        Map<String, String> newMemberMap = removeCustomDimNoneMember(memberMap, modelCache);
        adjustDecomposeRecord.setMemberMap(newMemberMap);
    }

    /**
     * Removes entries holding the none member of a non-preset dimension or of the internal company
     * dimension; other preset dimensions keep their entries whatever the member. Example:
     * {Account=A1, Project=its none number} becomes {Account=A1} when Project is not preset. The
     * result is a new key-sorted map, and the input is not modified.
     */
    public static Map<String, String> removeCustomDimNoneMember(Map<String, String> memberMap, IModelCacheHelper modelCache) {
        Map<String, String> newMemberMap = new HashMap<>(memberMap.size());
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            Dimension dimension = modelCache.getDimension(entry.getKey());
            if ((!dimension.isPreset() || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))
                    && dimension.getNoneNumber().equals(entry.getValue())) {
                //添加'无'成员的，不保存
                continue;
            }
            newMemberMap.put(entry.getKey(), entry.getValue());
        }
        return AdjustServiceHelper.mapSort(newMemberMap);
    }

    /**
     * Reverse of removeCustomDimNoneMember for the dataset's dimensions: every non-preset
     * dimension, and the internal company, missing from the map gets its none number. Present
     * entries are never overwritten, and the argument map itself is changed, so it must be
     * mutable.
     */
    public static void addCustomDimNoneMember(Map<String, String> memberMap, IModelCacheHelper modelCache, Long dataSetId) {
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset() || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                String memberNumber = memberMap.get(dimension.getNumber());
                if (memberNumber == null) {
                    memberMap.put(dimension.getNumber(), dimension.getNoneNumber());
                }
            }
        }
    }

    /**
     * Saves each non-null record: the member map is stripped, an existing header is found by id or
     * by hash code and JSON, otherwise a new header is built, and its details are split into
     * inserts and updates. New headers are saved in one call after the loop, and all entry and
     * attachment SQL gathered in sqlAndParamsMap runs after that.
     */
    public static void saveAdjustDecomposeRecord(@NotNull List<AdjustDecomposeRecord> adjustDecomposeRecords) {
        if (CollectionUtils.isEmpty(adjustDecomposeRecords)) {
            return;
        }
        List<DynamicObject> records = new ArrayList<>(adjustDecomposeRecords.size());
        Map<String, List<Object[]>> sqlAndParamsMap = new HashMap<>(16);
        for (AdjustDecomposeRecord adjustDecomposeRecord : adjustDecomposeRecords) {
            if (adjustDecomposeRecord == null) {
                continue;
            }

            // Stripping must happen before the lookup so the JSON compared in
            // getAdjustDecomposeRecord is the same form that is written to dimensionjson below.
            AdjustServiceHelper.removeCustomDimNoneMember(adjustDecomposeRecord);

            DynamicObject record = getAdjustDecomposeRecord(adjustDecomposeRecord);
            // An existing header is reused as found; its dimension columns are not rewritten and
            // it is not saved again.
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject("eb_decomposeadjust");
                // A record whose id matched no row keeps that id for the new header; otherwise a
                // global id is generated.
                if (adjustDecomposeRecord.getId() == null) {
                    record.set("id", GlobalIdUtil.genGlobalLongId());
                } else {
                    record.set("id", adjustDecomposeRecord.getId());
                }

                record.set(MODEL, adjustDecomposeRecord.getModelId());
                record.set(FIELD_HASHCODE, adjustDecomposeRecord.getHashCode());
                record.set("bizmodel", adjustDecomposeRecord.getBusinessModelId());
                record.set("dataset", adjustDecomposeRecord.getDataSetId());
                record.set("entity", adjustDecomposeRecord.getEntityId());
                record.set("account", adjustDecomposeRecord.getAccountId());
                record.set("budgetperiod", adjustDecomposeRecord.getBudgetPeriodId());
                record.set("version", adjustDecomposeRecord.getVersionId());
                record.set("audittrail", adjustDecomposeRecord.getAuditTrailId());
                record.set("currency", adjustDecomposeRecord.getCurrencyId());
                record.set("datatype", adjustDecomposeRecord.getDataTypeId());
                record.set("dimensionjson", AdjustServiceHelper.toJsonString(adjustDecomposeRecord.getMemberMap()));
                records.add(record);
            }
            // The header id is written back because the entry inserts take their fid from
            // adjustDecomposeRecord.getId().
            adjustDecomposeRecord.setId(record.getLong("id"));

            List<AdjustDecomposeDetail> details = adjustDecomposeRecord.getDetails();
            List<AdjustDecomposeDetail> newDetails = new ArrayList<>(10);
            List<AdjustDecomposeDetail> updateDetails = new ArrayList<>(10);
            // Details with a non-null id become updates of existing entries; the rest get new
            // entry ids when inserted. The details list itself must not be null.
            for (AdjustDecomposeDetail detail : details) {
                if (IDUtils.isNotNull(detail.getId())) {
                    updateDetails.add(detail);
                } else {
                    newDetails.add(detail);
                }
            }
            if (!newDetails.isEmpty()) {
                addAdjustDecomposeDetails(adjustDecomposeRecord, newDetails, sqlAndParamsMap);
            }
            if (!updateDetails.isEmpty()) {
                updateAdjustDecomposeDetails(adjustDecomposeRecord, updateDetails, sqlAndParamsMap);
            }
        }

        if (!records.isEmpty()) {
            // Headers are saved before any entry SQL runs, so new entries reference a header row
            // that already exists.
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }

        //先执行删除附件
        String deleteAttachmentSQL = "delete from t_eb_adjustsub_attach where fentryid = ? ";
        // Attachment deletes run first because one entry can have both a delete and fresh inserts
        // queued; HashMap iteration order is unspecified, so without this step a delete could
        // remove rows inserted in the same save.
        if (sqlAndParamsMap.containsKey(deleteAttachmentSQL) && sqlAndParamsMap.get(deleteAttachmentSQL) != null && !sqlAndParamsMap.get(deleteAttachmentSQL).isEmpty()) {
            executeBatch(deleteAttachmentSQL, sqlAndParamsMap.get(deleteAttachmentSQL));
        }

        // The remaining statements (entry insert, entry update, attachment insert) run in HashMap
        // order, each as one batch covering all records of the save.
        for (Map.Entry<String, List<Object[]>> entry : sqlAndParamsMap.entrySet()) {
            String sql = entry.getKey();
            if (sql.equals(deleteAttachmentSQL)) {
                //删除操作已执行
                continue;
            }
            List<Object[]> params = entry.getValue();
            if (!params.isEmpty()) {
                executeBatch(sql, params);
            }
        }
    }

    /**
     * All batches, like the single delete further down, go to the database route in
     * BgFormConstant.DBROUTE.
     */
    private static void executeBatch(String sql, List<Object[]> params) {
        DB.executeBatch(BgFormConstant.DBROUTE, sql, params);
    }

    /**
     * Queues one insert row per detail into sqlAndParamsMap without executing anything; the caller
     * runs the batches. The metric member's data type decides the entry's decomposition status,
     * and attachment ids queue a delete plus one insert per id for the new entry.
     */
    public static void addAdjustDecomposeDetails(AdjustDecomposeRecord adjustDecomposeRecord, List<AdjustDecomposeDetail> details, Map<String, List<Object[]>> sqlAndParamsMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustDecomposeRecord.getModelId());
        Map<String, String> memberMap = adjustDecomposeRecord.getMemberMap();

        Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, memberMap.get(SysDimensionEnum.Metric.getNumber()));
        //这里度量的类型将会被作为decomposeadjustsub的列属性
        String datatype = metric.getDatatype();

        // The 19 placeholders are filled by index in param; slot 11 (status) and slot 13 (view
        // JSON) are set after the other slots.
        String addDeltalSql = "insert into t_eb_decomposeadjustsub (fid,fentryid,ftype, fpendingtrial, fadjusttrial,ffixtrial,fdecomposetask,fmodifyoperator,fmodifytime,fadjustexplain,fnode,fstatus," +
                "fentityview,fviewjson,freportprocess,fsourcemodel,fsourceadjust,fuploadstatus,fapprovebill) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String deleteAttachmentSQL = "delete from t_eb_adjustsub_attach where fentryid = ? ";
        String insertAttachmentSQL = "insert into t_eb_adjustsub_attach (fpkid,fentryid,fbasedataid) values (?,?,?)";

        //均是insert语句直接用;t_eb_decomposeadjustsub为DB扩展
        List<Object[]> params = new ArrayList<>(details.size());
        for (AdjustDecomposeDetail detail : details) {
            // A fresh global id per entry; the attachment rows queued below refer to it.
            Long entryId = GlobalIdUtil.genGlobalLongId();
            Object[] param = new Object[19];

            param[0] = adjustDecomposeRecord.getId();
            param[1] = entryId;
            param[2] = detail.getType();
            param[3] = valueToString(detail.getPendingTrial(), datatype);
            param[4] = valueToString(detail.getAdjustTrial(), datatype);
            param[5] = valueToString(detail.getFixTrial(), datatype);
            // Null optional values become 0L, "" or "0", so these columns are written with a value
            // rather than null.
            param[6] = detail.getDecomposeTaskId() != null ? detail.getDecomposeTaskId() : 0L;
            param[7] = UserUtils.getUserId();
            param[8] = TimeServiceHelper.now();
            param[9] = detail.getAdjustExplain();
            param[10] = detail.getNode() != null ? detail.getNode() : "";
            param[12] = detail.getEntityViewId() != null ? detail.getEntityViewId() : 0L;
            param[14] = detail.getReportProcessId() != null ? detail.getReportProcessId() : 0L;
            param[15] = detail.getSourceModelId() != null ? detail.getSourceModelId() : 0L;
            param[16] = detail.getSourceAdjustId() != null ? detail.getSourceAdjustId() : 0L;
            param[17] = detail.getUploadStatus() != null ? detail.getUploadStatus() : "0";
            param[18] = detail.getApproveBillId() != null ? detail.getApproveBillId() : 0L;

            // Status rule for numeric metrics with no explicit status: the entry waits for
            // decomposition when any checked dimension member is non-leaf, otherwise it needs
            // none. Non-numeric metrics never need decomposition, and an explicit status is kept
            // as given.
            if (isNumberMetric(datatype)) {
                if (detail.getStatus() == null) {
                    boolean isLeaf = true;
                    //非预置维度按记录的视图判断是否为非明细成员，从而判断是否需要分解
                    Map<String, String> viewMap = detail.getViewMap();
                    for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                        String dim = entry.getKey();
                        Dimension dimension = modelCache.getDimension(dim);
                        // Preset dimensions other than entity and internal company are checked
                        // under the recorded view; a non-leaf audit trail member is tolerated when
                        // getChildDecomposeAuditTrail finds a direct child whose use code is "40".
                        if (dimension.isPreset() && !SysDimensionEnum.Entity.getNumber().equals(dim) && !SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
                            Long viewId = IDUtils.toLong(viewMap.get(dim));
                            Member member = modelCache.getMember(dim, viewId, entry.getValue());
                            if (member != null && !member.isLeaf()) {
                                Member decomposeAuditTrail = null;
                                if (SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                                    decomposeAuditTrail = AdjustServiceHelper.getChildDecomposeAuditTrail(modelCache, member.getNumber());
                                }
                                if (decomposeAuditTrail != null) {
                                    continue;
                                }
                                isLeaf = false;
                                break;
                            }
                        } else {
                            // Entity, internal company and non-preset dimensions are checked only
                            // when the detail recorded a view for them; without one they are
                            // treated as leaf.
                            if (viewMap == null || viewMap.get(dim) == null) {
                                continue;
                            }
                            Long viewId = IDUtils.toLong(viewMap.get(dim));
                            Member member = modelCache.getMember(dim, viewId, entry.getValue());
                            if (member != null && !member.isLeaf()) {
                                isLeaf = false;
                                break;
                            }
                        }
                    }
                    // Example: a cell with a parent account member under its view gives WAIT; a
                    // cell where every checked member is a leaf gives NOT_NEED_DECOMPOSE.
                    if (isLeaf) {
                        param[11] = DecomposeStatus.NOT_NEED_DECOMPOSE.getValue();
                    } else {
                        param[11] = DecomposeStatus.WAIT.getValue();
                    }
                } else {
                    param[11] = detail.getStatus();
                }
            } else {
                param[11] = DecomposeStatus.NOT_NEED_DECOMPOSE.getValue();
            }

            // A metric with non-leaf storage overrides every earlier choice, including an explicit
            // status, with NOT_NEED_DECOMPOSE.
            if (metric.isNoLeafStorage()) {
                param[11] = DecomposeStatus.NOT_NEED_DECOMPOSE.getValue();
            }

            // The view map is stored key-sorted, in the same form as dimensionjson.
            param[13] = AdjustServiceHelper.toJsonString(detail.getViewMap());

            params.add(param);

            // A null attachment list leaves attachments alone, while an empty list still queues
            // the delete and so clears them. For a brand-new entry the delete matches no rows.
            if (detail.getAttachmentIds() != null) {
                //这个修改操作放到decomposeadjustsub保存之后，更新保存
                List<Object[]> delParams =  sqlAndParamsMap.computeIfAbsent(deleteAttachmentSQL, v -> new ArrayList<>(10));
                delParams.add(new Object[]{entryId});
                for (Long attachmentId : detail.getAttachmentIds()) {
                    List<Object[]> insertParams = sqlAndParamsMap.computeIfAbsent(insertAttachmentSQL, v -> new ArrayList<>(10));
                    insertParams.add(new Object[]{GlobalIdUtil.genGlobalLongId(), entryId, attachmentId});
                }
            }
        }
        // Rows are appended to any already queued for the same statement, so one batch covers the
        // details of all records in the save.
        if (params.size() > 0) {
            List<Object[]> paramList = sqlAndParamsMap.computeIfAbsent(addDeltalSql, v -> new ArrayList<>(10));
            paramList.addAll(params);
        }
    }

    /**
     * Queues one update per detail, rewriting only the three trial values, modify time, operator
     * and explanation of the entry identified by detail.getId(); type, status, node and view JSON
     * stay unchanged. Attachments are handled as in addAdjustDecomposeDetails.
     */
    public static void updateAdjustDecomposeDetails(AdjustDecomposeRecord adjustDecomposeRecord, List<AdjustDecomposeDetail> details, Map<String, List<Object[]>> sqlAndParamsMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(adjustDecomposeRecord.getModelId());
        Map<String, String> memberMap = adjustDecomposeRecord.getMemberMap();

        // The data type found here is only passed to valueToString, which returns its value
        // unchanged.
        Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, memberMap.get(SysDimensionEnum.Metric.getNumber()));
        //这里度量的类型将会被作为decomposeadjustsub的列属性
        String datatype = metric.getDatatype();
        String upDetailSql = "update t_eb_decomposeadjustsub set fpendingtrial=?, fadjusttrial=? , ffixtrial=? , fmodifytime=? , fmodifyoperator=? , fadjustexplain=? where fentryid=?";
        String deleteAttachmentSQL = "delete from t_eb_adjustsub_attach where fentryid = ? ";
        String insertAttachmentSQL = "insert into t_eb_adjustsub_attach (fpkid,fentryid,fbasedataid) values (?,?,?)";

        List<Object[]> params = new ArrayList<>(details.size());
        //批量更新使用固定参数
        for (AdjustDecomposeDetail detail : details) {
            Long entryId = detail.getId();
            Object[] param = new Object[7];
            param[0] = valueToString(detail.getPendingTrial(), datatype);
            param[1] = valueToString(detail.getAdjustTrial(), datatype);
            param[2] = valueToString(detail.getFixTrial(), datatype);
            param[3] = TimeServiceHelper.now();
            param[4] = UserUtils.getUserId();
            param[5] = detail.getAdjustExplain();
            param[6] = entryId;

            params.add(param);
            // When attachment ids are given, the entry's attachment rows are replaced: the queued
            // delete removes the current set and the queued inserts add the new one, relying on
            // the delete-first order in saveAdjustDecomposeRecord.
            if (detail.getAttachmentIds() != null) {
                //这个修改操作放到decomposeadjustsub保存之后，更新保存
                List<Object[]> delParams =  sqlAndParamsMap.computeIfAbsent(deleteAttachmentSQL, v -> new ArrayList<>(10));
                delParams.add(new Object[]{entryId});

                for (Long attachmentId : detail.getAttachmentIds()) {
                    List<Object[]> insertParams = sqlAndParamsMap.computeIfAbsent(insertAttachmentSQL, v -> new ArrayList<>(10));
                    insertParams.add(new Object[]{GlobalIdUtil.genGlobalLongId(), entryId, attachmentId});
                }
            }
        }
        if (params.size() > 0) {
            List<Object[]> paramList = sqlAndParamsMap.computeIfAbsent(upDetailSql, v -> new ArrayList<>(10));
            paramList.addAll(params);
        }
    }

    /**
     * Deletes one entry row by its entry id, executing at once rather than through the batch map;
     * attachment rows of that entry are not touched here. When IDUtils.isNull reports the id as
     * null, no SQL runs.
     */
    public static void deleteAdjustDecomposeDetail(Long pkId) {
        if (IDUtils.isNull(pkId)) {
            return;
        }
        String sql = "delete from t_eb_decomposeadjustsub where fentryid = " + pkId;
        DB.execute(BgFormConstant.DBROUTE, sql);
    }

    //值按原样保存
    private static Object valueToString(Object value, String datatype) {
        // Returns the value unchanged; datatype plays no part, so BigDecimal and string values
        // reach the SQL parameters as they are.
        return value;
    }

    public static boolean isNumberMetric(String datatype) {
        // True only for the data type indexes in ALLOW_ADJUST_METRIC_TYPE; a null type gives
        // false.
        return ALLOW_ADJUST_METRIC_TYPE.contains(datatype);
    }

    /**
     * Reads an entry column by metric type: numeric types as BigDecimal; the date type from a
     * stored millisecond string, where a value that IDUtils.toLong turns into 0 gives null and any
     * other is formatted by ConvertUtils.toString; every other type as the raw string.
     */
    public static Object getValueFromDetail(DynamicObject detail, String datatype, String field) {
        boolean isNumberMetric = isNumberMetric(datatype);
        if (isNumberMetric) {
            return detail.getBigDecimal(field);
        } else {
            String value = detail.getString(field);
            if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
                long time = IDUtils.toLong(value);
                if (time == 0) {
                    return null;
                }
                Date date = new Date(time);
                return ConvertUtils.toString(date);
            } else {
                return value;
            }
        }
    }

    /**
     * Returns an empty string when the cell's metric number has no member in the metric dimension,
     * which isNumberMetric then treats as not numeric.
     */
    public static String getMetricDataType(Map<String, String> memberMap, Dimension metricDimension) {
        String metricNumber = memberMap.get(SysDimensionEnum.Metric.getNumber());
        Member member = metricDimension.getMember(metricNumber);
        if (member == null) {
            return "";
        }
        return member.getDatatype();
    }

    /**
     * True when the model has a waiting or started adjust or decompose entry whose header involves
     * the given member. For the seven dimensions with their own header column it filters that
     * column by member id and asks exists; if the member is not found that filter is left out, so
     * any pending entry of the model counts. For other dimensions it scans dimensionjson and
     * compares member numbers.
     */
    public static boolean hasDecomposeAdjust(Long modelId, String dimensionNumber, String memberNumber, Map<String, Long> dimViewMap) {
        QFBuilder builder = new QFBuilder();
        builder.add(MODEL, "=", modelId);
        builder.add("eb_decomposeadjustsub.status", "in", Arrays.asList(DecomposeStatus.WAIT.getValue(), DecomposeStatus.START.getValue()));
        //排除审批执行记录
        builder.and("eb_decomposeadjustsub.type", "in", Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(), AdjustDecomposeTypeEnum.ADJUST.getNumber()));

        Set<String> fixDims = new HashSet<>();
        fixDims.add(SysDimensionEnum.Entity.getNumber());
        fixDims.add(SysDimensionEnum.Account.getNumber());
        fixDims.add(SysDimensionEnum.BudgetPeriod.getNumber());
        fixDims.add(SysDimensionEnum.AuditTrail.getNumber());
        fixDims.add(SysDimensionEnum.Version.getNumber());
        fixDims.add(SysDimensionEnum.DataType.getNumber());
        fixDims.add(SysDimensionEnum.Currency.getNumber());
        if (fixDims.contains(dimensionNumber)) {

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Long dimViewId = dimViewMap.get(dimensionNumber);
            Member member = modelCache.getMember(dimensionNumber, dimViewId, memberNumber);
            if (member != null) {
                // The column name is the dimension number lowercased with the default locale.
                builder.add(dimensionNumber.toLowerCase(), "=", member.getId());
            }

            return QueryServiceHelper.exists("eb_decomposeadjust", builder.toArrays());
        }

        // The DataSet is closed by try-with-resources even on the early return; rows are read in
        // id order and the first JSON holding the same member number for the dimension ends the
        // scan.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "eb_decomposeadjust", "dimensionjson",
                builder.toArrays(), "id")) {

            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String dimensionJson = next.getString("dimensionjson");
                Map<String, String> dimensionMaps = (Map<String, String>) JSON.parse(dimensionJson);

                // JSON written by saveAdjustDecomposeRecord omits none members of non-preset
                // dimensions and the internal company, so asking for such a none member finds no
                // row here.
                if (!memberNumber.equals(dimensionMaps.get(dimensionNumber))) {
                    continue;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the map's member number for the dimension; a missing entry of a non-preset or
     * internal company dimension falls back to its none member looked up under the view, and any
     * other missing entry throws the missing-dimension error.
     */
    public static String getMemberNumberWithNone(IModelCacheHelper modelCache, Dimension dim, Map<String, String> memberMap, Map<String, Long> viewMap) {
        String dimNumber = dim.getNumber();
        String memberNumber = memberMap.get(dimNumber);
        if (memberNumber == null) {
            if (!dim.isPreset() || SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), dim.getNoneNumber());
                if (member != null) {
                    memberNumber = member.getNumber();
                }
            }
            if (memberNumber == null) {
                throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)", "BudgetDataDecomposeService_02", "epm-eb-business", new Object[]{dimNumber}));
            }
        }

        return memberNumber;
    }

    /**
     * 维度个数校验
     */
    public static void checkDimensSize(IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, String> dimenData) {
        // Runs only when the counts differ, then throws for the first dataset dimension whose
        // number is absent from the cell, naming it by display name. A cell with extra keys but
        // none missing passes, and a null dimension list skips the check.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        if (dimensionList != null && dimenData.size() != dimensionList.size()) {
            List<String> collect = dimenData.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toList());
            for (Dimension dimenKey : dimensionList) {
                String number = dimenKey.getNumber();
                if (!collect.contains(number)) {
                    throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)", "CommonUtils_5", "epm-eb-formplugin", new Object[]{dimenKey.getName()}));
                }
            }
        }
    }

    /**
     * 校验页面选中区域的维度成员是否允许审批调整
     */
    public static void checkDimenIsNotAdjust(Map<String, String> dimenData, IModelCacheHelper modelCacheHelper, Map<String, String> dimViewMap) {
        // Rejects a cell when any resolved member is a root (level 1 or less), an audit trail
        // member numbered BudgetOccupation or with use AUTO_OFFSET or DECOMPOSE, the data type
        // member Actual, or an entity member whose number ends with offsetentry. Blank keys or
        // values and members not found under the view are skipped.
        Iterator<Map.Entry<String, String>> iterator = dimenData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimKey = next.getKey();
            String memberNumber = next.getValue();
            if (StringUtils.isBlank(dimKey) || StringUtils.isBlank(memberNumber)) {
                continue;
            }
            Dimension dimension = modelCacheHelper.getDimension(dimKey);
            Long dimViewId = IDUtils.toLong(dimViewMap.get(dimKey));
            Member member = dimension.getMember(dimViewId, memberNumber);
            if (member == null) {
                continue;
            }
            if (member.getLevel() <= 1) {
                throw new KDBizException(ResManager.loadResFormat("%s维度根节点不允许进行审批调整。", "Fn_21", "epm-eb-formplugin", new Object[]{member.getName()}));
            }
            //如果是线索维度,非指定成员不允许调整
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimKey)) {
                if ("BudgetOccupation".equals(member.getNumber())) {
                    throw new KDBizException(ResManager.loadKDString("在途占用的线索成员不允许审批调整。", "Fn_20", "epm-eb-formplugin", new Object[0]));
                }
                String auditTrailUse = member.getAuditTrailUse();
                AuditTrailUseEnum auditTrailUseEnum = AuditTrailUseEnum.loadAuditTrailUseEnumByCode(auditTrailUse);
                // An unknown use code yields null and passes; AUTO_OFFSET and DECOMPOSE share one
                // message that names the use.
                if (auditTrailUseEnum != null) {
                    switch (auditTrailUseEnum) {
                        case AUTO_OFFSET:
                        case DECOMPOSE:
                            throw new KDBizException(ResManager.loadResFormat("选择的单元格中存在线索为“%s”用途的成员构成的维度组合，审批调整不对这些维度组合进行调整，请检查设置。",
                                    "Fn_0", "epm-eb-formplugin", new Object[]{auditTrailUseEnum.getDesc()}));
                        default:
                            break;
                    }
                }
            }
            if (SysDimensionEnum.DataType.getNumber().equals(dimKey) && "Actual".equals(member.getNumber())) {
                //数据类型维度如果是实际数的话，不允许调整
                throw new KDBizException(ResManager.loadKDString("实际数的数据类型成员不允许审批调整。", "Fn_23", "epm-eb-formplugin", new Object[0]));
            }
            //合并抵消不允许调整
            if (member.getNumber().endsWith("offsetentry") && SysDimensionEnum.Entity.getNumber().equals(dimKey)) {
                throw new KDBizException(ResManager.loadKDString("合并抵消不允许审批调整。", "Fn_31", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * False for a resolved metric that is not numeric or has no aggregation; an unknown metric
     * number gives true.
     */
    public static boolean checkMeticHasAgg(String metric, IModelCacheHelper modelCacheHelper) {
        //度量维度不为空，校验度量设置
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metric);
        if (member != null) {
            if (!AdjustServiceHelper.isNumberMetric(member.getDatatype())) {
                return false;
            }
            if (!member.hasAgg()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 变动类型预算扣减、占用、执行成员=不允许审批调整写入数据
     */
    public static void checkChangeType(Map<String, String> dimenData) {
        // A cell without a change type entry yields null, which is not in the list, so it passes.
        String changeTypeMemberNumber = dimenData.get(SysDimensionEnum.ChangeType.getNumber());
        List<String> noAdjust = Arrays.asList("EBChanges", "Occupation", "Execute");
        if (noAdjust.contains(changeTypeMemberNumber)) {
            throw new KDBizException(ResManager.loadKDString("变动类型中的预算扣减、占用、执行成员不允许通过审批调整写入数据。",
                    "Fn_14", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 校验数据状态是否是锁定状态
     */
    public static void checkDataLock(Long modelId, Long bizModelId, Map<String, String> dimenData) {
        // Delegates to the lock cache of the model and business model; any lock reported for the
        // cell throws.
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
        boolean dataLock = dataLockCache.isDataLock(dimenData);
        if (dataLock) {
            throw new KDBizException(ResManager.loadKDString("数据已被锁定，不允许继续进行审批调整。",
                    "Fn_10", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 验证上级成员调整数据存在时，须将下级明细成员明细下达完毕。否则不允许对此维度组合数据进行调整。
     */
    public static void checkParentRecord(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> dimenData, Map<String, String> dimViewMap) {
        // Finds pending adjust records (status WAIT or START) that share the cell's data type,
        // currency and version, then throws when one of them sits above the cell. Per record each
        // dimension is compared by long number: if the cell's long number contains the record's
        // plus "!", the record member is an ancestor; if it does not contain the record's at all,
        // the record is unrelated and the next record is checked.
        Map<String, String> queryMap = new HashMap<>(16);
        for (String dim : NOT_ALLOW_ADJUST_DIM) {
            if (dimenData.get(dim) != null) {
                queryMap.put(dim, dimenData.get(dim));
            }
        }

        // 与getAdjustMemberSet中dimViewMap类型保持一致
        Map<String, Long> dimMemViewMap = new HashMap<>(16);
        for (Map.Entry<String, String> entry : dimViewMap.entrySet()) {
            dimMemViewMap.put(entry.getKey(), IDUtils.toLong(entry.getValue()));
        }

        Set<Map<String, String>> adjustMemberSet = getAdjustMemberSet(modelCacheHelper, bizModelId, datasetId, queryMap, dimMemViewMap);
        for (Map<String, String> adjustMemberMap : adjustMemberSet) {
            boolean isParent = false;
            String msg = "";
            String dimNumber;
            String memberNumber;
            // Order matters: isParent is set at the first ancestor dimension but cleared by any
            // later unrelated one. Example: record {Entity=E, Account=A} and cell {Entity=E1 under
            // E, Account=A} give long numbers like E!E1 containing E!, the equal accounts keep the
            // flag, and the message names Entity.
            for (Map.Entry<String, String> entry : adjustMemberMap.entrySet()) {
                dimNumber = entry.getKey();
                memberNumber = entry.getValue();
                Long dimViewId = IDUtils.toLong(dimViewMap.get(dimNumber));
                Member adjustMember = modelCacheHelper.getMember(dimNumber, dimViewId, memberNumber);
                // Members not found under the view, on either side, are skipped and neither set
                // nor clear the flag.
                if (adjustMember == null) {
                    continue;
                }
                String adjustLongNumber = adjustMember.getLongNumber();
                Member member = modelCacheHelper.getMember(dimNumber, dimViewId, dimenData.get(dimNumber));
                if (member == null) {
                    continue;
                }
                String longNumber = member.getLongNumber();

                if (!isParent && longNumber.contains(adjustLongNumber + "!")){
                    isParent = true;
                    msg = ResManager.loadResFormat("维度“%1”的上级成员“%2”已存在调整记录，且未分解下达到明细成员，不允许调整。", "Fn_11",
                            "epm-eb-formplugin", new Object[]{dimNumber, memberNumber});
                }

                //上级没有成员，不属于上下级关系，不是调整记录的上级成员
                if (!longNumber.contains(adjustLongNumber)) {
                    isParent = false;
                    break;
                }
            }

            if (isParent) {
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * Returns null when the map is empty, the dimension has no entry, or the member is not found;
     * dimensions listed in View.NoViewDimNums are looked up without a view.
     */
    private static Long getMemberId(Map<String, String> allDimMap,
                                    IModelCacheHelper modelCacheHelper, String dimenNumber, Map<String, Long> dimViewMap) {
        if (allDimMap == null || allDimMap.size() == 0) return null;
        String memberNumber = allDimMap.get(dimenNumber);
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(memberNumber))
            return null;
        Long dimViewId = null;
        if (!View.NoViewDimNums.contains(dimenNumber)) {
            dimViewId = dimViewMap.get(dimenNumber);
        }

        Member member = modelCacheHelper.getMember(dimenNumber, dimViewId, memberNumber);
        if (member == null) {
            return null;
        }
        return member.getId();
    }

    /**
     * Filter for adjust and decompose entries, narrowed by the optional statuses, model, business
     * model and dataset. When isShowAll is false and processId is not 0, only entries modified at
     * or after the audit time of the process's most recent submit record are kept. Each member map
     * becomes an AND of up to seven header-column equalities (entity, account, budget period,
     * version, currency, data type, audit trail), and the maps are ORed together.
     */
    public static QFilter getAdjustQfilter(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId,
                                           List<Map<String, String>> memberMapList, Map<String, Long> dimViewMap, int[] status,
                                           Boolean isShowAll, Long processId) {
        QFilter qFilter = new QFilter("eb_decomposeadjustsub.type", "in", Arrays.asList(AdjustDecomposeTypeEnum.DECOMPOSE.getNumber(), AdjustDecomposeTypeEnum.ADJUST.getNumber()));
        if (status != null) {
            qFilter.and(new QFilter("eb_decomposeadjustsub.status", "in", status));
        }
        if (modelCacheHelper != null) {
            qFilter.and(new QFilter(MODEL, "=", modelCacheHelper.getModelobj().getId()));
        }
        if (IDUtils.isNotNull(bizModelId)) {
            qFilter.and(new QFilter("bizmodel","=",bizModelId));
        }
        if (IDUtils.isNotNull(datasetId)) {
            qFilter.and(new QFilter("dataset","=",datasetId));
        }
        if (!isShowAll && processId != 0) {
            // No submit record for the process means no time limit is added.
            DynamicObject recentReject = AdjustServiceHelper.recentRejectRecord(processId, Collections.singletonList("submit"));
            if (recentReject != null) {
                Date audittime = recentReject.getDate("audittime");
                qFilter.and("eb_decomposeadjustsub.modifytime", ">=", audittime);
            }
        }
        if (memberMapList != null) {
            QFilter qFilter1 = null;
            for (Map<String, String> memberMap : memberMapList) {
                QFBuilder qfBuilder = new QFBuilder();
                Long entityId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.Entity.getNumber(), dimViewMap);
                if (entityId != null) {
                    qfBuilder.add(new QFilter("entity", "=", entityId));
                }
                Long accountId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.Account.getNumber(), dimViewMap);
                if (accountId != null) {
                    qfBuilder.add(new QFilter("account", "=", accountId));
                }
                Long budgetperiodId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), dimViewMap);
                if (budgetperiodId != null) {
                    qfBuilder.add(new QFilter("budgetperiod", "=", budgetperiodId));
                }
                Long versionId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.Version.getNumber(), dimViewMap);
                if (versionId != null) {
                    qfBuilder.add(new QFilter("version", "=", versionId));
                }
                Long currencyId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.Currency.getNumber(), dimViewMap);
                if (currencyId != null) {
                    qfBuilder.add(new QFilter("currency", "=", currencyId));
                }
                Long datatypeId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.DataType.getNumber(), dimViewMap);
                if (datatypeId != null) {
                    qfBuilder.add(new QFilter("datatype", "=", datatypeId));
                }
                Long audittrailId = getMemberId(memberMap, modelCacheHelper, SysDimensionEnum.AuditTrail.getNumber(), dimViewMap);
                if (audittrailId != null) {
                    qfBuilder.add(new QFilter("audittrail", "=", audittrailId));
                }
                // Members missing from a map or not found are left out of its filter, so such a
                // map matches more headers.
                QFilter memberFilter = qfBuilder.toFilter();
                if (qFilter1 == null) {
                    qFilter1 = memberFilter;
                } else {
                    qFilter1.or(memberFilter);
                }
            }
            qFilter.and(qFilter1);
        }

        return qFilter;
    }

    /**
     * 根据模型、数据集、维度成员数据缓存处理dimensionjson格式数据
     */
    public static DynamicObjectCollection getAdjustDys(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId,
                                                       List<Map<String, String>> memberMapList, Map<String, Long> dimViewMap, int[] status,
                                                       Boolean isShowAll, Long processId) {
        // Returns only the id and dimensionjson columns of the rows matching the filter from
        // getAdjustQfilter.
        QFilter qFilter = getAdjustQfilter(modelCacheHelper, bizModelId, datasetId, memberMapList, dimViewMap, status, isShowAll, processId);
        return EpmThreadLocalUtils.getAdjustDys("eb_decomposeadjust",
                "id,dimensionjson", qFilter);
    }

    /**
     * 1.获取调整记录去重后的集合
     * 2.转化为Map，Map中的key为KeyName,value为value
     */
    public static Set<Map<String, String>> getAdjustMemberSet(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId,
                                                              List<Map<String, String>> memberMapList, Map<String, Long> dimViewMap, int[] status,
                                                              Boolean isShowAll, Long processId) {
        // Parses each non-empty dimensionjson, puts back the none members dropped at save time for
        // the dataset's dimensions, and collects the maps into a set, so headers with equal member
        // maps yield one element.
        DynamicObjectCollection dynamicObjects = getAdjustDys(modelCacheHelper, bizModelId, datasetId, memberMapList, dimViewMap, status, isShowAll, processId);
        //json转换成map
        Set<Map<String, String>> set = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String dimensionjson = dynamicObject.getString("dimensionjson");
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimensionjson)) {
                continue;
            }
            Map<String, String> memberMap = JSON.parseObject(dimensionjson, Map.class);
            addCustomDimNoneMember(memberMap, modelCacheHelper, datasetId);
            set.add(memberMap);
        }
        return set;
    }

    /**
     * 1.获取调整记录去重后的集合
     * 2.转化为Map，Map中的key为KeyName,value为value
     */
    public static Set<Map<String, String>> getAdjustMemberSet(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId,
                                                              Map<String, String> memberMap, Map<String, Long> dimViewMap) {

        // Uses statuses WAIT and START, shows all records and passes processId 0, so no
        // submit-time limit applies.
        return getAdjustMemberSet(modelCacheHelper, bizModelId, datasetId, Collections.singletonList(memberMap), dimViewMap, new int[]{DecomposeStatus.WAIT.getValue(), DecomposeStatus.START.getValue()}, true,0L);

    }

    /**
     * Groups the pending member maps by Map.hashCode so callers can look up candidates for a cell
     * by hash and then compare maps; the hash includes the none members restored by
     * getAdjustMemberSet.
     */
    public static Map<Integer, Set<Map<String, String>>> getAdjustMemberMap(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId,
                                                                            Map<String, String> allDimMap, Map<String, Long> dimViewMap) {

        Set<Map<String, String>> adjustMemberSet = getAdjustMemberSet(modelCacheHelper, bizModelId, datasetId, allDimMap, dimViewMap);
        Map<Integer, Set<Map<String, String>>> adjustMemberMap = new HashMap<>(16);
        for (Map<String, String> memberMap : adjustMemberSet) {
            int hashCode = memberMap.hashCode();
            Set<Map<String, String>> set = adjustMemberMap.get(hashCode);
            if (set == null) {
                set = new HashSet<>(16);
            }
            set.add(memberMap);
            adjustMemberMap.put(hashCode, set);
        }
        return adjustMemberMap;
    }


    /**
     * 滚动预算被锁定部分的数据无法进行调整
     */
    public static void checkRollBudget(Long modelId, Map<String, String> dimenData) {
        //业务模型
        DynamicObject dataType = BasedataUtil.getDynamicObjectByNumber(modelId, dimenData.get(SysDimensionEnum.DataType.getNumber()), SysDimensionEnum.DataType.getMemberTreemodel());
        // Reads the data type base data for the cell; the check applies only when its business
        // model number is the rolling budget scenario, and then throws when the cell's budget
        // period ends before the data type's start date. A data type without base data or business
        // model returns without checking.
        String bizModelKey = "bizmodel";
        if (dataType == null || dataType.get(bizModelKey) == null) {
            return;
        }
        DynamicObject bizmodel = dataType.getDynamicObject(bizModelKey);
        if (bizmodel == null || bizmodel.get("number") == null) {
            return;
        }
        String bizModelNumber = bizmodel.getString("number");
        if (ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(bizModelNumber)) {
            Date rollDateStart = dataType.getDate("datestart");
            //数据
            DynamicObject budgetPeriod = BasedataUtil.getDynamicObjectByNumber(modelId, dimenData.get(SysDimensionEnum.BudgetPeriod.getNumber()), SysDimensionEnum.BudgetPeriod.getMemberTreemodel());
            Date enddate = budgetPeriod.getDate("enddate");
            if (enddate != null && enddate.before(rollDateStart)) {
                throw new KDBizException(ResManager.loadKDString("滚动预算被锁定的部分，不允许进行审批调整。", "Fn_7", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断非明细是否允许调整,明细是否允许调整
     */
    public static void checkDimNotLeaf(IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, String> dimViewMap, Map<String, String> dimenData, AdjustParam adjustParam, String status) {
        // Collects leaf information for the cell, then applies in order: for INCOMPLETE tasks any
        // non-leaf member is rejected unless the metric has non-leaf storage; non-leaf members in
        // dimensions missing from the adjust parameter are rejected unless the metric has non-leaf
        // storage; a non-leaf cell with a non-numeric or non-aggregating metric needs both the
        // edit parameter and non-leaf storage; a fully leaf cell needs the leaf-adjust parameter
        // except for INCOMPLETE tasks.
        StringBuilder notLeafDim = new StringBuilder();
        Member metric = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, dimenData.get(SysDimensionEnum.Metric.getNumber()));
        Set<String> notLeafDims = new HashSet<>();
        boolean leaf = checkDimNotLeaf(modelCacheHelper, datasetId, dimViewMap, dimenData, adjustParam, notLeafDim, notLeafDims);
        if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
            if (!metric.isNoLeafStorage() && !notLeafDims.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("驳回的单据不允许对非明细数据进行调整。", "Fn_33", "epm-eb-formplugin", new Object[0]));
            }
        }

        // notLeafDim ends with a comma, which is trimmed before formatting: "Entity,Account," is
        // shown as "Entity,Account".
        if (!metric.isNoLeafStorage() && StringUtils.isNotEmpty(notLeafDim.toString())) {
            String dims = notLeafDim.toString();
            throw new KDBizException(ResManager.loadResFormat("参数“允许非明细成员审批调整的维度”" +
                    " 未包含维度%1，不允许非明细成员进行审批调整。", "CommonUtils_6", "epm-eb-formplugin", new Object[]{dims.substring(0, dims.length() - 1)}));
        }

        if (!leaf) {
            // Both inner branches throw the same message; the edit parameter only decides which
            // missing setting triggers it.
            if (!AdjustServiceHelper.isNumberMetric(metric.getDatatype())) {
                if (!adjustParam.isApproveeditnoleafcell()){
                    throw new KDBizException(ResManager.loadKDString("不允许直接修改度量为文本、日期、枚举的汇总层级数据，请开启度量成员的“非明细存储”和参数设置的“允许编辑度量为非明细存储的单元格”参数。",
                            "Fn_27", "epm-eb-formplugin", new Object[0]));
                } else if (!metric.isNoLeafStorage()){
                    throw new KDBizException(ResManager.loadKDString("不允许直接修改度量为文本、日期、枚举的汇总层级数据，请开启度量成员的“非明细存储”和参数设置的“允许编辑度量为非明细存储的单元格”参数。",
                            "Fn_27", "epm-eb-formplugin", new Object[0]));
                }
            }

            if (!metric.hasAgg()) {
                if (!adjustParam.isApproveeditnoleafcell()){
                    throw new KDBizException(ResManager.loadResFormat("不允许直接修改度量为文本、日期、枚举的汇总层级数据，请开启度量成员的“非明细存储”和参数设置的“允许编辑度量为非明细存储的单元格”参数。",
                            "Fn_27", "epm-eb-formplugin", new Object[]{metric.getName()}));
                }else if(!metric.isNoLeafStorage()){
                    throw new KDBizException(ResManager.loadResFormat("不允许直接修改度量为文本、日期、枚举的汇总层级数据，请开启度量成员的“非明细存储”和参数设置的“允许编辑度量为非明细存储的单元格”参数。",
                            "Fn_27", "epm-eb-formplugin", new Object[]{metric.getName()}));
                }
            }
        }

        if (leaf && !adjustParam.isAdjustleaf()) {
            if (!BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                throw new KDBizException(ResManager.loadKDString("参数“允许明细数据调整” 未打开，不允许明细成员进行审批调整。", "Fn_30", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns true only when every member of the cell is a leaf. notLeafDims receives every
     * non-leaf dimension number, and notLeafDim the display name plus a comma of each non-leaf
     * dimension absent from adjustParam.getDims(). A blank member number or an unresolvable member
     * throws, and a missing view id is replaced by the dataset's view for the dimension.
     */
    public static Boolean checkDimNotLeaf(IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, String> dimViewMap, Map<String, String> dimenData, AdjustParam adjustParam, StringBuilder notLeafDim, Set<String> notLeafDims) {
        //默认为叶子
        Boolean leaf = Boolean.TRUE;
        Iterator<Map.Entry<String, String>> iterator = dimenData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenNumber = next.getKey();
            Dimension dimension = modelCacheHelper.getDimension(dimenNumber);
            String dimensionName = dimension.getName();
            String memberNumber = next.getValue();
            if (StringUtils.isBlank(memberNumber)) {
                throw new KDBizException(ResManager.loadResFormat("维度%1数据不完整。", "CommonUtils_2", "epm-eb-formplugin", new Object[]{dimensionName}));
            }

            Long viewId = IDUtils.toLong(dimViewMap.get(dimenNumber));
            if (IDUtils.isEmptyLong(viewId)) {
                viewId = modelCacheHelper.getViewByDataSetAndDimNumber(datasetId, dimenNumber);
            }
            Member member = modelCacheHelper.getMember(dimenNumber, viewId, memberNumber);
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("维度%1组合信息加载失败。", "CommonUtils_3", "epm-eb-formplugin", new Object[]{dimensionName}));
            }
            if (!member.isLeaf()) {
                leaf = false;
                notLeafDims.add(dimenNumber);
                Set<String> dims = adjustParam.getDims();
                if (!dims.contains(dimenNumber)) {
                    notLeafDim.append(dimensionName).append(",");
                }
            }
        }
        return leaf;
    }


    /**
     * Runs the checks in a fixed order and stops at the first exception; a null or empty cell
     * fails before anything else. Permission and leaf checks run for every state, while an
     * INCOMPLETE task returns after them, skipping the member, change type, scheme, lock, rolling
     * budget, parent record and remote checkRules steps.
     */
    public static void canAdjust(IModelCacheHelper modelCacheHelper, Long bizModelId, Long datasetId, Map<String, String> dimViewMap, Map<String, String> dimenData, AdjustParam adjustParam, String status) {
        if (dimenData == null || dimenData.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin", new Object[0]));
        }
        AdjustServiceHelper.checkDimensSize(modelCacheHelper, datasetId, dimenData);

        //权限校验
        Long modelId = modelCacheHelper.getModelobj().getId();
        // modelId comes from the cache's model object, so the cache passed in decides whose
        // permissions are checked.
        checkPermission(modelId, datasetId, dimenData, dimViewMap);

        //校验明细、非明细成员调整参数
        checkDimNotLeaf(modelCacheHelper, datasetId, dimViewMap, dimenData, adjustParam,status);

        if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
            //驳回的单据跳过其它校验，仅保留调整参数的校验
            return;
        }
        //校验维度成员是否允许审批调整
        checkDimenIsNotAdjust(dimenData, modelCacheHelper, dimViewMap);

        //变动类型预算扣减、占用、执行成员=不允许审批调整写入数据
        checkChangeType(dimenData);

        //校验分解方案状态
        checkDecomposeStatus(dimenData, modelId, datasetId,dimViewMap);

        //判断数据是否被锁定
        checkDataLock(modelId,bizModelId, dimenData);
        //滚动预算被锁定部分的数据无法进行调整
        checkRollBudget(modelId, dimenData);

        //验证上级成员调整数据存在时，须将下级明细成员明细下达完毕。否则不允许对此维度组合数据进行调整。
        checkParentRecord(modelCacheHelper,bizModelId, datasetId, dimenData, dimViewMap);

        //业务层规则校验
        DispatchServiceHelper.invokeBizService("epm","eb","DataDecomposeService",
                "checkRules", new Object[]{modelCacheHelper.getModelobj().getId(), datasetId
                ,dimenData,dimViewMap});
    }

    /**
     * 检验成员组合之间是否存在上下级关系
     *
     * @return 存在父子或祖孙关系返回true，无返回false
     */
    public static boolean hasRelationShip(Long modelId, List<Map<String, String>> memberMapList, Map<String, Long> dimViewMap) {
        // Compares every pair of maps once (i before j), dimension by dimension over the keys of
        // the earlier map, and returns true as soon as one member is a strict ancestor of the
        // other in any single dimension, using the long number test with "!". Members unresolved
        // on either side are skipped; fewer than two maps give false.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (int i = 0; i < memberMapList.size() - 1; i++) {
            for (int j = i + 1; j < memberMapList.size(); j++) {
                for (Map.Entry<String, String> entry : memberMapList.get(i).entrySet()) {
                    String dim = entry.getKey();
                    Long dimViewId = dimViewMap.get(dim);
                    Member member = modelCache.getMember(dim, dimViewId, entry.getValue());
                    Member member1 = modelCache.getMember(dim, dimViewId, memberMapList.get(j).get(dim));
                    if (member == null || member1 == null) {
                        continue;
                    }
                    String longNumber = member.getLongNumber();
                    String longNumber1 = member1.getLongNumber();
                    //判断是否存在祖孙父子关系
                    if (longNumber.contains(longNumber1 + "!") || longNumber1.contains(longNumber + "!")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike the private overload, returns 0L rather than null for an unresolved member, and
     * always takes the view from dimViewMap.
     */
    public static Long getMemberId(String dim, Map<String, String> memberMap, IModelCacheHelper modelCacheHelper, Map<String, String> dimViewMap) {
        Long dimViewId = IDUtils.toLong(dimViewMap.get(dim));
        Member member = modelCacheHelper.getMember(dim, dimViewId, memberMap.get(dim));
        if (member == null) {
            return 0L;
        }
        return member.getId();
    }

    /**
     * 获取线索成员下用途编码为40的第一个下级成员
     */
    public static Member getChildDecomposeAuditTrail(IModelCacheHelper modelCache, String memberNumber) {
        // Returns the first direct child, in getChildren order, whose audit trail use code is
        // "40"; a leaf member or no such child gives null. The member itself is looked up without
        // a view.
        Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, memberNumber);
        Member resultMember = null;
        if (!member.isLeaf()) {
            List<Member> childrens = member.getChildren();
            for (Member children : childrens) {
                if (StringUtils.equals("40", children.getAuditTrailUse())) {
                    resultMember = children;
                    break;
                }
            }
        }
        return resultMember;
    }

    /**
     * Converts string view ids to Long through IDUtils.toLong; a null or empty map gives an empty
     * map.
     */
    public static Map<String, Long> getDimViewMap(Map<String, String> viewMap) {
        Map<String, Long> dimViewMap = new HashMap<>(16);
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(viewMap)) {
            for (Map.Entry<String, String> entry : viewMap.entrySet()) {
                dimViewMap.put(entry.getKey(), IDUtils.toLong(entry.getValue()));
            }
        }
        return dimViewMap;
    }

    /**
     * Returns the newest history record (audit time descending) of the process whose operation is
     * in the list, or null when there is none; getAdjustQfilter calls it with submit only.
     */
    public static DynamicObject recentRejectRecord(Long processId, List<String> operations) {
        QFilter eq = new QFilter("process", "=", processId);
        QFilter[] operationFilter = QFBuilder.newQFilter()
                .add(eq)
                .add("operation", "in", operations)
                .toArray();
        DynamicObjectCollection records = QueryServiceHelper.query("eb_historyapproverecord", "process,audittime,user,operation", operationFilter, "audittime desc");
        if (records != null && !records.isEmpty()) {
            return records.get(0);
        }
        return null;
    }
}
