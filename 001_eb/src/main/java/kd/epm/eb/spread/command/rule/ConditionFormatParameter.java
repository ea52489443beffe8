package kd.epm.eb.spread.command.rule;

public class ConditionFormatParameter {
}
