/*
 * Extends the shared per-run context with state that only output runs need: the index of the
 * current query command, the set of target fields filled by name, and the set of positions of
 * numeric cells.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.HashSet;
import java.util.Set;

/**
 * 输出集成（写外部表或 EAS）的执行上下文：当前执行到第几个分页查询、取名称的目标字段，
 * 以及数值行在目标数据中的位置
 */
public class EasOutIntegrationCusContext extends IntegrationCusContext {

    /**
     * Starts at 0. Callers set it as they move from one command to the next.
     */
    private int currentCmdIndex;
    private Set<String> tarNameFieldSet = new HashSet<>(16);
    private Set<Integer> numberCellsIndex = new HashSet<>(16);

    public EasOutIntegrationCusContext() {
    }

    /**
     * Builds from an existing context through the parent's copy constructor. The three fields
     * declared here still start at their defaults: 0 and two empty sets.
     */
    public EasOutIntegrationCusContext(IntegrationCusContext context) {
        super(context);
    }

    public int getCurrentCmdIndex() {
        return currentCmdIndex;
    }

    public void setCurrentCmdIndex(int currentCmdIndex) {
        this.currentCmdIndex = currentCmdIndex;
    }

    public Set<String> getTarNameFieldSet() {
        return tarNameFieldSet;
    }

    public void setTarNameFieldSet(Set<String> tarNameFieldSet) {
        this.tarNameFieldSet = tarNameFieldSet;
    }

    public Set<Integer> getNumberCellsIndex() {
        return numberCellsIndex;
    }

    public void setNumberCellsIndex(Set<Integer> numberCellsIndex) {
        this.numberCellsIndex = numberCellsIndex;
    }
}
