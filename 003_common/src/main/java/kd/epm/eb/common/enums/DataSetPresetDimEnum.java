/*
 * Each constant wraps a system dimension and takes its number from it; the static helpers collect
 * those numbers in declaration order, with or without Account.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Dimensions every dataset has.
 */
public enum DataSetPresetDimEnum {
    Entity(SysDimensionEnum.Entity),
    Account(SysDimensionEnum.Account),
    BudgetPeriod(SysDimensionEnum.BudgetPeriod),
    Version(SysDimensionEnum.Version),
    DataType(SysDimensionEnum.DataType),
    Currency(SysDimensionEnum.Currency),
    ChangeType(SysDimensionEnum.ChangeType),
    AuditTrail(SysDimensionEnum.AuditTrail),
    Metric(SysDimensionEnum.Metric);

    private final SysDimensionEnum dimension;

    DataSetPresetDimEnum(SysDimensionEnum dimension) {
        this.dimension = dimension;
    }

    public String getNumber() {
        return dimension.getNumber();
    }

    public static List<String> getAllNumber() {
        // A new list on each call, sized to the nine constants, so a caller may change it without
        // touching later results.
        List<String> numbers = new ArrayList<>(values().length);
        for (DataSetPresetDimEnum dim : values()) {
            numbers.add(dim.getNumber());
        }
        return numbers;
    }

    public static List<String> getNumberExcludeAccount() {
        List<String> numbers = getAllNumber();
        // remove(Object) drops the Account number from that fresh list, leaving the other eight.
        numbers.remove(Account.getNumber());
        return numbers;
    }
}
