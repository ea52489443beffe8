package kd.epm.eb.spread.listener;

public interface ISpreadBaseSupport {
}
