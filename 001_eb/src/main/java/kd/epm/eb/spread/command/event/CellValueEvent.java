package kd.epm.eb.spread.command.event;

public class CellValueEvent {
}
