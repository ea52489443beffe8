package kd.epm.eb.spread.command.lockcontroller;

public interface ISpreadLockControl {
}
