package kd.epm.eb.spread.fix;

public class FloatPasteInfo {
}
