/*
 * Static helpers around the platform's DB and DataSet APIs. They run a select and turn each row
 * into a column-keyed map, which can then be indexed by one column or mapped onto annotated Java
 * fields, and they read a DynamicObject's properties into maps by reflection. They also build IN
 * lists, insert statements and ordered parameter arrays, run batches and clear the matching entity
 * cache, and run code in a required transaction that rolls back on any throwable. Row maps from
 * SQL are keyed by the lowercased select list that getFieldStringList parses from the SQL text, so
 * getRowMapList, getColumnRowMap and the typed getRowMapList all depend on that parse. No state is
 * kept apart from the constant route and the transaction-name prefix.
 */
package kd.epm.eb.common.utils.base;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.ReflectionUtils;
import kd.epm.eb.common.pojo.DbBatchCorePojo;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.utils.CacheServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class DbUtils {

    /**
     * Route named "epm" for callers that target that database.
     */
    public static final DBRoute EPM_DBROUTE = DBRoute.of("epm");

    /**
     * "kd.epm.eb.common.utils.base.DbUtils"
     */
    public static final String PREFIX_STRING = DbUtils.class.getName();

    public static final String id = "id";

    /**
     * 通过sql ,返回 List<Map<String, Object>> , 如果空，返回空列表
     * <p>
     * 和DB.queryDataSet一样
     *
     * @param algoKeyString  算法的key
     * @param dbRoute        库路由
     * @param sqlString      sql
     * @param paramObjectArray 参数
     * @param limitInteger   限制条数
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getRowMapList(String algoKeyString, DBRoute dbRoute, String sqlString, Object[] paramObjectArray, Integer limitInteger) {
        // Column names come from the SQL text, not from the DataSet metadata, and each row becomes
        // a LinkedHashMap in select-list order. The DataSet is closed by try-with-resources even
        // when the limit ends the loop early.
        List<Map<String, Object>> rowMapList = new LinkedList<>();
        List<String> fieldStringList = DbUtils.getFieldStringList(sqlString);
        int columnFieldSizeInt = fieldStringList.size();
        try (DataSet dataSet = DB.queryDataSet(algoKeyString, dbRoute, sqlString, paramObjectArray)) {
            int i = 1;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> rowMap = Maps.newLinkedHashMapWithExpectedSize(columnFieldSizeInt);
                for (String fieldString : fieldStringList) {
                    rowMap.put(fieldString, row.get(fieldString));
                }

                rowMapList.add(rowMap);

                // i counts rows already added, so a limit of 3 breaks right after the third row is
                // stored; null or a value of 0 or less reads every row.
                if (limitInteger != null && limitInteger > 0 && limitInteger == i) {
                    break;
                }
                i++;
            }
        }
        return rowMapList;
    }

    /**
     * 通过sql ,返回 List<Map<String, Object>> , 如果空，返回空列表
     * <p>
     * 和DB.queryDataSet一样
     *
     * @param algoKeyString  算法的key
     * @param dbRoute        库路由
     * @param sqlString      sql
     * @param paramObjectArray 参数
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getRowMapList(String algoKeyString, DBRoute dbRoute, String sqlString, Object[] paramObjectArray) {
        return getRowMapList(algoKeyString, dbRoute, sqlString, paramObjectArray, null);
    }

    /**
     * sqlString 返回的列字段
     *
     * @param originalSqlString 原始sql 语句
     * @return List<String>
     */
    public static List<String> getFieldStringList(String originalSqlString) {
        // Parses only the text between the leading "select " and the first " from ", lowercased
        // and split on commas: "SELECT fid, FName FROM t" gives [fid, fname]. Any other start
        // throws RuntimeException, and a statement with no " from " makes indexOf return -1 so
        // substring throws. The names are later passed to Row.get exactly as returned here.
        String sqlString = originalSqlString.toLowerCase();
        sqlString = sqlString.trim();
        if (!sqlString.startsWith("select ")) {
            throw new RuntimeException("The sqlString is not start with 'select ', please check.");
        }
        int fromIndexInt = sqlString.indexOf(" from ");
        sqlString = sqlString.substring(7, fromIndexInt);
        return Arrays.stream(sqlString.split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * 生成 in 的值
     *
     * @param longCollection Collection<Long>
     * @return String ,'(1001,100002)'
     */
    public static String getInValueString(Collection<Long> longCollection) {
        // Null and zero ids are skipped, and a comma is written only between kept values: [1001,
        // null, 0, 100002] gives "(1001,100002)". An empty or fully skipped input gives "()".
        StringBuilder stringBuilder = new StringBuilder("(");
        boolean firstItemBoolean = true;
        for (Long valueLong : longCollection) {
            if (valueLong == null || 0L == valueLong) {
                continue;
            }
            if (firstItemBoolean) {
                firstItemBoolean = false;
            } else {
                stringBuilder.append(",");
            }
            stringBuilder.append(valueLong);
        }
        return stringBuilder.append(")").toString();
    }

    /**
     * 生成 in 的值
     *
     * @param longArray 1001L,100002L
     * @return String ,'(1001,100002)'
     */
    public static String getInValueString(Long... longArray) {
        // Wraps the varargs in a fixed list view so the same skipping rules apply.
        return getInValueString(Arrays.asList(longArray));
    }

    /**
     * 获取字符串的 可动态字段的Map,都转换为小写
     * <p>
     * 该方法 有风险， 是反射获取的
     *
     * @param dynamicObject 动态对象
     * @return Map<String, Object>
     */
    public static Map<String, Object> getColumnMap(DynamicObject dynamicObject) {
        try {
            // Reads the private fields dt and dataStorage by reflection, then the storage's values
            // array, and pairs the i-th property of the type with the i-th stored value. Each key
            // is the property alias, or the name when the alias is blank, lowercased. A null
            // object gives null, and any reflection failure, including a missing field, is
            // rethrown wrapped in RuntimeException.
            if (dynamicObject == null) {
                return null;
            }
            Class<? extends DynamicObject> clazz = dynamicObject.getClass();
            // get property
            Field dtField = clazz.getDeclaredField("dt");
            ReflectionUtils.makeAccessible(dtField);
            DynamicObjectType dynamicObjectType = (DynamicObjectType) dtField.get(dynamicObject);
            DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObjectType.getProperties();
            //字段
            List<String> keyStringList = dataEntityPropertyCollection.stream().map(idataEntityProperty -> {
                String aliasString = idataEntityProperty.getAlias();
                if (StringUtils.isNotBlank(aliasString)) {
                    return aliasString.toLowerCase();
                }
                return idataEntityProperty.getName().toLowerCase();
            }).collect(Collectors.toList());

            //获取值field
            Field dataStorageField = clazz.getDeclaredField("dataStorage");
            ReflectionUtils.makeAccessible(dataStorageField);
            IDataStorage iDataStorage = (IDataStorage) dataStorageField.get(dynamicObject);
            Field valuesField = iDataStorage.getClass().getDeclaredField("values");
            ReflectionUtils.makeAccessible(valuesField);
            Object[] valueObjectArray = (Object[]) valuesField.get(iDataStorage);

            Map<String, Object> map = new LinkedHashMap<>(keyStringList.size());
            for (int i = 0, sizeInt = keyStringList.size(); i < sizeInt; i++) {
                map.put(keyStringList.get(i), valueObjectArray[i]);
            }

            return map;
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * 动态对象转为map
     * <p>
     * 该方法 有风险， 是反射获取的
     *
     * @param dynamicObject 动态对象
     * @return Map<String, String>
     */
    public static Map<String, String> getStringDynamicObjectMap(DynamicObject dynamicObject) {
        // Returns null both for a null object and for one with no properties. Otherwise each value
        // becomes its toString form, nulls stay as null entries, and key order is kept.
        Map<String, Object> columnMap = getColumnMap(dynamicObject);
        if (columnMap == null || columnMap.isEmpty()) {
            return null;
        }

        Map<String, String> stringMap = new LinkedHashMap<>(10);

        for (Map.Entry<String, Object> entry : columnMap.entrySet()) {
            String keyString = entry.getKey();
            Object valueObject = entry.getValue();
            if (valueObject == null) {
                stringMap.put(keyString, null);
                continue;
            }
            if (valueObject instanceof String) {
                stringMap.put(keyString, (String) valueObject);
                continue;
            }
            stringMap.put(keyString, valueObject.toString());
        }
        return stringMap;
    }

    /**
     * selectFieldsString 返回字段
     *
     * @param selectFieldsString 逗号分隔的字段
     * @return List<String>
     */
    public static List<String> getSelectFieldStringList(String selectFieldsString) {
        // Blank pieces are dropped and the rest are trimmed but not lowercased: "fid, ,fname "
        // gives [fid, fname].
        String[] fieldStringArray = selectFieldsString.split(",");
        return Arrays.stream(fieldStringArray).filter(StringUtils::isNotBlank)
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * 将 DataSet 转换为java对象列表
     *
     * @param dataSet                数据集
     * @param selectFieldArrayString 选择的字段
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> getMapList(DataSet dataSet, String selectFieldArrayString) {
        // Reads the whole DataSet but does not close it, so the caller keeps ownership. Keys are
        // the names exactly as given, so they must match the DataSet's field names.
        List<String> selectFieldStringList = getSelectFieldStringList(selectFieldArrayString);
        int selectFieldStringListSizeInt = selectFieldStringList.size();

        List<Map<String, Object>> mapList = new LinkedList<>();
        for (Row row : dataSet) {
            Map<String, Object> map = Maps.newLinkedHashMapWithExpectedSize(selectFieldStringListSizeInt);
            for (String selectFieldString : selectFieldStringList) {
                map.put(selectFieldString, row.get(selectFieldString));
            }
            mapList.add(map);
        }

        return mapList;
    }

    /**
     * 将 DataSet 转换为java对象列表
     *
     * @param dataSet                数据集
     * @param selectFieldArrayString 选择的字段
     * @param columnString           列明，map的key
     * @return Map<String, Map<String, Object>>
     */
    public static Map<String, Map<String, Object>> getColumnMap(DataSet dataSet, String selectFieldArrayString, String columnString) {
        // A blank key column returns null before the DataSet is read, and an empty DataSet also
        // gives null rather than an empty map. Rows whose key value is null or blank are skipped.
        // Two rows with the same key text throw RuntimeException naming that key, so each key maps
        // to one row.
        if (StringUtils.isBlank(columnString)) {
            return null;
        }
        List<Map<String, Object>> mapList = getMapList(dataSet, selectFieldArrayString);
        if (CollectionUtils.isEmpty(mapList)) {
            return null;
        }

        Map<String, Map<String, Object>> columnMap = new LinkedHashMap<>(16);
        for (Map<String, Object> map : mapList) {
            Object valueObject = map.get(columnString);
            if (valueObject == null) {
                continue;
            }

            String itemColumnString = null;
            if (valueObject instanceof String) {
                itemColumnString = (String) valueObject;
            } else {
                itemColumnString = valueObject.toString();
            }
            if (StringUtils.isBlank(itemColumnString)) {
                continue;
            }

            if (columnMap.containsKey(itemColumnString)) {
                throw new RuntimeException(StrUtils.format("Duplicate key: {}", itemColumnString));
            }

            columnMap.put(itemColumnString, map);
        }

        return columnMap;
    }

    /**
     * 动态对象转为map
     * <p>
     * 该方法 有风险， 是反射获取的
     *
     * @param dynamicObjectCollection 动态对象集合
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> getMapList(Collection<DynamicObject> dynamicObjectCollection) {
        // Null or empty input gives null. Otherwise the list has one entry per object, and an
        // entry is null when its object is null or has no properties.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return null;
        }
        List<Map<String, String>> stringDynamicObjectMapList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            stringDynamicObjectMapList.add(getStringDynamicObjectMap(dynamicObject));
        }
        return stringDynamicObjectMapList;
    }

    /**
     * 动态对象转为map
     * <p>
     * 该方法 有风险， 是反射获取的
     *
     * @param dynamicObjectCollection 动态对象集合
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> getMapList(DynamicObjectCollection dynamicObjectCollection) {
        // Copying into an ArrayList makes the call resolve to the Collection overload; passing the
        // DynamicObjectCollection itself would select this more specific overload again and
        // recurse.
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            return null;
        }
        return getMapList(new ArrayList<>(dynamicObjectCollection));
    }

    /**
     * 获取指定某个字段，为key的 结果集信息
     * <p>
     * columnNameString 去重
     *
     * @param algoKeyString    algoKeyString
     * @param dbRoute          dbRoute
     * @param sqlString        sqlString
     * @param paramObjectArray paramObjectArray
     * @param columnNameString columnNameString 小写字段
     * @return Map<String, Map < String, Object>> key 小写
     */
    public static Map<String, Map<String, Object>> getColumnRowMap(String algoKeyString, DBRoute dbRoute, String sqlString, Object[] paramObjectArray, String columnNameString) {
        // Keys come from the lowercased column names produced by getFieldStringList, so
        // columnNameString must be lowercase. Rows with a blank key value are skipped. A later row
        // with the same key replaces the earlier row's value but keeps the first insertion
        // position.
        List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(algoKeyString, dbRoute, sqlString, paramObjectArray);

        Map<String, Map<String, Object>> rowMap = new LinkedHashMap<>(10);

        for (Map<String, Object> map : rowMapList) {
            String string = ObjUtils.getString(map.get(columnNameString));
            if (StringUtils.isBlank(string)) {
                continue;
            }

            rowMap.put(string, map);
        }

        return rowMap;
    }

    /**
     * 批量处理
     *
     * @param batchPojoArray batchPojoArray
     */
    public static void executeBatch(DbBatchPojo... batchPojoArray) {
        // Pojos run one after another in array order, each as its own batch. executeSingleBatch
        // skips null entries and pojos without parameter rows. No transaction is opened here.
        if (ArrayUtils.isEmpty(batchPojoArray)) {
            return;
        }
        for (DbBatchPojo dbBatchPojo : batchPojoArray) {
            executeSingleBatch(dbBatchPojo);
        }
    }

    /**
     * 单个批量处理
     *
     * @param dbBatchPojo dbBatchPojo
     */
    public static void executeSingleBatch(DbBatchPojo dbBatchPojo) {

        if (dbBatchPojo == null || CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())) {
            return;
        }

        // The entity cache is cleared only after the batch call returns, so a batch that throws
        // leaves the cache untouched.
        DB.executeBatch(dbBatchPojo.getDbRoute(), dbBatchPojo.getSqlString(), dbBatchPojo.getParamArrayList());

        if (StringUtils.isNotBlank(dbBatchPojo.getEntityNumberString())) {
            CacheServiceHelper.clearEntityCache(dbBatchPojo.getEntityNumberString());
        }
    }

    /**
     * 批量处理
     *
     * @param dbRoute                  dbRoute
     * @param dbBatchCorePojoCollection 批量对象对象
     */
    public static void executeBatch(DBRoute dbRoute, Collection<DbBatchCorePojo> dbBatchCorePojoCollection) {

        // Same steps as executeSingleBatch, but every item uses the given route. Items without
        // parameter rows are skipped, and an exception in one item stops the loop after earlier
        // items have already run.
        if (CollectionUtils.isEmpty(dbBatchCorePojoCollection)) {
            return;
        }

        for (DbBatchCorePojo dbBatchCorePojo : dbBatchCorePojoCollection) {
            if (CollectionUtils.isEmpty(dbBatchCorePojo.getParamArrayList())) {
                continue;
            }
            DB.executeBatch(dbRoute, dbBatchCorePojo.getSqlString(), dbBatchCorePojo.getParamArrayList());
            if (StringUtils.isNotBlank(dbBatchCorePojo.getEntityNumberString())) {
                CacheServiceHelper.clearEntityCache(dbBatchCorePojo.getEntityNumberString());
            }
        }
    }

    // ********** 将查询结果映射为java对象
    public static <T> List<T> getList(List<Map<String, Object>> rowMapList, Class<T> clazz) {
        // map name field
        Map<String, Field> fieldMap = FieldUtils.getFieldsListWithAnnotation(clazz, OrmColumnAnnotation.class)
                .stream().collect(Collectors.toMap(item -> item.getAnnotation(OrmColumnAnnotation.class).value(), item -> item));

        // Fields are matched by their OrmColumnAnnotation value, and two fields with the same
        // value make Collectors.toMap throw IllegalStateException. getInstance looks up each row
        // key in this map, so every selected column needs an annotated field with that name.
        return rowMapList.stream().map(item -> DbUtils.getInstance(clazz, item, fieldMap)).collect(Collectors.toList());
    }

    public static Object getFieldValueObject(Field field, Object valueObject) {
        // Only String and boxed Long field types get a converted value; any other type, including
        // primitive long, is given null. For Long, java.sql Date and Timestamp values become epoch
        // milliseconds, and other values go through ObjUtils.getLong.
        Class<?> typeClass = field.getType();
        if (typeClass == String.class) {
            return ObjUtils.getString(valueObject);
        }

        if (typeClass == Long.class) {
            if (valueObject instanceof java.sql.Date) {
                return ((Date) valueObject).getTime();
            }
            if (valueObject instanceof java.sql.Timestamp) {
                return ((Timestamp) valueObject).getTime();
            }
            return ObjUtils.getLong(valueObject);
        }

        return null;
    }

    /**
     * 通过sql ,返回 List<T> , 如果空，返回空列表
     * <p>
     * 和DB.queryDataSet一样
     *
     * @param clazz            clazz
     * @param algoKeyString    算法的key
     * @param dbRoute          库路由
     * @param sqlString        sql
     * @param paramObjectArray 参数
     * @return List<T>
     */
    public static <T> List<T> getRowMapList(Class<T> clazz, String algoKeyString, DBRoute dbRoute, String sqlString, Object[] paramObjectArray) {
        // Runs the query through the map-based getRowMapList, so the lowercased select-list names
        // must equal the annotation values.
        return getList(DbUtils.getRowMapList(algoKeyString, dbRoute, sqlString, paramObjectArray), clazz);
    }

    public static <T> T getInstance(Class<T> clazz, Map<String, Object> map, Map<String, Field> fieldMap) {
        try {
            // Needs an accessible no-argument constructor. Any failure, whether in construction or
            // in setting a field, is rethrown as IllegalArgumentException.
            T t = clazz.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Field field = fieldMap.get(entry.getKey());
                ReflectionUtils.makeAccessible(field);
                field.set(t, getFieldValueObject(field, entry.getValue()));
            }
            return t;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 事务处理
     *
     * @param supplier    supplier
     * @param <T>         T
     * @return T
     */
    public static <T> T txHandle(Supplier<T> supplier) {
        return txHandle(null, supplier);
    }

    /**
     * 事务处理
     *
     * @param tagString   业务标签
     * @param supplier    supplier
     * @param <T>         T
     * @return T
     */
    public static <T> T txHandle(String tagString, Supplier<T> supplier) {
        // A blank tag is replaced by a fresh value from StrUtils, so the transaction name always
        // carries a tag. TX.required receives PREFIX_STRING plus the tag, and the handle is closed
        // by try-with-resources once the supplier finishes.
        if (StringUtils.isBlank(tagString)) {
            tagString = StrUtils.getSimpleUuidIdString();
        }
        //出现任何异常时标记回滚
        try (TXHandle txHandle = TX.required(PREFIX_STRING + tagString)) {
            try {
                // Any throwable marks the transaction for rollback before it is rethrown.
                // Rethrowing Throwable compiles here because Supplier.get declares no checked
                // exceptions.
                return supplier.get();
            } catch (Throwable throwable) {
                txHandle.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * 无返回值的封装
     *
     * @param runnable runnable
     */
    public static void txHandle(Runnable runnable) {
        // Adapts the Runnable to a Supplier that returns null, so the same tagging and rollback
        // rules apply.
        txHandle(null, () -> {
            runnable.run();
            return null;
        });
    }


    public static void txHandle(String tagString, Runnable runnable) {
        // Same adaptation, keeping the caller's tag.
        txHandle(tagString, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 生成插入sql
     *
     * @param tableNameString              tableNameString
     * @param fieldStringCollection fieldStringCollection
     * @return String
     */
    public static String getInsertSqlString(String tableNameString, Collection<String> fieldStringCollection) {
        // Writes one placeholder per field in collection order: ("t_a", [fid, fname]) gives
        // "insert into t_a (fid,fname) values (?,?)".
        return "insert into " + tableNameString
                + fieldStringCollection.stream().collect(Collectors.joining(",", " (", ")"))
                + " values "
                + fieldStringCollection.stream().map(item -> "?").collect(Collectors.joining(",", "(", ")"));
    }

    /**
     * 按字段顺序获取参数数组
     *
     * @param bizrulesetaccFieldStringList bizrulesetaccFieldStringList
     * @param paramObjectMap                     paramObjectMap
     * @return Object[]
     */
    public static Object[] getParamObjectArray(List<String> bizrulesetaccFieldStringList, Map<String, Object> paramObjectMap) {
        // A null or empty map gives null rather than an all-null array. Otherwise position i holds
        // the map value for the i-th field name, and names missing from the map give null. The
        // array therefore lines up with getInsertSqlString's placeholders when both use the same
        // field list.
        if (MapUtils.isEmpty(paramObjectMap)) {
            return null;
        }
        Object[] paramObjectArray = new Object[bizrulesetaccFieldStringList.size()];
        for (int i = 0; i < paramObjectArray.length; i++) {
            paramObjectArray[i] = paramObjectMap.get(bizrulesetaccFieldStringList.get(i));
        }
        return paramObjectArray;
    }


}
