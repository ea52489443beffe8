/*
 * Turns one source row of a data integration into OLAP cells and resolves which integration scheme
 * a trigger starts. metricMapper reads one value field when the scheme has a single source metric.
 * Otherwise it builds one cell per metric mapping, each on a copy of the member array with the
 * metric position replaced. Every value then goes through metricSingleMapper, which parses it by
 * the metric member's data type and appends the cell. The class is exposed as a lazily created
 * singleton, so its enum cache is shared by all calls.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.CallBackDataIntegrationStart;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DataIntegrationDataService {

    private static final Log log = LogFactory.getLog(DataIntegrationDataService.class);

    /**
     * Patterns are tried in order by DateUtils.parseDate. The last one takes a zone after a space,
     * which matches how metricSingleMapper rewrites a trailing Z.
     */
    private static final String[] FORMATS = {"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM", "yyyy-MM-dd'T'HH:mm:ss.SSS Z"};

    /**
     * The JVM initializes this holder, and so creates the single instance, the first time
     * getInstance reads it.
     */
    private static class InnerClass {
        private static DataIntegrationDataService instance;

        static {
            instance = new DataIntegrationDataService();
        }
    }

    /**
     * 获取实例
     */
    public static DataIntegrationDataService getInstance() {
        return DataIntegrationDataService.InnerClass.instance;
    }

    /**
     * 构造函数
     */
    private DataIntegrationDataService() {
    }

    /**
     * Cache of enum number to enum name per metric member id, shared by all callers of the
     * singleton and never cleared; a concurrent map, so threads may share it safely.
     */
    Map<Long, Map<String, String>> metricEnumMap = new ConcurrentHashMap<>(16);

    public void handleInputData(Map<String, Object> callbackMap) {
        log.info("集成任务成功回调：" + JSON.toJSONString(callbackMap));
        CallBackDataIntegrationStart.getInstance(callbackMap).run(false);
    }

    /**
     * Looks up the scheme with status 1 that is bound to the trigger. A null or 0 trigger id, or
     * no matching scheme, raises KDBizException with the trigger id in the message.
     */
    public Long getDataIntegrationId(Long triggerId) {

        if (triggerId == null || triggerId == 0) {
            throw new KDBizException(ResManager.loadResFormat("启动方案为空，不处理转换:%1。", "DataIntegrationDataService_2", "epm-eb-business", triggerId));
        }

        QFBuilder qbDi = new QFBuilder();
        qbDi.add(new QFilter("triggerid", "=", triggerId));
        qbDi.add(new QFilter("status", "=", "1"));

        DynamicObject diCol = QueryServiceHelper.queryOne("eb_integration", "id", qbDi.toArrays());
        if (diCol == null) {
            throw new KDBizException(ResManager.loadResFormat("匹配不到对应的预算系统集成映射方案 %1。", "DataIntegrationDataService_3", "epm-eb-business", triggerId));
        }

        return diCol.getLong("id");
    }

    /**
     * 获取字段值：处理可能传入多个字段，以逗号分隔，取第一个不为空的字段
     */
    private String getFieldValue(Map<String, String> row, String fieldStr) {
        // fieldStr must not be null, because split then returns null and the loop fails. Names are
        // not trimmed, so "amt, qty" looks up "f qty". Example: "amt,qty" tries famt, then its
        // lower-case and upper-case forms, then fqty the same way, and returns the first non-blank
        // value. If every lookup is blank, the result is "".
        String[] fieldArr = StringUtils.split(fieldStr, ",");
        for (String field : fieldArr) {
            field = "f" + field;
            String value = row.get(field);
            if (StringUtils.isBlank(value)) {
                value = row.get(field.toLowerCase());
                value = StringUtils.isNotBlank(value) ? value : row.get(field.toUpperCase());
            }
            if (StringUtils.isBlank(value)) {
                continue;
            }
            return value;
        }
        return "";
    }

    /**
     * 度量匹配
     *
     * @param members 数据源成员数组，用于组织成IKDCell
     */
    public List<IKDCell> metricMapper(DataIntegration di, int metricPos, Map<String, String> row, String[] members, Dimension metricDim, boolean hasNoLeafMember) {
        List<DataIntegrationMetricMap> metMapList = di.getMetMapList();
        List<IKDCell> cells = new ArrayList<>(10);
        // Any type code other than SINGLE, including null, takes the multiple-mapping path.
        if (DataIntegrationMetricType.SINGLE.getCode().equals(di.getSrcmetrictype())) {
            String valueField = di.getSrcsinglemetric();
            // getFieldValue never returns null, so a missing field reaches metricSingleMapper as
            // "". Text metrics store it as is, while date, number and most enum values then fail
            // to parse.
            String value = getFieldValue(row, valueField);
            metricSingleMapper(cells, value, members, metricPos, metricDim, hasNoLeafMember);
        } else {
            List<IKDCell> metricCells = mutipleMetricConvert(metMapList, metricPos, metricDim, row, members, hasNoLeafMember);
            cells.addAll(metricCells);
        }
        return cells;
    }

    /**
     * 度量匹配
     */
    public void metricSingleMapper(List<IKDCell> cells, Object value, String[] members, int metricIndex, Dimension metricDim, boolean hasNoLeafMember) {
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("value值为空", "DataIntegrationDataService_10", "epm-eb-business"));
        }

        IKDCell cell;
        cell = KDCell.of(members);

        Member metricMember = metricDim.getMember(null, members[metricIndex]);

        //要求非叶子存储时，跳过不支持非叶子存储的度量
        if (hasNoLeafMember && !metricMember.isNoLeafStorage()) {
            return;
        }

        // 根据度量成员类型进行处理
        DataTypeEnum typeEnum = DataTypeEnum.getDataTypeEnumByIndex(metricMember.getDatatype());

        if (DataTypeEnum.DATETP == typeEnum) {
            Date date = null;
            try {
                if (value instanceof Date) {
                    date = (Date) value;
                } else {
                    String dataStr = value.toString();
                    // Only a trailing Z triggers the rewrite, but replace changes every Z in the
                    // string. For example, ...:00.000Z becomes ...:00.000 UTC, which the last
                    // pattern in FORMATS can parse.
                    if (dataStr.endsWith("Z")) {
                        dataStr = dataStr.replace("Z", " UTC");
                    }
                    date = DateUtils.parseDate(dataStr, FORMATS);
                }
                cell.setValue(KDValue.valueOf(ConvertUtils.convertToOADate(date)));
            } catch (ParseException e) {
                throw new KDBizException(ResManager.loadResFormat("日期转换出错：%1。", "DataIntegrationDataService_9", "epm-eb-business", value));
            }
        } else if (DataTypeEnum.TXT == typeEnum) {
            String valStr = value.toString();
            cell.setValue(KDValue.valueOf(valStr));

        } else if (DataTypeEnum.ENUMTP == typeEnum) {
            Long metricMemberId = metricMember.getId();

            // Enum pairs are loaded once per metric member and reused afterwards. Collectors.toMap
            // throws IllegalStateException when two entries share an enum number, and
            // NullPointerException when an enum name is null.
            Map<String, String> enumMap = metricEnumMap.get(metricMemberId);
            if (enumMap == null) {
                //获取枚举编码值对
                DynamicObject metricObj = BusinessDataServiceHelper.loadSingleFromCache(metricMemberId, "epm_metricmembertree");
                DynamicObjectCollection enumentryentity = metricObj.getDynamicObjectCollection("enumentryentity");
                enumMap = enumentryentity.stream().collect(Collectors.toMap(o -> o.getString("enumnumber"), o -> o.getString("enumname")));
                metricEnumMap.put(metricMemberId, enumMap);
            }
            String strVal = value.toString();
            // The input may be an enum number or an enum name: a number is replaced by its name, a
            // name is kept as is, and anything else is rejected. Example: with the pair "1" to
            // "High", input "1" stores "High", "High" stores "High", and "2" throws.
            String enumname = enumMap.get(strVal);
            if (enumname != null) {
                //如果存在值
                cell.setValue(KDValue.valueOf(enumMap.get(strVal)));
            } else if (!enumMap.containsValue(strVal)) {
                //不是枚举名字
                throw new KDBizException(ResManager.loadResFormat("%1不在度量枚举范围内。",
                        "DataIntegrationDataService_11", "epm-eb-business", strVal));
            } else {
                //本身就是枚举名字
                cell.setValue(KDValue.valueOf(strVal));
            }

        } else {
            // Every other data type is parsed as a BigDecimal. For example, "12.50" keeps scale 2,
            // while "1,000" or "" raises NumberFormatException, which is reported as
            // KDBizException.
            BigDecimal decimal = null;
            try {
                if (value instanceof BigDecimal) {
                    decimal = (BigDecimal) value;
                } else {
                    decimal = new BigDecimal(value.toString());
                }
                cell.setValue(KDValue.valueOf(decimal));
            } catch (NumberFormatException e) {
                throw new KDBizException(ResManager.loadResFormat("数值转换出错：%1。",
                        "DataIntegrationDataService_8", "epm-eb-business", value));
            }
        }
        // The cell is appended only after its value is set. The early non-leaf return and every
        // parse failure leave the list unchanged.
        cells.add(cell);
    }

    private List<IKDCell> mutipleMetricConvert(List<DataIntegrationMetricMap> metMapList, int metricPos, Dimension metricDim, Map<String, String> row, String[] members, boolean hasNoLeafMember) {
        // An exception from any mapping propagates out of this method, so the cells already built
        // for this row are discarded with it.
        List<IKDCell> metricCells = new ArrayList<>(metMapList.size());
        for (DataIntegrationMetricMap metricMap : metMapList) {
            // Each mapping works on its own clone, so setting the metric position for one mapping
            // alters neither the caller's array nor the array passed for another mapping.
            String[] mems = ArrayUtils.clone(members);
            mems[metricPos] = metricMap.getMetrictarget();

            String valueField = metricMap.getMetricsource();
            String value = getFieldValue(row, valueField);
            metricSingleMapper(metricCells, value, mems, metricPos, metricDim, hasNoLeafMember);
        }
        return metricCells;
    }
}
