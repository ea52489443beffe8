package kd.epm.eb.common.utils.base.interfaces;

/**
 * 列表元素的判断条件
 */
@FunctionalInterface
public interface ListPredicate<T> {

    boolean test(T item);
}
