package kd.epm.eb.spread.command.stylecontroller.proxy;

public class SpreadCellStyleProxy {
}
