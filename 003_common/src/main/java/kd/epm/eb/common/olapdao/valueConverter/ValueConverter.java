/*
 * Transforms the values of one result row. The array it returns is what the next converter in
 * registration order receives.
 */
package kd.epm.eb.common.olapdao.valueConverter;

/**
 * 读取结果的行值转换：依注册顺序逐个转换一行的值
 */
public interface ValueConverter {

    Object[] convert(Object[] values);
}
