package kd.epm.eb.spread.control.proxy;

public interface ISpreadProxy {
}
