package kd.epm.eb.spread.command.floatpaste;

public interface IFloatPasteControl {
}
