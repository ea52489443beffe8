package kd.epm.eb.spread.command.event;

public interface SpreadActionListener {
}
