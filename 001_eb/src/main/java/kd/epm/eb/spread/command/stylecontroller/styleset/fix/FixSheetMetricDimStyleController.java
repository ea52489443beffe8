package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

public class FixSheetMetricDimStyleController {
}
