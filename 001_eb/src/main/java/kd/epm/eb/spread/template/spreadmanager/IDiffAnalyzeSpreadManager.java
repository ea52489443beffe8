package kd.epm.eb.spread.template.spreadmanager;

public interface IDiffAnalyzeSpreadManager {
}
