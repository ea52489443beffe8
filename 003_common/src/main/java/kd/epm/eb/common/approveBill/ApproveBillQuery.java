package kd.epm.eb.common.approveBill;

public class ApproveBillQuery {
}
