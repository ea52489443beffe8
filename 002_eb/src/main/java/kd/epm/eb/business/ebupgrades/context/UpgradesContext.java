/*
 * Shares the list of models to upgrade and one error flag among the upgrade tasks.
 */
package kd.epm.eb.business.ebupgrades.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 一次升级的共享上下文：待升级的模型及是否已有任务出错（任务组可并行执行，出错标记跨线程可见）
 */
public class UpgradesContext {
    /**
     * The getter returns this live list, so tasks add to the shared list and can iterate it while
     * others add.
     */
    private final List<Long> toUpModelIds = new CopyOnWriteArrayList<>();
    private volatile boolean hasError;

    public List<Long> getToUpModelIds() {
        return toUpModelIds;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
}
