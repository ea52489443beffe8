package kd.epm.eb.spread.command.stylecontroller.styleset;

public class SheetMetricDimStyleController {
}
