/*
 * A test on a list item that also receives the item's position.
 */
package kd.epm.eb.common.utils.base.interfaces;

/**
 * 列表元素的判断条件（元素在列表中的位置与元素本身）
 */
@FunctionalInterface
public interface ListPredicate<T> {

    boolean test(int index, T item);
}
