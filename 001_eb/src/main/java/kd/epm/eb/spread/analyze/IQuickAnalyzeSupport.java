package kd.epm.eb.spread.analyze;

public interface IQuickAnalyzeSupport {
}
