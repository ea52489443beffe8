/*
 * close is redeclared without a checked exception, so try-with-resources needs no catch for it.
 */
package kd.epm.eb.common.shrek.controller;

/**
 * 写入：一行为各维度成员（与打开时的维度同序）及其值；关闭时提交
 */
public interface IShrekSave extends AutoCloseable {

    void add(String[] members, Object value);

    @Override
    void close();
}
