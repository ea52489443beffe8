package kd.epm.eb.spread.template.spreadmanager.serializer;

public class DiffAnalyzeSpreadManagerSerializer {
}
