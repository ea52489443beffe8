/*
 * Provides static helpers around functional interfaces and collections: guarded run and get
 * wrappers with error and finally callbacks, first-match and index searches, filtering and
 * partitioning, building lists by index, and stream collectors that keep insertion order. The
 * search helpers return null or false for null or empty input or a null predicate rather than
 * throwing. The list-returning helpers differ on such input, so check each one's contract. The
 * only state is the seen-key map held inside each predicate returned by distinct.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.epm.eb.common.pojo.ParamPojo;
import kd.epm.eb.common.pojo.TargetPojo;
import kd.epm.eb.common.utils.base.interfaces.ListPredicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * lambda封装
 */
public class LambdaUtils {

    @Deprecated
    public static void run(Runnable runnable) {
        run(runnable, null, null);
    }

    @Deprecated
    public static void run(Runnable runnable, Consumer<Throwable> throwableConsumer) {
        run(runnable, throwableConsumer, null);
    }

    /**
     * 有异常处理，有完成处理
     *
     * @param runnable
     * @param throwableConsumer
     * @param finallyConsumer
     */
    @Deprecated
    public static void run(Runnable runnable, Consumer<Throwable> throwableConsumer, Consumer<Throwable> finallyConsumer) {
        // Runs the runnable and catches every Throwable. With no handler the throwable is rethrown
        // as is; otherwise the handler consumes it and the method returns normally. The finally
        // callback runs either way and receives the caught throwable, or null on success.
        Throwable finallyThrowable = null;
        try {
            runnable.run();
        } catch (Throwable throwable) {
            finallyThrowable = throwable;
            if (throwableConsumer == null) {
                throw throwable;
            }
            throwableConsumer.accept(throwable);
        } finally {
            if (finallyConsumer != null) {
                finallyConsumer.accept(finallyThrowable);
            }
        }
    }

    @Deprecated
    public static <T> T get(Supplier<T> supplier) {
        return get(supplier, null, null);
    }

    @Deprecated
    public static <T> T get(Supplier<T> supplier, Function<Throwable, T> throwableFunction) {
        return get(supplier, throwableFunction, null);
    }

    @Deprecated
    public static <T> T get(Supplier<T> supplier, BiConsumer<Throwable, T> finallyBiConsumer) {
        return get(supplier, null, finallyBiConsumer);
    }

    @Deprecated
    public static <T> T get(Supplier<T> supplier, Function<Throwable, T> throwableFunction, BiConsumer<Throwable, T> finallyBiConsumer) {
        // Works like run, but the finally callback also receives the supplied value. t is assigned
        // only when the supplier returns, so on failure the callback sees null even when
        // throwableFunction supplied a fallback result.
        Throwable finallyThrowable = null;
        T t = null;
        try {
            return t = supplier.get();
        } catch (Throwable throwable) {
            finallyThrowable = throwable;
            if (throwableFunction == null) {
                // Without a fallback function the throwable is rethrown unchanged, and the finally
                // callback still runs with it.
                throw throwable;
            }
            return throwableFunction.apply(throwable);
        } finally {
            if (finallyBiConsumer != null) {
                finallyBiConsumer.accept(finallyThrowable, t);
            }
        }
    }

    /**
     * Returns null typed as whatever the caller expects, so it can serve as a no-op.
     */
    public static <T> T doNothing() {
        return null;
    }

    public static <T> T doNothing(T t) {
        return t;
    }

    public static ParamPojo getParamPojo(Object... paramObjects) {
        return new ParamPojo(paramObjects);
    }

    public static <T, R> R apply(T t, Function<T, R> function) {
        return function.apply(t);
    }

    public static <T> void accept(T t, Consumer<T> consumer) {
        consumer.accept(t);
    }

    /**
     * Identity function, usable where a Function is required but no mapping is wanted.
     */
    public static <T> Function<T, T> selfFunction() {
        return item -> item;
    }

    /**
     * 是否调用异常
     *
     * @param runnable Runnable
     * @return 是否调用异常
     */
    @Deprecated
    public static boolean runWithError(Runnable runnable) {
        // Swallows every Throwable, Errors included, and reports only whether one occurred.
        try {
            runnable.run();
            return false;
        } catch (Throwable throwable) {
            return true;
        }
    }

    /**
     * 获取目标对象
     *
     * @param itemCollection  Collection<T>对象集合
     * @param itemPredicate 对象条件
     * @param <T>           返回类型
     * @return 目标对象
     */
    public static <T> T getTarget(Collection<T> itemCollection, Predicate<T> itemPredicate) {
        // Returns the first element, in iteration order, that passes the predicate. It returns
        // null when the input or predicate is null, the collection is empty or nothing matches, so
        // a matching null element looks the same as no match.
        if (itemCollection == null || itemCollection.isEmpty() || itemPredicate == null) {
            return null;
        }
        for (T t : itemCollection) {
            if (itemPredicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * 获取目标对象
     *
     * @param itemCollection  对象数组
     * @param itemPredicate 对象条件
     * @param <T>           返回类型
     * @return 目标对象
     */
    public static <T> T getTarget(T[] itemCollection, Predicate<T> itemPredicate) {
        // Array form with the same rules as the collection version.
        if (itemCollection == null || itemCollection.length == 0 || itemPredicate == null) {
            return null;
        }
        for (T t : itemCollection) {
            if (itemPredicate.test(t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * 是否包含符合条件的对象
     *
     * @param itemCollection  Collection<T>对象集合
     * @param itemPredicate 对象条件
     * @param <T>           返回类型
     * @return 是否包含符合条件的对象
     */
    public static <T> boolean containBoolean(Collection<T> itemCollection, Predicate<T> itemPredicate) {
        // Stops at the first match. Returns false for null or empty input or a null predicate.
        if (itemCollection == null || itemCollection.isEmpty() || itemPredicate == null) {
            return false;
        }
        for (T t : itemCollection) {
            if (itemPredicate.test(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否包含符合条件的对象
     *
     * @param itemCollection  对象数组
     * @param itemPredicate 对象条件
     * @param <T>           返回类型
     * @return 是否包含符合条件的对象
     */
    public static <T> boolean containBoolean(T[] itemCollection, Predicate<T> itemPredicate) {
        if (itemCollection == null || itemCollection.length == 0 || itemPredicate == null) {
            return false;
        }
        for (T t : itemCollection) {
            if (itemPredicate.test(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取第一个符合条件的对象的下标
     *
     * @param itemList      list
     * @param itemPredicate 对象条件
     * @return 下标
     */
    public static <T> Integer getTargetIndexInteger(List<T> itemList, Predicate<T> itemPredicate) {
        // Returns null, never -1, when nothing matches or the input is empty.
        TargetPojo<T> targetPojo = getTargetPojo(itemList, itemPredicate);
        if (targetPojo == null) {
            return null;
        }
        return targetPojo.getIndexInteger();
    }

    /**
     * 获取第一个符合条件的对象及其下标
     *
     * @param itemList      list
     * @param itemPredicate 对象条件
     * @return 对象及下标
     */
    public static <T> TargetPojo<T> getTargetPojo(List<T> itemList, Predicate<T> itemPredicate) {
        // Walks the list by position with get(i), so the stored index is the list position. For
        // [a, b, c] with the predicate "is b", the result holds b and index 1.
        if (itemList == null || itemList.isEmpty() || itemPredicate == null) {
            return null;
        }
        int listSizeInt = itemList.size();
        T t;
        for (int i = 0; i < listSizeInt; i++) {
            t = itemList.get(i);
            if (itemPredicate.test(t)) {
                return (TargetPojo<T>) new TargetPojo<>()
                    .setTarget(t)
                    .setIndexInteger(i);
            }
        }
        return null;
    }

    /**
     * get targetPojoList
     *
     * @param itemList list
     * @param <T>      result Type
     * @return targetPojoList
     */
    public static <T> List<TargetPojo<T>> getTargetPojoList(List<T> itemList) {
        // Wraps each element with its position, so [x, y] becomes (x, 0) and (y, 1). Null or empty
        // input returns null rather than an empty list.
        if (itemList == null || itemList.isEmpty()) {
            return null;
        }
        List<TargetPojo<T>> targetPojoList = new ArrayList<>(itemList.size());
        int listSizeInt = itemList.size();
        for (int i = 0; i < listSizeInt; i++) {
            targetPojoList.add(new TargetPojo<T>().setTarget(itemList.get(i)).setIndexInteger(i));
        }
        return targetPojoList;
    }

    /**
     * 获取符合条件的列表
     *
     * @param itemList      list
     * @param itemPredicate predicate
     * @param <T>           result Type
     * @return
     */
    public static <T> List<T> getTargetList(List<T> itemList, ListPredicate<T> itemPredicate) {
        // Null or empty input, or a null predicate, returns the input list itself rather than a
        // copy, so in that case changes to the result change the argument.
        if (itemList == null || itemList.isEmpty() || itemPredicate == null) {
            return itemList;
        }
        List<T> targetList = new ArrayList<>(itemList.size());
        int listSizeInt = itemList.size();
        T t;
        for (int i = 0; i < listSizeInt; i++) {
            t = itemList.get(i);
            // The ListPredicate receives the position as well as the element, so it can filter by
            // index.
            if (itemPredicate.test(i, t)) {
                targetList.add(t);
            }
        }
        return targetList;
    }

    /**
     * 获取符合条件的下标列表
     *
     * @param itemList      list
     * @param itemPredicate predicate
     * @param <T>           result Type
     * @return
     */
    public static <T> List<Integer> getTargetIndexIntegerList(List<T> itemList, ListPredicate<T> itemPredicate) {
        // Returns null for null or empty input or a null predicate, and an empty list when nothing
        // matches.
        if (itemList == null || itemList.isEmpty() || itemPredicate == null) {
            return null;
        }
        List<Integer> targetList = new ArrayList<>(itemList.size());
        int listSizeInt = itemList.size();
        T t;
        for (int i = 0; i < listSizeInt; i++) {
            t = itemList.get(i);
            if (itemPredicate.test(i, t)) {
                targetList.add(i);
            }
        }
        return targetList;
    }

    /**
     * 如果非空
     *
     * @param t               t
     * @param presentFunction 非空才会执行的
     * @param <T>
     * @param <R>
     * @return
     */
    public static <T, R> R ifPresent(T t, Function<T, R> presentFunction, Function<T, R> notPresentFunction) {
        // Only presentFunction ever sees a non-null value. For null input, notPresentFunction is
        // called with null, and if it is absent the result is null.
        if (t != null) {
            return presentFunction.apply(t);
        }
        if (notPresentFunction == null) {
            return null;
        }
        return notPresentFunction.apply(null);
    }

    /**
     * 如果非空
     *
     * @param t               t
     * @param presentFunction 非空才会执行的
     * @param <T>
     * @param <R>
     * @return
     */
    public static <T, R> R ifPresent(T t, Function<T, R> presentFunction) {
        return ifPresent(t, presentFunction, null);
    }

    /**
     * 获取列表
     *
     * @param size size
     * @param t    包装器
     * @param <T>  类型
     * @return 列表
     */
    public static <T> List<T> getList(Integer size, Function<Integer, T> t) {
        // Returns null for a null size or a size below 1. Otherwise element i comes from
        // t.apply(i), so size 3 with i -> i * 2 gives [0, 2, 4].
        if (size == null || size < 1) {
            return null;
        }
        List<T> resultList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            resultList.add(t.apply(i));
        }
        return resultList;
    }

    /**
     * 获取符合与不符合
     *
     * @param collection
     * @param predicate
     * @param <T>
     * @return
     */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> collection, Predicate<T> predicate) {
        // Null or empty input, or a null predicate, gives two empty immutable lists. Otherwise
        // each element goes to exactly one side, and both sides keep the source order.
        if (collection == null || collection.isEmpty() || predicate == null) {
            return Pair.of(Collections.emptyList(), Collections.emptyList());
        }
        List<T> matchedList = new LinkedList<>();
        List<T> notMatchedList = new LinkedList<>();
        for (T t : collection) {
            if (predicate.test(t)) {
                matchedList.add(t);
            } else {
                notMatchedList.add(t);
            }
        }
        return Pair.of(matchedList, notMatchedList);
    }

    /**
     * 转换linkedhashmap下
     *
     * @param keyMapper
     * @param valueMapper
     * @param <T>
     * @param <K>
     * @param <V>
     * @return
     */
    public static <T, K, V> Collector<T, ?, LinkedHashMap<K, V>> toLinkedHashMap(
        Function<T, K> keyMapper,
        Function<T, V> valueMapper) {
        // Works like Collectors.toMap but builds a LinkedHashMap, so entries keep encounter order.
        // A repeated key makes the merger throw IllegalStateException instead of keeping either
        // value.
        return Collectors.toMap(keyMapper, valueMapper, throwingMerger(), LinkedHashMap::new);
    }

    public static <T> BinaryOperator<T> throwingMerger() {
        return (k1, k2) -> {
            throw new IllegalStateException("Duplicate key " + k1);
        };
    }

    /**
     * foreach 带下标
     *
     * @param itemCollection     collection
     * @param integerConsumerFunction t1:index 从0开始
     * @param <T>          类型
     */
    public static <T> void forEach(Collection<T> itemCollection, BiConsumer<Integer, T> integerConsumerFunction) {
        // The index starts at 0 and follows iteration order. Null or empty input does nothing.
        if (CollectionUtils.isEmpty(itemCollection)) {
            return;
        }
        int index = 0;
        for (T t : itemCollection) {
            integerConsumerFunction.accept(index, t);
            index++;
        }
    }

    /**
     * 按照映射值去重
     *
     * @param distinctFunction distinctFunction
     * @param <T>
     * @return
     */
    public static <T> Predicate<T> distinct(Function<? super T, Object> distinctFunction) {
        // Builds a stateful predicate for Stream.filter that is true only the first time a mapped
        // key is seen, so [a(id 1), b(id 2), c(id 1)] keeps a and b. Seen keys last as long as the
        // returned predicate, so reuse it for one stream only. ConcurrentHashMap rejects null
        // keys, so distinctFunction must not return null.
        Map<Object, Boolean> seen = new ConcurrentHashMap<>(16);
        return t -> seen.putIfAbsent(distinctFunction.apply(t), Boolean.TRUE) == null;
    }

    public static <T, K> Collector<T, ?, Map<K, List<T>>> groupingLinkedHashMapBy(Function<? super T, ? extends K> classifier) {
        return groupingLinkedHashMapBy(classifier, Collectors.toList());
    }

    public static <T, K, A, D> Collector<T, ?, Map<K, D>> groupingLinkedHashMapBy(Function<? super T, ? extends K> classifier,
                                                                                  Collector<? super T, A, D> downstream) {
        // The LinkedHashMap keeps groups in the order their key first appears: a1 (key x), b1 (key
        // y), a2 (key x) gives x: [a1, a2] and then y: [b1].
        return Collectors.groupingBy(classifier, LinkedHashMap::new, downstream);
    }

}
