package kd.epm.eb.common.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.sdk.annotation.SdkDeprecated;

import org.jetbrains.annotations.NotNull;

/**
 * @Description: 容器（集合/Map）工具类
 */
public final class CollectionUtils {


    /**
     * 容器是不是空
     *
     * @param colls 带判断容器
     * @return true:空
     */
    @SdkDeprecated
    public static boolean isEmpty(Collection<?> colls) {
        return colls == null || colls.isEmpty();
    }

    /**
     * 容器是不是空
     *
     * @param colls 带判断容器
     * @return true:空
     */
    @SdkDeprecated
    public static boolean isEmpty(List<?> colls) {
        return colls == null || colls.isEmpty();
    }

    /**
     * 容器是不是空
     *
     * @param colls 带判断容器
     * @return true:空
     */
    public static boolean isEmpty(Map<?, ?> colls) {
        return colls == null || colls.isEmpty();
    }

    /**
     * 对象数组是不是空
     *
     * @param colls 带判断对象
     * @return true:空
     */
    public static boolean isEmpty(Object[] colls) {
        return colls == null || colls.length == 0;
    }

    /**
     * 容器不是空
     *
     * @param colls 带判断容器
     * @return true:非空
     */
    @SdkDeprecated
    public static boolean isNotEmpty(Collection<?> colls) {
        return !isEmpty(colls);
    }

    /**
     * 容器不是空
     *
     * @param colls 带判断容器
     * @return true:非空
     */
    @SdkDeprecated
    public static boolean isNotEmpty(List<?> colls) {
        return !isEmpty(colls);
    }

    /**
     * 容器不是空
     *
     * @param colls 带判断容器
     * @return true:非空
     */
    public static boolean isNotEmpty(Map<?, ?> colls) {
        return !isEmpty(colls);
    }

    /**
     * 将对象组转化为List
     *
     * @param objects 转换对象组
     * @param <T>     元素类型
     * @return 返回List对象
     */
    public static <T> List<T> asList(T... objects) {
        if (objects == null || objects.length == 0) {
            // The empty result is immutable; callers that add to it will throw.
            return Collections.emptyList();
        }
        return Stream.of(objects)
                .collect(Collectors.toList());
    }

    /**
     * 将对容器转化为List
     *
     * @param objects 转换对象组
     * @param <T>     元素类型
     * @return 返回List对象
     */
    public static <T> List<T> asList(Collection<T> objects) {
        if (objects == null || objects.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<T>(objects);
    }

    /**
     * 使用NULL填充集合元素
     *
     * @param size <T>    初始化集合大小
     * @param <T> 集合元素类型,
     * @return 返回填充NULL集合
     */
    public static <T> List<T> asNullList(int size) {
        final List<T> _list = Lists.newArrayListWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            _list.add(null);
        }
        return _list;
    }

    /**
     * 使用特定元素填充list
     *
     * @param list <T>    集合
     * @param <T> 集合元素类型,
     */
    public static <T> void full(List<T> list, T value) {
        if (list != null) {
            // replaceAll needs a list that supports set; fixed-size lists work, immutable ones
            // throw.
            list.replaceAll(ignored -> value);
        }
    }

    /**
     * 使用NULL填充至指定位置
     *
     * @param list <T>    集合
     * @param <T> 集合元素类型,
     */
    public static <T> void autoFill(List<T> list, int index, T value) {
        if (list != null) {
            // Pads with nulls so that set(index) is in range. Example: size 2 and index 4 adds
            // three nulls first. A negative index still throws.
            if (index >= list.size()) {
                for (int i = list.size(); i <= index; i++) {
                    list.add(null);
                }
            }
            list.set(index, value);
        }
    }

    /**
     * 将对象组转化为List
     *
     * @param objects 转换对象组
     * @param <T>     元素类型
     * @return 返回List对象
     */
    public static <T> List<T> asList(Collection<T>[] objects) {
        if (objects == null || objects.length == 0) {
            return Collections.emptyList();
        }
        List<T> tmpList = new LinkedList<>();
        for (Collection<T> entry : objects) {
            // A null collection inside the array throws.
            tmpList.addAll(entry);
        }
        return tmpList;
    }

    /**
     * 从当前List中获取 积累的截取前 limit 个元素
     *
     * @param objects List容器
     * @param limit   截取个数
     * @param <T>     容器内元素类型
     * @return
     */
    public static <T> List<T> subList(Collection<T> objects, int limit) {
        if (isEmpty(objects) || limit <= 0) {
            return Collections.emptyList();
        }
        // Takes the first limit elements in the collection's iteration order, so for an unordered
        // set the choice is arbitrary.
        return objects.stream().limit(limit).collect(Collectors.toList());
    }

    /**
     * 将列表中列表合并为整个列表
     *
     * @param objects 列表元素组
     * @param <T>     元素类型
     * @return 返回列表对象
     */
    public static <T> List<T> asListByCollection(Collection<List<T>> objects) {
        if (objects == null || objects.isEmpty()) {
            return Collections.emptyList();
        }
        final List<T> _tmpLists = Lists.newLinkedList();
        objects.forEach(_tmpLists::addAll);
        return _tmpLists;
    }

    /**
     * 将对象组转化为Set
     *
     * @param objects 转换对象组
     * @param <T>     元素类型
     * @return 返回Set对象
     */
    public static <T> Set<T> asSet(T... objects) {
        if (objects == null || objects.length == 0) {
            return Collections.emptySet();
        }
        return Stream.of(objects)
                .collect(Collectors.toSet());
    }

    /**
     * 将对象组转化为Map
     *
     * @param key <K>     键
     * @param value <V>   值
     * @param <K> 键的类型
     * @param <V> 值的类型
     * @return 返回Map对象
     */
    public static <K, V> Map<K, V> asMap(K key, V value) {
        Map<K, V> map = Maps.newHashMap();
        map.put(key, value);
        return map;
    }

    /**
     * 将key数组和value数组转换为Map
     *
     * @param keys <K>     键
     * @param values <V>   值
     * @param <K> 键的类型
     * @param <V> 值的类型
     * @return 返回Map对象
     */
    public static <K, V> Map<K, V> asMap(K[] keys, V[] values) {
        if (keys == null || keys.length == 0) {
            return Maps.newHashMap();
        }
        Map<K, V> map = new HashMap<>(keys.length);
        if (values == null) {
            for (K k : keys) {
                map.put(k, null);
            }
            return map;
        }
        final int valueSize = values.length;
        final int size = keys.length;
        for (int i = 0; i < size; i++) {
            // Keys beyond the end of values map to null. A duplicate key keeps the value of its
            // last position.
            map.put(keys[i], i < valueSize ? values[i] : null);
        }
        return map;
    }

    /**
     * 将key列表转换为Map，值为key放入时Map的大小（序号）
     *
     * @param keys <K>     键
     * @param <K> 键的类型
     * @param <V> 值的类型
     * @return 返回Map对象
     */
    public static <K, V> Map<K, Integer> asMap(List<K> keys) {
        if (keys == null || keys.isEmpty()) {
            return Maps.newHashMap();
        }
        final Map<K, Integer> map = new HashMap<>(keys.size());
        // Each value is the map size before the put, so it is the first-seen position among
        // distinct keys. Example: [a,b,a,c] gives a=0, b=1, c=2; a repeated key keeps its original
        // index, because it is not put again and does not grow the map.
        keys.forEach(k -> map.putIfAbsent(k, map.size()));
        return map;
    }

    /**
     * __startWith中startWith 匹配
     *
     * @param str
     * @param collection
     * @return
     */
    public static boolean includeByStarts(String str, Collection<String> collection) {
        if (StringUtils.isEmpty(str) || CollectionUtils.isEmpty(collection)) {
            return false;
        }
        for (String _str : collection) {
            // Returns true when str starts with any entry. An empty entry matches any non-empty
            // str.
            if (str.startsWith(_str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证是否包含
     *
     * @param includeMap targetMap 值包含关系，如果distMap中targetMap对应值是同一个对象或者对象map,返回true,
     *                   有一个不成立，返回false
     * @param distMap    待验证的map
     * @return
     */
    public static boolean include(Map<?, ?> includeMap, Map<?, ?> distMap) {
        if (includeMap == null || distMap == null) {
            return false;
        }
        boolean isInclude = true;
        for (Map.Entry<?, ?> entry : includeMap.entrySet()) {
            final Object object = distMap.get(entry.getKey());
            // Values are compared by reference first. A mismatch passes only when the expected
            // value is a Collection holding the actual value; otherwise even equal but distinct
            // objects fail. A key missing from distMap is treated like a null value.
            if (object != entry.getValue()) {
                if (entry.getValue() instanceof Collection) {
                    isInclude = include((Collection<?>)entry.getValue(), object);
                } else {
                    isInclude = false;
                }
            }
            if (!isInclude) {
                return false;
            }
        }
        return isInclude;
    }

    /**
     * 验证是否包含，distMap中不存在的key忽略
     *
     * @param includeMap targetMap 值包含关系，如果distMap中targetMap对应值是同一个对象或者对象map,返回true,
     *                   有一个不成立，返回false
     * @param distMap    待验证的map
     * @return
     */
    public static boolean includeByIgn(Map<?, ?> includeMap, Map<?, ?> distMap) {
        if (includeMap == null || distMap == null) {
            return false;
        }
        boolean isInclude = true;
        for (Map.Entry<?, ?> entry : includeMap.entrySet()) {
            if (!distMap.containsKey(entry.getKey())) {
                continue;
            }
            final Object object = distMap.get(entry.getKey());
            if (object != entry.getValue()) {
                // Keys absent from distMap are skipped above. Here, a null on only one side fails.
                // Comparable values are compared with compareTo, which can throw
                // ClassCastException for unrelated types.
                if (entry.getValue() == null || object == null) {
                    isInclude = false;
                } else {
                    if (entry.getValue() instanceof Collection) {
                        isInclude = include((Collection<?>)entry.getValue(), object);
                    } else if (entry.getValue() instanceof Comparable && object instanceof Comparable) {
                        isInclude = (((Comparable)entry.getValue()).compareTo(object) == 0);
                    } else {
                        isInclude = entry.getValue().equals(object);
                    }
                }
            }
            if (!isInclude) {
                return false;
            }
        }
        return isInclude;
    }

    /**
     * 验证是否数据集中包含一个
     *
     * @param includes   验证集
     * @param distObject 任意值
     * @return 存在 true
     */
    public static boolean include(Collection<?> includes, Object distObject) {
        if (includes == null) {
            return false;
        }
        return includes.contains(distObject);
    }

    /**
     * 验证是否数据集中包含另外数据集中一个
     *
     * @param includes 验证集
     * @param destObjects 任意值
     * @return 存在 true
     */
    public static boolean include(Collection<?> includes, Collection<?> destObjects) {
        if (includes == null || destObjects == null) {
            return false;
        }
        boolean include = false;
        Iterator<?> iterator = destObjects.iterator();
        while (!include && iterator.hasNext()) {
            // Stops at the first element of destObjects that is contained in includes.
            include = includes.contains(iterator.next());
        }
        return include;
    }

    /**
     * 合并Map映射
     *
     * @param dest <String,Collection>   目标map
     * @param src  <String,List>       需要合并的map
     * @param <K>  map key类型
     * @param <V>  map value类型
     * @return
     */
    public static <K, V> Map<K, V> merge(Map<K, V> dest, Map<K, V> src) {
        if (dest == null || src == null || src.isEmpty()) {
            return dest;
        }
        for (Map.Entry<K, V> entry : src.entrySet()) {
            // Only a null or missing dest value is replaced. When both values are collections, src
            // is appended into dest's collection, which mutates it. Any other conflict keeps the
            // dest value.
            final Object value = dest.get(entry.getKey());
            if (value == null) {
                dest.put(entry.getKey(), entry.getValue());
                continue;
            }
            if (value instanceof Collection && entry.getValue() instanceof Collection) {
                ((Collection<Object>)value).addAll((Collection<?>)entry.getValue());
            }
        }
        return dest;
    }

    /**
     * 交集
     *
     * @param src  <String,Collection>   目标map
     * @param dest    <String,List>       过滤集合
     * @param <K>  map key类型
     * @param <V>  map value类型
     * @return
     */
    public static <K, V> Map<K, V> retainAll(Map<K, V> src, Collection<K> dest) {
        if (src == null || src.isEmpty() || dest == null || dest.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<K, V> _filter = Maps.newHashMapWithExpectedSize(src.size());
        for (Map.Entry<K, V> entry : src.entrySet()) {
            if (dest.contains(entry.getKey())) {
                _filter.put(entry.getKey(), entry.getValue());
            }
        }
        return _filter;
    }

    /**
     * 相等包含
     *
     * @param value1 值1
     * @param value2 值2
     * @param <T>    List范本
     * @return 相等 true 不相等 false
     */
    public static <T> boolean equals(Collection<T> value1, Collection<T> value2) {
        if (value1 == value2) {
            return true;
        }
        if (value1 == null || value2 == null) {
            return false;
        }
        // Size plus containsAll ignores order and treats multiplicity loosely: [a,a,b] and [a,b,b]
        // compare as equal.
        return value1.size() == value2.size() && value1.containsAll(value2);
    }

    /**
     * 判空相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public static boolean equals(Map<?, ?> value1, Map<?, ?> value2) {
        if (value1 == null || value2 == null) {
            // Null and an empty map count as equal to each other.
            return isEmpty(value1) && isEmpty(value2);
        }
        // 键和值都相同才相同
        return value1.equals(value2);
    }

    /**
     * 判断是否两个Map不相等, 判空相等
     *
     * @param value1
     * @param value2
     * @return
     */
    public static boolean notEquals(Map<?, ?> value1, Map<?, ?> value2) {
        // 两个相等相反
        return !equals(value1, value2);
    }

    public static int[] getBase(List<Integer> colls) {
        if (colls == null || colls.isEmpty()) {
            return new int[0];
        }
        final int[] _rows = new int[colls.size()];
        for (int i = 0, size = colls.size(); i < size; i++) {
            // Unboxing a null element throws NullPointerException.
            _rows[i] = colls.get(i);
        }
        return _rows;
    }

    /**
     * 检查两个 Set 是否有交集。
     * 算法逻辑：
     * 1. 优先遍历较小的集合以提高查询效率。
     * 2. 遍历较小的集合，检查其元素是否在较大的集合中存在。
     * 3. 一旦找到一个交集元素，立即返回 true。
     * 4. 如果遍历完所有元素均未发现交集，返回 false。
     *
     * @param smallerSet 较小的集合
     * @param largerSet  较大的集合
     * @param <T>        集合中元素的类型
     * @return 如果存在交集，返回 true；否则返回 false
     */
    public static <T> boolean checkIntersection(@NotNull Set<T> smallerSet, @NotNull Set<T> largerSet) {
        // 优化：如果 smallerSet 不是真的较小，则交换两集合以减少查询成本
        if (smallerSet.size() > largerSet.size()) {
            Set<T> temp = smallerSet;
            smallerSet = largerSet;
            largerSet = temp;
        }

        // 遍历较小集合，检查元素是否存在于较大集合中
        for (T element : smallerSet) {
            if (largerSet.contains(element)) {
                return true; // 发现交集，立即返回
            }
        }

        // 遍历完所有元素均未发现交集
        return false;
    }

    /**
     * Returns the first common element found, in the iteration order of the smaller set, or null
     * when there is none. A null that really is shared is indistinguishable from no intersection.
     */
    public static <T> T getIntersection(@NotNull Set<T> smallerSet, @NotNull Set<T> largerSet) {
        // 优化：如果 smallerSet 不是真的较小，则交换两集合以减少查询成本
        if (smallerSet.size() > largerSet.size()) {
            Set<T> temp = smallerSet;
            smallerSet = largerSet;
            largerSet = temp;
        }

        // 遍历较小集合，检查元素是否存在于较大集合中
        for (T element : smallerSet) {
            if (largerSet.contains(element)) {
                return element; // 发现交集，立即返回
            }
        }

        // 遍历完所有元素均未发现交集
        return null;
    }


    /**
     * 对{@code Map<Integer, Set<Integer>> dataMap}中的连续数据区域进行合并。
     *
     * <p><b>算法逻辑：</b></p>
     * 1. 遍历数据映射，将每个键对应的列（或行）索引按升序排序。
     * 2. 检测连续的索引区间，将它们合并为矩形区域。
     * 3. 根据 `dataIsRow` 参数判断是行还是列：
     * 4. 如果 `needMergeCol` 为 false，直接返回合并后的区域，并追加单列矩形
     * 5. 如果 `needMergeCol` 为 true，进一步对单列矩形（宽度为1的区域）按 (行，列) 顺序进行整理合并, 按一二表格 左上、右上一次排序
     *
     * @param dataMap 每个键（行或列）的数据索引集合
     * @param dataIsRow 是否是行
     * @param needMergeCol 是否整理单列区域
     *
     * @return 返回拼接后的区域
     */
    public static List<int[]> mergeContinuousRegions(Map<Integer, Set<Integer>> dataMap, boolean dataIsRow, boolean needMergeCol) {

        // Area arrays are [firstRow, lastRow, firstCol, lastCol]. With dataIsRow the keys are
        // columns and the set values are rows; otherwise keys are rows and values are columns. A
        // null set for a present key throws at the isEmpty check.
        if (isEmpty(dataMap)) {
            return Collections.emptyList();
        }

        List<int[]> result = new ArrayList<>();
        List<int[]> cellResult = new ArrayList<>();

        // 转化为列表并排序
        List<Integer> sortedKeys = new ArrayList<>(dataMap.keySet());
        Collections.sort(sortedKeys);

        for (Integer key : sortedKeys) {
            int keyIndex = key;

            Set<Integer> rowOrCol = dataMap.get(keyIndex);
            if (rowOrCol.isEmpty()) {
                continue;
            }

            // 对集合内数据排序
            List<Integer> sortedDataList = new ArrayList<>(rowOrCol);
            Collections.sort(sortedDataList);

            int firstData = -1;
            int prevData = -1;

            for (int i = 0; i < sortedDataList.size(); i++) {
                int currData = sortedDataList.get(i);

                if (i == 0) {
                    // 初始化第一个区间的起始数据
                    firstData = currData;
                    prevData = currData;
                } else {
                    // 当前数据与前一个数据不连续，形成无法再合并的区间
                    if (currData != prevData + 1) {
                        if (dataIsRow) {
                            // 当前数据是行，key是列
                            result.add(new int[]{keyIndex, keyIndex, firstData, prevData});
                        } else {
                            // 当前数据是列，key是行
                            if (firstData != prevData) {
                                result.add(new int[]{firstData, prevData, keyIndex, keyIndex});
                            } else {
                                cellResult.add(new int[]{firstData, prevData, keyIndex, keyIndex});
                            }
                        }
                        // 更新起始数据
                        firstData = currData;
                    }
                    prevData = currData;
                }
            }

            // 处理最后一个连续区域，添加到结果列表
            if (firstData != -1 && prevData != -1) {
                if (dataIsRow) {
                    // 当前数据是行，key是列
                    result.add(new int[]{keyIndex, keyIndex, firstData, prevData});
                } else {
                    // 当前数据是列，key是行
                    if (firstData != prevData) {
                        result.add(new int[]{firstData, prevData, keyIndex, keyIndex});
                    } else {
                        cellResult.add(new int[]{firstData, prevData, keyIndex, keyIndex});
                    }
                }
            }
        }

        if (!cellResult.isEmpty()) {
            // 单个合并区域不再纵向合并
            if (!needMergeCol) {
                result.addAll(cellResult);
            } else {
                // The sort is stable, and cellResult was filled in ascending key (column) order,
                // so cells with equal rows stay in column order; the loop below relies on that to
                // detect adjacent columns.
                cellResult.sort(Comparator.comparingInt(o -> o[0]));

                int firstRow = -1;
                int firstCol = -1;
                int prevCol = -1;

                for (int[] area : cellResult) {
                    int currRow = area[0];
                    int currCol = area[2];

                    if (firstRow == -1) {
                        firstRow = currRow;
                    }

                    if (firstCol == -1) {
                        firstCol = currCol;
                        prevCol = currCol;
                        continue;
                    }

                    // 换行
                    if (currRow != firstRow) {
                        result.add(new int[]{firstRow, firstRow, firstCol, prevCol});

                        firstRow = currRow;
                        firstCol = currCol;
                        prevCol = currCol;
                        continue;
                    }

                    // Cells on the same row with a column gap close the run. Example: row 5,
                    // columns 1,2,4 gives [5,5,1,2] and then [5,5,4,4].
                    if (currCol != prevCol + 1) {
                        result.add(new int[]{firstRow, firstRow, firstCol, prevCol});
                        firstCol = currCol;
                    }

                    prevCol = currCol;
                }

                // 处理尾部数据
                if (firstRow != -1 && firstCol != -1 && prevCol != -1) {
                    result.add(new int[]{firstRow, firstRow, firstCol, prevCol});
                }
            }
        }

        // Only the first row is used as the sort key, so the order among areas starting on the
        // same row is whatever insertion order the stable sort keeps.
        result.sort(Comparator.comparingInt(o -> o[0]));

        return result;
    }

    /**
     * 合并技术区域，每个计数区域都只有一行， 将相邻的行进行合并形成更大的区域
     *
     * @param areas
     * @return
     */
    public static List<int[]> mergeRowAreas(List<int[]> areas) {
        if (areas == null || areas.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, List<int[]>> rowGroups = Maps.newLinkedHashMap();

        // 按列范围对区域进行分组
        areas.forEach(area -> {
            int firstCol = area[2];
            int lastCol = area[3];

            // Areas are grouped by exact column span, using "firstCol-lastCol" as the key. The
            // LinkedHashMap keeps the groups in first-seen order, and each group keeps input
            // order, so rows only merge when they are already adjacent in that order.
            List<int[]> rows = rowGroups.computeIfAbsent(firstCol +"-" + lastCol, f -> Lists.newLinkedList());
            rows.add(area);
        });

        List<int[]> mergeAreas = Lists.newLinkedList();

        rowGroups.values().forEach(_areas -> mergeAreas.addAll(mergeRowsBySingleArea(_areas)));

        return mergeAreas;
    }

    /**
     * 合并技术区域，每个计数区域都只有一行， 将相邻的行进行合并形成更大的区域, 注意： areas 已处理相同列范围的区域
     *
     * @param regionList, [firstRow, lastRow, firstCol, lastCol]
     * @return
     */
    private static List<int[]> mergeRowsBySingleArea(List<int[]> regionList) {
        if (isEmpty(regionList)) {
            return Collections.emptyList();
        }

        List<int[]> merges = Lists.newArrayListWithExpectedSize(regionList.size());

        int firstRow = -1, lastRow = -1;
        int firstCol = -1, lastCol = -1;
        boolean initArea = true;

        for (int[] region : regionList) {
            int _firstRow = region[0], _lastRow = region[1];
            int _firstCol = region[2], _lastCol = region[3];

            if (initArea) {
                // “大” 区域
                initArea = false;
                firstRow = _firstRow;
                lastRow = _lastRow;
                firstCol = _firstCol;
                lastCol = _lastCol;
                continue;
            }

            // firstCol 和 lastCol 完全相等才有相交行合并的可能
            if (firstCol != _firstCol || lastCol != _lastCol) {
                merges.add(new int[]{firstRow, lastRow, firstCol, lastCol});

                firstRow = _firstRow;
                lastRow = _lastRow;
                firstCol = _firstCol;
                lastCol = _lastCol;
            } else {
                // 相交条件：当前区域紧接“大”区域的最后一行
                if (_firstRow == firstRow + getRows(firstRow, lastRow)) {
                    lastRow += getRows(_firstRow, _lastRow);
                } else {
                    merges.add(new int[]{firstRow, lastRow, firstCol, lastCol});

                    firstRow = _firstRow;
                    lastRow = _lastRow;
                    firstCol = _firstCol;
                    lastCol = _lastCol;
                }
            }
        }

        // The sentinel check only fails if no region was read, which the empty check above already
        // rules out; a region whose value is really -1 would be dropped here.
        if (firstRow == -1 || lastRow == -1 || firstCol == -1 || lastCol == -1) {
            return merges;
        }

        merges.add(new int[]{firstRow, lastRow, firstCol, lastCol});

        return merges;
    }


    private static int getRows(int firstRow, int lastRow) {
        return lastRow - firstRow + 1;
    }

    /**
     * 将List转为Arrays，忽略尾部的 null 元素
     *
     * @param list      <T> list数组
     * @param arrays    T[] 支持二维数组
     * @param <T>       元数质量
     * @return 返回数组；list 为空或全为 null 时返回 arrays
     */
    public static <T> T[] autoToArrays(List<T> list, T[] arrays) {
        if (list == null || list.isEmpty()) {
            return arrays;
        }

        // 寻找最后一个非空元素的索引
        int lastNonNullIndex = -1;
        // The whole list is scanned rather than walked back from the end; only the last non-null
        // index matters, while null gaps before it are kept in the array.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) {
                lastNonNullIndex = i;
            }
        }

        // 如果全是 null，直接使用 原数组
        if (lastNonNullIndex == -1) {
            return arrays;
        }

        final List<T> subList = list.subList(0, lastNonNullIndex + 1);
        // toArray reuses the given array when it is large enough, and then puts null right after
        // the copied elements; otherwise it allocates a new array of the same runtime type.
        return subList.toArray(arrays);
    }

    /**
     * 泛型为 String[] 的 List 集合，删除每个数组元素内的固定位置元素
     *
     * @param collection 输入集合
     * @param index      待删除的固定位置
     * @return 删除后的过滤集合，key 复数归类；若原集合为空或 index 不合法，返回原集合
     */
    public static List<String[]> removeElementAt(List<String[]> collection, int index) {
        if (collection == null || collection.isEmpty() || index < 0) {
            return collection;
        }

        Set<List<String>> filterSet = Sets.newHashSetWithExpectedSize(collection.size());
        List<String[]> result = new ArrayList<>(collection.size());

        for (String[] array : collection) {
            // 检查数组是否包含至少 index + 1 个元素；确保 index 在数组索引范围内。
            if (array != null && index < array.length) {
                String[] newArray = new String[array.length - 1];

                System.arraycopy(array, 0, newArray, 0, index); // 从头复制
                System.arraycopy(array, index + 1, newArray, index, array.length - index - 1); // 跳过并复制其余部分

                // Arrays.asList gives a content-based equals/hashCode, which String[] lacks, so
                // identical shortened rows keep only their first occurrence.
                if (filterSet.add(Arrays.asList(newArray))) {
                    result.add(newArray);
                }
                continue;
            }
            result.add(array);
        }

        return result;
    }

    /**
     * 泛型为 String[] 的 List 集合，只保留固定位置元素在 filterMembers 中的数组（数组长度不足 index + 1 时保留，null 数组丢弃）
     *
     * @param collection    输入集合
     * @param index         待检查的固定位置
     * @param filterMembers 保留的成员
     * @return 过滤后的集合；若原集合为空、index 不合法或 filterMembers 为空，返回原集合
     */
    public static List<String[]> filterElementAt(List<String[]> collection, int index, Set<String> filterMembers) {
        if (collection == null || collection.isEmpty() || index < 0 || filterMembers == null || filterMembers.isEmpty()) {
            return collection;
        }

        List<String[]> result = new ArrayList<>(collection.size());

        for (String[] array : collection) {
            // The && binds tighter than ||. Null arrays are dropped, and arrays too short for
            // index are kept without being checked.
            if (array == null || index < array.length && !filterMembers.contains(array[index])) {
                continue;
            }
            result.add(array);
        }

        return result;
    }

    /**
     * 找出所有 Map 中未完全交叉覆盖的所有 Key
     * 返回一个包含所有不满足交叉条件的 Key 的集合。
     * 若所有 key 都满足“交叉条件”，则返回空集。
     *
     * @param maps Map 集合
     * @return Set<K> 未参与交叉的 key 集合
     */
    public static <K, V> Set<K> nonIntersectingKeys(Collection<Map<K, V>> maps) {
        if (isEmpty(maps)) {
            return Collections.emptySet();
        }

        Map<K, Integer> keyCount = new HashMap<>();

        // 统计每个 key 在多少个 Map 中出现
        for (Map<K, V> map : maps) {
            for (K key : map.keySet()) {
                keyCount.put(key, keyCount.getOrDefault(key, 0) + 1);
            }
        }

        // 收集那些没有在所有 Map 中都出现的 key
        Set<K> nonIntersectingKeys = new HashSet<>();
        for (Map.Entry<K, Integer> entry : keyCount.entrySet()) {
            // A key counts as intersecting only when it is present in every map. The counts rely
            // on each map's key set holding no duplicates. A null map in the collection throws.
            if (entry.getValue() != maps.size()) { // 不在所有 Map 中交叉
                nonIntersectingKeys.add(entry.getKey());
            }
        }

        return nonIntersectingKeys;
    }

}
