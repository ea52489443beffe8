package kd.epm.eb.spread.template.afix.multimanager;

public class AreaManagerStrategy {
}
