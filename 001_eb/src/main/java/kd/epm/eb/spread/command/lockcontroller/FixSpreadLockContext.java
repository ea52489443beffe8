package kd.epm.eb.spread.command.lockcontroller;

public class FixSpreadLockContext {
}
