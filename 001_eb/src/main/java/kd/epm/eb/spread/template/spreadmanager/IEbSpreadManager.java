package kd.epm.eb.spread.template.spreadmanager;

public interface IEbSpreadManager {
}
