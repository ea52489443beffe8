package kd.epm.eb.spread.listener;

public interface IReportFilterSupport {
}
