package kd.epm.eb.spread.analyze;

public class DiffAnalyzeScheme {
}
