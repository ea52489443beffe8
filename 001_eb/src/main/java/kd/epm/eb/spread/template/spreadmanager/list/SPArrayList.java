package kd.epm.eb.spread.template.spreadmanager.list;

public class SPArrayList {
}
