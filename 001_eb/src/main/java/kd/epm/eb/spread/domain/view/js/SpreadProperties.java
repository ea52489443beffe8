package kd.epm.eb.spread.domain.view.js;

public class SpreadProperties {
}
