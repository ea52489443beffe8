package kd.epm.eb.spread.template.cache;

public class TemplateCache {
}
