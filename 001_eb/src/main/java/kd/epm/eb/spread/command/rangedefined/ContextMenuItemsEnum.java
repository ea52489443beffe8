package kd.epm.eb.spread.command.rangedefined;

public enum ContextMenuItemsEnum {
}
