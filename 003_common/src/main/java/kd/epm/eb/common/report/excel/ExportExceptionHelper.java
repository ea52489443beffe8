package kd.epm.eb.common.report.excel;

public class ExportExceptionHelper {
}
