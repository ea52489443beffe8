package kd.epm.eb.spread.template;

public class TemplateSetBaseVarUtil {
}
