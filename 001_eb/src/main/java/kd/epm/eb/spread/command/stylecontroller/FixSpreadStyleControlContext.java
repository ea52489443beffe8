package kd.epm.eb.spread.command.stylecontroller;

public class FixSpreadStyleControlContext {
}
