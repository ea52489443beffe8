package kd.epm.eb.spread.utils.adjustdecompose;

public class AdjustDecomposeServiceHelper {
}
