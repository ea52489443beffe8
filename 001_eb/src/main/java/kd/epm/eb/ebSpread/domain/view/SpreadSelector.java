package kd.epm.eb.ebSpread.domain.view;

public class SpreadSelector {
}
