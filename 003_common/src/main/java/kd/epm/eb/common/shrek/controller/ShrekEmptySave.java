/*
 * Keeps the IShrekSave contract, so add and close can be called as usual while nothing reaches any
 * cube. close has nothing to commit.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 参数不全（无模型、数据集或维度）时的写入：没有可写的立方体，值不写入，只记警告
 */
public class ShrekEmptySave implements IShrekSave {
    private static final Log log = LogFactory.getLog(ShrekEmptySave.class);

    @Override
    public void add(String[] members, Object value) {
        // Logged once per add call, so a write of many rows logs many warnings.
        log.warn("empty-save: no cube to write to, value dropped.");
    }

    @Override
    public void close() {
    }
}
