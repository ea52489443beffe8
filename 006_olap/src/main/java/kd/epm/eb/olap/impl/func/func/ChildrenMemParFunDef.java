package kd.epm.eb.olap.impl.func.func;

public class ChildrenMemParFunDef {
}
