package kd.epm.eb.common.resource;

public class ControlException {
}
